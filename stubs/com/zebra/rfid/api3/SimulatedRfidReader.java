// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device side of the simulated reader, used only by tests and the example: readers that are
 * present, appear and disappear, the tags in the field and the handheld trigger. All state is
 * static; reset() clears it. Every event (reader appeared, status, read) is delivered
 * synchronously on the thread that caused it: an inventory reports the tags in the field from
 * within perform(), and a tag put in the field while an operation runs is reported from addTag().
 */
public final class SimulatedRfidReader {
	/** Size of a tag's user bank unless longer data is given. */
	public static final int USER_BANK_BYTES = 64;

	static final Map<String, ReaderDevice> devices = new LinkedHashMap<>();
	static final List<Readers.RFIDReaderEventHandler> handlers = new CopyOnWriteArrayList<>();
	static final List<Tag> field = new CopyOnWriteArrayList<>();
	static int[] powerTable = defaultPowerTable();

	private SimulatedRfidReader() { }

	/** A tag: EPC bank = CRC word, PC word, then the EPC from word 2; user bank; RSSI in dBm. */
	static final class Tag {
		String epcBank;
		String user;
		int rssi;

		String epc() { return epcBank.substring(8); }
		String bank(MEMORY_BANK bank) { return bank == MEMORY_BANK.MEMORY_BANK_USER ? user : epcBank; }

		/** Hex of count words from word offset (count 0: to the end of the bank); null past the end. */
		String read(MEMORY_BANK bank, int offset, int count) {
			String mem = bank(bank);
			int start = offset * 4, end = count == 0 ? mem.length() : start + count * 4;
			return (offset < 0 || count < 0 || end > mem.length()) ? null : mem.substring(start, end);
		}

		/** The EPC bank grows when written past its end; the user bank has a fixed size. */
		boolean write(MEMORY_BANK bank, int offset, String data) {
			String mem = bank(bank);
			int start = offset * 4, end = start + data.length();
			if (offset < 0 || start > mem.length() || (bank == MEMORY_BANK.MEMORY_BANK_USER && end > mem.length()))
				return false;
			String result = mem.substring(0, start) + data + (end < mem.length() ? mem.substring(end) : "");
			if (bank == MEMORY_BANK.MEMORY_BANK_USER)
				user = result;
			else
				epcBank = result;
			return true;
		}
	}

	/** Forgets all readers, attached handlers and tags; the power table goes back to 0..300 by 10. */
	public static synchronized void reset() {
		devices.clear();
		handlers.clear();
		field.clear();
		powerTable = defaultPowerTable();
	}

	/** Adds a reader that is present (listed by GetAvailableRFIDReaderList) without announcing it. */
	public static synchronized ReaderDevice addReader(String name) {
		ReaderDevice device = devices.get(name);
		if (device == null) {
			device = new ReaderDevice(name);
			devices.put(name, device);
		}
		device.getRFIDReader().present = true;
		return device;
	}

	/** The reader becomes present and every attached handler gets RFIDReaderAppeared. */
	public static void appear(String name) {
		ReaderDevice device = addReader(name);
		for (Readers.RFIDReaderEventHandler handler : handlers)
			handler.RFIDReaderAppeared(device);
	}

	/** The reader goes away: a connected one loses its link (DISCONNECTION_EVENT), then handlers get RFIDReaderDisappeared. */
	public static void disappear(String name) {
		ReaderDevice device = devices.get(name);
		if (device == null)
			return;
		RFIDReader reader = device.getRFIDReader();
		reader.present = false;
		if (reader.connected)
			reader.linkLost();
		for (Readers.RFIDReaderEventHandler handler : handlers)
			handler.RFIDReaderDisappeared(device);
	}

	/** Connected readers lose their link: they disconnect and send DISCONNECTION_EVENT. */
	public static void simulateDisconnection() {
		for (RFIDReader reader : connectedReaders())
			reader.linkLost();
	}

	/** Puts a tag in the field, or replaces the one with the same EPC (e.g. to move it). */
	public static void addTag(String epcHex, String userHex, int rssi) {
		removeTag(epcHex);
		Tag tag = new Tag();
		tag.epcBank = "0000" + String.format("%04X", (epcHex.length() / 4) << 11) + epcHex;
		StringBuilder user = new StringBuilder(userHex == null ? "" : userHex);
		while (user.length() < USER_BANK_BYTES * 2)
			user.append('0');
		tag.user = user.toString();
		tag.rssi = rssi;
		field.add(tag);
		List<Tag> one = new ArrayList<>();
		one.add(tag);
		for (RFIDReader reader : connectedReaders())
			reader.sense(one);
	}

	public static void removeTag(String epcHex) {
		for (Tag tag : field)
			if (tag.epc().equalsIgnoreCase(epcHex))
				field.remove(tag);
	}

	/** The EPCs of the tags in the field, as stored (writes to the EPC bank change them). */
	public static List<String> tagEpcs() {
		List<String> epcs = new ArrayList<>();
		for (Tag tag : field)
			epcs.add(tag.epc());
		return epcs;
	}

	/** The user bank of the tag with this EPC, or null if no such tag is in the field. */
	public static String userMemory(String epcHex) {
		for (Tag tag : field)
			if (tag.epc().equalsIgnoreCase(epcHex))
				return tag.user;
		return null;
	}

	/** Connected readers send a trigger-pressed status event. */
	public static void pressTrigger() {
		for (RFIDReader reader : connectedReaders())
			reader.sendStatus(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
	}

	/** A running operation whose stop trigger involves the handheld trigger stops; then the released event is sent. */
	public static void releaseTrigger() {
		for (RFIDReader reader : connectedReaders()) {
			if (reader.Config.stop.type != STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE)
				reader.op = RFIDReader.NONE;
			reader.sendStatus(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
		}
	}

	/** The transmit power table in tenths of dBm, as ReaderCapabilities reports it. */
	public static void setPowerTable(int[] values) { powerTable = values.clone(); }

	/** The reader with this name (whether present or not), or null. */
	public static synchronized RFIDReader reader(String name) {
		ReaderDevice device = devices.get(name);
		return device == null ? null : device.getRFIDReader();
	}

	static synchronized List<RFIDReader> connectedReaders() {
		List<RFIDReader> readers = new ArrayList<>();
		for (ReaderDevice device : devices.values())
			if (device.getRFIDReader().connected)
				readers.add(device.getRFIDReader());
		return readers;
	}

	// What a reader's Config holds, readable while disconnected too.
	public static short transmitPowerIndex(String name) { return reader(name).Config.Antennas.config.getTransmitPowerIndex(); }
	public static BEEPER_VOLUME beeperVolume(String name) { return reader(name).Config.beeper; }
	public static STOP_TRIGGER_TYPE stopTriggerType(String name) { return reader(name).Config.stop.type; }

	/** Whether an inventory, locate or access sequence is running on the reader. */
	public static boolean isOperationRunning(String name) { return reader(name).op != RFIDReader.NONE; }

	static synchronized List<ReaderDevice> presentDevices() {
		List<ReaderDevice> list = new ArrayList<>();
		for (ReaderDevice device : devices.values())
			if (device.getRFIDReader().present)
				list.add(device);
		return list;
	}

	private static int[] defaultPowerTable() {
		int[] table = new int[31];
		for (int i = 0; i < table.length; i++)
			table[i] = i * 10;
		return table;
	}
}
