// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader chooser: lists ReaderManager's readers and returns the picked index and an action.
 * The started intent may carry EXTRA_DEVICE_INDEX, the current reader. Being shown makes
 * ReaderManager.didCauseOnPause() true until ReaderManager.onResume().
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_INDEX = "com.uk.tsl.rfid.DEVICE_INDEX";
    public static final String EXTRA_DEVICE_ACTION = "com.uk.tsl.rfid.DEVICE_ACTION";
    public static final int DEVICE_CONNECT = 1;
    public static final int DEVICE_CHANGE = 2;
    public static final int DEVICE_DISCONNECT = 3;

    private final List<Reader> readers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReaderManager manager = ReaderManager.sharedInstance();
        List<String> names = new ArrayList<>();
        if (manager != null) {
            manager.chooserShown();
            readers.addAll(manager.getReaderList().list());
        }
        for (Reader r : readers) {
            names.add(r.getDisplayName());
        }
        ListView view = new ListView(this);
        view.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        view.setOnItemClickListener((parent, item, position, id) -> choose(position));
        setContentView(view);
    }

    /**
     * Picks the reader at index: DEVICE_DISCONNECT when it is the connected current reader,
     * DEVICE_CHANGE when another reader is connected, DEVICE_CONNECT otherwise.
     */
    public void choose(int index) {
        int currentIndex = getIntent().getIntExtra(EXTRA_DEVICE_INDEX, -1);
        Reader current = currentIndex >= 0 && currentIndex < readers.size() ? readers.get(currentIndex) : null;
        int action = current == null || !current.isConnected() ? DEVICE_CONNECT
                : currentIndex == index ? DEVICE_DISCONNECT : DEVICE_CHANGE;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_INDEX, index).putExtra(EXTRA_DEVICE_ACTION, action));
        finish();
    }
}
