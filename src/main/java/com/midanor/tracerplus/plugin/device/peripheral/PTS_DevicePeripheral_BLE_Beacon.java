/*
 * Runs an unfiltered BLE scan and turns each result into a JSON event for JavaScript. scan fetches
 * the adapter's LE scanner and starts it with one shared callback, which passes every result to
 * _sendBeaconToJS; stopScan ends the scan, also when it fails. Each result is checked for an
 * Eddystone UID, URL or TLM frame first, and for an iBeacon record only when none matched. The
 * matched frame's power at 1 m feeds the distance estimate. scan and stopScan report their change
 * as an event.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import org.json.JSONObject;

/**
 * BLE beacon scanner. Each advertisement seen goes to JavaScript with its MAC, RSSI, raw bytes
 * and distance estimate, and the Eddystone UID, URL or TLM or the iBeacon values it carries.
 */
public class PTS_DevicePeripheral_BLE_Beacon extends PTS_DevicePeripheral
{
	static public String STR_LOG_TAG = "PTS_DevicePeripheral_BLE_Beacon";

	static public ParcelUuid UUID_EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
	/**
	 * Bluetooth company identifier under which the iBeacon record is looked up in the manufacturer
	 * data.
	 */
	static public int MANUFACTURER_APPLE = 0x004C;
	// power at 1 m when the frame gives none
	static public int DEFAULT_TX_POWER_1M = -59;

	/**
	 * Indexed by the URL frame's scheme byte, 0 to 3.
	 */
	static private String[] URL_PREFIXES = { "http://www.", "https://www.", "http://", "https://" };
	/**
	 * Indexed by URL bytes 0 to 13: the first seven end with a slash, the last seven don't.
	 */
	static private String[] URL_EXPANSIONS = { ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
			".com", ".org", ".edu", ".net", ".info", ".biz", ".gov" };

	private BluetoothLeScanner m_pScanner = null;
	private boolean m_bIsScanning = false;

