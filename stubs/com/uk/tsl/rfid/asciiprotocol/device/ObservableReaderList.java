// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.utils.Observable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The readers ReaderManager knows of, with events for readers added, updated and removed. */
public class ObservableReaderList {
    private final List<Reader> readers = new CopyOnWriteArrayList<>();
    private final Observable<Reader> added = new Observable<>(), updated = new Observable<>(), removed = new Observable<>();

    public List<Reader> list() { return readers; }

    public Observable<Reader> readerAddedEvent() { return added; }

    public Observable<Reader> readerUpdatedEvent() { return updated; }

    public Observable<Reader> readerRemovedEvent() { return removed; }

    /** Removes every reader (but the connected ones when keepConnected), firing removed events. */
    public void clearList(boolean keepConnected) {
        for (Reader r : readers) {
            if (!keepConnected || !r.isConnected()) {
                remove(r);
            }
        }
    }

    void add(Reader r) {
        if (!readers.contains(r)) {
            readers.add(r);
            added.notifyObservers(r);
        }
    }

    void remove(Reader r) {
        if (readers.remove(r)) {
            removed.notifyObservers(r);
        }
    }
}
