// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

/** Kept by Config, not used by the simulated reader. */
public class TagStorageSettings {
	public TagStorageSettings(int maxTags, int maxIdBytes, int maxMemoryBankBytes) {
	}
}
