// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

import android.os.Handler;
import android.os.Looper;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import java.util.HashMap;
import java.util.Map;

/**
 * A reader that can be connected to. Connecting completes on the main looper: it succeeds when the
 * reader is in range (see SimulatedTslReader) and asked for over its own transport. Each change is
 * told to the AsciiCommander driving this reader (which broadcasts it), and a change between
 * connected and disconnected fires the reader list's updated event.
 */
public class Reader {
    private final String serialNumber, displayName;
    private final TransportType transport;
    private final DeviceProperties properties;
    private final boolean refusesFindTag;
    private final Map<Class<?>, Object> stored = new HashMap<>();
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private volatile boolean lastConnectSuccessful;
    private volatile TransportType lastTransportType;
    private final IAsciiTransport activeTransport = new IAsciiTransport() {
        public TransportType type() { return lastTransportType; }

        public Status connectionStatus() { return new Status(state); }
    };

    Reader(String serialNumber, String displayName, TransportType transport, int minPower, int maxPower, boolean refusesFindTag) {
        this.serialNumber = serialNumber;
        this.displayName = displayName;
        this.transport = transport;
        this.properties = new DeviceProperties(minPower, maxPower);
        this.refusesFindTag = refusesFindTag;
    }

    public String getSerialNumber() { return serialNumber; }

    public String getDisplayName() { return displayName; }

    public boolean hasTransportOfType(TransportType type) { return transport == type; }

    /** The transport last connected over; null before the first connection. */
    public IAsciiTransport getActiveTransport() { return lastTransportType == null ? null : activeTransport; }

    public boolean allowMultipleTransports() { return false; }

    public TransportType getLastTransportType() { return lastTransportType; }

    /** Known once the reader has been connected. */
    public DeviceProperties getDeviceProperties() { return lastTransportType == null ? null : properties; }

    public boolean isConnected() { return state == ConnectionState.CONNECTED; }

    public boolean isConnecting() { return state == ConnectionState.CONNECTING; }

    public boolean wasLastConnectSuccessful() { return lastConnectSuccessful; }

    public void connect() {
        connect(transport);
    }

    public void connect(TransportType type) {
        synchronized (this) {
            if (state != ConnectionState.DISCONNECTED) {
                return;
            }
            state = ConnectionState.CONNECTING;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (state != ConnectionState.CONNECTING) {
                    return;
                }
                lastConnectSuccessful = type == transport && SimulatedTslReader.isInRange(this);
                if (lastConnectSuccessful) {
                    lastTransportType = type;
                }
                state = lastConnectSuccessful ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            }
            stateChanged(lastConnectSuccessful);
        });
    }

    public void disconnect() {
        boolean wasConnected;
        synchronized (this) {
            if (state == ConnectionState.DISCONNECTED) {
                return;
            }
            wasConnected = isConnected();
            state = ConnectionState.DISCONNECTED;
        }
        stateChanged(wasConnected);
    }

    /** The reader's own memory: trigger actions and take-no-action parameters, by command class. */
    public Map<Class<?>, Object> storedCommands() { return stored; }

    /** Whether this reader rejects FindTagCommand (and the FIND_TAG trigger action). */
    public boolean refusesFindTag() { return refusesFindTag; }

    /** The app process ended: what the SDK knew of this reader is gone, the reader keeps its memory. */
    void forgetSdkState() {
        state = ConnectionState.DISCONNECTED;
        lastConnectSuccessful = false;
        lastTransportType = null;
    }

    private void stateChanged(boolean fireUpdated) {
        AsciiCommander commander = AsciiCommander.sharedInstance();
        if (commander != null && commander.getReader() == this) {
            commander.readerStateChanged();
        }
        ReaderManager manager = ReaderManager.sharedInstance();
        if (fireUpdated && manager != null && manager.getReaderList().list().contains(this)) {
            manager.getReaderList().readerUpdatedEvent().notifyObservers(this);
        }
    }
}
