/*
 * Holds one GATT connection to a BLE device for a single service UUID. connect stores the parent
 * device, the Bluetooth device and the service, then reConnect opens a fresh connection whose
 * GattCallback drives the rest. State changes update m_bIsConnected and start service discovery.
 * Discovery queues notification enables for the service's characteristics, and notified values are
 * sent to JavaScript. Each callback checks that it belongs to the current connection, so events
 * from a connection that close has dropped do nothing.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A BLE device connected for one service. Once connected, every characteristic of the service is
 * subscribed to, and each value it notifies goes to JavaScript, decoded by the data format the
 * parent device holds for the characteristic.
 */
public class PTS_DevicePeripheral_BLE extends PTS_DevicePeripheral
{
	static public String STR_LOG_TAG = "PTS_DevicePeripheral_BLE";

	// client characteristic configuration descriptor
	static public UUID UUID_CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothDevice m_pBtDevice = null;
	private BluetoothGatt m_pGatt = null;
	/**
	 * The callback of the open connection; callbacks compare themselves with it to tell the
	 * current connection from a closed one.
	 */
	private GattCallback m_pCallback = null;
	private UUID m_uService = null;
	private boolean m_bIsConnected = false;
	/**
	 * Set the first time a connection comes up and cleared only by shutdown, so close and
	 * reConnect keep it.
	 */
	private boolean m_bWasConnected = false;
	// descriptor writes wait for the one before them to complete
	private ArrayList<BluetoothGattDescriptor> m_aPendingDescriptors = new ArrayList<BluetoothGattDescriptor>();

	public void connect(PTS_Device pDevice, BluetoothDevice pBtDevice, UUID uService)
	{
		m_pParentDevice = pDevice;
		m_pBtDevice = pBtDevice;
		m_uService = uService;
		// The MAC address serves as the name sent with value events.
		m_sName = pBtDevice.getAddress();
		reConnect();
	}

	public boolean doesDeviceProvideService(UUID uuid)
	{
		return m_uService != null && m_uService.equals(uuid);
	}

	public boolean getIsConnected()
	{
		return m_bIsConnected;
	}

	public boolean getWasConnected()
	{
		return m_bWasConnected;
	}

