// Stand-in for the MicroSensys RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package de.microsensys.functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Device side of the simulated reader, for tests and the example: transponders in the field, reachability, settings read back. */
public final class SimulatedMicroSensysReader
{
	static final class Transponder
	{
		final byte[] uid, memory;
		final String[] sensorValues;

		Transponder(byte[] uid, byte[] memory, String[] sensorValues)
		{
			this.uid = uid; this.memory = memory; this.sensorValues = sensorValues;
		}
	}

	static volatile boolean available = true;
	static volatile String portName = "iID-SIM";
	static volatile RFIDFunctions last;
	private static final List<Transponder> field = new CopyOnWriteArrayList<>();

	private SimulatedMicroSensysReader() {}

	public static void reset()
	{
		field.clear();
		available = true;
		portName = "iID-SIM";
		last = null;
	}

	/** Whether the reader can be reached; unreachable: initialize fails and isConnected is false. */
	public static void setAvailable(boolean b) { available = b; }
	/** The name the reader is paired under: initialize connects only on that port. */
	public static void setPortName(String name) { portName = name; }

	/** Puts a transponder in the field: UID hex, its memory (size fixed by the array), sensor value strings. */
	public static void putTransponder(String uidHex, byte[] memory, String... sensorValues)
	{
		removeTransponder(uidHex);
		field.add(new Transponder(hex(uidHex), memory.clone(), sensorValues.clone()));
	}

	public static void removeTransponder(String uidHex)
	{
		Transponder t = find(hex(uidHex));
		if (t != null) field.remove(t);
	}

	/** Copy of the transponder's memory, null if not in the field. */
	public static byte[] memory(String uidHex)
	{
		Transponder t = find(hex(uidHex));
		if (t == null) return null;
		synchronized (t) { return t.memory.clone(); }
	}

	/** Protocol / interface type of the last RFIDFunctions made (-1 when none). */
	public static int getProtocolType() { RFIDFunctions f = last; return f == null ? -1 : f.protocolType; }
	public static int getInterfaceType() { RFIDFunctions f = last; return f == null ? -1 : f.interfaceType; }
	public static boolean isConnected() { RFIDFunctions f = last; return f != null && f.isConnected(); }

	static Transponder first()
	{
		List<Transponder> l = new ArrayList<>(field);
		return l.isEmpty() ? null : l.get(0);
	}

	static Transponder find(byte[] uid)
	{
		for (Transponder t : field) if (Arrays.equals(t.uid, uid)) return t;
		return null;
	}

	private static byte[] hex(String s)
	{
		s = s.replaceAll("\\s", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
