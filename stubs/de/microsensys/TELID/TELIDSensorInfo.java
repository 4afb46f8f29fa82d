// Stand-in for the MicroSensys RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package de.microsensys.TELID;

/** A transponder's ID and its sensor values. */
public class TELIDSensorInfo
{
	private final byte[] id;
	private final String[] values;

	public TELIDSensorInfo(byte[] id, String[] values) { this.id = id.clone(); this.values = values.clone(); }

	public byte[] getID_Bytes() { return id.clone(); }
	public String[] getSensorValueStrings() { return values.clone(); }
}