	// a new GATT connection to the known device
	public void reConnect()
	{
		// Any earlier connection is closed and reported down first.
		close();
		try
		{
			// A new callback object for each connection is what makes late events from the old one
			// fail the this != m_pCallback check.
			m_pCallback = new GattCallback();
			// autoConnect false makes one direct attempt over LE; on an exception m_pGatt stays
			// null and the peripheral stays disconnected.
			m_pGatt = m_pBtDevice.connectGatt(m_pParentDevice.getContext().getActivity(), false, m_pCallback, BluetoothDevice.TRANSPORT_LE);
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "reConnect: Exception: " + ex.getMessage());
		}
	}

	// callbacks from the closed connection are ignored, so the change is reported here
	public void close()
	{
		BluetoothGatt pGatt = m_pGatt;
		// The fields are cleared before disconnect, so any callback it triggers no longer matches
		// m_pCallback.
		m_pGatt = null;
		m_pCallback = null;
		if (pGatt != null)
		{
			pGatt.disconnect();
			pGatt.close();
		}
		_setIsConnected(false);
	}

	// closes and forgets the connection, so it is not reconnected
	public boolean shutdown()
	{
		close();
		m_bWasConnected = false;
		return true;
	}

	private void _setIsConnected(boolean bConnected)
	{
		// Only changes are reported; closing an already closed peripheral sends no event.
		if (m_bIsConnected == bConnected)
			return;

		m_bIsConnected = bConnected;
		if (bConnected)
			m_bWasConnected = true;
		_sendPeripheralConnectionChangeToJS(bConnected, PTS_Device.JSON_PROP_EVENTTYPE_BLE_CONNECTED);
	}

	private void _writeNextDescriptor(BluetoothGatt pGatt)
	{
		// Taken from the front, so descriptors are written in characteristic order, one per
		// completed write.
		if (!m_aPendingDescriptors.isEmpty())
			pGatt.writeDescriptor(m_aPendingDescriptors.remove(0));
	}

	// integer and float formats as numbers; -1 or an unknown format gives the bytes as text
	private void _sendValueToJS(BluetoothGattCharacteristic pChar)
	{
		try
		{
			int nFormat = m_pParentDevice.getDataFormatForCharacteristic(pChar.getUuid());
			// getIntValue and getFloatValue return null for a format of the other kind or a value
			// shorter than the format, so one byte read as FORMAT_UINT16 comes out as text. Bytes
			// 0x34 0x12 as FORMAT_UINT16 give 4660, read little endian from offset 0.
			Object pValue = pChar.getIntValue(nFormat, 0);
			if (pValue == null)
				pValue = pChar.getFloatValue(nFormat, 0);
			if (pValue == null)
				pValue = new String(pChar.getValue(), StandardCharsets.UTF_8);

			JSONObject pJson = new JSONObject();
			pJson.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_BLE_UUID);
			pJson.put(PTS_Device.JSON_PROP_NAME, m_sName);
			pJson.put(PTS_Device.JSON_PROP_BLESERVICE, m_uService.toString());
			pJson.put(PTS_Device.JSON_PROP_BLECHARACTERISTIC, pChar.getUuid().toString());
			pJson.put(PTS_Device.JSON_PROP_EVENTDATA, pValue);
			PTS_Device.sendJavascript(pJson);
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "_sendValueToJS: Exception: " + ex.getMessage());
		}
	}

	private class GattCallback extends BluetoothGattCallback
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt pGatt, int nStatus, int nNewState)
		{
			// nStatus is not checked; the new state alone decides.
			if (this != m_pCallback)
				return;

			if (nNewState == BluetoothProfile.STATE_CONNECTED)
			{
				// Reported connected before services are discovered, so this event comes before
				// notifications are set up.
				_setIsConnected(true);
				pGatt.discoverServices();
			}
			else if (nNewState == BluetoothProfile.STATE_DISCONNECTED)
			{
				_setIsConnected(false);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt pGatt, int nStatus)
		{
			BluetoothGattService pService = pGatt.getService(m_uService);
			// Discovery that fails or lacks the service stops here, leaving the connection up with
			// nothing subscribed.
			if (this != m_pCallback || nStatus != BluetoothGatt.GATT_SUCCESS || pService == null)
				return;

			m_aPendingDescriptors.clear();
			for (BluetoothGattCharacteristic pChar : pService.getCharacteristics())
			{
				BluetoothGattDescriptor pDescriptor = pChar.getDescriptor(UUID_CCC_DESCRIPTOR);
				// Characteristics whose notification can't be enabled locally, or that have no CCC
				// descriptor, are skipped.
				if (!pGatt.setCharacteristicNotification(pChar, true) || pDescriptor == null)
					continue;

				// A characteristic without the notify property gets indications instead.
				boolean bIndicate = (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
				pDescriptor.setValue(bIndicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				m_aPendingDescriptors.add(pDescriptor);
			}
			// Only the first write starts here; onDescriptorWrite starts each next one.
			_writeNextDescriptor(pGatt);

			// Called right after the first write starts, even when nothing was queued, so the
			// parent hears of success before the subscriptions finish.
			m_pParentDevice.handleBleConnectionSuccess(PTS_DevicePeripheral_BLE.this);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt pGatt, BluetoothGattDescriptor pDescriptor, int nStatus)
		{
			// The write status is ignored, so a failed write does not stop the queue.
			if (this == m_pCallback)
				_writeNextDescriptor(pGatt);
		}

		// the framework sets the characteristic's value before this call
		@Override
		public void onCharacteristicChanged(BluetoothGatt pGatt, BluetoothGattCharacteristic pChar)
		{
			if (this == m_pCallback)
				_sendValueToJS(pChar);
		}
	}
}
