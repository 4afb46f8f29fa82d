package com.midanor.tracerplus.plugin.device.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth printer or serial device, addressed by its MAC address and reached over the serial
 * port profile. A device not yet bonded is bonded first; the connection follows once the bond is
 * made unless only pairing was asked for. In scanner mode each line the device sends is a barcode.
 */
public class PTS_DevicePeripheral_BTPrinter extends PTS_DevicePeripheral
{
	public static final UUID UUID_SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static String JSON_PROP_DEVICETYPE_PERIPHERAL_BTSERIAL = "BTSERIAL";
	private static final String STR_LOG_TAG = "PTS_BTPrinter";

	private String m_sMACAddress = "";
	private boolean m_bPairOnly = false;
	private boolean m_bScannerMode = false;
	private volatile boolean m_bIsBonding = false;
	private Context m_pContext = null;
	private volatile BluetoothSocket m_pSocket = null;
	private InputStreamReader m_pReader = null;
	// The address and name of the open connection, which its close reports.
	private String m_sConnectedMACAddress = "";
	private String m_sConnectedName = "";
	private String m_sLastReadResult = "";

	// Ends a pending bond: connects once bonded, unless pair only.
	private final BroadcastReceiver m_pBondReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			BluetoothDevice pDevice = pIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int nState = pIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
			if (pDevice == null || !m_sMACAddress.equals(pDevice.getAddress()) || nState == BluetoothDevice.BOND_BONDING || !_endBonding())
				return;

