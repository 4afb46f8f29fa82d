// Stand-in for the TSL ASCII protocol SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;
import com.uk.tsl.utils.HexEncoding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device side, for tests and the example only: readers in range, the tags in their field, the
 * barcode in front of the scanner and the trigger of the reader the AsciiCommander is connected to.
 */
public final class SimulatedTslReader {
    /** Size of each tag's user memory. */
    public static final int USER_MEMORY_BYTES = 64;

    /** A tag in the field. EPC bank: CRC word, PC word, then the EPC. */
    public static final class Tag {
        private byte[] epc, user;
        private int rssi;

        Tag(byte[] epc, byte[] user, int rssi) {
            this.epc = epc;
            this.user = user;
            this.rssi = rssi;
        }

        public String getEpc() { return HexEncoding.bytesToString(epc); }
        public String getUserData() { return HexEncoding.bytesToString(user); }
        public int getRssi() { return rssi; }
        public void setRssi(int rssi) { this.rssi = rssi; }
        public byte[] getEpcBytes() { return epc; }
        public void setEpcBytes(byte[] epc) { this.epc = epc; }
        public byte[] getUserBytes() { return user; }
        public void setUserBytes(byte[] user) { this.user = user; }

        /** Protocol control word: EPC length in words in the top five bits. */
        public int getPc() { return (epc.length / 2) << 11; }

        /** CRC-16 over PC and EPC, as the tag backscatters it. */
        public int getCrc() {
            byte[] bank = getEpcBank();
            return (bank[0] & 0xFF) << 8 | (bank[1] & 0xFF);
        }

        /** The EPC bank: CRC word, PC word, EPC. */
        public byte[] getEpcBank() {
            byte[] bank = new byte[4 + epc.length];
            bank[2] = (byte) (getPc() >> 8);
            bank[3] = (byte) getPc();
            System.arraycopy(epc, 0, bank, 4, epc.length);
            int crc = 0xFFFF;
            for (int i = 2; i < bank.length; i++) {
                crc ^= (bank[i] & 0xFF) << 8;
                for (int b = 0; b < 8; b++) {
                    crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
                }
            }
            bank[0] = (byte) (~crc >> 8);
            bank[1] = (byte) ~crc;
            return bank;
        }
    }

    private static final List<Reader> readers = new CopyOnWriteArrayList<>();
    private static final List<Tag> tags = new CopyOnWriteArrayList<>();
    private static String barcode;

    private SimulatedTslReader() {
    }

    /** Everything back to nothing: no readers, tags or barcode, and no AsciiCommander or ReaderManager. */
    public static void reset() {
        resetSdk();
        readers.clear();
        tags.clear();
        barcode = null;
    }

    /**
     * As when the app process ends and starts again: the AsciiCommander and ReaderManager singletons
     * are gone and no reader is connected; readers, their memory, tags and barcode stay.
     */
    public static void resetSdk() {
        for (Reader r : readers) {
            r.forgetSdkState();
        }
        AsciiCommander.clearSharedInstance();
        ReaderManager.drop();
    }

    /** A reader comes into range; a ReaderManager that exists lists it at once (added event). */
    public static Reader addReader(String serial, String name, TransportType transport, int minPower, int maxPower, boolean refusesFindTag) {
        Reader r = new Reader(serial, name, transport, minPower, maxPower, refusesFindTag);
        readers.add(r);
        if (ReaderManager.sharedInstance() != null) {
            ReaderManager.sharedInstance().getReaderList().add(r);
        }
        return r;
    }

    /** A reader with carrier power limits 10 to 29 that accepts FindTagCommand. */
    public static Reader addReader(String serial, String name, TransportType transport) {
        return addReader(serial, name, transport, 10, 29, false);
    }

    /** The reader goes out of range: a connection drops and it leaves the list (removed event). */
    public static void removeReader(String serial) {
        Reader r = getReader(serial);
        if (r == null) {
            return;
        }
        readers.remove(r);
        r.disconnect();
        if (ReaderManager.sharedInstance() != null) {
            ReaderManager.sharedInstance().getReaderList().remove(r);
        }
    }

    public static Reader getReader(String serial) {
        for (Reader r : readers) {
            if (r.getSerialNumber().equals(serial)) {
                return r;
            }
        }
        return null;
    }

    static boolean isInRange(Reader r) { return readers.contains(r); }

    static List<Reader> readersInRange() { return readers; }

    /** Puts a tag in the field; userHex may be empty (up to USER_MEMORY_BYTES are writable). */
    public static Tag addTag(String epcHex, String userHex, int rssi) {
        Tag t = new Tag(HexEncoding.stringToBytes(epcHex), HexEncoding.stringToBytes(userHex == null ? "" : userHex), rssi);
        tags.add(t);
        return t;
    }

    public static Tag getTag(String epcHex) {
        for (Tag t : tags) {
            if (t.getEpc().equalsIgnoreCase(epcHex)) {
                return t;
            }
        }
        return null;
    }

    public static void removeTag(String epcHex) {
        tags.remove(getTag(epcHex));
    }

    public static List<Tag> getTags() { return tags; }

    /** The barcode in front of the scanner (null: none); it stays until changed. */
    public static void setBarcode(String value) { barcode = value; }

    public static String getBarcode() { return barcode; }

    /** Trigger pressed: switch responders get SINGLE, then the single-press action runs. */
    public static void pressTrigger() { switchState(SwitchState.SINGLE); }

    /** Trigger released: switch responders get OFF. */
    public static void releaseTrigger() { switchState(SwitchState.OFF); }

    /** Double press: switch responders get DOUBLE, then the double-press action runs. */
    public static void doublePress() { switchState(SwitchState.DOUBLE); }

    private static void switchState(SwitchState state) {
        AsciiCommander commander = AsciiCommander.sharedInstance();
        if (commander != null) {
            commander.switchStateChanged(state);
        }
    }
}
