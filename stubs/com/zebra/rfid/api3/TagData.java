// Stand-in for the Zebra RFID API3 SDK: the reader cannot be had here. A simulated reader, not the vendor's code.
package com.zebra.rfid.api3;

/** One result: an inventoried tag, a located tag (with LocationInfo) or a memory read. */
public class TagData {
	String tagId = "";
	ACCESS_OPERATION_CODE opCode = ACCESS_OPERATION_CODE.ACCESS_OPERATION_NONE;
	ACCESS_OPERATION_STATUS opStatus = ACCESS_OPERATION_STATUS.ACCESS_SUCCESS;
	MEMORY_BANK bank;
	String bankData = "";
	boolean hasLocation;
	short peakRssi;
	public final Location LocationInfo = new Location();

	TagData(String tagId) { this.tagId = tagId; }
	public String getTagID() { return tagId; }
	public ACCESS_OPERATION_CODE getOpCode() { return opCode; }
	public ACCESS_OPERATION_STATUS getOpStatus() { return opStatus; }
	public MEMORY_BANK getMemoryBank() { return bank; }
	public String getMemoryBankData() { return bankData; }
	public boolean isContainsLocationInfo() { return hasLocation; }
	public short getPeakRSSI() { return peakRssi; }
	public String toString() { return tagId + " " + opCode + " " + opStatus + (bank == null ? "" : " " + bank + " " + bankData); }

	public static class Location {
		short relativeDistance;

		public short getRelativeDistance() { return relativeDistance; }
	}
}
