// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

import android.content.Context;

/** Keeps the list of readers in range. */
public class ReaderManager {
    private static ReaderManager shared;
    private final ObservableReaderList readerList = new ObservableReaderList();
    private boolean causedPause;

    private ReaderManager() {
        initialiseList();
    }

    public static void create(Context context) {
        shared = new ReaderManager();
    }

    public static ReaderManager sharedInstance() { return shared; }

    static void drop() { shared = null; }

    public ObservableReaderList getReaderList() { return readerList; }

    /** Adds each reader in range that is not listed yet, firing added events. */
    public void initialiseList() {
        for (Reader r : SimulatedTslReader.readersInRange()) {
            readerList.add(r);
        }
    }

    /** Drops listed readers no longer in range (removed events) and adds new ones (added events). */
    public void updateList() {
        for (Reader r : readerList.list()) {
            if (!SimulatedTslReader.isInRange(r)) {
                readerList.remove(r);
            }
        }
        initialiseList();
    }

    public void onPause() {
    }

    public void onResume() {
        causedPause = false;
    }

    /** True from the moment the SDK's reader chooser is shown until onResume. */
    public boolean didCauseOnPause() { return causedPause; }

    /** Called by DeviceListActivity when it is shown. */
    public void chooserShown() { causedPause = true; }
}
