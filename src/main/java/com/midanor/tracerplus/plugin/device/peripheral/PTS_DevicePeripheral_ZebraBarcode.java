/*
 * Connects a Bluetooth Zebra barcode scanner through the Zebra scanner SDK and forwards decoded
 * barcodes and connection changes to the JavaScript side as JSON events. The SDK handler is only
 * obtained in findAvailableAddons, so connecting needs that call first. That call reads the
 * enabled and autoconnect properties, sets this object as the SDK delegate, subscribes to events,
 * fills the shared scanner list and picks the last-connected scanner's ID. initialize may then
 * call _connect, which tries that ID, then scanners whose names start with "RFD", then any listed
 * scanner. SDK callbacks update m_sName and report connection state, and shutdown unsubscribes,
 * ends the session and closes the SDK.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.zebra.scannercontrol.BarCodeView;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;
import com.zebra.scannercontrol.SDKHandler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//=================================================================================================
//
//
// Barcode Scanner
//
//
//

public class PTS_DevicePeripheral_ZebraBarcode extends PTS_DevicePeripheral_Barcode implements IDcsSdkApiDelegate
{

	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------
	//
	//
	// Data

	static public String STR_LOG_TAG = "PTS_DevicePeripheral_ZebraBarcode";
	
	// JSON Properties
	static public String JSON_PROP_PERIPHERAL_AUTOCONNECT = "autoconnect";
	
	// Data members
	private SDKHandler m_pSdkHandler = null;
	/**
	 * ID of the scanner to open a session with; -1 means none chosen yet, and _connect skips its
	 * direct attempt while the value is negative.
	 */
	private int m_nScannerId = -1;
	/**
	 * Guards _registerForEvents so that repeated enable calls subscribe only once;
	 * _unregisterForEvents clears it after a successful unsubscribe.
	 */
	private boolean m_bRegisteredForEvents = false;
	/**
	 * Static, so every instance shares one list; findAvailableAddons refills it, and _connect
	 * reads it both to pick IDs and to look up the connected scanner's name.
	 */
	static public ArrayList <DCSScannerInfo> m_aScannerList = new ArrayList<DCSScannerInfo>();
	
	
	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------
	//
	//
	//	Device Peripheral Basic Methods

	// initialize - peripheral is a scanner
	public boolean initialize (PTS_Device pDevice)
	{
		// Exceptions here are only logged and initialize still returns true; the only false result
		// comes from a failed autoconnect attempt.
		try
		{
			// Save Parent Device
			m_pParentDevice = pDevice;
			
			// Reads autoconnect again, so the flag reflects the current properties even if
			// findAvailableAddons read it earlier.
			JSONObject jProps = pDevice.getJsonPropertiesForDeviceType (ePTS_PeripheralType.ZebraBTScanner);
			if (jProps != null)
			{
				if (jProps.has(JSON_PROP_PERIPHERAL_AUTOCONNECT))
				{
					m_bAutoConnect = jProps.getBoolean (JSON_PROP_PERIPHERAL_AUTOCONNECT);
				}
			}
			
			// With autoconnect off, no session is started here, and the appearance callback is
			// gated by the same flag.
			if (m_bAutoConnect)
			{
				// Try to connect to the reader
				if (_connect () == false)
					return false;
			}
			
		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "initialize: Exception: " + ex.getMessage ());
		}
		
		return true;
	}
	
	// shutdown
	public boolean shutdown ()
	{
		// Steps run in order and the first one that returns false ends the method, leaving the
		// later steps, including dcssdkClose, undone.
		try
		{
			// Disable events
			disable ();
			
			// De-initialize
			if (!_deinitializeReader ())
				return false;
			
			// Now disconnect
			if (_disconnectFromReader () == false)
				return false;
			
			if (m_pSdkHandler != null) m_pSdkHandler.dcssdkClose ();
		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "shutdown: Exception: " + ex.getMessage ());
		}
		
		return true;
	}

	// findAvailableAddons
	public boolean findAvailableAddons (PTS_Device pDevice)
	{
		// Stays false unless the SDK reports a non-empty scanner list, so any exception also
		// yields false.
		boolean bDidFindPeripheral = false;
		System.out.println("TRACERPLUS findAvailableAddons - Zebra Barcode");
		try
		{
			// Properties are read before the enabled check, so a disabled peripheral returns false
			// without touching the SDK.
			_initPeripheralParameters (pDevice);

			// Is this plugin enabled?
			if (getIsEnabled() == false)
				return (false);
			
			// Get access to the Zebra SDK handler
			if (m_pSdkHandler == null)
			{
				// The handler comes from the parent device once and is reused afterwards. Two
				// operational modes are set in turn, then this object becomes the delegate so the
				// SDK callbacks below reach it.
				m_pSdkHandler = pDevice.getBarcodeSdkHandler ();
				Log.d ("PTS_Peri_ZebraBarcode", "Barcode SDK version: " + m_pSdkHandler.dcssdkGetVersion ());
				m_pSdkHandler.dcssdkSetOperationalMode (DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
				m_pSdkHandler.dcssdkSetOperationalMode (DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);
				m_pSdkHandler.dcssdkSetDelegate (this);
			}
			
			// Register For Events
			_registerForEvents();
			
			//try to reconnect with last connected scanner
			if (null != m_aScannerList) {
				// The list is static and the SDK fills it in place, so entries from an earlier
				// search are removed first.
				m_aScannerList.clear();
			}
			
			// Available and active scanners are requested into the same list. Both calls must
			// succeed before the list is inspected.
			DCSSDKDefs.DCSSDK_RESULT result = m_pSdkHandler.dcssdkGetAvailableScannersList (m_aScannerList);
			
			if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS && m_pSdkHandler.dcssdkGetActiveScannersList (m_aScannerList) == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
			{
				if (m_aScannerList.size () > 0)
					bDidFindPeripheral = true;
				
				// Matching is by name; if several entries match, the last one wins. If none
				// matches, m_nScannerId keeps its previous value, for example -1 on a first run.
				String sLastScannerName = pDevice.getLastConnectedBcScannerName ();
				if (bDidFindPeripheral && sLastScannerName.length() > 0)
				{
					for (DCSScannerInfo info : m_aScannerList)
					{
						if (sLastScannerName.equals (info.getScannerName ()))
						{
							// We found our last scanner
							m_nScannerId = info.getScannerID ();
						}
					}
				}
				
			}

			// With no scanner found, the event subscription is dropped again, so a later enable
			// subscribes afresh.
			if (bDidFindPeripheral == false)
				_unregisterForEvents ();
			
		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "findAvailableAddons: Exception: " + ex.getMessage ());
			ex.printStackTrace ();
		}
	
		return bDidFindPeripheral;
	}

	// enable
	public boolean enable ()
	{
		// Returns false if the subscription fails, even though super.enable has already run.
		super.enable ();
		if (!_registerForEvents())
			return false;
		
		return true;
	}

	// disable
	public boolean disable ()
	{
		super.disable ();
		if (!_unregisterForEvents())
			return false;
		return true;
	}

	// reconnect
	public boolean reconnect ()
	{
		// Reports success without doing anything.
		return true;
	}

	private boolean _connect()
	{
		// Starts as FAILURE, so when the handler is null no attempt is made and the failure branch
		// at the end runs.
		DCSSDKDefs.DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

		try
		{
			if (m_pSdkHandler != null)
			{
				// Example: if a stored ID of 7 fails to open a session, the loops below try "RFD"
				// names and then every scanner, overwriting m_nScannerId on each try.
				if (m_nScannerId >= 0)
					result = m_pSdkHandler.dcssdkEstablishCommunicationSession (m_nScannerId);

				if (result != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
				{
					for (DCSScannerInfo info : m_aScannerList)
					{
						// Entries with a null name are skipped in this pass but are still tried in
						// the next one.
						if (info.getScannerName() != null && info.getScannerName ().startsWith ("RFD"))
						{
							// The scanner name starts with "RFD" so let's connect to that
							m_nScannerId = info.getScannerID ();
							result = m_pSdkHandler.dcssdkEstablishCommunicationSession (m_nScannerId);
							if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
								break;
						}

					}
				}

				// Tries every listed scanner in order, including ones already tried. If all fail,
				// m_nScannerId is left at the last ID attempted.
				if (result != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
				{
					// Okay, just connect to any scanner
					for (DCSScannerInfo info : m_aScannerList)
					{
						m_nScannerId = info.getScannerID ();
						result = m_pSdkHandler.dcssdkEstablishCommunicationSession (m_nScannerId);
						if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
							break;
					}
				}
				
				if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
				{
					// Turned off again in _disconnectFromReader before the session is terminated.
					m_pSdkHandler.dcssdkEnableAutomaticSessionReestablishment (true, m_nScannerId);
				}
			}

			if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
			{
				// Okay, let's set the name that we would like
				for (DCSScannerInfo info : m_aScannerList)
				{
					// The name is found by matching the connected ID in the list; it is stored
					// only when a parent device is set.
					if (info.getScannerID() == m_nScannerId)
					{
						if (m_pParentDevice != null)
						{
							m_sName = info.getScannerName ();
							m_pParentDevice.setLastConnectedBcScannerName (m_sName);
						}
					}
				}
				return true;
			}
			else if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE)
			{
				// Only an explicit FAILURE result clears the name and reports a disconnect; any
				// other non-success result just returns false.
				m_sName = "";
				_sendBarcodeConnectionChangeToJS (false);
			}

		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "_connect: Exception: " + ex.getMessage ());
			ex.printStackTrace ();
		}
		
		return false;
	}


	// _initPeripheralParameters - sets some data members based on the properties associated with the peripheral
	private void _initPeripheralParameters (PTS_Device pDevice)
	{
		if (pDevice == null)
			return;
		
		try
		{

			JSONObject jProps = pDevice.getJsonPropertiesForDeviceType (ePTS_PeripheralType.ZebraBTScanner);
			if (jProps != null)
			{
				// Both flags keep their current values when a property is absent.
				if (jProps.has(JSON_PROP_PERIPHERAL_ENABLED))
					m_bIsEnabled = jProps.getBoolean (JSON_PROP_PERIPHERAL_ENABLED);
				if (jProps.has(JSON_PROP_PERIPHERAL_AUTOCONNECT))
					m_bAutoConnect = jProps.getBoolean (JSON_PROP_PERIPHERAL_AUTOCONNECT);
			}
		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "_initPeripheralParameters: Exception: " + ex.getMessage ());
		}
	
	}
	
	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------
	//
	//
	//	Zebra SDK Implementation

	// _registerForEvents
	private boolean _registerForEvents()
	{
		
		boolean retVal = true;
		
		// A second call returns true without subscribing again.
		if (m_bRegisteredForEvents)
			return (true);
		
		try
		{
			// Subscribe to Events
			// Required
			int scannerNotificationEvents = 0;

			// SCANNER APPEARANCE AND DISAPPEARANCE
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value);
			// Each event value is ORed into one int mask, so a single SDK call subscribes to all
			// five event kinds.
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value);

			// Optional
			// SESSION ESTABLISHMENT AND TERMINATION
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value);
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value);

			// Events for receiving barcode
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value);

			// Subscribe to receive events
			m_pSdkHandler.dcssdkSubsribeForEvents (scannerNotificationEvents);

			// Turns on scanner detection, which is needed for the appearance callbacks to be
			// delivered.
			m_pSdkHandler.dcssdkEnableAvailableScannersDetection (true);
			m_bRegisteredForEvents = true;
			
		}

		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "_registerForEvents: Exception: " + ex.getMessage ());
			retVal = false;
		}
		
		return retVal;
	}
	
	// _unregisterForEvents
	private boolean _unregisterForEvents()
	{
		// Starts false, so an exception, for example while the handler is still null, returns
		// false and leaves m_bRegisteredForEvents set.
		boolean retVal = false;
		
		try
		{
			// Unsubscribe from Events
			int scannerNotificationEvents = 0;

			// SCANNER APPEARANCE AND DISAPPEARANCE
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value);
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value);

			// SESSION ESTABLISHMENT AND TERMINATION
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value);
			// The mask matches the one built in _registerForEvents, so every event kind subscribed
			// there is removed here.
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value);

			// Events for receiving barcode
			scannerNotificationEvents |= (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value);

			// Stop receiving events
			m_pSdkHandler.dcssdkUnsubsribeForEvents (scannerNotificationEvents);
			
			m_bRegisteredForEvents = false;
			retVal = true;
		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "_unregisterForEvents: Exception: " + ex.getMessage ());
		}
		
		return retVal;

	}
	
	
	
	// _disconnectFromReader
	private boolean _disconnectFromReader()
	{
		boolean retVal = false;
		
		try
		{
			if (m_pSdkHandler != null) 
			{
				// Automatic reestablishment is switched off first so the SDK is not asked to bring
				// the session back once it ends.
				m_pSdkHandler.dcssdkEnableAutomaticSessionReestablishment (false, m_nScannerId);
				m_pSdkHandler.dcssdkTerminateCommunicationSession (m_nScannerId);
			}

			// Let the parent device know we are disconnected
			_sendBarcodeConnectionChangeToJS (false);
			
			// The disconnect notice above is sent even when no handler exists, and true is
			// returned in that case too.
			retVal = true;
		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "_disconnectFromReader: Exception: " + ex.getMessage ());
		}
		return retVal;
	}


	// getPairingBarcode - renders the pairing barcode as a Base64 encoded PNG
	public String getPairingBarcode ()
	{
		String sRet = "";
		
		try
		{
			// Asks the SDK for a pairing barcode for the serial-port slave protocol, keeping the
			// scanner's current configuration.
			BarCodeView barcodeView = m_pSdkHandler.dcssdkGetPairingBarcode(
					DCSSDKDefs.DCSSDK_BT_PROTOCOL.SPP_BT_SLAVE,
					DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.KEEP_CURRENT,
					"00:11:22:33:44:55");
			
			barcodeView.setSize (250, 50);
			
			// The bitmap takes the view's size, and the view is laid out at its own bounds before
			// drawing so it renders into the canvas.
			Bitmap bitmap = Bitmap.createBitmap (barcodeView.getWidth (), barcodeView.getHeight (), Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas (bitmap);
			barcodeView.layout (barcodeView.getLeft(), barcodeView.getTop(), barcodeView.getRight(), barcodeView.getBottom() );
			barcodeView.draw (canvas);
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
			bitmap.compress (Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream .toByteArray ();
			
			// Base64.DEFAULT wraps the output with line breaks; an empty string is returned if any
			// step throws.
			sRet = Base64.encodeToString (byteArray, Base64.DEFAULT); 
			
		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "getPairingBarcode: Exception: " + ex.getMessage ());
		}
		
		return sRet;
	}

	// _deinitializeReader
	private boolean _deinitializeReader()
	{
		return true;
	}

	
	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------
	//
	//
	//	Zebra SDK Message Handlers
	
	// dcssdkEventAuxScannerAppeared
	@Override
	public void dcssdkEventAuxScannerAppeared (DCSScannerInfo newScanner, DCSScannerInfo auxScanner)
	{
		// We don't need to do anything here
	}

	// dcssdkEventBarcode
	@Override
	public void dcssdkEventBarcode (byte[] sBarcode, int nBarcodeType, int nScannerId)
	{
		try
		{
			// Bytes are decoded as UTF-8, and the numeric type is sent as its decimal string, for
			// example 3 becomes "3". The scanner ID is not included in the event.
			String barCodeData           = new String( sBarcode, "UTF-8" );
		    String barCodeType           = String.valueOf( nBarcodeType );
		    
		    JSONObject jEvent = new JSONObject ();
			jEvent.put (PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_BARCODE);
			jEvent.put (PTS_Device.JSON_PROP_BARCODETYPE, barCodeType);
			jEvent.put (PTS_Device.JSON_PROP_EVENTDATA, barCodeData);
			jEvent.put (PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_SYMBOL);
			// A JSON or encoding failure is logged and the barcode is dropped without any event
			// being sent.
			PTS_Device.sendJavascript (jEvent);
		}
		catch (JSONException ex)
		{
			Log.d (STR_LOG_TAG, "dcssdkEventBarcode: JSONException: " + ex.getMessage ());
		}
		catch (UnsupportedEncodingException ex)
		{
			Log.d (STR_LOG_TAG, "dcssdkEventBarcode: Exception: " + ex.getMessage ());
			ex.printStackTrace ();
		}
	}

	// dcssdkEventBinaryData
	@Override
	public void dcssdkEventBinaryData (byte[] binaryData, int nScannerId)
	{
		// We don't need to do anything here
	}

	// dcssdkEventCommunicationSessionEstablished
	@Override
	public void dcssdkEventCommunicationSessionEstablished (DCSScannerInfo availableScanner)
	{
		try
		{
			// The SDK supplies the scanner info, so the name reported here is the one reported by
			// the SDK, not the name looked up in _connect.
			m_sName = availableScanner.getScannerName ();
			
			// Let the parent device know we are connected
			_sendBarcodeConnectionChangeToJS (true);
			
			Log.d ("SCANNER", "success");
		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "dcssdkEventCommunicationSessionEstablished: JSONException: " + ex.getMessage ());
		}
		
	}

	// dcssdkEventCommunicationSessionTerminated
	@Override
	public void dcssdkEventCommunicationSessionTerminated (int nScannerId)
	{
		try
		{
			// The terminated scanner's ID is not checked, so any session end clears the name and
			// reports a disconnect.
			m_sName = "";
			
			// Let the parent device know we are disconnected
			_sendBarcodeConnectionChangeToJS (false);
			
			Log.d ("SCANNER", "disconnect");
		}
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "dcssdkEventCommunicationSessionTerminated: JSONException: " + ex.getMessage ());
		}
		
	}

	// dcssdkEventFirmwareUpdate
	@Override
	public void dcssdkEventFirmwareUpdate (FirmwareUpdateEvent firmwareUpdateEvent)
	{
		// We don't need to do anything here
	}

	// dcssdkEventImage
	@Override
	public void dcssdkEventImage (byte[] imageData, int nScannerId)
	{
		// We don't need to do anything here
	}

	// dcssdkEventScannerAppeared
	@Override
	public void dcssdkEventScannerAppeared (DCSScannerInfo availableScanner)
	{
		try
		{
			Log.d ("SCANNER", "appeared");
			//Autoconnect if a scanner is connected after app launch or resume
			if (m_bAutoConnect)
			{
				// Only active scanners trigger a connect. Their ID is stored first so that
				// _connect tries it directly before its fallbacks.
				if (availableScanner.isActive ())
				{
					m_nScannerId = availableScanner.getScannerID ();
					_connect ();
				}
			}
		}
		
		catch (Exception ex)
		{
			Log.d (STR_LOG_TAG, "dcssdkEventScannerAppeared: JSONException: " + ex.getMessage ());
		}
	}

	// dcssdkEventScannerDisappeared
	@Override
	public void dcssdkEventScannerDisappeared (int nScannerId)
	{
			// We don't need to do anything here
			Log.d("SCANNER", "disappeared.");
	}

	// dcssdkEventVideo
	@Override
	public void dcssdkEventVideo(byte[] videoFrame, int nScannerId)
	{
		// We don't need to do anything here
	}

	
	//-------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------
}
