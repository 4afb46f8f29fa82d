package com.midanor.tracerplus.plugin.device.peripheral;

import com.midanor.tracerplus.plugin.device.PTS_Device;

/**
 * Base barcode peripheral. It holds the barcode enabled state and reports connection changes with
 * the barcode peripheral event type.
 */
public class PTS_DevicePeripheral_Barcode extends PTS_DevicePeripheral
{
	public boolean enable()
	{
		m_bIsEnabled_Barcode = true;
		return true;
	}

	public boolean disable()
	{
		m_bIsEnabled_Barcode = false;
		return true;
	}

	protected void _sendBarcodeConnectionChangeToJS(boolean bConnected)
	{
		_sendPeripheralConnectionChangeToJS(bConnected, PTS_Device.JSON_PROP_EVENTTYPE_BC_PERIPHERAL_CONNECTED);
	}
}
