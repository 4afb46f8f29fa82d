package com.midanor.tracerplus.plugin.device.peripheral;

import java.util.UUID;

/**
 * A connected BLE device.
 */
public class PTS_DevicePeripheral_BLE extends PTS_DevicePeripheral
{
	public boolean doesDeviceProvideService(UUID uuid) { return false; }
	public boolean getIsConnected() { return false; }
	public boolean getWasConnected() { return false; }
	public void close() { }
	public void reConnect() { }
}
