/*
 * Coordinates the app's hardware peripherals for a Cordova plugin and relays their events to
 * JavaScript through one shared callback that stays open. The peripherals are barcode scanners,
 * RFID readers (including a TSL reader), Bluetooth serial devices, BLE devices and a beacon
 * scanner. Discovery runs on the Cordova thread pool. disconnectPeripherals drops the barcode and
 * RFID objects, and scanForRfid and scanForBarcode recreate them only while their fields are null.
 * RFID settings given to rfid_enable are kept as pending values, so they can be re-applied after a
 * reconnect. Lifecycle callbacks for MainActivity tear peripherals down on pause and rebuild them
 * on resume, and most RFID calls go to both the generic RFID peripheral and the TSL peripheral.
 */
package com.midanor.tracerplus.plugin.device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.midanor.tracerplus.barcode.PTS_Symbology;
import com.midanor.tracerplus.barcode.readerparams.PTS_ReaderParams;
import com.midanor.tracerplus.licensing.TPDeviceMgr;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_BLE_Characteristic;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_BLE;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_BLE_Beacon;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_BLE_Factory;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_BTPrinter;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Barcode;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Barcode_Factory;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid_Factory;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_TSL;
import com.uk.tsl.rfid.DeviceListActivity;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.scannercontrol.SDKHandler;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor registers this object as the application's activity-lifecycle listener, and it
 * is attached as the Zebra Readers event handler on resume and detached on pause, so one instance
 * both reacts to app state and receives reader appear and disappear notices.
 */
