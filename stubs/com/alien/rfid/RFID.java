// Stand-in for the Alien RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.alien.rfid;

public class RFID
{
	/** Opens the attached (simulated) reader. */
	public static RFIDReader open() throws ReaderException
	{
		return SimulatedAlienReader.open();
	}
}
