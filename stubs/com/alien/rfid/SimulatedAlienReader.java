// Stand-in for the Alien RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.alien.rfid;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Device side of the simulated reader, for tests and the example: attach it, put tags in the field, read back settings. */
public final class SimulatedAlienReader
{
	static volatile RFIDReader reader;
	static volatile String moduleId = "SIM-ALIEN-1";
	private static final List<Tag> tags = new CopyOnWriteArrayList<>();

	private SimulatedAlienReader() {}

	/** No reader attached, no tags. */
	public static synchronized void reset()
	{
		detach();
		tags.clear();
		moduleId = "SIM-ALIEN-1";
	}

	/** Attaches a fresh reader (default mask, power and session). */
	public static synchronized void attach(String id)
	{
		detach();
		if (id != null) moduleId = id;
		reader = new RFIDReader();
	}

	public static void attach() { attach(null); }

	/** Removes the reader: later calls on it throw ReaderException. */
	public static synchronized void detach()
	{
		RFIDReader r = reader;
		reader = null;
		if (r != null) r.close();
	}

	public static boolean isOpen() { RFIDReader r = reader; return r != null && r.open; }
	public static boolean isInventoryRunning() { RFIDReader r = reader; return r != null && r.isRunning(); }

	/** Puts a tag in the field (user memory hex fixes the user bank size); returns it. */
	public static Tag putTag(String epcHex, String userHex, double rssi)
	{
		removeTag(epcHex);
		Tag t = new Tag(epcHex, userHex, rssi);
		tags.add(t);
		return t;
	}

	public static void removeTag(String epcHex)
	{
		for (Tag t : tags) if (t.getEPC().equalsIgnoreCase(epcHex)) tags.remove(t);
	}


	/** Current user memory (hex) of the tag with this EPC, null if not in the field. */
	public static String userMemory(String epcHex)
	{
		for (Tag t : tags) if (t.getEPC().equalsIgnoreCase(epcHex)) return t.bank(Bank.USER);
		return null;
	}

	public static int getPower() { RFIDReader r = reader; return r == null ? -1 : r.power; }
	public static Session getSession() { RFIDReader r = reader; return r == null ? null : r.session; }
	public static String getMaskData() { RFIDReader r = reader; return r == null ? null : r.mask.data; }

	static synchronized RFIDReader open() throws ReaderException
	{
		if (reader == null) throw new ReaderException("No reader attached");
		reader.open = true;
		return reader;
	}

	static RFIDReader reader() throws ReaderException
	{
		RFIDReader r = reader;
		if (r == null) throw new ReaderException("No reader attached");
		return r;
	}

	static List<Tag> field() { return tags; }
}