	private ScanCallback m_pScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int nCallbackType, ScanResult pResult)
		{
			// Every result is sent; nothing is filtered or de-duplicated here.
			_sendBeaconToJS(pResult);
		}

		@Override
		public void onScanFailed(int nErrorCode)
		{
			// A failed scan is reported to JavaScript as stopped.
			stopScan();
		}
	};

	public boolean initialize(PTS_Device pDevice)
	{
		m_pParentDevice = pDevice;
		return true;
	}

	public boolean shutdown()
	{
		// Stops only a running scan, so a shutdown while idle sends no event.
		if (m_bIsScanning)
			stopScan();
		return true;
	}

	public boolean getIsScanning()
	{
		return m_bIsScanning;
	}

	// the scanner exists only while Bluetooth is on, so it is fetched for each scan
	public void scan()
	{
		BluetoothAdapter pAdapter = BluetoothAdapter.getDefaultAdapter();
		// Null when there is no adapter or Bluetooth is off; scan then returns without any event.
		m_pScanner = (pAdapter != null) ? pAdapter.getBluetoothLeScanner() : null;
		if (m_pScanner == null)
			return;

		try
		{
			m_pScanner.startScan(m_pScanCallback);
			// Set only after startScan returns; an exception leaves it false and sends no scanning
			// event.
			m_bIsScanning = true;
			_sendEventToJS(PTS_Device.JSON_PROP_EVENTTYPE_BLE_SCANNING);
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "scan: Exception: " + ex.getMessage());
		}
	}

	public void stopScan()
	{
		// Cleared before stopping, so the state reads stopped even when stopScan throws; the
		// stopped event is sent either way.
		m_bIsScanning = false;
		try
		{
			m_pScanner.stopScan(m_pScanCallback);
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "stopScan: Exception: " + ex.getMessage());
		}
		_sendEventToJS(PTS_Device.JSON_PROP_EVENTTYPE_BLE_SCANNINGSTOPPED);
	}

	private void _sendEventToJS(String sEvent)
	{
		try
		{
			JSONObject pJson = new JSONObject();
			pJson.put(PTS_Device.JSON_PROP_EVENT, sEvent);
			pJson.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_Device.JSON_PROP_DEVICETYPE_BLE_BEACONSCANNER);
			PTS_Device.sendJavascript(pJson);
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "_sendEventToJS: Exception: " + ex.getMessage());
		}
	}

	private void _sendBeaconToJS(ScanResult pResult)
	{
		try
		{
			ScanRecord pRecord = pResult.getScanRecord();
			byte[] aEddystone = (pRecord != null) ? pRecord.getServiceData(UUID_EDDYSTONE) : null;
			byte[] aIBeacon = (pRecord != null) ? pRecord.getManufacturerSpecificData(MANUFACTURER_APPLE) : null;
			// Stays at the default for TLM frames and for records with no known frame.
			int nTxPower1m = DEFAULT_TX_POWER_1M;

			JSONObject pJson = new JSONObject();
			pJson.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_BLE_BEACONED);
			pJson.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_Device.JSON_PROP_DEVICETYPE_BLE_BEACONSCANNER);
			pJson.put(PTS_Device.JSON_PROP_BLE_MAC, pResult.getDevice().getAddress());
			pJson.put(PTS_Device.JSON_PROP_BLE_RSSI, pResult.getRssi());
			// The whole advertisement as two hex digits per byte, or empty when the result has no
			// record.
			pJson.put(PTS_Device.JSON_PROP_BLE_DATA, (pRecord != null) ? _toHex(pRecord.getBytes(), 0, pRecord.getBytes().length) : "");

			// 18 bytes hold the frame type, TX power, 10 namespace bytes and 6 instance bytes.
			if (aEddystone != null && aEddystone.length >= 18 && aEddystone[0] == 0x00)
			{
				// UID: TX power at 0 m, 10 byte namespace, 6 byte instance
				nTxPower1m = aEddystone[1] - 41;
				pJson.put(PTS_Device.JSON_PROP_BLE_NAMESPACE, _toHex(aEddystone, 2, 10));
				pJson.put(PTS_Device.JSON_PROP_BLE_INSTANCE, _toHex(aEddystone, 12, 6));
			}
			else if (aEddystone != null && aEddystone.length >= 3 && aEddystone[0] == 0x10)
			{
				// URL: TX power at 0 m, scheme prefix, then the URL with its expansion codes
				nTxPower1m = aEddystone[1] - 41;
				StringBuilder sUrl = new StringBuilder((aEddystone[2] & 0xFF) < URL_PREFIXES.length ? URL_PREFIXES[aEddystone[2]] : "");
				for (int i = 3; i < aEddystone.length; i++)
					sUrl.append((aEddystone[i] & 0xFF) < URL_EXPANSIONS.length ? URL_EXPANSIONS[aEddystone[i]] : String.valueOf((char) aEddystone[i]));
				pJson.put(PTS_Device.JSON_PROP_BLE_URL, sUrl.toString());
			}
			else if (aEddystone != null && aEddystone.length >= 6 && aEddystone[0] == 0x20)
			{
				// TLM: version, battery mV, temperature in signed 8.8 fixed point (big endian)
				pJson.put(PTS_Device.JSON_PROP_BLE_VOLTS, (((aEddystone[2] & 0xFF) << 8) | (aEddystone[3] & 0xFF)) / 1000.0);
				// Temperature bytes 0x19 0x80 give 6528 / 256 = 25.5. The short cast keeps the
				// sign, so 0xFF 0x80 gives -128 / 256 = -0.5. Battery bytes 0x0B 0xB8 are 3000 mV,
				// sent as 3.0.
				pJson.put(PTS_Device.JSON_PROP_BLE_TEMP, (short) (((aEddystone[4] & 0xFF) << 8) | (aEddystone[5] & 0xFF)) / 256.0);
			}
			else if (aIBeacon != null && aIBeacon.length >= 23 && aIBeacon[0] == 0x02 && aIBeacon[1] == 0x15)
			{
				// iBeacon: 16 byte proximity UUID, major, minor, measured power at 1 m
				pJson.put(PTS_Device.JSON_PROP_BLE_IBEACON_MAJOR, ((aIBeacon[18] & 0xFF) << 8) | (aIBeacon[19] & 0xFF));
				// Major and minor are big endian, e.g. 0x00 0x01 gives 1. Bytes 0 and 1 must be
				// 0x02 and 0x15: the record type and its remaining length of 21 bytes.
				pJson.put(PTS_Device.JSON_PROP_BLE_IBEACON_MINOR, ((aIBeacon[20] & 0xFF) << 8) | (aIBeacon[21] & 0xFF));
				// The measured power byte is signed, so 0xC5 gives -59.
				nTxPower1m = aIBeacon[22];
			}

			// log-distance path loss, free space
			pJson.put(PTS_Device.JSON_PROP_BLE_DISTANCE, Math.pow(10, (nTxPower1m - pResult.getRssi()) / 20.0));
			// Distance example: with power -59 and RSSI -79, 10^((-59 + 79) / 20) = 10^1 = 10 m;
			// an RSSI equal to the power gives 1 m.
			PTS_Device.sendJavascript(pJson);
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "_sendBeaconToJS: Exception: " + ex.getMessage());
		}
	}

	static private String _toHex(byte[] aBytes, int nOffset, int nLength)
	{
		StringBuilder sHex = new StringBuilder();
		// nLength bytes from nOffset, two uppercase digits each, e.g. 0x0A 0xFF gives 0AFF;
		// Formatter prints a negative byte as its unsigned value.
		for (int i = nOffset; i < nOffset + nLength; i++)
			sHex.append(String.format("%02X", aBytes[i]));
		return sHex.toString();
	}
}
