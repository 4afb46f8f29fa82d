// Stand-in for the Alien RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.alien.rfid;

/** A tag in the simulated field. EPC bank = CRC word, PC word, EPC; user bank = hex of fixed size. */
public class Tag
{
	private String epcBank;
	private String user;
	private final double rssi;

	Tag(String epcHex, String userHex, double rssi)
	{
		this.epcBank = "0000" + String.format("%04X", (epcHex.length() / 4) << 11) + epcHex.toUpperCase();
		this.user = userHex == null ? "" : userHex.toUpperCase();
		this.rssi = rssi;
	}

	public synchronized String getEPC() { return epcBank.substring(8); }

	public double getRSSI() { return rssi; }

	/** Reads the whole user bank through the open reader; fails when the tag left the field. */
	public RFIDResult readUser() throws ReaderException
	{
		SimulatedAlienReader.reader().check();
		boolean there = SimulatedAlienReader.field().contains(this);
		return new RFIDResult(there, there ? bank(Bank.USER) : null);
	}

	synchronized String bank(Bank b) { return b == Bank.EPC ? epcBank : user; }

	/** Word-addressed read; count 0 = rest of the bank. Null when out of range. */
	synchronized String read(Bank b, int word, int count)
	{
		String mem = bank(b);
		int from = word * 4, to = count == 0 ? mem.length() : from + count * 4;
		return (word < 0 || count < 0 || to > mem.length() || from > to) ? null : mem.substring(from, to);
	}

	/** Word-addressed write of whole words of hex; the EPC bank may grow, the user bank may not. */
	synchronized boolean write(Bank b, int word, String hex)
	{
		String mem = bank(b);
		int from = word * 4;
		if (word < 0 || hex.length() % 4 != 0 || !hex.matches("[0-9A-Fa-f]*") || from > mem.length()
				|| (b == Bank.USER && from + hex.length() > mem.length()))
		{
			return false;
		}
		String tail = from + hex.length() < mem.length() ? mem.substring(from + hex.length()) : "";
		mem = mem.substring(0, from) + hex.toUpperCase() + tail;
		if (b == Bank.EPC) epcBank = mem; else user = mem;
		return true;
	}
}
