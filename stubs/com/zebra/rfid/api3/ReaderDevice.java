// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

/** A reader found by Readers; the same RFIDReader object for as long as SimulatedRfidReader keeps it. */
public class ReaderDevice {
	private final String name;
	private final RFIDReader reader;

	ReaderDevice(String name) {
		this.name = name;
		reader = new RFIDReader(name);
	}

	public String getName() { return name; }
	public RFIDReader getRFIDReader() { return reader; }
}
