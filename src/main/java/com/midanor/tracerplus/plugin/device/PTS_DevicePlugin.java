/*
 * Routes Cordova calls from JavaScript to one PTS_Device, created when Cordova initializes the
 * plug-in. execute picks the action by name, reads its arguments from the JSON array by position
 * and passes them on; enum arguments arrive as ints and are converted with each enum's fromInt.
 * Actions that break out of the switch get an empty success reply at the end. Actions that return
 * true have already replied, or leave the reply to the device. Activity results go to the same
 * device.
 */
package com.midanor.tracerplus.plugin.device;

import android.content.Intent;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The plug-in's entry point in Cordova. Each action calls the PTS_Device method of the same name,
 * with the arguments in the method's order. Boolean and String results are replied as OK, void
 * calls reply success, and calls that take the callback reply through it themselves.
 */
public class PTS_DevicePlugin extends CordovaPlugin
{
	/**
	 * Null until initialize runs, so execute and onActivityResult depend on Cordova calling
	 * initialize first.
	 */
	private PTS_Device m_pDevice = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);

		m_pDevice = new PTS_Device(cordova);
		m_pDevice.setCordovaPlugin(this);
	}

	public PTS_Device getDevice()
	{
		return m_pDevice;
	}

	@Override
	public boolean execute(String sAction, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		// A missing or mistyped argument read with a get* method throws JSONException out of
		// execute before the device is called, and nothing is replied here.
		switch (sAction)
		{
			// No reply here: the context goes to the device, which answers through it.
			case "registerMsgCallback":
				m_pDevice.registerMsgCallback(callbackContext);
				return true;
			case "setPeripheralParams":
				m_pDevice.setPeripheralParams(args.getJSONArray(0));
				break;
			case "initialize":
				// The device gets the callback too, yet the boolean it returns is replied here at
				// once.
				_reply(callbackContext, m_pDevice.initialize(callbackContext));
				return true;
			// The opt* reads default to false, so an empty argument array calls the device with
			// false, false.
			case "reconnectPeripherals":
				m_pDevice.reconnectPeripherals(callbackContext, args.optBoolean(0), args.optBoolean(1));
				return true;
			case "getPairingBarcodeZebra":
				m_pDevice.getPairingBarcodeZebra(callbackContext);
				return true;
			case "setDisableBTPeripheralBarcode":
				m_pDevice.setDisableBTPeripheralBarcode(args.getBoolean(0));
				break;
			case "setMicroSensysRfid_IsUhf":
				m_pDevice.setMicroSensysRfid_IsUhf(args.getBoolean(0));
				break;
			case "addPeripheralToLookFor":
				m_pDevice.addPeripheralToLookFor(args.getString(0));
				break;
			case "getIsPeripheralConnectable":
				_reply(callbackContext, m_pDevice.getIsPeripheralConnectable(args.getString(0)));
				return true;
			case "keepScreenOn":
				m_pDevice.keepScreenOn(args.getBoolean(0));
				break;
			case "enableBarcodeScanner":
				_reply(callbackContext, m_pDevice.enableBarcodeScanner());
				return true;
			case "disableBarcodeScanner":
				_reply(callbackContext, m_pDevice.disableBarcodeScanner());
				return true;
			case "rfid_enable":
				// Six positional arguments: three ints, two ints converted by fromInt, then a
				// boolean.
				_reply(callbackContext, m_pDevice.rfid_enable(args.getInt(0), args.getInt(1), args.getInt(2),
						PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop.fromInt(args.getInt(3)),
						PTS_DevicePeripheral_Rfid.ePTS_TagSession.fromInt(args.getInt(4)),
						args.getBoolean(5)));
				return true;
			case "rfid_disable":
				_reply(callbackContext, m_pDevice.rfid_disable());
				return true;
			case "isRfidScannerEnabled":
				_reply(callbackContext, m_pDevice.isRfidScannerEnabled());
				return true;
			case "rfid_istriggerDepressed":
				_reply(callbackContext, m_pDevice.rfid_istriggerDepressed());
				return true;
			case "rfid_writeTag":
				_reply(callbackContext, m_pDevice.rfid_writeTag(args.getString(0), args.getString(1),
						PTS_DevicePeripheral_Rfid.ePTS_MemBank.fromInt(args.getInt(2)),
						PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.fromInt(args.getInt(3)),
						PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.fromInt(args.getInt(4))));
				return true;
			case "rfid_readTag":
				// The read data is the reply; a failed read replies an empty string.
				StringBuilder sData = new StringBuilder();
				// sData is filled by the device; its text is replied only when the call returns
				// true.
				boolean bRead = m_pDevice.rfid_readTag(args.getString(0),
						PTS_DevicePeripheral_Rfid.ePTS_MemBank.fromInt(args.getInt(1)),
						PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.fromInt(args.getInt(2)), sData);
				callbackContext.success(bRead ? sData.toString() : "");
				return true;
			case "rfid_setTagMask":
				m_pDevice.rfid_setTagMask(args.getString(0), PTS_DevicePeripheral_Rfid.ePTS_MemBankFormat.fromInt(args.getInt(1)));
				break;
			case "rfid_setPower":
				m_pDevice.rfid_setPower(args.getInt(0));
				break;
			case "rfid_toggleScan":
				m_pDevice.rfid_toggleScan();
				break;
			case "connectToBluetooth":
				m_pDevice.connectToBluetooth(args.getString(0), args.getString(1), args.getBoolean(2), args.getBoolean(3));
				break;
			case "disconnectFromBluetooth":
				// With no argument the no-argument overload is called; otherwise the first
				// argument is read as a string.
				if (args.length() > 0)
					m_pDevice.disconnectFromBluetooth(args.getString(0));
				else
					m_pDevice.disconnectFromBluetooth();
				break;
			case "writeToBluetooth":
				m_pDevice.writeToBluetooth(args.getString(0), args.getString(1));
				break;
			case "readFromBluetooth":
				// The device's string result is replied directly, not through _reply.
				callbackContext.success(m_pDevice.readFromBluetooth(args.getString(0), args.getString(1),
						args.getString(2), args.getInt(3), args.getInt(4), args.getInt(5)));
				return true;
			case "toggleBle":
				// UUID.fromString throws IllegalArgumentException on a malformed string, which
				// execute does not catch.
				_reply(callbackContext, m_pDevice.toggleBle(UUID.fromString(args.getString(0))));
				return true;
			case "addCharacteristic":
				// The int is the data format the characteristic's values are decoded with.
				m_pDevice.addCharacteristic(UUID.fromString(args.getString(0)), args.getInt(1));
				break;
			case "clearCharacteristics":
				m_pDevice.clearCharacteristics();
				break;
			case "toggleBleScanner":
				_reply(callbackContext, m_pDevice.toggleBleScanner());
				return true;
			// Returning false lets Cordova report the action as not found.
			default:
				return false;
		}

		// Reached only by actions that break, which have no result to return.
		callbackContext.success();
		return true;
	}

	/**
	 * The boolean goes out with OK status whether true or false, so JavaScript's success callback
	 * receives false rather than its error callback being called.
	 */
	private void _reply(CallbackContext callbackContext, boolean bResult)
	{
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, bResult));
	}

	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent intent)
	{
		// Every activity result is passed on unfiltered.
		m_pDevice.handleActivityResult(nRequestCode, nResultCode, intent);
	}
}
