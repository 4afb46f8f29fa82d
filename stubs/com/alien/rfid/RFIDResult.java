// Stand-in for the Alien RFID SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.alien.rfid;

/** Outcome of a reader access; getData() is a Tag or a hex String. */
public class RFIDResult
{
	private final boolean success;
	private final Object data;

	RFIDResult(boolean success, Object data) { this.success = success; this.data = data; }

	public boolean isSuccess() { return success; }
	public Object getData() { return data; }
}
