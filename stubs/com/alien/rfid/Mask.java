// Stand-in for the Alien RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.alien.rfid;

/** Selects tags whose bank holds the hex data at the bit offset (EPC bank: bit 32 = start of the EPC). Length 0 = no mask. */
public class Mask
{
	final Bank bank;
	final int bitOffset, bitLength;
	final String data;

	public Mask(Bank bank, int bitOffset, int bitLength, String data)
	{
		this.bank = bank; this.bitOffset = bitOffset; this.bitLength = bitLength; this.data = data == null ? "" : data;
	}

	public static Mask maskEPC(String epcHex)
	{
		return new Mask(Bank.EPC, 32, epcHex.length() * 4, epcHex);
	}

	boolean matches(Tag tag)
	{
		if (bitLength <= 0) return true;
		String mem = tag.bank(bank);
		int start = bitOffset / 4, n = bitLength / 4;
		return n <= data.length() && mem.length() >= start + n && mem.regionMatches(true, start, data, 0, n);
	}
}