public class PTS_Device
		implements Application.ActivityLifecycleCallbacks,
		Readers.RFIDReaderEventHandler {

	// log control
	public static String STR_LOG_TAG = "PTS_Device";

	// javascript event types
	public static String JSON_SCAN_RESULT = "";
	public static String JSON_PROP_DEVICETYPE = "devicetype";
	public static String JSON_PROP_CONNECTED = "connected";
	public static String JSON_PROP_CONTROLID = "controlid";
	public static String JSON_PROP_NAME = "name";
	public static String JSON_PROP_EVENT = "event";
	public static String JSON_PROP_EVENTDATA = "data";
	public static String JSON_PROP_SOFTSCAN = "softtrigger";
	/**
	 * Same key text as JSON_PROP_CONNECTED, so both names produce an identical JSON property.
	 */
	public static String JSON_PROP_BLE_CONNECTED = "connected";
	public static String JSON_PROP_BLE_MAC = "ble_beacon_mac";
	public static String JSON_PROP_BLE_DATA = "ble_beacon_data";
	public static String JSON_PROP_BLE_DISTANCE = "ble_beacon_distance";
	public static String JSON_PROP_BLE_RSSI = "ble_beacon_rssi";
	public static String JSON_PROP_BLESERVICE = "ble_service";
	public static String JSON_PROP_BLECHARACTERISTIC = "ble_characteristic";
	public static String JSON_PROP_BLE_NAMESPACE = "ble_beacon_namespace";
	public static String JSON_PROP_BLE_INSTANCE = "ble_beacon_instance";
	public static String JSON_PROP_BLE_URL = "ble_beacon_url";
	public static String JSON_PROP_BLE_TEMP = "ble_beacon_temp";
	public static String JSON_PROP_BLE_VOLTS = "ble_beacon_volts";
	public static String JSON_PROP_BLE_IBEACON_MAJOR = "ble_ibeacon_major";
	public static String JSON_PROP_BLE_IBEACON_MINOR = "ble_ibeacon_minor";
	public static String JSON_PROP_RFID_RSSI = "rssi";
	public static String JSON_PROP_RFID_USERMEMBANK = "usermembank";
	public static String JSON_PROP_BT_MACADDRESS = "bt_macaddress";
	public static String JSON_PROP_BT_CONNECTED = "bt_connected";
	public static String JSON_PROP_BT_CONNECTING = "bt_connecting";
	public static String JSON_PROP_BARCODETYPE = "type";

	// json event types
	public static String JSON_PROP_DEVICETYPE_BLE_BEACONSCANNER = "ble_scanning";
	public static String JSON_PROP_EVENTTYPE_BLE_CONNECTED = "ble_connected";
	/**
	 * Same text as JSON_PROP_DEVICETYPE_BLE_BEACONSCANNER.
	 */
	public static String JSON_PROP_EVENTTYPE_BLE_SCANNING = "ble_scanning";
	public static String JSON_PROP_EVENTTYPE_BLE_ADDRESS = "ble_address";
	public static String JSON_PROP_EVENTTYPE_BLE_UUID = "ble_uuid";
	public static String JSON_PROP_EVENTTYPE_BLE_BEACONED = "ble_beaconed";
	public static String JSON_PROP_EVENTTYPE_BLE_SCANNINGSTOPPED = "ble_scanningstopped";
	public static String JSON_PROP_EVENTTYPE_RFID = "rfid";
	public static String JSON_PROP_EVENTTYPE_RFID_PERIPHERAL_CONNECTED = "rfid_peripheral";
	public static String JSON_PROP_EVENTTYPE_BARCODE = "barcode";
	public static String JSON_PROP_EVENTTYPE_BC_PERIPHERAL_CONNECTED = "barcode_peripheral";
	public static String JSON_PROP_EVENTTYPE_TRIGGERPRESS = "triggerpress";
	public static String JSON_PROP_EVENTTYPE_TRIGGERRELEASE = "triggerrelease";

	// db app state keys
	public static String DB_APPSTATE_LASTCONNECTED_TSL = "peripheral_tsl";

	// context
	private CordovaInterface m_pContext = null;

	// plugin
	private CordovaPlugin m_pPlugin = null;

	// peripherals
	protected JSONArray m_aPeripheralParams = null;

	// barcode scanner vars
	protected boolean m_bSoftBarcodeScanAvailable = false;

	// beacon scanner vars
	protected boolean m_bIsScanningForBleDevice = false;

	// barcode peripheral vars
	protected boolean m_bDisableDevicePeripheralBarcode = false;

	// microsensys rfid vars
	protected boolean m_bMicroSensysRfid_IsUhf = false;

	// TSL / UHF specific vars
	private TPDeviceMgr m_pDeviceMgr;
	/**
	 * True from chooseTslDevice until the selection result arrives or MainActivity resumes;
	 * reconnectPeripherals checks it so a second device picker is not launched over the first.
	 */
	protected boolean m_bIsSelectingTslDevice = false;

	// peripherals
	protected PTS_DevicePeripheral_Barcode m_pDevicePeripheralBarcode = null;
	/**
	 * Set by scanForRfid or RFIDReaderAppeared and nulled by disconnectPeripherals and shutdown;
	 * while it is non-null, scanForRfid skips discovery.
	 */
	protected PTS_DevicePeripheral_Rfid m_pDevicePeripheralRfid = null;
	protected PTS_DevicePeripheral_BLE_Beacon m_pDevicePeripheralBeaconScanner = null;
	protected PTS_DevicePeripheral_BTPrinter m_pDevicePeripheralBTPrinter = null;
	/**
	 * Cache of Bluetooth serial connections found by MAC address, filled on demand by
	 * getBluetoothDeviceByMac.
	 */
	protected ArrayList<PTS_DevicePeripheral_BTPrinter> m_aDevicePeripheralBTSerial = null;
	protected PTS_DevicePeripheral_BLE m_pBleDevice = null;
	/**
	 * BLE devices that have connected; ble_scanForService tries to reconnect entries here before
	 * starting a new scan.
	 */
	protected ArrayList<PTS_DevicePeripheral_BLE> m_aBleDevices = null;
	/**
	 * UUID-to-data-format table read by getDataFormatForCharacteristic.
	 */
	protected ArrayList<PTS_BLE_Characteristic> m_aCharacteristicList = null;
	/**
	 * Unlike the barcode and generic RFID fields, disconnectPeripherals keeps this object and only
	 * drops its reader link, so later calls still reach it.
	 */
	protected PTS_DevicePeripheral_TSL m_pDevicePeripheralTsl = null;

	// names of peripherals that can be connected to by this app
	protected ArrayList<String> m_aDevicePeripherals = null;

	// sdk handlers
	protected ArrayList<PTS_ReaderParams> m_aBcReaderParams = new ArrayList<PTS_ReaderParams>();
	/**
	 * Symbology settings looked up by enum value through getSymbologyForType.
	 */
	protected ArrayList<PTS_Symbology> m_aSymbologies = new ArrayList<PTS_Symbology>();
	private SDKHandler m_pSdkHandler = null;

	// bt pairing
	ReentrantLock m_lockBTPair = new ReentrantLock();

	// message callback context
	private static CallbackContext m_cmCallbackContext = null;

	// lock used by rfid reconnect
	private Lock m_lockZebraRfidReconnect = new ReentrantLock();

	// member vars for pending rfid events
	private String m_sLastConnectedBcScannerName = "";
	/**
	 * Pending RFID settings, written by rfid_enable and disconnectPeripherals and replayed by
	 * scanForRfid while m_bPending_RfidEnable is true.
	 */
	private boolean m_bPending_RfidEnable = false;
	private int m_nPending_RadioPower;
	private int m_nPending_EPCMembankLength;
	private int m_nPending_UserMemBankLength;
	private PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop m_ePending_ScanStop;
	private PTS_DevicePeripheral_Rfid.ePTS_TagSession m_ePending_TagSession;
	private boolean m_bPending_ScanAllMemBanks;

	/**
	 * A failure during registration, for example when there is no activity, is swallowed; the
	 * context stays set but lifecycle handling is inactive.
	 */
	public PTS_Device(CordovaInterface pContext) {
		try {
			m_pContext = pContext;
			pContext.getActivity().getApplication()
					.registerActivityLifecycleCallbacks(this);

		} catch (Exception ex) {

		}
	}

	public CordovaInterface getContext() {
		return m_pContext;
	}

	public void setCordovaPlugin(CordovaPlugin pPlugin) {
		m_pPlugin = pPlugin;
	}

	public CordovaPlugin getPlugin() {
		return m_pPlugin;
	}

	/**
	 * Expected to be an array of objects, each with a numeric "type";
	 * getJsonPropertiesForDeviceType searches it.
	 */
	public void setPeripheralParams(JSONArray aPeripheralParams) {
		m_aPeripheralParams = aPeripheralParams;
	}

	public void setPeripheral_Rfid(PTS_DevicePeripheral_Rfid pRfid) {
		m_pDevicePeripheralRfid = pRfid;
	}

	public void setPeripheral_Barcode(PTS_DevicePeripheral_Barcode pBarcode) {
		m_pDevicePeripheralBarcode = pBarcode;
	}

	/**
	 * Built from the current activity on the first call and reused afterwards; stays null while
	 * there is no Cordova context.
	 */
	public SDKHandler getBarcodeSdkHandler() {
		if (m_pContext != null && m_pSdkHandler == null) {
			m_pSdkHandler = new SDKHandler(m_pContext.getActivity());
		}

		return m_pSdkHandler;
	}

	public String getLastConnectedBcScannerName() {
		return m_sLastConnectedBcScannerName;
	}

	public void setLastConnectedBcScannerName(String sLastConnected) {
		m_sLastConnectedBcScannerName = sLastConnected;
	}

	/**
	 * Linear search that returns the first entry whose Symbology equals the given enum, or null
	 * when none matches or the list is absent.
	 */
	public PTS_Symbology getSymbologyForType(
			PTS_Symbology.ePTS_Symbology eSymbology) {
		if (m_aSymbologies == null)
			return null;

		try {
			for (int i = 0; i < m_aSymbologies.size(); i++) {
				if (m_aSymbologies.get(i).Symbology == eSymbology) {
					return m_aSymbologies.get(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void clearSymbologies() {
		if (m_aSymbologies == null)
			return;

		try {
			m_aSymbologies.clear();
		} catch (Exception e) {

		}
	}

	/**
	 * Null entries are ignored. A symbology added twice is appended twice, and lookups return only
	 * the earliest copy.
	 */
	public void addSymbology(PTS_Symbology oSymbology) {
		if (oSymbology == null)
			return;

		if (m_aSymbologies == null) {
			m_aSymbologies = new ArrayList<PTS_Symbology>();
		}

		m_aSymbologies.add(oSymbology);
	}

	/**
	 * Same first-match rule as getSymbologyForType, keyed on BarcodeReaderType.
	 */
	public PTS_ReaderParams getBcParamsForType(
			PTS_ReaderParams.ePTS_BarcodeScannerType eType) {
		if (m_aBcReaderParams == null)
			return null;

		try {
			for (int i = 0; i < m_aBcReaderParams.size(); i++) {
				if (m_aBcReaderParams.get(i).BarcodeReaderType == eType) {
					return m_aBcReaderParams.get(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void clearBcReaderParams() {
		if (m_aBcReaderParams == null)
			return;

		try {
			m_aBcReaderParams.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void addBcReaderParams(PTS_ReaderParams oParams) {
		if (oParams == null)
			return;

		try {
			if (m_aBcReaderParams == null)
				m_aBcReaderParams = new ArrayList<PTS_ReaderParams>();

			m_aBcReaderParams.add(oParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDisableBTPeripheralBarcode(boolean bVal) {
		m_bDisableDevicePeripheralBarcode = bVal;
	}

	public void setMicroSensysRfid_IsUhf(boolean bIsUhf) {
		m_bMicroSensysRfid_IsUhf = bIsUhf;
	}

	public boolean getMicroSensysRfid_IsUhf() {
		return m_bMicroSensysRfid_IsUhf;
	}

	public PTS_DevicePeripheral_BTPrinter getBTPrinterPeripheral() {
		return m_pDevicePeripheralBTPrinter;
	}

	/**
	 * Each array element must be an object whose numeric "type" maps through
	 * ePTS_PeripheralType.fromInt, and the first matching object wins. An element that lacks
	 * "type" or is not an object throws, which ends the search and returns null even if a later
	 * element would match.
	 */
	public JSONObject getJsonPropertiesForDeviceType(
			PTS_DevicePeripheral.ePTS_PeripheralType eDeviceType) {
		try {
			if (m_aPeripheralParams == null)
				return null;

			int nPeripherals = m_aPeripheralParams.length();

			for (int i = 0; i < nPeripherals; i++) {
				JSONObject jProperties = m_aPeripheralParams.getJSONObject(i);
				if (eDeviceType == PTS_DevicePeripheral.ePTS_PeripheralType.fromInt((int) jProperties
						.getLong("type"))) {
					return jProperties;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		return null;
	}

	/**
	 * Tears down the current barcode and RFID peripherals before discovery, so discovery starts
	 * from fresh objects. Discovery runs asynchronously, so the true result says nothing about
	 * what was found.
	 */
	public boolean initialize(final CallbackContext callbackContext) {
		disconnectPeripherals();
		scanForPeripherals();

		return true;
	}

	public void scanForPeripherals() {
		try {
			// RFID and barcode discovery run as separate pool tasks, so neither waits for the
			// other and their completion order is not fixed.
			getContext().getThreadPool().execute(new Runnable() {
				public void run() {
					try {
						scanForRfid(false, false);
					} catch (Exception e) {
					}
				}
			});

			getContext().getThreadPool().execute(new Runnable() {
				public void run() {
					try {
						// Pool threads have no Looper by default. Preparing one only when absent
						// avoids the exception Looper.prepare throws when called a second time on
						// the same thread.
						if (Looper.myLooper() == null)
							Looper.prepare();
						scanForBarcode();
					} catch (Exception e) {
					}
				}
			});

			// TSL setup runs on the calling thread, not on the pool.
			initTslPeripheral();

		} catch (Exception ex) {
		}
	}

	public void disconnectPeripherals() {
		try {
			if (m_pDevicePeripheralRfid != null) {
				// Settings are captured only when the peripheral is enabled; otherwise any pending
				// values are left as they were.
				if (m_pDevicePeripheralRfid.getIsEnabled()) {
					// remember the rfid settings so they can be re-applied on reconnect
					m_bPending_RfidEnable = true;
					m_nPending_RadioPower = m_pDevicePeripheralRfid
							.getRadioPower();
					m_nPending_EPCMembankLength = m_pDevicePeripheralRfid
							.getEPCMemoryBankByteCount();
					m_nPending_UserMemBankLength = m_pDevicePeripheralRfid
							.getUserMemoryBankByteCount();
					m_ePending_ScanStop = m_pDevicePeripheralRfid
							.getScanStop();
					m_ePending_TagSession = m_pDevicePeripheralRfid
							.getTagSession();
					m_bPending_ScanAllMemBanks = m_pDevicePeripheralRfid
							.getScanAllMemBanks();
				}

				// Nulling the field after shutdown lets scanForRfid, which returns early on a
				// non-null field, discover a reader again.
				m_pDevicePeripheralRfid.shutdown();
				m_pDevicePeripheralRfid = null;
			}

			if (m_pDevicePeripheralTsl != null) {
				// Only the reader link is dropped; the TSL object itself stays for re-use.
				m_pDevicePeripheralTsl.disconnectFromReader();
			}

			if (m_pDevicePeripheralBarcode != null) {
				m_pDevicePeripheralBarcode.shutdown();
				m_pDevicePeripheralBarcode = null;
			}
		} catch (Exception ex) {
			Log.d(STR_LOG_TAG, "disconnectPeripherals: Exception: "
					+ ex.getMessage());
		}
	}

	/**
	 * Barcode-only counterpart of disconnectPeripherals; RFID and TSL are left untouched.
	 */
	public void disconnectPeripherals_Barcode() {
		try {
			if (m_pDevicePeripheralBarcode != null) {
				m_pDevicePeripheralBarcode.shutdown();
				m_pDevicePeripheralBarcode = null;
			}
		} catch (Exception ex) {
			Log.d(STR_LOG_TAG, "disconnectPeripherals: Exception: "
					+ ex.getMessage());
		}
	}

	/**
	 * The whole disconnect-and-rescan sequence runs in order on one pool thread, so discovery
	 * never starts before teardown finishes. pContext, if given, receives OK after both scans
	 * whatever their outcome.
	 */
	public void reconnectPeripherals(final CallbackContext pContext,
			final boolean bDueToOnResume, final boolean bUserInitiated) {
		try {
			getContext().getThreadPool().execute(new Runnable() {
				public void run() {
					disconnectPeripherals();

					try {
						scanForRfid(bDueToOnResume, bUserInitiated);
					} catch (Exception e) {
					}

					try {
						if (Looper.myLooper() == null)
							Looper.prepare();
						scanForBarcode();
					} catch (Exception e) {
						Log.d(STR_LOG_TAG, "reconnectPeripherals: Exception: "
								+ e.getMessage());
					}

					if (pContext != null)
						pContext.sendPluginResult(new PluginResult(
								PluginResult.Status.OK));
				}
			});

			// This check runs on the calling thread while the background task may still be
			// working. Calls driven by a resume skip the TSL picker, so returning to the app does
			// not reopen it.
			if (m_pDevicePeripheralTsl != null && !m_bIsSelectingTslDevice
					&& !bDueToOnResume) {
				chooseTslDevice();
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * The pairing barcode is fetched off the calling thread. An empty string is sent when there is
	 * no barcode peripheral or the lookup throws.
	 */
	public void getPairingBarcodeZebra(final CallbackContext pContext) {
		try {
			getContext().getThreadPool().execute(new Runnable() {
				public void run() {
					String sBarcode = "";
					try {
						if (m_pDevicePeripheralBarcode != null) {
							sBarcode = m_pDevicePeripheralBarcode
									.getPairingBarcode();
						}
					} catch (Exception e) {
					}

					if (pContext != null)
						pContext.sendPluginResult(new PluginResult(
								PluginResult.Status.OK, sBarcode));
				}
			});
		} catch (Exception e) {
			Log.d(STR_LOG_TAG,
					"getPairingBarcodeZebra exception: " + e.getMessage());
		}
	}

	/**
	 * Names are appended without a duplicate check.
	 */
	public void addPeripheralToLookFor(String sDeviceProductId) {
		if (m_aDevicePeripherals == null)
			m_aDevicePeripherals = new ArrayList<String>();

		m_aDevicePeripherals.add(sDeviceProductId);
	}

	/**
	 * Exact, case-sensitive match against names registered by addPeripheralToLookFor; returns
	 * false before any name is added.
	 */
	public boolean getIsPeripheralConnectable(String sDeviceSdkName) {
		if (m_aDevicePeripherals == null)
			return false;

		return m_aDevicePeripherals.contains(sDeviceSdkName);
	}

	/**
	 * Window flags must be changed on the UI thread, hence the runOnUiThread call.
	 */
	public void keepScreenOn(final boolean bOn) {
		try {
			getContext().getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (bOn)
						getContext().getActivity().getWindow()
								.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						getContext().getActivity().getWindow()
								.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		} catch (Exception e) {
			Log.d(STR_LOG_TAG, "keepScreenOn exception: " + e.getMessage());
		}
	}

	public boolean isBarcodeScannerEnabled() {
		return false;
	}

	public boolean getSoftBarcodeScanAvailable() {
		return m_bSoftBarcodeScanAvailable;
	}

	public PTS_DevicePeripheral_Barcode getDevicePeripheralBarcode() {
		return m_pDevicePeripheralBarcode;
	}

	public PTS_DevicePeripheral_Rfid getDevicePeripheralRfid() {
		return m_pDevicePeripheralRfid;
	}

	public PTS_DevicePeripheral_Rfid getDevicePeripheralTslRfid() {
		return m_pDevicePeripheralTsl;
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	/**
	 * Lifecycle callbacks fire for every activity in the application; each handler here acts only
	 * when the activity's simple class name is MainActivity.
	 */
	public void onActivityStarted(Activity activity) {
		try {
			if (activity.getClass().getSimpleName().equals("MainActivity")) {
				System.out.println("TRACERPLUS STARTED");
			}

		} catch (Exception e) {
		}
	}

	public void onActivityPaused(Activity activity) {
		try {
			if (activity.getClass().getSimpleName().equals("MainActivity")) {
				System.out.println("TRACERPLUS PAUSED");

				// Detaching before disconnecting means RFIDReaderAppeared, which creates an RFID
				// peripheral when none exists, is not invoked for this handler while the app is
				// paused.
				Readers.deattach(this);

				disconnectPeripherals();

				if (m_pDevicePeripheralTsl != null) {
					m_pDevicePeripheralTsl.handleAppOnPause(activity
							.getApplicationContext());
				}
			}

		} catch (Exception e) {
		}
	}

	public void onActivityResumed(Activity activity) {
		try {
			if (activity.getClass().getSimpleName().equals("MainActivity")) {
				System.out.println("TRACERPLUS RESUMED");

				Readers.attach(this);

				// Passing bDueToOnResume as true keeps the TSL picker closed, and the null
				// callback means no plugin result is sent.
				reconnectPeripherals(null, true, false);

				if (m_pDevicePeripheralTsl != null) {
					m_pDevicePeripheralTsl.handleAppOnResume(activity
							.getApplicationContext());
				}

				// Cleared here as well as in handleActivityResult, so the picker flag never stays
				// set across a resume.
				m_bIsSelectingTslDevice = false;
			}
		} catch (Exception e) {
		}
	}

	public void onActivityStopped(Activity activity) {
		try {
			if (activity.getClass().getSimpleName().equals("MainActivity")) {
				System.out.println("TRACERPLUS STOPPED");
			}
		} catch (Exception e) {

		}
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	/**
	 * Destroying MainActivity triggers a full shutdown, which, unlike disconnectPeripherals, also
	 * closes Bluetooth, BLE and beacon connections.
	 */
	public void onActivityDestroyed(Activity activity) {
		try {
			if (activity.getClass().getSimpleName().equals("MainActivity")) {
				shutdown();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clearing the callback first turns sendJavascript into a no-op for events emitted while
	 * devices stop. The barcode and TSL peripherals are not touched here, and the BLE and serial
	 * lists keep their entries after each device is shut down.
	 */
	public void shutdown() {
		try {
			_unRegisterScanCallback();
			Readers.deattach(this);

			if (m_pDevicePeripheralRfid != null) {
				Log.d(STR_LOG_TAG, "Begin RFID3 shutdown");
				m_pDevicePeripheralRfid.shutdown();
				m_pDevicePeripheralRfid = null;
			}

			if (m_pDevicePeripheralBTPrinter != null) {
				m_pDevicePeripheralBTPrinter.shutdown();
				m_pDevicePeripheralBTPrinter = null;
			}

			if (m_aBleDevices != null) {
				int nBleDevices = m_aBleDevices.size();
				for (int i = 0; i < nBleDevices; i++) {
					PTS_DevicePeripheral_BLE pDevice = m_aBleDevices.get(i);
					if (pDevice != null) {
						pDevice.shutdown();
					}
				}
			}

			if (m_aDevicePeripheralBTSerial != null) {
				int nDevices = m_aDevicePeripheralBTSerial.size();
				for (int i = 0; i < nDevices; i++) {
					PTS_DevicePeripheral_BTPrinter pDevice = m_aDevicePeripheralBTSerial
							.get(i);
					if (pDevice != null) {
						pDevice.shutdown();
					}
				}
			}

			if (m_pDevicePeripheralBeaconScanner != null) {
				m_pDevicePeripheralBeaconScanner.shutdown();
				m_pDevicePeripheralBeaconScanner = null;
			}

		} catch (Exception ex) {
			Log.d(STR_LOG_TAG, "shutdown exception: " + ex.getMessage());
		}

	}

	/**
	 * Both barcode sources are tried. When both exist the TSL result overwrites the first, so the
	 * return reflects the last one present, and it is false when neither exists.
	 */
	public boolean enableBarcodeScanner() {
		boolean bRet = false;

		if (m_pDevicePeripheralBarcode != null) {
			bRet = m_pDevicePeripheralBarcode.enable();
		}

		if (m_pDevicePeripheralTsl != null) {
			bRet = m_pDevicePeripheralTsl.enable_Barcode();
		}

		return bRet;
	}

	/**
	 * Same overwrite rule as enableBarcodeScanner.
	 */
	public boolean disableBarcodeScanner() {
		boolean bRet = false;
		if (m_pDevicePeripheralBarcode != null) {
			bRet = m_pDevicePeripheralBarcode.disable();
		}

		if (m_pDevicePeripheralTsl != null) {
			bRet = m_pDevicePeripheralTsl.disable_Barcode();
		}

		return bRet;
	}

	public boolean isRfidScannerEnabled() {
		if (m_pDevicePeripheralRfid == null)
			return false;

		return m_pDevicePeripheralRfid.getIsEnabled();
	}

	// Readers.RFIDReaderEventHandler implementation >>>
	@Override
	public void RFIDReaderAppeared(ReaderDevice readerDevice) {
		Log.d("Symbol", "PTS_DevicePeripheral_ZebraRFID3::RFIDReaderAppeared - READER APPEARED :)");

		try {
			// Shares this lock with scanForRfid, so a reader announcement and a discovery pass
			// cannot build or replace m_pDevicePeripheralRfid at the same time.
			m_lockZebraRfidReconnect.lock();

			try {

				final Activity pActivity = m_pContext.getActivity();
				if (pActivity != null) {
					// Toasts must be shown from the UI thread, so the notice is posted to the
					// activity.
					pActivity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(pActivity, "RFID reader connected", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				Log.d(STR_LOG_TAG, "RFIDReaderAppeared exception: " + e.getMessage());
			}

			// Creates a Zebra RFID3 peripheral only when none exists; an existing one is attached
			// to the newly announced device instead.
			if (getDevicePeripheralRfid() == null) {
				m_pDevicePeripheralRfid = PTS_DevicePeripheral_Rfid_Factory
						.createPeripheralZebraRfid3();
			}
			PTS_DevicePeripheral_Rfid_Factory.setZebraParents(
					getDevicePeripheralRfid(), readerDevice);
			// initialize rfid peripheral...
			getDevicePeripheralRfid().initialize(this);

			// enable() is called only when the peripheral still reports itself enabled after
			// initialize.
			if (getDevicePeripheralRfid().getIsEnabled()) {
				getDevicePeripheralRfid().enable();
			}
		} catch (Exception ex) {

		}

		finally {
			m_lockZebraRfidReconnect.unlock();
		}
	}

	@Override
	public void RFIDReaderDisappeared(ReaderDevice readerDevice) {

		Log.d("Symbol",
				"PTS_DevicePeripheral_ZebraRFID3::RFIDReaderAppeared - READER DISAPPEARED :(");

		try {
			// Only a notice is shown; the RFID peripheral object stays in place.
			final Activity pActivity = m_pContext.getActivity();
			if (pActivity != null) {
				pActivity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(pActivity, "RFID Reader connection was lost.",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Returns at once when a peripheral already exists, so forcing a new search requires
	 * disconnectPeripherals first. The field is replaced under m_lockZebraRfidReconnect. Saved
	 * settings are replayed through rfid_enable, which clears the pending flag only when enabling
	 * succeeds.
	 */
	public void scanForRfid(boolean bDueToOnResume, boolean bUserInitiated) {
		if (m_pDevicePeripheralRfid != null)
			return;

		try {
			m_lockZebraRfidReconnect.lock();

			m_pDevicePeripheralRfid = PTS_DevicePeripheral_Rfid_Factory
					.findAvailableRfidAddon(this);

			// Only a user-initiated request on a peripheral without auto-connect leads to an
			// explicit connectToReader; every other case takes the empty branch.
			if (m_pDevicePeripheralRfid.getIsAutoConnect() || !bUserInitiated) {
				// SHOULD be connected
			}

			// otherwise connect to the reader
			else {
				m_pDevicePeripheralRfid.connectToReader();
			}

			if (m_pDevicePeripheralRfid != null) {
				if (m_bPending_RfidEnable) {
					rfid_enable(m_nPending_RadioPower,
							m_nPending_EPCMembankLength,
							m_nPending_UserMemBankLength, m_ePending_ScanStop,
							m_ePending_TagSession, m_bPending_ScanAllMemBanks);
				}
			}
		} catch (Exception e) {

		}

		finally {
			m_lockZebraRfidReconnect.unlock();
		}
	}

	/**
	 * Skipped below Android 4.3 (API 18), when disabled through setDisableBTPeripheralBarcode, or
	 * when a barcode peripheral already exists.
	 */
	public void scanForBarcode() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return;

		if (m_bDisableDevicePeripheralBarcode)
			return;

		if (m_pDevicePeripheralBarcode != null)
			return;

		try {
			// From Android 12 the Bluetooth connect and scan permissions are runtime grants. If
			// either is missing, the request is issued and discovery is abandoned for this call,
			// so discovery happens only on a later scanForBarcode after the user answers.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				boolean bPermsGranted = true;
				if (!PermissionHelper.hasPermission(m_pPlugin,
						Manifest.permission.BLUETOOTH_CONNECT))
					bPermsGranted = false;

				if (!PermissionHelper.hasPermission(m_pPlugin,
						Manifest.permission.BLUETOOTH_SCAN))
					bPermsGranted = false;

				if (!bPermsGranted) {
					String[] aPerms = {
							Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.BLUETOOTH_SCAN
					};

					PermissionHelper.requestPermissions(m_pPlugin, 4, aPerms);

					return;
				}
			}

			m_pDevicePeripheralBarcode = PTS_DevicePeripheral_Barcode_Factory
					.findAvailableBarcodeAddon(this);
		} catch (Exception e) {

		}

	}

	/**
	 * With no TSL entry in the peripheral parameters, any existing TSL object is left untouched.
	 * An entry that is disabled, or lacks the enabled flag, marks the object disabled without
	 * discarding it.
	 */
	public void initTslPeripheral() {
		try {
			JSONObject jProperties = getJsonPropertiesForDeviceType(PTS_DevicePeripheral.ePTS_PeripheralType.TSL);
			if (jProperties == null)
				return;

			// disabled unless explicitly enabled
			boolean bEnabled = false;
			if (jProperties
					.has(PTS_DevicePeripheral.JSON_PROP_PERIPHERAL_ENABLED)) {
				bEnabled = jProperties
						.getBoolean(PTS_DevicePeripheral.JSON_PROP_PERIPHERAL_ENABLED);
			}

			if (!bEnabled) {
				if (m_pDevicePeripheralTsl != null)
					m_pDevicePeripheralTsl.setIsEnabled(false);

				return;
			}

			// get last connected device from db...
			String sLastConnected = new TPDeviceMgr(m_pContext)
					.getPeripheralConnectedId(DB_APPSTATE_LASTCONNECTED_TSL);

			boolean bAutoConnect = false;
			if (jProperties
					.has(PTS_DevicePeripheral_TSL.JSON_PROP_PERIPHERAL_AUTOCONNECT)) {
				bAutoConnect = jProperties
						.getBoolean(PTS_DevicePeripheral_TSL.JSON_PROP_PERIPHERAL_AUTOCONNECT);
			}

			// An existing TSL object is reused across calls, so only its last-connected serial and
			// initialization are refreshed.
			if (m_pDevicePeripheralTsl == null) {
				m_pDevicePeripheralTsl = new PTS_DevicePeripheral_TSL();
			}

			m_pDevicePeripheralTsl.setLastConnectedSerialNumber(sLastConnected);

			m_pDevicePeripheralTsl.initialize(this);
		} catch (Exception ex) {

		}
	}

	// PTS_DevicePeripheral_BTPrinter
	public PTS_DevicePeripheral_BTPrinter getBluetoothDeviceByMac(String sMac) {
		// Compares cached entries case-insensitively against their formatted MAC. When none
		// matches, it creates and caches a new unconnected entry, so the result is non-null unless
		// something throws.
		PTS_DevicePeripheral_BTPrinter pRet = null;

		try {
			if (m_aDevicePeripheralBTSerial == null)
				m_aDevicePeripheralBTSerial = new ArrayList<PTS_DevicePeripheral_BTPrinter>();

			PTS_DevicePeripheral_BTPrinter pMac = null;
			int nDevices = m_aDevicePeripheralBTSerial.size();
			for (int i = 0; i < nDevices; i++) {
				pMac = m_aDevicePeripheralBTSerial.get(i);
				if (pMac != null
						&& pMac.getFormattedMACAddress()
								.equalsIgnoreCase(sMac)) {
					pRet = pMac;

					break;
				}
			}

			if (pRet == null) {
				pMac = new PTS_DevicePeripheral_BTPrinter();
				pMac.setMACAddress(sMac);
				m_aDevicePeripheralBTSerial.add(pMac);
				pRet = pMac;
			}

		} catch (Exception e) {

		}

		return pRet;
	}

	/**
	 * tryLock makes a concurrent call return at once instead of waiting, and a call also returns
	 * while the shared printer object is still bonding. The single m_pDevicePeripheralBTPrinter is
	 * reused and pointed at sMAC on each call, with initBT run only in scanner mode before
	 * findAvailableAddons.
	 */
	public void connectToBluetooth(final String sMAC,
			final String sPeripheralName, final boolean pairOnly,
			final boolean scannerMode) {
		try {
			boolean bLock = m_lockBTPair.tryLock();
			if (!bLock)
				return;

			if (m_pDevicePeripheralBTPrinter == null)
				m_pDevicePeripheralBTPrinter = new PTS_DevicePeripheral_BTPrinter();

			if (m_pDevicePeripheralBTPrinter.getIsBonding())
				return;

			m_pDevicePeripheralBTPrinter.setMACAddress(sMAC);
			m_pDevicePeripheralBTPrinter.setPairName(sPeripheralName);
			m_pDevicePeripheralBTPrinter.setPairOnly(pairOnly);
			if (scannerMode)
				m_pDevicePeripheralBTPrinter.initBT();

			m_pDevicePeripheralBTPrinter.findAvailableAddons(this);
		} catch (Exception e) {

		} finally {
			// only release the lock if this call acquired it
			if (m_lockBTPair.isHeldByCurrentThread())
				m_lockBTPair.unlock();
		}
	}

	/**
	 * Shuts down only the shared printer object, not the entries cached by MAC.
	 */
	public void disconnectFromBluetooth() {
		try {
			if (m_pDevicePeripheralBTPrinter == null)
				return;

			m_pDevicePeripheralBTPrinter.shutdown();
		} catch (Exception e) {

		}
	}

	/**
	 * Opens a connection only when the device is not yet connected, and leaves it open afterwards.
	 * The result is the last read text when readData succeeds, an empty string when connecting or
	 * reading fails, and the exception's message if anything throws.
	 */
	public String readFromBluetooth(String sMAC, String sStartDelimiter,
			String sEndDelimiter, int nCharOffset, int nMaxLength,
			int nTimeout_Seconds) {

		String sRet = "";

		try {
			PTS_DevicePeripheral_BTPrinter pDevice = getBluetoothDeviceByMac(sMAC);
			if (pDevice == null)
				return sRet;

			boolean bDidConnect = false;
			if (!pDevice.getIsConnected())
				bDidConnect = pDevice.connect();
			else
				bDidConnect = true;

			if (bDidConnect) {
				if (pDevice.readData(sStartDelimiter, sEndDelimiter,
						nCharOffset, nMaxLength, nTimeout_Seconds)) {
					sRet = pDevice.getLastReadResult();
				}
			}
		} catch (Exception e) {
			sRet = e.getMessage();
		}

		return sRet;
	}

	/**
	 * A connection opened by this call is shut down after sending, while one that was already open
	 * stays open. sendData runs even when connect returned false.
	 */
	public void writeToBluetooth(String sMAC, String sData) {
		try {
			PTS_DevicePeripheral_BTPrinter pDevice = getBluetoothDeviceByMac(sMAC);
			if (pDevice == null)
				return;

			boolean bDidConnect = false;
			if (!pDevice.getIsConnected()) {
				bDidConnect = pDevice.connect();
			}

			pDevice.sendData(sData);

			if (bDidConnect)
				pDevice.shutdown();
		} catch (Exception e) {

		}
	}

	/**
	 * Lookup goes through getBluetoothDeviceByMac, so an unknown MAC gets a new cache entry that
	 * is then shut down.
	 */
	public void disconnectFromBluetooth(String sMAC) {
		try {
			PTS_DevicePeripheral_BTPrinter pDevice = getBluetoothDeviceByMac(sMAC);
			if (pDevice == null)
				return;

			pDevice.shutdown();
		} catch (Exception e) {

		}
	}

	/**
	 * A connected device offering the service is closed and true is returned. Otherwise, including
	 * when a matching device exists but is disconnected, the call falls through to
	 * ble_scanForService and returns its result.
	 */
	public boolean toggleBle(UUID uuid) {
		boolean bRet = false;
		try {
			int nIndex = 0;

			PTS_DevicePeripheral_BLE pBle = null;

			// check existing devices...
			if (m_aBleDevices != null) {
				int nDevices = m_aBleDevices.size();
				for (nIndex = 0; nIndex < nDevices; nIndex++) {
					pBle = m_aBleDevices.get(nIndex);
					if (pBle != null && pBle.doesDeviceProvideService(uuid)) {
						if (pBle.getIsConnected()) {
							pBle.close();
							return true;
						}
					}
				}
			}

			// not found, scan...
			bRet = ble_scanForService(uuid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Created and initialized with this instance on first use, then reused.
	 */
	public PTS_DevicePeripheral_BLE_Beacon getBeaconScanner() {
		if (m_pDevicePeripheralBeaconScanner == null) {
			m_pDevicePeripheralBeaconScanner = new PTS_DevicePeripheral_BLE_Beacon();
			m_pDevicePeripheralBeaconScanner.initialize(this);
		}

		return m_pDevicePeripheralBeaconScanner;
	}

	/**
	 * Switches between scanning and stopped; returns true whenever a scanner is available.
	 */
	public boolean toggleBleScanner() {
		boolean bRet = false;

		PTS_DevicePeripheral_BLE_Beacon beaconScanner = getBeaconScanner();
		if (beaconScanner == null)
			return false;

		if (beaconScanner.getIsScanning()) {
			beaconScanner.stopScan();
			bRet = true;
		} else {
			beaconScanner.scan();
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Set from outside this class; while it is true, ble_scanForService refuses to start.
	 */
	public void setIsScanningForBleDevice(boolean bScanning) {
		m_bIsScanningForBleDevice = bScanning;
	}

	/**
	 * Returns false while a scan is marked active. Otherwise the first known device that offers
	 * the service and was connected before is reconnected, and true is returned. When there is no
	 * such device, every known device is shut down and the factory scans using the shared list.
	 */
	public boolean ble_scanForService(UUID uuid) {
		if (m_bIsScanningForBleDevice)
			return false;

		int nIndex = 0;

		if (m_aBleDevices == null)
			m_aBleDevices = new ArrayList<PTS_DevicePeripheral_BLE>();

		PTS_DevicePeripheral_BLE pBle = null;

		// first, try to re-connect to bt devices that previously connected
		if (m_aBleDevices != null) {
			int nBleDevices = m_aBleDevices.size();
			for (nIndex = 0; nIndex < nBleDevices; nIndex++) {
				pBle = m_aBleDevices.get(nIndex);
				if (pBle != null && pBle.doesDeviceProvideService(uuid)) {
					if (pBle.getWasConnected()) {
						pBle.reConnect();
						return true;
					}
				}
			}
		}

		// if you get here, no reconnects are available...disconnect any lingering
		// ble connections...
		if (m_aBleDevices != null) {
			int nBleDevices = m_aBleDevices.size();
			for (nIndex = 0; nIndex < nBleDevices; nIndex++) {
				pBle = m_aBleDevices.get(nIndex);
				if (pBle != null) {
					pBle.shutdown();
				}
			}
		}

		// finally, scan for devices...
		boolean bRet = PTS_DevicePeripheral_BLE_Factory
				.findAvailableBleDevices(this, m_aBleDevices, uuid);

		return bRet;
	}

	/**
	 * Adds the peripheral only when that same object, compared by reference, is not already
	 * listed.
	 */
	public void handleBleConnectionSuccess(PTS_DevicePeripheral_BLE pPeripheral) {
		if (m_aBleDevices == null)
			m_aBleDevices = new ArrayList<PTS_DevicePeripheral_BLE>();

		int nBleDevices = m_aBleDevices.size();
		for (int i = 0; i < nBleDevices; i++) {
			PTS_DevicePeripheral_BLE pBle = m_aBleDevices.get(i);
			if (pBle != null && pBle == pPeripheral) {
				return;
			}
		}

		m_aBleDevices.add(pPeripheral);
	}

	/**
	 * Appends without checking for an existing entry with the same UUID;
	 * getDataFormatForCharacteristic returns the earliest one.
	 */
	public void addCharacteristic(UUID u, int nDataFormat) {
		if (m_aCharacteristicList == null)
			m_aCharacteristicList = new ArrayList<PTS_BLE_Characteristic>();

		PTS_BLE_Characteristic pChar = new PTS_BLE_Characteristic();
		pChar.setUUID(u);
		pChar.setDataFormat(nDataFormat);

		m_aCharacteristicList.add(pChar);
	}

	public void clearCharacteristics() {
		if (m_aCharacteristicList == null)
			return;

		m_aCharacteristicList.clear();
	}

	/**
	 * Returns -1 when the table is absent or no entry's UUID equals u.
	 */
	public int getDataFormatForCharacteristic(UUID u) {
		if (m_aCharacteristicList == null)
			return -1;

		int nChars = 0;
		PTS_BLE_Characteristic pChar = null;

		nChars = m_aCharacteristicList.size();
		for (int i = 0; i < nChars; i++) {
			pChar = m_aCharacteristicList.get(i);
			if (pChar.getUUID().equals(u))
				return pChar.getDataFormat();
		}

		return -1;
	}

	/**
	 * Settings are stored as pending before any peripheral is touched and cleared only when
	 * enabling succeeds. For example, when called with no peripheral connected, bRet stays false
	 * and the pending flag stays true, so the next scanForRfid replays these values once a reader
	 * is found. When both peripherals exist, the generic RFID result overwrites the TSL one.
	 */
	public boolean rfid_enable(int nRadioPower, int nEpcMembankByteCount,
			int nUserMembankByteCount,
			PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop eScanStop,
			PTS_DevicePeripheral_Rfid.ePTS_TagSession eTagSession,
			boolean bScanAllMemBanks) {
		boolean bRet = false;

		try {
			m_bPending_RfidEnable = true;
			m_nPending_RadioPower = nRadioPower;
			m_nPending_EPCMembankLength = nEpcMembankByteCount;
			m_nPending_UserMemBankLength = nUserMembankByteCount;
			m_ePending_ScanStop = eScanStop;
			m_ePending_TagSession = eTagSession;
			m_bPending_ScanAllMemBanks = bScanAllMemBanks;

			if (m_pDevicePeripheralTsl != null) {
				bRet = m_pDevicePeripheralTsl.enable_Rfid(nRadioPower,
						nEpcMembankByteCount, nUserMembankByteCount,
						eScanStop, eTagSession, bScanAllMemBanks);
			}

			if (m_pDevicePeripheralRfid != null) {
				bRet = m_pDevicePeripheralRfid.enable(nRadioPower,
						nEpcMembankByteCount, nUserMembankByteCount,
						eScanStop, eTagSession, bScanAllMemBanks);
			}

			if (bRet) {
				m_bPending_RfidEnable = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Clearing the pending flag first keeps a later reconnect from re-enabling the reader; the
	 * return follows the same last-peripheral rule as rfid_enable.
	 */
	public boolean rfid_disable() {
		boolean bRet = false;
		m_bPending_RfidEnable = false;

		try {
			if (m_pDevicePeripheralTsl != null) {
				bRet = m_pDevicePeripheralTsl.disable_Rfid();
			}

			if (m_pDevicePeripheralRfid != null) {
				bRet = m_pDevicePeripheralRfid.disable();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bRet;
	}

	/**
	 * With both peripherals present, the generic RFID write is tried only if the TSL write
	 * succeeded, and its outcome alone decides the result. With only TSL, the TSL outcome is
	 * returned; with neither, bFullSuccess stays true and true is returned. The EPC tag is
	 * converted whenever eData_Format is ASCII.
	 */
	public boolean rfid_writeTag(
			String sTag,
			String sData,
			PTS_DevicePeripheral_Rfid.ePTS_MemBank eMembank,
			PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eData_Format,
			PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eUserData_Format) {
		boolean bRet = false;

		try {
			boolean bFullSuccess = true;
			// Each peripheral converts the caller's text with its own bank sizes.
			final String sTagIn = sTag, sDataIn = sData;

			if (m_pDevicePeripheralTsl != null) {
				if (eData_Format
						.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					sTag = PTS_DevicePeripheral_Rfid
							.asciiToHexPadded(
									sTag,
									m_pDevicePeripheralTsl
											.getEPCMemoryBankByteCount());

					m_pDevicePeripheralTsl
							.setEPCTagFormat(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII);
				}

				// ASCII data for the EPC bank is padded with the EPC byte count, and ASCII data
				// for the user bank with the user byte count. The user bank follows
				// eUserData_Format rather than eData_Format. Other combinations pass sData through
				// unchanged.
				if (eMembank == PTS_DevicePeripheral_Rfid.ePTS_MemBank.eEPC
						&& eData_Format
								.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					
					sData = PTS_DevicePeripheral_Rfid.asciiToHexPadded(sData, m_pDevicePeripheralTsl.getEPCMemoryBankByteCount());
				}
				else if(eMembank == PTS_DevicePeripheral_Rfid.ePTS_MemBank.eUser 
						&& eUserData_Format
						.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					
					sData = PTS_DevicePeripheral_Rfid
							.asciiToHexPadded(
									sData,
									m_pDevicePeripheralTsl
											.getUserMemoryBankByteCount());
				}

				bFullSuccess = bFullSuccess
						&& m_pDevicePeripheralTsl.writeToTag(sTag, sData,
								eMembank);
			}

			if (m_pDevicePeripheralRfid != null) {
				if (eData_Format
						.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					// Converts sTagIn rather than sTag, because the TSL branch may already have
					// replaced sTag with hex, and converting that hex text again would change it a
					// second time.
					sTag = PTS_DevicePeripheral_Rfid
							.asciiToHexPadded(
									sTagIn,
									m_pDevicePeripheralRfid
											.getEPCMemoryBankByteCount());
					m_pDevicePeripheralRfid
							.setEPCTagFormat(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII);
				}

				if (eMembank == PTS_DevicePeripheral_Rfid.ePTS_MemBank.eEPC
						&& eData_Format
								.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					
					sData = PTS_DevicePeripheral_Rfid.asciiToHexPadded(sDataIn, m_pDevicePeripheralRfid.getEPCMemoryBankByteCount());
				}
				else if(eMembank == PTS_DevicePeripheral_Rfid.ePTS_MemBank.eUser
						&& eUserData_Format.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					sData = PTS_DevicePeripheral_Rfid
							.asciiToHexPadded(
									sDataIn,
									m_pDevicePeripheralRfid
											.getUserMemoryBankByteCount());
				}

				if (bFullSuccess
						&& m_pDevicePeripheralRfid.writeToTag(sTag, sData,
								eMembank)) {
					bRet = true;
				}
			} else {
				// Reached when no generic RFID peripheral exists.
				bRet = bFullSuccess;
			}

		} catch (Exception e) {

		}

		return bRet;
	}

	/**
	 * Uses the same chaining as rfid_writeTag. Both peripherals read into the same sData builder,
	 * the generic RFID read runs only after a TSL success, and with neither peripheral the method
	 * returns true without reading.
	 */
	public boolean rfid_readTag(String sTag,
			PTS_DevicePeripheral_Rfid.ePTS_MemBank eMembank,
			PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eFormat, StringBuilder sData) {
		boolean bRet = false;
		
		try {
			boolean bFullSuccess = true;
			final String sTagIn = sTag;

			if (m_pDevicePeripheralTsl != null) {
				if (eFormat.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					sTag = PTS_DevicePeripheral_Rfid.asciiToHexPadded(sTag,
							m_pDevicePeripheralTsl.getEPCMemoryBankByteCount());
					m_pDevicePeripheralTsl.setEPCTagFormat(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII);
				}

				bFullSuccess = bFullSuccess
						&& m_pDevicePeripheralTsl.readTag(sTag, eMembank,
								sData);
			}

			if (m_pDevicePeripheralRfid != null) {
				if (eFormat.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					sTag = PTS_DevicePeripheral_Rfid.asciiToHexPadded(sTagIn,
							m_pDevicePeripheralRfid
									.getEPCMemoryBankByteCount());
					m_pDevicePeripheralRfid.setEPCTagFormat(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII);
				}

				if (bFullSuccess
						&& m_pDevicePeripheralRfid.readTag(sTag, eMembank,
								sData)) {
					bRet = true;
				}
			} else {
				bRet = bFullSuccess;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Applies the mask to each peripheral present, each converting the original text with its own
	 * EPC byte count. Nothing is returned, and errors are only printed.
	 */
	public void rfid_setTagMask(String sTag, PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat eFormat) {
		try {
			final String sTagIn = sTag;
			if (m_pDevicePeripheralRfid != null) {
				if (eFormat.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					sTag = PTS_DevicePeripheral_Rfid.asciiToHexPadded(sTag,
							m_pDevicePeripheralRfid
									.getEPCMemoryBankByteCount());
					m_pDevicePeripheralRfid.setEPCTagFormat(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII);
				}

				m_pDevicePeripheralRfid.setTagMask(sTag);
			}

			if (m_pDevicePeripheralTsl != null) {
				if (eFormat.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII)) {
					sTag = PTS_DevicePeripheral_Rfid.asciiToHexPadded(sTagIn,
							m_pDevicePeripheralTsl.getEPCMemoryBankByteCount());
					m_pDevicePeripheralTsl.setEPCTagFormat(PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.ASCII);
				}

				m_pDevicePeripheralTsl.setTagMask(sTag);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void rfid_setPower(int nPower) {
		try {
			if (m_pDevicePeripheralRfid != null) {
				m_pDevicePeripheralRfid.setRadioPower(nPower);
			}

			if (m_pDevicePeripheralTsl != null) {
				m_pDevicePeripheralTsl.setRadioPower(nPower);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Only the generic RFID peripheral is toggled; an enabled TSL peripheral just gets a notice on
	 * the UI thread.
	 */
	public void rfid_toggleScan() {
		try {
			if (m_pDevicePeripheralRfid != null) {
				m_pDevicePeripheralRfid.toggleRfidScan();
			}

			if (m_pDevicePeripheralTsl != null) {
				if (m_pDevicePeripheralTsl.getIsEnabled()) {
					try {
						final Activity pActivity = m_pContext.getActivity();
						if (pActivity != null) {
							pActivity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(pActivity,
											"This action is not supported with TSL devices.",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (Exception e) {
						Log.d(STR_LOG_TAG,
								"rfid_toggleScan exception: " + e.getMessage());
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * The TSL trigger state is not consulted; returns false when there is no peripheral or on
	 * error.
	 */
	public boolean rfid_istriggerDepressed() {
		if (m_pDevicePeripheralRfid == null)
			return false;

		try {
			return m_pDevicePeripheralRfid.getIsTriggerDepressed();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The result keeps the callback open, so the same JavaScript callback can receive further
	 * events. Nothing is sent until registerMsgCallback has stored a context.
	 */
	public static void sendJavascript(JSONObject args) {
		if (m_cmCallbackContext == null)
			return;

		try {
			PluginResult viewResult;
			viewResult = new PluginResult(PluginResult.Status.OK, args);
			viewResult.setKeepCallback(true);
			m_cmCallbackContext.sendPluginResult(viewResult);

		} catch (Exception ex) {

		}
	}

	/**
	 * Array form of the JSONObject overload, with the same keep-open behavior.
	 */
	public static void sendJavascript(JSONArray args) {
		if (m_cmCallbackContext == null)
			return;

		try {
			PluginResult viewResult;
			viewResult = new PluginResult(PluginResult.Status.OK, args);
			viewResult.setKeepCallback(true);
			m_cmCallbackContext.sendPluginResult(viewResult);
		} catch (Exception ex) {

		}
	}

	/**
	 * The field is static, so a later registration replaces the earlier one for every instance.
	 * Sending NO_RESULT with keep-callback acknowledges the call without delivering a value,
	 * leaving the callback open for sendJavascript.
	 */
	public boolean registerMsgCallback(CallbackContext callbackContext) {
		boolean bRet = true;

		try {
			m_cmCallbackContext = callbackContext;

			PluginResult viewResult;
			viewResult = new PluginResult(PluginResult.Status.NO_RESULT);
			viewResult.setKeepCallback(true);
			callbackContext.sendPluginResult(viewResult);
		} catch (Exception ex) {
			callbackContext.error(ex.getMessage());
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Called from shutdown; afterwards sendJavascript drops events until a new registration.
	 */
	protected void _unRegisterScanCallback() {
		m_cmCallbackContext = null;
	}

	public void handleHardwareKeyDown(int nKeyCode) {
	}

	public void handleHardwareKeyUp(int nKeyCode) {
	}

	public void scan() {
	}

	/**
	 * Acts only when a TSL peripheral exists, and ignores other request codes. On RESULT_OK the
	 * chosen index and action come from the intent extras. CHANGE disconnects the old reader and
	 * installs the new one, DISCONNECT disconnects and clears it, and CONNECT installs the new
	 * reader without disconnecting an existing one.
	 */
	public void handleActivityResult(int nRequestCode, int nResultCode,
			Intent dataIntent) {
		if (m_pDevicePeripheralTsl == null)
			return;

		// request code used by chooseTslDevice()
		if (nRequestCode == 21316) {
			try {
				m_bIsSelectingTslDevice = false;

				if (nResultCode == Activity.RESULT_OK) {
					Reader existingReader = m_pDevicePeripheralTsl.getReader();
					int nReaderSelected = dataIntent.getExtras().getInt(
							DeviceListActivity.EXTRA_DEVICE_INDEX);
					// The reader is looked up before the action is examined, so an index outside
					// the shared list throws, and the catch drops the whole result.
					Reader reader = ReaderManager.sharedInstance()
							.getReaderList().list().get(nReaderSelected);

					int nReaderAction = dataIntent.getExtras().getInt(
							DeviceListActivity.EXTRA_DEVICE_ACTION);

					// handle existing reader
					if (existingReader != null
							&& (nReaderAction == DeviceListActivity.DEVICE_CHANGE || nReaderAction == DeviceListActivity.DEVICE_DISCONNECT)) {
						existingReader.disconnect();

						if (nReaderAction == DeviceListActivity.DEVICE_DISCONNECT) {
							m_pDevicePeripheralTsl.setReader(null);
						}
					}

					// handle new reader
					if (nReaderAction == DeviceListActivity.DEVICE_CHANGE
							|| nReaderAction == DeviceListActivity.DEVICE_CONNECT) {
						m_pDevicePeripheralTsl.setReader(reader);
						m_pDevicePeripheralTsl.getCommander().setReader(reader);

						// save the serial number as the last connected TSL reader
						TPDeviceMgr pMgr = new TPDeviceMgr(m_pContext);
						// initTslPeripheral reads this serial number on its next run.
						pMgr.saveUsedPeripheral(DB_APPSTATE_LASTCONNECTED_TSL,
								reader.getSerialNumber());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Marks selection as in progress before launching, then preselects the current reader when it
	 * is in the shared list; indexOf gives -1 otherwise, and then no index extra is added. The
	 * plugin is passed so Cordova delivers the activity result to it.
	 */
	public void chooseTslDevice() {
		try {
			m_bIsSelectingTslDevice = true;

			int nSelected = -1;
			if (m_pDevicePeripheralTsl != null
					&& m_pDevicePeripheralTsl.getReader() != null) {
				nSelected = ReaderManager.sharedInstance().getReaderList()
						.list()
						.indexOf(m_pDevicePeripheralTsl.getReader());
			}

			Intent selectIntent = new Intent(getContext().getContext(),
					DeviceListActivity.class);
			if (nSelected >= 0)
				selectIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_INDEX,
						nSelected);

			getContext().startActivityForResult(getPlugin(), selectIntent,
					21316);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public boolean getIsSelectingTslDevice() {
		return m_bIsSelectingTslDevice;
	}

}
