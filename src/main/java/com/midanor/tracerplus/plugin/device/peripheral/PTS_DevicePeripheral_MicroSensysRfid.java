/*
 * Drives a MicroSensys RFID reader over Bluetooth and turns its tag reads into JSON events for the
 * JavaScript side. findAvailableAddons loads the device-type properties to choose HF or UHF
 * settings, finds a bonded Bluetooth device whose name contains "iid", builds an RFIDFunctions
 * reader on that name and starts the polling thread. initialize must come after it, because
 * _connectToReader fails while m_pReader is null. toggleRfidScan flips the inherited scanning
 * flag, and the thread reads tags only while that flag is set, sending each ID through
 * PTS_Device.sendJavascript. shutdown sets m_bDeviceShutDown, which ends the thread, then
 * terminates the reader and clears m_pReader.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import de.microsensys.TELID.TELIDSensorInfo;
import de.microsensys.exceptions.MssException;
import de.microsensys.exceptions.ReadException;
import de.microsensys.exceptions.WriteException;
import de.microsensys.functions.RFIDFunctions;
import de.microsensys.interfaces.CommunicationInterface;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTS_DevicePeripheral_MicroSensysRfid extends PTS_DevicePeripheral_Rfid
{
	public static String STR_LOG_TAG = "PTS_DevicePeripheral_MicroSensysRfid";
	
	/**
	 * Key in the device-type properties: true selects the UHF protocol, frequency and sensor trio,
	 * false selects HF, and a missing key keeps the constructor's choice.
	 */
	public static String JSON_PROP_MICROSENSYS_ISUHF = "isuhf";
	/**
	 * Compared against the lower-cased bonded device name, so the match ignores case; a device
	 * named "IID-2040" matches.
	 */
	private static String BLUETOOTH_PAIRNAME_SEARCH = "iid";
	
	/**
	 * Passed to the RFIDFunctions constructor as its communication type; findAvailableAddons only
	 * ever uses the Bluetooth value.
	 */
	private static int COMMTYPE_BLUETOOTH  =  2;
	private static int COMMTYPE_SERIAL     =  0;
	
	// Protocol Types
	private static int PROTOCOLTYPE_IID_HF               = 3;
    private static int PROTOCOLTYPE_IID_UHF              = 4;
    private static int PROTOCOLTYPE_LEGIC                = 0x1002;
    
    // Frequency Types
    private static int FREQ_HF       = 1356;
    private static int FREQ_UHF      = 868;
    
    // Sensor Types
    private static int TELID_SENSORTYPE_HF   = 0xFC;
    private static int TELID_SENSORTYPE_UHF  = 0x00;
    
	private boolean m_bRegisteredForEvents = false;
	/**
	 * Volatile because shutdown writes it on the caller's thread while the scan loop reads it on
	 * its own thread; once true, the loop exits and findAvailableAddons returns false.
	 */
	private volatile boolean m_bDeviceShutDown = false;
	private boolean m_bDeviceSupportsBeep = false;
	private boolean m_bReaderDisconnectedEventSet = false;
	
	/**
	 * Null until findAvailableAddons finds a bonded reader, and null again after
	 * _disconnectFromReader; each public reader operation checks for null first and returns early.
	 */
	private RFIDFunctions m_pReader = null;
	/**
	 * These three fields always change together, as either the HF trio or the UHF trio, and are
	 * handed to the library as a set.
	 */
	private int m_nProtocol = PROTOCOLTYPE_IID_HF;
	private int m_nFrequency = FREQ_HF;
	private int m_nSensorType = TELID_SENSORTYPE_HF;
	
	/**
	 * Polls until shutdown and reads only while scanning is on. With all membanks
	 * selected, getSensorData returns the ID together with the sensor values; otherwise identify
	 * returns the ID alone. A Thread can be started only once, so this loop belongs to a single
	 * findAvailableAddons call.
	 */
	Thread m_tScanThread = new Thread()
	{
		@Override
		public void run()
		{
			while(!m_bDeviceShutDown)
			{
				// The isConnecting check keeps reads off a link that is still being set up; when
				// any condition fails, the loop simply checks again.
				if((getIsScanning()) && (m_pReader.isConnected()) && (!m_pReader.isConnecting()))
				{
					TELIDSensorInfo sensorInfo = null;
					byte[] tagBytes = null;
					try
					{
						if(getScanAllMemBanks())
						{
							// When no tag answers and the result is null, tagBytes stays null and
							// no event is sent on this pass.
							sensorInfo = m_pReader.getSensorData(m_nSensorType);
							
							if(sensorInfo != null)
							{
								tagBytes = sensorInfo.getID_Bytes();
							}
						}
						else
						{
							tagBytes = m_pReader.identify();
						}
						
						if(tagBytes != null)
						{
					        StringBuilder sb = new StringBuilder();
					        for (byte b : tagBytes)
					        {  
					            // Each byte becomes two uppercase hex digits, with negative bytes
					            // printed unsigned; for example {0x0A, (byte)0xF3} gives "0AF3".
					            sb.append(String.format("%02X", b));
					        }
					        String szEPC = sb.toString();
					        
					        JSONArray jEvents = new JSONArray();
					        JSONObject jEvent = new JSONObject();
					        
					        try
					        {
								jEvent.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
								jEvent.put(PTS_Device.JSON_PROP_EVENTDATA, szEPC);
								jEvent.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_MICROSENSYS);
								// RSSI is always sent as -1, because this read path gets no signal
								// strength from the reader.
								jEvent.put(PTS_Device.JSON_PROP_RFID_RSSI, -1);
							} 
					        catch (JSONException e)
							{
					        	// Returning here ends run(), so the thread stops polling for the
					        	// rest of its life.
					        	return;
							}
					        catch (Exception e)
					        {
								e.printStackTrace();
							}
					        
					        if(getScanAllMemBanks())
					        {
					        	try
					        	{
					        		String szUserMemBank = "";
					        		
					        		if(sensorInfo != null)
					        		{
						        		// Joins the sensor values with ";", so ["21.5", "3.0"]
						        		// becomes "21.5;3.0"; if sensorInfo is null, the user-bank
						        		// key is left out of the event.
						        		for(String s : sensorInfo.getSensorValueStrings())
								        {
								        	if(szUserMemBank.length() > 0)
								        		szUserMemBank += ";";
								        	
								        	szUserMemBank += s;
								        }
							        	jEvent.put(PTS_Device.JSON_PROP_RFID_USERMEMBANK, szUserMemBank);
									} 
					        	}
					        	catch (JSONException e)
					        	{
					        		e.printStackTrace();
					        	} 
					        	catch (Exception e)
					        	{
					        		e.printStackTrace();
					        	}
					        }
					        
					        jEvents.put(jEvent);
					        
					        // The event goes out as a one-element array, so the client receives
					        // the same shape for every read.
					        PTS_Device.sendJavascript(jEvents);
							
							// Stop if we've read a tag
							if(getScanStop() == ePTS_RfidScanStop.eTagRead)
							{
								// Clearing the scan flag makes the next pass skip reading, and the
								// client also receives a trigger-release event.
								_stopScanning(true);
							}
						}
					}
					catch (MssException e1)
					{
						// A failed read is only logged, and the loop goes on to try again.
						Log.d("MicroSensys", ": " + e1.getMessage());
					}
				}
			}
		}
	};
	
	CommunicationInterface commInterface = new CommunicationInterface()
	{
		@Override
		public void clearDTR() {}
		
		@Override
		public void clearInBuffer() {}
		
		@Override
		public void clearRTS() {}
		
		@Override
		public void connect(String sPort) {}
		
		@Override
		public void disconnect() {}
		
		@Override
		public int getTimeout()
		{
			return 0;
		}
		
		@Override
		public boolean isConnected()
		{
			return false;
		}
		
		@Override
		public boolean isConnecting()
		{
			return false;
		}
		
		@Override
		public boolean isDTR()
		{
			return false;
		}
		
		@Override
		public boolean isRTS()
		{
			return false;
		}
		
		@Override
		public byte[] read(byte bValue) throws ReadException
		{
			return null;
		}
		
		@Override
		public void setDTR() {}
		
		@Override
		public void setRTS() {}
		
		@Override
		public void setTimeout(int nTimeout) {}
		
		@Override
		public byte write(byte[] data, int nLength) throws WriteException
		{
			return 0;
		}
	};
	
	// Defaults to HF, in case we can't find properties for the device
	public PTS_DevicePeripheral_MicroSensysRfid(boolean bUHF) 
	{
		// UHF replaces all three HF defaults at once; _initPeripheralParameters can still override
		// this choice later if the properties carry the isuhf key.
		if(bUHF)
		{
			m_nProtocol = PROTOCOLTYPE_IID_UHF;
			m_nFrequency = FREQ_UHF;
			m_nSensorType = TELID_SENSORTYPE_UHF;
		}
	}
	
	/**
	 * @return   a boolean value indicating if this function was successful or not
	 */
	@Override
	public boolean initialize(PTS_Device pParentDevice)
	{
		boolean bSuccess = true;
		
		try
		{
			// Fails while m_pReader is null, so findAvailableAddons must have created the reader
			// first; the parent device is stored only when this succeeds.
			bSuccess = _connectToReader();
			
			if(bSuccess)
			{
				m_pParentDevice = pParentDevice;
			}
		} 
		catch (Exception e)
		{
			
		}
		
		return bSuccess;			
	}
	
	/**
	 * @return   a boolean value indicating if this function was successful or not
	 */
	@Override
	public boolean shutdown()
	{
		// Set first, so the scan loop leaves at its next check rather than reading from a reader
		// that is being terminated.
		m_bDeviceShutDown = true;
		
		boolean bSuccess = _unregisterForEvents();
		
		// If unregistering fails, the method returns at once and the reader stays connected.
		if(!bSuccess)
			return false;
		
		disable();
		
		_deinitializeReader();
		
		bSuccess = _disconnectFromReader();
		
		return bSuccess;
	}	

	@Override
	public boolean findAvailableAddons(PTS_Device pParentDevice)
	{
		boolean bSuccess = false;
		System.out.println("TRACERPLUS findAvailableAddons - MicroSensys RFID");
		
		// After shutdown this method always returns false and touches neither Bluetooth nor the
		// thread.
		if(!m_bDeviceShutDown)
		{
			_initPeripheralParameters(pParentDevice);
			
	        // The properties can disable the peripheral; in that case the method returns false
	        // before any Bluetooth lookup.
	        if(!getIsEnabled())
	        	return false;
	        
	        BluetoothDevice bDevice = null;
	        boolean bBlueToothDeviceFound = false;
	        try 
	        {
	        	// getDefaultAdapter returns null on hardware without Bluetooth; the resulting
	        	// exception is caught below and the method returns false.
	        	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	            // The first bonded device whose name matches wins, and the iteration order of the
	            // bonded set is not defined.
	            for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext();)
				{
					bDevice = it.next();
					if(bDevice.getName() != null && bDevice.getName().toLowerCase().contains(BLUETOOTH_PAIRNAME_SEARCH))
					{
						bBlueToothDeviceFound = true;
						break;
					}
				}
	            
	            if(bBlueToothDeviceFound)
	            {
	        		m_pReader = new RFIDFunctions(pParentDevice.getContext().getContext(), COMMTYPE_BLUETOOTH);
	        		m_pReader.setProtocolType(m_nProtocol);
	        		m_pReader.setInterfaceType(m_nFrequency);
	        		// The reader is reached by the name it is paired under.
	        		m_pReader.setPortName(bDevice.getName());
	        		
	        		if(m_pReader != null)
	    	        {
	        			// A Thread may be started only once, so a second successful lookup throws
	        			// IllegalThreadStateException here; the catch below then returns false,
	        			// although m_pReader has already been replaced.
	        			m_tScanThread.start();
	    	        }
	        		
	        		bSuccess = true;
	            }
	        }
	        catch (Exception e) 
	        {
	        	bSuccess = false;
	        }
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean enable(int nRadioPower, int nEPCByteCount, int nUserByteCount, ePTS_RfidScanStop eScanStop, ePTS_TagSession eTagSession, boolean bScanAllMemBanks)
	{	
		// The scan settings are stored by the base class before the reconnect and registration
		// steps run, so they apply even when registration fails.
		super.enable(nRadioPower, nEPCByteCount, nUserByteCount, eScanStop, eTagSession, bScanAllMemBanks);
		
		boolean bSuccess = true;
		
		if(m_bReaderDisconnectedEventSet)
		{
			reconnectToReader();
		}
		
		if(!_registerForEvents())
		{
			bSuccess = false;
		}
		
		if(bSuccess)
		{
			// The enabled flag is set only when registration succeeds; on failure it keeps its
			// previous value.
			m_bIsEnabled = true;
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean enable()
	{		
		super.enable();
		
		boolean bSuccess = true;
		
		if(m_bReaderDisconnectedEventSet)
		{
			reconnectToReader();
		}
		
		if(!_registerForEvents())
		{
			bSuccess = false;
		}
		
		if(bSuccess)
		{
			m_bIsEnabled = true;
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean disable()
	{	
		// The enabled flag is cleared only if unregistering succeeds, so a failure there leaves
		// the peripheral reported as enabled.
		super.disable();
		
		boolean bSuccess = true;
		
		bSuccess = _unregisterForEvents();
		
		if(bSuccess)
		{
			m_bIsEnabled = false;
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean writeToTag(String sTagID, String sData, ePTS_MemBank eMemBank)
	{
		if(m_pReader == null)
			return false;
		
		boolean bSuccess = false;
		
		// Whitespace is removed before decoding, so "E2 00 1A" becomes "E2001A", which decodes to
		// the three bytes {0xE2, 0x00, 0x1A}.
		String tagID = sTagID.replaceAll("\\s", "");
		byte[] tagIDBytes = hexStringToByteArray(tagID);
		
		// Each character becomes two hex digits, padded with '0' to twice the user-bank byte
		// count; for example, "AB" with a count of 4 gives "41420000", which becomes {0x41, 0x42,
		// 0, 0}.
		String szPaddedHexData = asciiToHexPadded(sData, this.getUserMemoryBankByteCount());
		byte[] szPaddedHexDataBytes = hexStringToByteArray(szPaddedHexData);
		
		try
		{
			// If the library throws, the error is printed and the method returns false.
			bSuccess = m_pReader.writeBytes(tagIDBytes, 0, szPaddedHexDataBytes, false);
		} 
		catch (MssException e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}
	
	/**
	 * @return   a boolean value indicating if this function was successful or not
	 */
	@Override
	public boolean readTag(String sTagID, ePTS_MemBank eMemBank, StringBuilder sTagData)
	{
		if(m_pReader == null)
			return false;
		
		boolean bSuccess = false;
		String tagID = sTagID.replaceAll("\\s", "");
		byte[] tagIDBytes = hexStringToByteArray(tagID);
		
		try
		{
			// Reads as many bytes as the user-bank byte count set through enable, which defaults
			// to 64.
			byte[] readBytes = m_pReader.readBytes(tagIDBytes, 0, this.getUserMemoryBankByteCount());
			
			if(readBytes != null)
			{
				for(byte b : readBytes)
				{  
			        // The hex is appended to the caller's builder without clearing it, so the
			        // caller should pass an empty one.
			        sTagData.append(String.format("%02X", b));
			    }
				bSuccess = true;
			}
		}
		catch (MssException e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}
	
	public static byte[] hexStringToByteArray(String s) 
	{
	    // Reads two characters per byte, high nibble first, so "0AF3" gives {0x0A, (byte)0xF3}. An
	    // empty string gives an empty array. An odd length makes charAt(i + 1) run past the end
	    // and throw StringIndexOutOfBoundsException.
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    
	    for (int i = 0; i < len; i += 2) 
	    {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
	    }
	    
	    return data;
	}
	
	@Override
	public void toggleRfidScan()
	{
		// Does nothing until findAvailableAddons has created a reader.
		if(m_pReader == null)
			return;
		
		if(getIsScanning())
		{
			_stopScanning(true);
		}
		else
		{
			_startScanning(true);
		}
	}
	
	private void _startScanning(final boolean bSendToClient)
	{
		try
		{
			// The flag is set before the trigger-press event, so the poll thread can start reading
			// at once; it is cleared again if building or sending the event throws.
			setIsScanning(true);
			
			try
			{
		        JSONObject jResponse = new JSONObject();
		        
		        try
		        {
				    jResponse.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERPRESS);
				    jResponse.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_MICROSENSYS);
				    
				    PTS_Device.sendJavascript(jResponse);
				}
		        catch (JSONException jsonExc)
				{
		        	setIsScanning(false);
		        	jsonExc.printStackTrace();
				}
		        catch (Exception exc)
		        {
		        	setIsScanning(false);
		        	exc.printStackTrace();
				}
			}
			catch(Exception eScan)
			{
				setIsScanning(false);
				eScan.printStackTrace();
			}
		}
		catch(Exception eStart)
		{
			setIsScanning(false);
			eStart.printStackTrace();
		}
	}
	
	private void _stopScanning(final boolean bSendToClient)
	{
		try
		{
			try
			{
				// The flag is cleared first, so reading halts even if the trigger-release event
				// cannot be sent.
				setIsScanning(false);
				
				try
				{
			        JSONObject jResponse = new JSONObject();
			        
			        try
			        {
					    jResponse.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
					    jResponse.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_MICROSENSYS);
					    
					    PTS_Device.sendJavascript(jResponse);
					}
			        catch (JSONException jsonExc)
			        {
			        	jsonExc.printStackTrace();
					}
			        catch (Exception Exc)
			        {
			        	Exc.printStackTrace();
					}
				}
				catch(Exception eScan)
				{
					eScan.printStackTrace();
				}
			}
			catch(Exception eStop)
			{
				eStop.printStackTrace();
			}
		}
		catch(Throwable th)
		{
			throw th;
		}
	}

	private boolean _connectToReader()
	{		
		if(m_pReader == null)
			return false;
		
		boolean bSuccess = false;
		
		try
		{
			// initialize is called only for a reader that is not yet connected, so calling this
			// again on a live link does no harm.
			if(!m_pReader.isConnected())
			{
				m_pReader.initialize();
			}
			
			m_bReaderDisconnectedEventSet = false;
			// The port name is the bonded device name that findAvailableAddons set, and it becomes
			// this peripheral's name.
			m_sName = m_pReader.getPortName();
			
			bSuccess = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}
	
	@Override
	public boolean reconnectToReader()
	{
		if(m_pReader == null)
			return false;
		
		boolean bSuccess = false;
		
		try
		{
			m_bReaderDisconnectedEventSet = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}
	
	@Override
	public void handleTagMaskSet()
	{
		if(getIsScanning())
		{
			// An active scan is restarted, so the client receives a release event followed by a
			// press event; the scan flag is left set.
			_stopScanning(true);
			_startScanning(false);
		}
	}
	
	private void _initPeripheralParameters(PTS_Device pParentDevice)
	{
		if(pParentDevice == null)
			return;
		
		JSONObject jProperty = null;
		try 
		{
			// Any exception while reading the properties is swallowed, and the values already set
			// remain in force.
			jProperty = pParentDevice.getJsonPropertiesForDeviceType(ePTS_PeripheralType.MicroSensys);
			
			if(jProperty != null)
			{
				if(jProperty.has(JSON_PROP_PERIPHERAL_ENABLED))
					m_bIsEnabled = jProperty.getBoolean(JSON_PROP_PERIPHERAL_ENABLED);
				
				if(jProperty.has(JSON_PROP_MICROSENSYS_ISUHF))
				{
					if(jProperty.getBoolean(JSON_PROP_MICROSENSYS_ISUHF))
					{
						m_nProtocol = PROTOCOLTYPE_IID_UHF;
						m_nFrequency = FREQ_UHF;
						m_nSensorType = TELID_SENSORTYPE_UHF;
					}
					else
					{
						m_nProtocol = PROTOCOLTYPE_IID_HF;
						m_nFrequency = FREQ_HF;
						m_nSensorType = TELID_SENSORTYPE_HF;
					}
				}
			}
		} 
		catch (Exception e) 
		{

		}
	}
	
	private boolean _registerForEvents()
	{
	    if(m_pReader == null)
			return false;
	    
	    if(!m_bRegisteredForEvents)
	    {
	    }

		return true;
	}
	
	private boolean _unregisterForEvents()
	{
		// A missing reader counts as success, so shutdown and disable can go ahead before any
		// reader was found.
		if(m_pReader == null)
			return true;
		
		boolean bSuccess = true;
        
		try
		{
			m_bRegisteredForEvents = false;
		}
		catch (Exception e)
        {
			e.printStackTrace();
			bSuccess = false;
		}

		return bSuccess;
	}
	
	private boolean _deinitializeReader()
	{	
		boolean bSuccess = true;
		
		return bSuccess;
	}
	
	private boolean _disconnectFromReader()
	{		
		if(m_pReader == null)
			return true;
		
		boolean bSuccess = false;
		
		try
		{
			m_bReaderDisconnectedEventSet = false;
			// Terminate runs before the field is cleared; if it throws, m_pReader and the name are
			// kept and the method returns false.
			m_pReader.terminate();
			
			m_pReader = null;
			m_sName = "";
			
			bSuccess = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return bSuccess;
	}
	
	private void _initializeAntenna()
	{
		if(m_pReader == null)
			return;
	}
	
	private int _getTPRssiValueForDevice(short iReceivedRssiValue)
	{	
		double iModifiedRssiValue = (short)(iReceivedRssiValue + 100);
		
		if(iModifiedRssiValue > this.getMaxRssiValue())
		{
			this.setMaxRssiValue( (int) (iModifiedRssiValue) );
		}
		
		iModifiedRssiValue = ((iModifiedRssiValue / this.getMaxRssiValue()) * 100);
		
		return (int)iModifiedRssiValue;
	}
}
