package com.midanor.tracerplus.plugin.device.peripheral;

import com.midanor.tracerplus.plugin.device.PTS_Device;

/**
 * Finds the barcode peripheral to use. Returns null when none is found.
 */
public class PTS_DevicePeripheral_Barcode_Factory
{
	public static PTS_DevicePeripheral_Barcode findAvailableBarcodeAddon(PTS_Device pDevice)
	{
		PTS_DevicePeripheral_ZebraBarcode pBarcode = new PTS_DevicePeripheral_ZebraBarcode();
		if (!pBarcode.findAvailableAddons(pDevice))
			return null;

		pBarcode.initialize(pDevice);
		return pBarcode;
	}
}
