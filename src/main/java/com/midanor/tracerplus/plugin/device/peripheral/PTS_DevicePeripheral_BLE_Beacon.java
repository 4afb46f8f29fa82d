package com.midanor.tracerplus.plugin.device.peripheral;

/**
 * BLE beacon scanner.
 */
public class PTS_DevicePeripheral_BLE_Beacon extends PTS_DevicePeripheral
{
	public boolean getIsScanning() { return false; }
	public void scan() { }
	public void stopScan() { }
}
