// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

public class InvalidUsageException extends Exception {
	private final String vendorMessage;

	public InvalidUsageException(String vendorMessage) {
		super(vendorMessage);
		this.vendorMessage = vendorMessage;
	}

	public String getVendorMessage() { return vendorMessage; }
}