			if (nState == BluetoothDevice.BOND_BONDED && !m_bPairOnly)
				new Thread(() -> connect()).start();
		}
	};

	/**
	 * Takes the address with or without separators, in either case, and keeps it in the form
	 * Android's Bluetooth takes: "001122aabbcc" becomes "00:11:22:AA:BB:CC". A new address starts
	 * outside scanner mode.
	 */
	public void setMACAddress(String sMAC)
	{
		m_bScannerMode = false;
		m_sMACAddress = sMAC.replaceAll("[^0-9A-Fa-f]", "").toUpperCase().replaceAll("(..)(?!$)", "$1:");
	}

	public String getFormattedMACAddress()
	{
		return m_sMACAddress;
	}

	public void setPairName(String sName)
	{
		m_sName = sName;
	}

	public void setPairOnly(boolean bPairOnly)
	{
		m_bPairOnly = bPairOnly;
	}

	public boolean getIsBonding()
	{
		return m_bIsBonding;
	}

	/**
	 * Scanner mode: while connected, each line the device sends goes to JavaScript as a barcode.
	 */
	public void initBT()
	{
		m_bScannerMode = true;
	}

	public boolean getIsConnected()
	{
		BluetoothSocket pSocket = m_pSocket;
		return pSocket != null && pSocket.isConnected();
	}

	public String getLastReadResult()
	{
		return m_sLastReadResult;
	}

	/**
	 * Bonds the device when it is not bonded. A bond still pending returns true and is ended by
	 * the bond state broadcast.
	 */
	@Override
	public boolean findAvailableAddons(PTS_Device pParentDevice)
	{
		m_pParentDevice = pParentDevice;
		try
		{
			BluetoothDevice pDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(m_sMACAddress);
			if (pDevice.getBondState() != BluetoothDevice.BOND_BONDED)
			{
				m_pContext = pParentDevice.getContext().getContext().getApplicationContext();
				m_pContext.registerReceiver(m_pBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
				m_bIsBonding = true;
				boolean bPending = pDevice.createBond() || pDevice.getBondState() == BluetoothDevice.BOND_BONDING;
				if (bPending && pDevice.getBondState() != BluetoothDevice.BOND_BONDED)
					return true;

				if (!_endBonding())
					return true;
				if (pDevice.getBondState() != BluetoothDevice.BOND_BONDED)
					return false;
			}

			return m_bPairOnly || connect();
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "findAvailableAddons: " + ex.getMessage());
			_endBonding();
		}
		return false;
	}

	// Returns false when the bond was already ended.
	private synchronized boolean _endBonding()
	{
		if (!m_bIsBonding)
			return false;

		m_bIsBonding = false;
		m_pContext.unregisterReceiver(m_pBondReceiver);
		return true;
	}

	/**
	 * Opens the serial port profile socket, closing any earlier one first.
	 */
	public boolean connect()
	{
		shutdown();
		_sendConnectionChangeToJS(m_sMACAddress, m_sName, false, true);
		try
		{
			BluetoothSocket pSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(m_sMACAddress).createRfcommSocketToServiceRecord(UUID_SERIAL_PORT);
			pSocket.connect();
			m_pReader = new InputStreamReader(pSocket.getInputStream(), StandardCharsets.UTF_8);
			m_sConnectedMACAddress = m_sMACAddress;
			m_sConnectedName = m_sName;
			m_pSocket = pSocket;
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "connect: " + ex.getMessage());
		}

		boolean bConnected = getIsConnected();
		_sendConnectionChangeToJS(m_sMACAddress, m_sName, bConnected, false);
		BluetoothSocket pSocket = m_pSocket;
		InputStreamReader pReader = m_pReader;
		if (bConnected && m_bScannerMode)
			new Thread(() -> _readBarcodes(pSocket, pReader)).start();
		return bConnected;
	}

	@Override
	public boolean shutdown()
	{
		BluetoothSocket pSocket = m_pSocket;
		if (pSocket == null)
			return false;

		m_pSocket = null;
		try
		{
			pSocket.close();
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "shutdown: " + ex.getMessage());
		}
		_sendConnectionChangeToJS(m_sConnectedMACAddress, m_sConnectedName, false, false);
		return true;
	}

	public void sendData(String sData)
	{
		try
		{
			OutputStream pOut = m_pSocket.getOutputStream();
			pOut.write(sData.getBytes(StandardCharsets.UTF_8));
			pOut.flush();
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "sendData: " + ex.getMessage());
		}
	}

	/**
	 * Reads until the end delimiter follows the start delimiter, or the timeout passes (false).
	 * The text between them, from the char offset and at most nMaxLength chars (all when 0 or
	 * less), becomes the last read result. What follows the end delimiter is left for the next read.
	 */
	public boolean readData(String sStartDelimiter, String sEndDelimiter, int nCharOffset, int nMaxLength, int nTimeout_Seconds)
	{
		BluetoothSocket pSocket = m_pSocket;
		InputStreamReader pReader = m_pReader;
		StringBuilder sbRead = new StringBuilder();
		long lDeadline = System.currentTimeMillis() + nTimeout_Seconds * 1000L;
		int nChar;
		while ((nChar = _readChar(pSocket, pReader, lDeadline)) >= 0)
		{
			sbRead.append((char) nChar);
			int nStart = sbRead.indexOf(sStartDelimiter);
			int nEnd = nStart < 0 ? -1 : sbRead.indexOf(sEndDelimiter, nStart + sStartDelimiter.length());
			if (nEnd >= 0)
			{
				String sText = sbRead.substring(nStart + sStartDelimiter.length(), nEnd);
				sText = sText.substring(Math.min(Math.max(nCharOffset, 0), sText.length()));
				m_sLastReadResult = nMaxLength > 0 && sText.length() > nMaxLength ? sText.substring(0, nMaxLength) : sText;
				return true;
			}
		}
		return false;
	}

	// The next char of the connection's stream, or -1 once the deadline passes or it is closed.
	private int _readChar(BluetoothSocket pSocket, InputStreamReader pReader, long lDeadline)
	{
		try
		{
			while (pSocket == m_pSocket && getIsConnected() && System.currentTimeMillis() < lDeadline)
			{
				if (pReader.ready())
					return pReader.read();
				Thread.sleep(10);
			}
		}
		catch (Exception ex)
		{
			Log.d(STR_LOG_TAG, "_readChar: " + ex.getMessage());
		}
		return -1;
	}

	// Scanner mode: sends each line of this connection as a barcode until it closes.
	private void _readBarcodes(BluetoothSocket pSocket, InputStreamReader pReader)
	{
		StringBuilder sbLine = new StringBuilder();
		while (pSocket == m_pSocket)
		{
			int nChar = _readChar(pSocket, pReader, System.currentTimeMillis() + 1000);
			if (nChar >= 0 && nChar != '\r' && nChar != '\n')
				sbLine.append((char) nChar);
			else if (nChar >= 0 && sbLine.length() > 0)
			{
				_sendBarcodeToJS(sbLine.toString());
				sbLine.setLength(0);
			}
		}
	}

	private void _sendBarcodeToJS(String sBarcode)
	{
		try
		{
			JSONObject jEvent = new JSONObject();
			jEvent.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_BARCODE);
			jEvent.put(PTS_Device.JSON_PROP_EVENTDATA, sBarcode);
			jEvent.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_BTSERIAL);
			PTS_Device.sendJavascript(jEvent);
		}
		catch (JSONException ex)
		{
			Log.d(STR_LOG_TAG, "_sendBarcodeToJS: " + ex.getMessage());
		}
	}

	private void _sendConnectionChangeToJS(String sMACAddress, String sName, boolean bConnected, boolean bConnecting)
	{
		try
		{
			JSONObject jEvent = new JSONObject();
			jEvent.put(PTS_Device.JSON_PROP_BT_MACADDRESS, sMACAddress);
			jEvent.put(PTS_Device.JSON_PROP_NAME, sName);
			jEvent.put(PTS_Device.JSON_PROP_BT_CONNECTED, bConnected);
			jEvent.put(PTS_Device.JSON_PROP_BT_CONNECTING, bConnecting);
			PTS_Device.sendJavascript(jEvent);
		}
		catch (JSONException ex)
		{
			Log.d(STR_LOG_TAG, "_sendConnectionChangeToJS: " + ex.getMessage());
		}
	}
}
