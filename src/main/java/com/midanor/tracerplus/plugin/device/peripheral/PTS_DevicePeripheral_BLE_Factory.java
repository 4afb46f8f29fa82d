package com.midanor.tracerplus.plugin.device.peripheral;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import java.util.ArrayList;
import java.util.UUID;

public class PTS_DevicePeripheral_BLE_Factory
{
	public static boolean findAvailableBleDevices(PTS_Device pDevice, ArrayList<PTS_DevicePeripheral_BLE> aDevices, UUID uuid)
	{
		return false;
	}
}
