package com.midanor.tracerplus.plugin.device.peripheral;

import java.util.UUID;

/**
 * A BLE characteristic and the data format (a BluetoothGattCharacteristic FORMAT_* value) its
 * values are decoded with.
 */
public class PTS_BLE_Characteristic
{
	private UUID m_uUUID = null;
	private int m_nDataFormat = -1;

	public void setUUID(UUID u)
	{
		m_uUUID = u;
	}

	public UUID getUUID()
	{
		return m_uUUID;
	}

	public void setDataFormat(int nDataFormat)
	{
		m_nDataFormat = nDataFormat;
	}

	public int getDataFormat()
	{
		return m_nDataFormat;
	}
}
