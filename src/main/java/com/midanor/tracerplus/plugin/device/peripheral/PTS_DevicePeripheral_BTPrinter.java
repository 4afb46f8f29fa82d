package com.midanor.tracerplus.plugin.device.peripheral;

/**
 * Bluetooth printer or serial device, addressed by its MAC address.
 */
public class PTS_DevicePeripheral_BTPrinter extends PTS_DevicePeripheral
{
	private String m_sMACAddress = "";

	public void setMACAddress(String sMAC) { m_sMACAddress = sMAC; }
	public String getFormattedMACAddress() { return m_sMACAddress; }
	public void setPairName(String sName) { }
	public void setPairOnly(boolean bPairOnly) { }
	public boolean getIsBonding() { return false; }
	public void initBT() { }
	public boolean getIsConnected() { return false; }
	public boolean connect() { return false; }
	public void sendData(String sData) { }
	public boolean readData(String sStartDelimiter, String sEndDelimiter, int nCharOffset, int nMaxLength, int nTimeout_Seconds) { return false; }
	public String getLastReadResult() { return ""; }
}
