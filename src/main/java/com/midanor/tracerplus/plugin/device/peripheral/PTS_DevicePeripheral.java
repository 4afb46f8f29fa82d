/*
 * Holds the state and default behavior shared by every peripheral type: name, enabled and
 * auto-connect flags, RFID and barcode enable flags, and the parent device. Most hooks here (key
 * handling, pause/resume, initialize, shutdown, add-on discovery) do nothing or return
 * false/empty, and subclasses override them for their hardware.
 * `_sendPeripheralConnectionChangeToJS` reports connection changes to JavaScript through
 * `PTS_Device.sendJavascript`, but only once the peripheral has been reported connected at least
 * once. The nested enum turns stored integer codes back into peripheral types.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.content.Context;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import org.json.JSONException;
import org.json.JSONObject;

public class PTS_DevicePeripheral 
{
	
	protected PTS_Device m_pParentDevice = null;
	protected String m_sName = "";
	protected boolean m_bIsEnabled = false;
	protected boolean m_bAutoConnect = true;
	protected boolean m_bIsEnabled_Rfid = false;
	protected boolean m_bIsEnabled_Barcode = false;	
	protected boolean m_bIsSelectingDevice = false;
	/**
	 * Latched to true by the first connected report and never cleared in this class, so it gates
	 * every later connection event.
	 */
	private boolean m_bWasEverConnected = false;
	
	public static String JSON_PROP_DEVICETYPE_PERIPHERAL_SYMBOL = "SYMBOL";
	public static String JSON_PROP_DEVICETYPE_PERIPHERAL_MICROSENSYS = "MICROSENSYS";
	public static String JSON_PROP_DEVICETYPE_PERIPHERAL_ALIEN = "ALIEN";
	public static String JSON_PROP_DEVICETYPE_PERIPHERAL_TSL = "TSL";
	
	public static String JSON_PROP_PERIPHERAL_ENABLED = "enabled";
	public static String JSON_PROP_PERIPHERAL_AUTOCONNECT = "autoconnect";
	
	public enum ePTS_PeripheralType
	{
		Unknown,
		ZebraBTScanner,
		ZebraRFIDScanner,
		MicroSensys,
		Alien,
		TSL;
		
		/**
		 * Codes 0 to 5 follow declaration order; any other value, including negatives, gives
		 * Unknown instead of throwing.
		 */
		public static ePTS_PeripheralType fromInt(int nValue) 
		{
		    switch(nValue) {
		    case 0:
		        return Unknown;
		    case 1:
		        return ZebraBTScanner;
		    case 2:
		    	return ZebraRFIDScanner;
		    case 3:
		        return MicroSensys;
		    case 4:
		        return Alien;
		    case 5:
		    	return TSL;
		    default:
		        return Unknown;
		    }
		}		
	}
	
	public void setParentDevice(PTS_Device pDevice)
	{
		m_pParentDevice = pDevice;
	}
	
	public String getName()
	{
		return m_sName;
	}
	
	public boolean getIsEnabled()
	{
		return m_bIsEnabled;
	}
	
	public void setIsEnabled(boolean bIsEnabled)
	{
		m_bIsEnabled = bIsEnabled;
	}
	
	public boolean getIsAutoConnect()
	{
		return m_bAutoConnect;
	}
	
	public boolean getIsSelectingDevice()
	{
		return m_bIsSelectingDevice;
	}
	
	public void handleHardwareKeyDown(int nKeyCode)
	{
		
	}
	
	public void handleHardwareKeyUp(int nKeyCode)
	{
		
	}
	
	public void handleAppOnPause(final Context pContext)
	{
	}
	
	public void handleAppOnResume(final Context pContext)
	{
	}
	
	public String getPairingBarcode()
	{
		return "";
	}
	
	/**
	 * The default reports that nothing was initialized; a peripheral that reaches hardware must
	 * override this.
	 */
	public boolean initialize(PTS_Device pParentDevice) 
	{
		return false;
	}
	
	public boolean shutdown()
	{
		return false;
	}
	
	public boolean findAvailableAddons(PTS_Device pParentDevice)
	{
		return false;
	}
	
	/**
	 * A disconnect reported before any connect is dropped: false then false sends nothing, while
	 * true then false sends two events. Because `bConnected` is a boxed Boolean, a null argument
	 * throws on unboxing at the first `if`, and the generic catch prints it.
	 */
	protected void _sendPeripheralConnectionChangeToJS(Boolean bConnected, String sDeviceType)
	{
		try
		{
			if (bConnected)
			{
				m_bWasEverConnected = true;
			}
			
			if (m_bWasEverConnected)
			{
				JSONObject pJson = new JSONObject();
				pJson.put(PTS_Device.JSON_PROP_EVENT, sDeviceType);
				pJson.put(PTS_Device.JSON_PROP_NAME, m_sName);
				pJson.put(PTS_Device.JSON_PROP_CONNECTED, bConnected);
				PTS_Device.sendJavascript(pJson);
			}
		} 
		catch (JSONException pEx) 
		{
			pEx.printStackTrace();
		}
		catch (Exception pEx) 
		{
			pEx.printStackTrace();
		}
	}

}
