package com.midanor.tracerplus.plugin.device.peripheral;

import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.zebra.rfid.api3.ReaderDevice;

/**
 * Finds the RFID peripheral to use: MicroSensys, then Alien, then Zebra RFID3. The first that
 * finds a reader is initialized and returned; null when none does.
 */
public class PTS_DevicePeripheral_Rfid_Factory
{
	public static PTS_DevicePeripheral_Rfid findAvailableRfidAddon(PTS_Device pDevice)
	{
		PTS_DevicePeripheral_Rfid pRfid = new PTS_DevicePeripheral_MicroSensysRfid(pDevice.getMicroSensysRfid_IsUhf());
		if (!pRfid.findAvailableAddons(pDevice))
		{
			pRfid = new PTS_DevicePeripheral_AlienRFID();
			if (!pRfid.findAvailableAddons(pDevice))
			{
				pRfid = createPeripheralZebraRfid3();
				if (!pRfid.findAvailableAddons(pDevice))
					return null;
			}
		}

		pRfid.initialize(pDevice);
		return pRfid;
	}

	public static PTS_DevicePeripheral_Rfid createPeripheralZebraRfid3()
	{
		return new PTS_DevicePeripheral_ZebraRFID3();
	}

	/**
	 * Gives a Zebra peripheral the reader device that appeared and that device's reader. A device
	 * already held is kept, as setReaderDevice allows one until shutdown.
	 */
	public static void setZebraParents(PTS_DevicePeripheral_Rfid pRfid, ReaderDevice pReaderDevice)
	{
		if (!(pRfid instanceof PTS_DevicePeripheral_ZebraRFID3))
			return;

		PTS_DevicePeripheral_ZebraRFID3 pZebra = (PTS_DevicePeripheral_ZebraRFID3) pRfid;
		pZebra.setReaderDevice(pReaderDevice);
		pZebra.setReader(pZebra.getReaderDevice().getRFIDReader());
	}
}
