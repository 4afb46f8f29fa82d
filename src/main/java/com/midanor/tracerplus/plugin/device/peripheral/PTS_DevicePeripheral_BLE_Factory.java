package com.midanor.tracerplus.plugin.device.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * Scans for a BLE device offering a service and connects the first one seen.
 */
public class PTS_DevicePeripheral_BLE_Factory
{
	static public String STR_LOG_TAG = "PTS_DevicePeripheral_BLE_Factory";

	// how long a scan runs when no device is found
	static public long SCAN_PERIOD_MS = 10000;

	/**
	 * Starts the scan and returns true; the device list is emptied first, since the caller has
	 * shut its entries down. The connected device joins the list through
	 * handleBleConnectionSuccess.
	 */
	public static boolean findAvailableBleDevices(PTS_Device pDevice, ArrayList<PTS_DevicePeripheral_BLE> aDevices, UUID uuid)
	{
		BluetoothAdapter pAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeScanner pScanner = (pAdapter != null) ? pAdapter.getBluetoothLeScanner() : null;
		if (pScanner == null)
			return false;

		aDevices.clear();

		BleScan pScan = new BleScan(pDevice, pScanner, uuid);
		ScanFilter pFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build();
		try
		{
			pDevice.setIsScanningForBleDevice(true);
			pScanner.startScan(Collections.singletonList(pFilter), new ScanSettings.Builder().build(), pScan);
			new Handler(Looper.getMainLooper()).postDelayed(pScan, SCAN_PERIOD_MS);
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "findAvailableBleDevices: Exception: " + ex.getMessage());
			pDevice.setIsScanningForBleDevice(false);
			return false;
		}

		return true;
	}

	// one scan: the first result is connected, and the scan ends then or when its time is up
	private static class BleScan extends ScanCallback implements Runnable
	{
		private PTS_Device m_pDevice;
		private BluetoothLeScanner m_pScanner;
		private UUID m_uService;
		private boolean m_bDone = false;

		BleScan(PTS_Device pDevice, BluetoothLeScanner pScanner, UUID uService)
		{
			m_pDevice = pDevice;
			m_pScanner = pScanner;
			m_uService = uService;
		}

		@Override
		public void onScanResult(int nCallbackType, ScanResult pResult)
		{
			if (m_bDone)
				return;

			run();
			new PTS_DevicePeripheral_BLE().connect(m_pDevice, pResult.getDevice(), m_uService);
		}

		@Override
		public void onScanFailed(int nErrorCode)
		{
			run();
		}

		// ends the scan
		@Override
		public void run()
		{
			if (m_bDone)
				return;

			m_bDone = true;
			try
			{
				m_pScanner.stopScan(this);
			}
			catch (Exception ex)
			{
				Log.d(STR_LOG_TAG, "stopScan: Exception: " + ex.getMessage());
			}
			m_pDevice.setIsScanningForBleDevice(false);
		}
	}
}
