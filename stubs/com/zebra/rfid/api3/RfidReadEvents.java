// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

/** Says a result was read; the results themselves are taken with Actions.getReadTags. */
public class RfidReadEvents {
	private final TagData data;

	RfidReadEvents(TagData data) { this.data = data; }
	public TagData getReadEventData() { return data; }
}
