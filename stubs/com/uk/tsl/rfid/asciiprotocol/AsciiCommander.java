// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.commands.*;
import com.uk.tsl.rfid.asciiprotocol.device.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.device.SimulatedTslReader;
import com.uk.tsl.rfid.asciiprotocol.device.SimulatedTslReader.Tag;
import com.uk.tsl.rfid.asciiprotocol.enumerations.*;
import com.uk.tsl.rfid.asciiprotocol.responders.*;
import com.uk.tsl.utils.HexEncoding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs commands against the connected reader and hands what the reader reports to the responders.
 * Setting a reader that is not connected starts connecting it; each connection change of the reader
 * is broadcast as STATE_CHANGED_NOTIFICATION through LocalBroadcastManager.
 */
public class AsciiCommander {
    public static final String STATE_CHANGED_NOTIFICATION = "TSLAsciiCommanderStateChangedNotification";

    private static AsciiCommander shared;
    private final Context context;
    private final List<IAsciiCommandResponder> responders = new CopyOnWriteArrayList<>();
    private volatile boolean synchronousResponder;
    private volatile Reader reader;

    private AsciiCommander(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void createSharedInstance(Context context) { shared = new AsciiCommander(context); }

    public static AsciiCommander sharedInstance() { return shared; }

    /** Used by SimulatedTslReader.reset. */
    public static void clearSharedInstance() { shared = null; }

    public void addResponder(IAsciiCommandResponder responder) {
        if (responder != null && !responders.contains(responder)) {
            responders.add(responder);
        }
    }

    public void removeResponder(IAsciiCommandResponder responder) { responders.remove(responder); }

    public void clearResponders() {
        responders.clear();
        synchronousResponder = false;
    }

    /** Without it, synchronous commands get no answer and fail. */
    public void addSynchronousResponder() { synchronousResponder = true; }

    public Reader getReader() { return reader; }

    public void setReader(Reader reader) {
        this.reader = reader;
        if (reader != null && !reader.isConnected() && !reader.isConnecting()) {
            reader.connect();
        }
    }

    public boolean isConnected() { return reader != null && reader.isConnected(); }

    public ConnectionState getConnectionState() {
        if (reader == null) {
            return ConnectionState.DISCONNECTED;
        }
        return reader.isConnected() ? ConnectionState.CONNECTED
                : reader.isConnecting() ? ConnectionState.CONNECTING : ConnectionState.DISCONNECTED;
    }

    /** Called by the reader when its connection changes. */
    public void readerStateChanged() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(STATE_CHANGED_NOTIFICATION));
    }

    /**
     * Sends the command to the connected reader. Take-no-action YES stores its parameters for the
     * trigger; otherwise it acts now and reports to the command's own delegates.
     */
    public void executeCommand(AsciiCommandBase command) {
        // Each command is handled here, in the calling thread, against the simulated reader's
        // stored parameters and tags, and is finished when this method returns. The real commander
        // writes the command to the reader over its transport, and the answers come back from the
        // device.
        command.setSuccessful(false);
        for (LoggerResponder logger : of(LoggerResponder.class, false)) {
            logger.log("-> " + command.getClass().getSimpleName());
        }
        Reader r = reader;
        if (r == null || !r.isConnected() || (command.isSynchronous() && !synchronousResponder)) {
            return;
        }
        Map<Class<?>, Object> stored = r.storedCommands();
        boolean ok = true;
        if (command instanceof FactoryDefaultsCommand) {
            stored.clear();
        } else if (command instanceof SwitchActionCommand) {
            SwitchActionCommand s = (SwitchActionCommand) command;
            ok = !r.refusesFindTag() || (s.getSinglePressAction() != SwitchAction.FIND_TAG && s.getDoublePressAction() != SwitchAction.FIND_TAG);
            if (ok) {
                stored.put(SwitchActionCommand.class, s.copy());
            }
        } else if (command instanceof FindTagCommand && r.refusesFindTag()) {
            ok = false;
        } else if (command instanceof WriteTransponderCommand) {
            ok = write((WriteTransponderCommand) command);
        } else if (command.getTakeNoAction() == TriState.YES) {
            stored.put(command.getClass(), command.copy());
        } else if (command instanceof InventoryCommand || command instanceof ReadTransponderCommand) {
            ok = report((TransponderCommandBase) command, Collections.singletonList((TransponderCommandBase) command),
                    command instanceof ReadTransponderCommand);
        } else if (command instanceof FindTagCommand) {
            findTag((FindTagCommand) command);
        } else if (command instanceof BarcodeCommand) {
            ok = scan(Collections.singletonList((BarcodeCommand) command));
        }
        command.setSuccessful(ok);
    }

    /** The connected reader's trigger changed (see SimulatedTslReader). */
    public void switchStateChanged(SwitchState state) {
        if (!isConnected()) {
            return;
        }
        for (SwitchResponder s : of(SwitchResponder.class, false)) {
            if (s.getSwitchStateReceivedDelegate() != null) {
                s.getSwitchStateReceivedDelegate().switchStateReceived(state);
            }
        }
        SwitchActionCommand actions = (SwitchActionCommand) reader.storedCommands().get(SwitchActionCommand.class);
        if (state == SwitchState.OFF || actions == null) {
            return;
        }
        SwitchAction action = state == SwitchState.SINGLE ? actions.getSinglePressAction() : actions.getDoublePressAction();
        if (action == SwitchAction.INVENTORY) {
            report(storedOr(new InventoryCommand()), of(InventoryCommand.class, true), false);
        } else if (action == SwitchAction.READ) {
            report(storedOr(new ReadTransponderCommand()), of(ReadTransponderCommand.class, true), true);
        } else if (action == SwitchAction.BARCODE) {
            scan(of(BarcodeCommand.class, true));
        } else if (action == SwitchAction.FIND_TAG) {
            findTag(storedOr(new FindTagCommand()));
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T storedOr(T fallback) {
        Object stored = reader.storedCommands().get(fallback.getClass());
        return stored != null ? (T) stored : fallback;
    }

    /** Registered responders of a type; capturing: only commands that capture non-library responses. */
    private <T> List<T> of(Class<T> type, boolean capturing) {
        List<T> out = new ArrayList<>();
        for (IAsciiCommandResponder r : responders) {
            if (type.isInstance(r) && (!capturing || ((AsciiCommandBase) r).getCaptureNonLibraryResponses())) {
                out.add(type.cast(r));
            }
        }
        return out;
    }

    /** Inventory (or read of the parameters' bank) of the selected tags, reported to each target. */
    private boolean report(TransponderCommandBase params, List<? extends TransponderCommandBase> targets, boolean read) {
        List<Tag> found = select(params);
        for (TransponderCommandBase target : targets) {
            ICommandResponseLifecycleDelegate life = target.getResponseLifecycleDelegate();
            ITransponderReceivedDelegate delegate = target.getTransponderReceivedDelegate();
            if (life != null) {
                life.responseBegan();
            }
            for (int i = 0; delegate != null && i < found.size(); i++) {
                Tag t = found.get(i);
                boolean withData = read || (params.getInventoryOnly() == TriState.NO && params.getBank() != null);
                delegate.transponderReceived(data(t, params, withData ? bank(t, params) : null, null), i < found.size() - 1);
            }
            if (life != null) {
                life.responseEnded();
            }
        }
        return !read || !found.isEmpty();
    }

    private boolean write(WriteTransponderCommand w) {
        List<Tag> found = select(w);
        boolean ok = !found.isEmpty() && w.getData() != null;
        for (int i = 0; ok && i < found.size(); i++) {
            Tag t = found.get(i);
            byte[] d = w.getData();
            int n = w.getLength() > 0 ? Math.min(d.length, w.getLength() * 2) : d.length;
            int at = w.getOffset() * 2;
            TransponderErrorCode error = null;
            if (w.getBank() == Databank.USER && at + n <= SimulatedTslReader.USER_MEMORY_BYTES) {
                t.setUserBytes(put(t.getUserBytes(), at, d, n));
            } else if (w.getBank() == Databank.ELECTRONIC_PRODUCT_CODE && at >= 4) {
                t.setEpcBytes(put(t.getEpcBytes(), at - 4, d, n));
            } else {
                error = w.getBank() == Databank.USER ? TransponderErrorCode.MEMORY_OVERRUN : TransponderErrorCode.MEMORY_LOCKED;
            }
            ok = error == null;
            if (w.getTransponderReceivedDelegate() != null) {
                w.getTransponderReceivedDelegate().transponderReceived(data(t, w, null, error), i < found.size() - 1);
            }
        }
        return ok;
    }

    /** Percentage signal strength (-80 dBm = 0 .. -30 dBm = 100) of the strongest tag matching the select data. */
    private void findTag(FindTagCommand params) {
        if (params.getSelectData() == null || params.getSelectData().isEmpty()) {
            return;
        }
        List<Tag> found = select(params);
        Integer best = null;
        for (Tag t : found) {
            // The real reader reports this percentage itself. Here it is mapped from the simulated
            // RSSI: -55 dBm gives (-55 + 80) * 2 = 50, and anything at or below -80 dBm gives 0.
            int percent = Math.max(0, Math.min(100, (t.getRssi() + 80) * 2));
            best = best == null ? percent : Math.max(best, percent);
        }
        for (SignalStrengthResponder s : of(SignalStrengthResponder.class, false)) {
            if (s.getSignalStrengthCountDelegate() != null) {
                s.getSignalStrengthCountDelegate().signalStrengthCount(found.size());
            }
            if (best != null && s.getPercentageSignalStrengthReceivedDelegate() != null) {
                s.getPercentageSignalStrengthReceivedDelegate().signalStrengthReceived(best);
            }
        }
    }

    private boolean scan(List<BarcodeCommand> targets) {
        // The barcode is whatever SimulatedTslReader currently holds, not a scan by the reader.
        // Null means no barcode, so the command fails.
        String barcode = SimulatedTslReader.getBarcode();
        for (BarcodeCommand b : targets) {
            IBarcodeReceivedDelegate d = b.getBarcodeReceivedDelegate();
            if (barcode != null && d != null) {
                d.barcodeReceived(barcode);
            }
        }
        return barcode != null;
    }

    /** Tags whose select bank holds the select data (hex) at the select offset (bits). */
    private static List<Tag> select(TransponderCommandBase p) {
        List<Tag> out = new ArrayList<>();
        String mask = p.getSelectData();
        // Tags come from the simulated list in SimulatedTslReader rather than from a radio
        // inventory, so every call sees the same tags until that list changes.
        for (Tag t : SimulatedTslReader.getTags()) {
            if (mask == null || mask.isEmpty()) {
                out.add(t);
                continue;
            }
            boolean user = p.getSelectBank() == Databank.USER;
            String bank = HexEncoding.bytesToString(user ? t.getUserBytes() : t.getEpcBank());
            int from = p.getSelectOffset() >= 0 ? p.getSelectOffset() / 4 : (user ? 0 : 8);
            int len = Math.min(mask.length(), p.getSelectLength() >= 0 ? p.getSelectLength() / 4 : mask.length());
            if (bank.length() >= from + len && bank.regionMatches(true, from, mask, 0, len)) {
                out.add(t);
            }
        }
        return out;
    }

    /** The words of the parameters' bank (EPC bank unless USER) from offset for length (0: to the end). */
    private static byte[] bank(Tag t, TransponderCommandBase p) {
        byte[] bank = p.getBank() == Databank.USER ? t.getUserBytes() : t.getEpcBank();
        int from = Math.min(bank.length, Math.max(0, p.getOffset()) * 2);
        int to = p.getLength() > 0 ? Math.min(bank.length, from + p.getLength() * 2) : bank.length;
        return Arrays.copyOfRange(bank, from, to);
    }

    private static byte[] put(byte[] into, int at, byte[] data, int n) {
        byte[] out = Arrays.copyOf(into, Math.max(into.length, at + n));
        System.arraycopy(data, 0, out, at, n);
        return out;
    }

    private static TransponderData data(Tag t, TransponderCommandBase p, byte[] read, TransponderErrorCode error) {
        Integer rssi = p.getIncludeTransponderRssi() == TriState.NO ? null : t.getRssi();
        return new TransponderData(t.getEpc(), read, rssi, t.getPc(), t.getCrc(), null, error);
    }
}
