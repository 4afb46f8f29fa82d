/*
 * Drives an Alien RFID reader: it opens and closes the reader through `RFID.open`, sets power and
 * session, runs reads or inventories, and forwards each tag to JavaScript as JSON. Trigger input
 * arrives through `handleHardwareKeyDown`/`Up` (key code 0) or the `KeyListener` callbacks (key
 * code 280). Both routes lead to `_startScanning`/`_stopScanning`, which hold `m_lock` while using
 * the reader and emit trigger press and release events. Tags arrive in one of three ways: through
 * `onTagRead` during a continuous inventory, through a single blocking read, or from a background
 * thread that keeps reading while the inherited scanning flag stays set. That flag is shared
 * across these threads and controls when the loop ends.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.app.Activity;
import android.text.Editable;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alien.rfid.Bank;
import com.alien.rfid.Mask;
import com.alien.rfid.RFID;
import com.alien.rfid.RFIDCallback;
import com.alien.rfid.RFIDInfo;
import com.alien.rfid.RFIDReader;
import com.alien.rfid.RFIDResult;
import com.alien.rfid.ReaderException;
import com.alien.rfid.Session;
import com.alien.rfid.Tag;
import com.midanor.tracerplus.plugin.device.PTS_Device;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTS_DevicePeripheral_AlienRFID extends PTS_DevicePeripheral_Rfid implements RFIDCallback, KeyListener
{
	private RFIDReader m_pReader = null;
	private boolean m_bRegisteredForEvents = false;
	/**
	 * Set by `shutdown` and never cleared here, so `findAvailableAddons` returns false from then
	 * on.
	 */
	private boolean m_bDeviceShutDown = false;
	private boolean m_bDeviceSupportsBeep = false;
	/**
	 * When set, `enable` reopens the reader before registering; every open or close clears it.
	 */
	private boolean m_bReaderDisconnectedEventSet = false;
	private int m_nGetTagsPerRead = GETTAGS_COUNT;
	/**
	 * Serializes reader access among the trigger handlers and the connect, disconnect and register
	 * helpers.
	 */
	private Lock m_lock;
	private final View.OnKeyListener m_pKeyReceiver = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View view, int nKeyCode, KeyEvent event)
		{
			return false;
		}
	};
	
	public static String STR_LOG_TAG = "PTS_DevicePeripheral_AlienRFID";
	public static final int TAGACCESS_WRITE_RETRIES = 4;
	public static final int GETTAGS_COUNT = 100;
	public static final int NO_OF_BITS = 16;
	/**
	 * `_initializeAntenna` clamps the configured radio power into the range 5 to 30.
	 */
	private static final int ANTENNAPOWER_MINIMUM = 5;
	private static final int ANTENNAPOWER_MAXIMUM = 30;
	
	public PTS_DevicePeripheral_AlienRFID()
    {	
        super();
        
    	m_lock = new ReentrantLock();
    }
	
	@Override
	public void handleHardwareKeyDown(int nKeyCode)
	{
        if (nKeyCode == 0)
        {
        	_startScanning(false);
        }		
	}

	public void handleHardwareKeyUp(int nKeyCode)
	{
        if (nKeyCode == 0)
        {
        	_stopScanning(false);
        }
	}
		
	/**
	 * The reader is opened first, and the parent device is stored only if that succeeds.
	 * `_connectToReader` returns false when `m_pReader` is null, so `setReader` or
	 * `findAvailableAddons` must have supplied a reader beforehand.
	 */
	public boolean initialize(PTS_Device pParentDevice) 
	{
		boolean bRet = true;
				
		bRet = _connectToReader();
		if (!bRet)
		{
			return bRet;
		}
		
		m_pParentDevice = pParentDevice;
		
		return bRet;
	}
	
	public void setReader(RFIDReader pReader)
	{
		m_pReader = pReader;
	}
	
	/**
	 * The order matters: the shut-down flag is set first so add-on probing stops, then events are
	 * unregistered and the peripheral is disabled before the reader is closed and released.
	 */
	public boolean shutdown()
	{
		m_bDeviceShutDown = true;
		
		_unregisterForEvents();
		
		disable();
		
		_deinitializeReader();
		
		_disconnectFromReader();
		
		m_pReader = null;

		return true;
	}
	
	/**
	 * Probes for hardware by opening a reader and asking it for its module ID. The `finally` block
	 * closes whatever `open` returned, so the reader is never left open, but `m_pReader` still
	 * refers to it afterward.
	 */
	public boolean findAvailableAddons(PTS_Device pParentDevice)
	{
		boolean bRet = false;
		
		System.out.println("TRACERPLUS findAvailableAddons - Alien RFID");
		
		if (m_bDeviceShutDown)
		{
			return bRet;
		}
		
		try 
		{
			m_pReader = RFID.open();
			if (m_pReader == null)
			{
				return bRet;
			}
			
			bRet = m_pReader.getInfo(RFIDInfo.MODULE_ID) != null;
		}
		catch(ReaderException pEx)
		{
			Log.d(STR_LOG_TAG, "Alien findAvailableAddons exception: " + pEx.getMessage());
		}
		catch (Exception pEx) 
		{
			bRet = false;
		}
		finally
		{
			if (m_pReader != null)
			{
				m_pReader.close();
			}
		}

		return bRet;
	}
	
	/**
	 * Reopens the reader if it was flagged as disconnected. `m_bIsEnabled` becomes true only after
	 * the reopen and the registration both succeed.
	 */
	public boolean enable()
	{
		super.enable();
		
		if (m_bReaderDisconnectedEventSet)
		{
			if (!reconnectToReader())
			{
				return false;
			}
		}

		if (!_registerForEvents())
		{
			return false;
		}
		
		m_bIsEnabled = true;
	
		return true;
	}
	
	public boolean enable(int nRadioPower, int nEPCByteCount, int nUserByteCount, ePTS_RfidScanStop eScanStop, ePTS_TagSession eTagSession, boolean bScanAllMemBanks)
	{
		super.enable(nRadioPower, nEPCByteCount, nUserByteCount, eScanStop, eTagSession, bScanAllMemBanks);
		
		if (m_bReaderDisconnectedEventSet)
		{
			if (!reconnectToReader())
			{
				return false;
			}
		}

		if (!_registerForEvents())
		{
			return false;
		}

		m_bIsEnabled = true;

		return true;
	}
	
	public boolean disable()
	{
		super.disable();
		
		if (!_unregisterForEvents())
		{
			return false;
		}

		m_bIsEnabled = false; 
		return true;
	}
	
	/**
	 * The target tag is chosen by an EPC mask built from `sTagId`. User-bank writes start at
	 * offset 0 and EPC-bank writes at offset 2. A reader exception, or any other bank, leaves the
	 * result false.
	 */
	public boolean writeToTag(String sTagId, String sValueToWrite, ePTS_MemBank eMemBank)
	{
		boolean bRet = false;
		
		if (m_pReader == null)
		{
			return bRet;
		}
		
		if (eMemBank.equals(ePTS_MemBank.eUser))
		{
			try
			{
				bRet = m_pReader.write(Bank.USER, 0, sValueToWrite, Mask.maskEPC(sTagId)).isSuccess();
			}
			catch (ReaderException error)
			{
			}
		}
		else if (eMemBank.equals(ePTS_MemBank.eEPC))
		{
			try
			{
				bRet = m_pReader.write(Bank.EPC, 2, sValueToWrite, Mask.maskEPC(sTagId)).isSuccess();
			}
			catch (ReaderException error)
			{
			}
		}
		
		return bRet;
	}
	
	public boolean readTag(String sTagId, ePTS_MemBank ePTS_ReadTagOption, StringBuilder sTagDataContent)
	{
		boolean bRet = false;
		RFIDResult result = null;
		
		if (m_pReader == null)
		{
			return bRet;
		}
		
		try
		{
			if (ePTS_ReadTagOption.equals(ePTS_MemBank.eUser))
			{
				// The configured user byte count is halved before it is passed as the read length,
				// so 64 bytes request a length of 32.
				result = m_pReader.read(Bank.USER, 0,  getUserMemoryBankByteCount() / 2, Mask.maskEPC(sTagId));
				if (result.isSuccess())
				{
					sTagDataContent.append(result.getData());
					bRet = true;
				}
			}
			else if (!ePTS_ReadTagOption.equals(ePTS_MemBank.eTID)) // TID is not supported
			{
				Mask maskReadUid = Mask.maskEPC(sTagId);
				result = m_pReader.read(maskReadUid);
				if (result.isSuccess())
				{
					sTagDataContent.append(((Tag)result.getData()).getEPC());
					bRet = true;
				}
			}
		}
		catch (ReaderException exp)
		{
		}
		
		return bRet;
	}
	
	/**
	 * Does nothing without a reader. Otherwise it flips between starting and stopping a scan based
	 * on the shared scanning flag.
	 */
	public void toggleRfidScan() 
	{
		if (m_pReader == null)
		{
			return;
		}
		
		if (getIsScanning())
		{
			_stopScanning(true);
		}
		else
		{
			_startScanning(true);
		}
	}
	
	/**
	 * Runs under `m_lock`. It always emits a trigger-press event, then, if the reader is idle,
	 * applies antenna settings and a mask and picks one of three modes. If an inventory is already
	 * running, it is treated as an active scan.
	 */
	private void _startScanning(boolean bSuppressSound)
	{
		boolean bScanning = false;
		
		try
		{
			m_lock.lock();
			
			try 
			{
				JSONObject json = new JSONObject();
				json.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERPRESS);
				json.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_ALIEN);
				PTS_Device.sendJavascript(json);
			}
			catch (JSONException pEx) 
			{
				pEx.printStackTrace();
			}
			catch (Exception pEx) 
			{
				pEx.printStackTrace();
			}
			
			boolean bUsingTagMask = false;
			// A non-empty tag mask switches to masked mode, which `_initializeAntenna` also uses
			// to force session 0.
			if ((getTagMask() != null) && (getTagMask().length() > 0))
			{
				bUsingTagMask = true;
			}
			
			if (!m_pReader.isRunning())
			{
				_initializeAntenna(bUsingTagMask);
				
				String sTagData = "";
				if (bUsingTagMask)
				{
					// The mask length counts 4 bits per character starting at bit 32 of the EPC
					// bank, so an 8-character mask covers 32 bits.
					m_pReader.setMask(new Mask(Bank.EPC, 32, (getTagMask().length() * 4), getTagMask()));
				}
				else
				{
					// An empty mask clears any filter left from an earlier masked scan.
					m_pReader.setMask(new Mask(Bank.EPC, 0, 0, ""));					
				}
				
				// Single-tag mode does one blocking read plus a user-memory read and emits at most
				// one tag. `bScanning` stays false, so the flag ends cleared.
				if (!bUsingTagMask && (getScanStop() == ePTS_RfidScanStop.eTagRead))
				{
					// read single tag
					if (!getIsScanning())
					{
						setIsScanning(true);
						
						RFIDResult pResult = m_pReader.read();
						if (pResult.isSuccess())
						{
							Tag pTag = (Tag)pResult.getData();
							
							// read user mem
							pResult  = pTag.readUser();
							if (pResult.isSuccess())
							{
								sTagData = (String)pResult.getData();
							}
							
							_sendTagToJs(pTag, null, sTagData, _getTPRssiValueForDevice(pTag.getRSSI()));
						}
						
						setIsScanning(false);
					}
				}
				else
				{
					if (getScanAllMemBanks() && !bUsingTagMask)
					{							
						// The flag must be set before the thread starts, because its loop exits as
						// soon as the flag reads false.
						setIsScanning(true);
						
						performAccessSequenceInventory();
					}
					else
					{
						// Continuous inventory: the reader delivers each tag to `onTagRead` on
						// this object.
						m_pReader.inventory(this);
					}
					
					bScanning = true;
				}
			}
			else
			{
				// The inventory that is running goes on.
				bScanning = true;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			m_lock.unlock();
		}
		
		// Runs after the lock is released. If anything threw, `bScanning` is still false, so the
		// flag ends cleared.
		setIsScanning(bScanning);
	}
	
	/**
	 * Clearing the flag first ends the background read loop. A trigger-release event is sent from
	 * `finally`, so it goes out even when stopping the reader fails.
	 */
	private void _stopScanning(boolean bSuppressSound)
	{
		try
		{
			m_lock.lock();
			
			setIsScanning(false);
			
			if (m_pReader.isRunning())
			{
				m_pReader.stop();
			}
		}
		catch (Exception pEx)
		{
			pEx.printStackTrace();
		}
		finally
		{
			setIsScanning(false);
			
			try
			{
				JSONObject json = new JSONObject();
				json.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
				json.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_ALIEN);
				PTS_Device.sendJavascript(json);
			} 
			catch (JSONException pEx) 
			{
				pEx.printStackTrace();
			}
			catch (Exception pEx) 
			{
				pEx.printStackTrace();
			}
			
			m_lock.unlock();
		}
	}
	
	private boolean _connectToReader()
	{
		boolean bRet = true;
		
		if (m_pReader == null)
		{
			bRet = false;
			return bRet;
		}
			
		try
		{
			m_lock.lock();
			m_pReader = RFID.open();
			m_bReaderDisconnectedEventSet = false;
		}
		catch (Exception error) 
		{
			error.printStackTrace();
			bRet = false;
		}
		finally
		{
			m_lock.unlock();
		}

		return bRet;
	}
		
	public boolean reconnectToReader()
	{
		boolean bRet = true;
		
		if (m_pReader == null)
		{
			bRet = false;
			return bRet;
		}
		
		try
		{
			m_lock.lock();
			m_pReader = RFID.open();
			m_bReaderDisconnectedEventSet = false;
		}
		catch (Exception error) 
		{
			error.printStackTrace();
			bRet = false;
		}
		finally
		{
			m_lock.unlock();
		}
		
		return bRet;
	}
	
	/**
	 * A running scan is restarted so the new mask and its session 0 setting take effect; an idle
	 * reader is left alone.
	 */
	public void handleTagMaskSet()
	{
		if (getIsScanning())
		{
			_stopScanning(true);
		    _startScanning(false);
		}
	}
	
	/**
	 * Returns false only when there is no reader; otherwise it reports success.
	 */
	private boolean _registerForEvents()
	{
		if (m_pReader == null)
		{
			return false;
		}
		
		if (m_bRegisteredForEvents)
		{
			return true;
		}
		
		try
		{
			m_lock.lock();
		}
		finally
		{
			m_lock.unlock();
		}
		
		return true;
	}
	
	private boolean _unregisterForEvents()
	{
		if (m_pReader == null)
		{
			return true;
		}
		
		try
		{
			m_lock.lock();
			m_bRegisteredForEvents = false;
		} 
		catch (Exception error) 
		{
			error.printStackTrace();
			return false;
		}
		finally
		{
			m_lock.unlock();
		}
		
		return true;
	}
	
	private boolean _deinitializeReader()
	{
		boolean bRet = true;
		
		if (m_pReader == null)
		{
			return true;
		}
		
		try
		{
			m_lock.lock();
		}
		catch (Exception error) 
		{
			error.printStackTrace();
			bRet = false;
		}
		finally
		{
			m_lock.unlock();
		}
		
		return bRet;
	}
	
	private boolean _disconnectFromReader()
	{
		boolean bRet = true;
		
		if (m_pReader == null)
		{
			return true;
		}
		
		try
		{
			m_lock.lock();
			m_bReaderDisconnectedEventSet = false;
			m_pReader.close();
		}
		catch (Exception error) 
		{
			error.printStackTrace();
			bRet = false;
		}
		finally
		{
			m_lock.unlock();
		}
		
		return bRet;
	}
	
	private void _initAccessSequence()
	{
		if (m_pReader == null)
		{
			return;
		}
	}
	
	/**
	 * Settings are left untouched while a scan or inventory runs. Power is clamped, so 40 becomes
	 * 30 and 2 becomes 5. Masked scans use S0, and any session not matched falls back to S1.
	 */
	private void _initializeAntenna(boolean bUsingTagMask)
	{	
		if (m_pReader == null)
		{
			return;
		}
		
		try
		{
			if (getIsScanning() || m_pReader.isRunning())
			{
				return;
			}
			
			int nRadioPower = getRadioPower();
			if (nRadioPower < ANTENNAPOWER_MINIMUM)
			{
				nRadioPower = ANTENNAPOWER_MINIMUM;
			}
			else if (nRadioPower > ANTENNAPOWER_MAXIMUM)
			{
				nRadioPower = ANTENNAPOWER_MAXIMUM;
			}
			
			m_pReader.setPower(nRadioPower);
			
			ePTS_TagSession eTagSession = getTagSession();
			if (bUsingTagMask)
			{
				eTagSession = ePTS_TagSession.S0; // masked reads always use session 0
			}
			
			switch(eTagSession) 
			{
			    case S0:
			    	m_pReader.setSession(Session.S0);
			        break;
			    case S1:
			    	m_pReader.setSession(Session.S1);
			        break;
			    case S2:
			    	m_pReader.setSession(Session.S2);
			        break;
			    case S3:
			    	m_pReader.setSession(Session.S3);
			        break;
			    default:
			    	m_pReader.setSession(Session.S1);
			        break;
			}
		}
		catch (Exception error) 
		{
			try 
			{
				// On failure, a short toast is shown on the UI thread; errors while reporting are
				// ignored.
				final Activity pActivity = m_pParentDevice.getContext().getActivity();
				final String sMessage = "init antenna failed" + error.getMessage();
				
				if (pActivity != null) 
				{
					pActivity.runOnUiThread(new Runnable() 
					{
					  public void run() 
					  {
						  if (sMessage != null && sMessage.length() > 0) 
						  {
							  Toast.makeText(pActivity, sMessage, Toast.LENGTH_SHORT).show();
						  }
					  }
					});
				}
			}
			catch (Exception pIgnored) 
			{
				
			}
		}
	}
	
	/**
	 * Scales RSSI to a percentage of the highest value seen. Example: -60.5 shifts to 39.5 and
	 * truncates to 39; with a stored maximum of 50 this gives 39/50 × 100 = 78. The maximum is
	 * updated before dividing, so a new peak scores 100.
	 */
	private int _getTPRssiValueForDevice(double dRssiValue)
	{
		double ret = dRssiValue;
		
		ret += 100.0; // shift rssi into a positive range
		ret = (short)ret; // truncate to a whole number
		
		setMaxRssiValueIfGreater((int)ret);
		
		ret /= getMaxRssiValue();
		ret *= 100.0;
		
		return (int)ret;
	}
	
	/**
	 * The thread loops while the scanning flag holds and sends only tags whose user-memory read
	 * succeeds. A reader exception skips that pass without ending the loop.
	 */
	private void performAccessSequenceInventory() 
	{
	    new Thread() 
	    {
	        @Override
	        public void run() 
	        {
	        	RFIDResult result = null;
	        	String sTagData = "";

	        	while (getIsScanning()) 
	        	{
	        		try 
	        		{
	        			result = m_pReader.read();
	        			
	        			if(result.isSuccess())
	        			{
	        				Tag pTag = (Tag)result.getData();

	        				// read user mem
	        				result  = pTag.readUser();
	        				if (result.isSuccess())
	        				{
	        					sTagData = (String)result.getData();
	        					
	        					_sendTagToJs(pTag, null, sTagData, _getTPRssiValueForDevice(pTag.getRSSI()));
	        				}
	        			}
	        		} catch (ReaderException pEx) 
	        		{
	        		}
	        	}
	        }
	    }.start();
	}
	
	/**
	 * Called for each tag during a continuous inventory. Tags are ignored before a parent device
	 * is set, after scanning stops, or when null. In masked mode without device beeping, the
	 * scaled RSSI drives the locate beeping timer.
	 */
	public void onTagRead(Tag tag) 
	{
		if (m_pParentDevice == null)
		{
			return;
		}
    	
    	if (!getIsScanning())
    	{
    		return;
    	}
    	
    	if (tag == null)
    	{
    		return;
    	}
    	
    	boolean bUsingTagMask = false;
		if ((getTagMask() != null) && (getTagMask().length() > 0))
		{
			bUsingTagMask = true;
		}
    	
    	int nRssi_TP = _getTPRssiValueForDevice(tag.getRSSI());
    	
    	if (bUsingTagMask && !m_bDeviceSupportsBeep)
    	{
	    	try 
	    	{
				startlocatebeepingTimer(nRssi_TP);
			} 
	    	catch (Exception pEx) 
			{
				pEx.printStackTrace();
			}
    	}
		
		_sendTagToJs(tag, null, null, nRssi_TP);
	}
	
	/**
	 * Sends a one-element JSON array with the EPC, device type and scaled RSSI. The user-memory
	 * property is added only when data is present.
	 */
	private void _sendTagToJs(Tag pTag, String sTagId, String sTagUserMem, int nRssi)
	{
		try
		{
			JSONArray jsonArray = new JSONArray();
			
			JSONObject json = new JSONObject();
			json.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
			json.put(PTS_Device.JSON_PROP_EVENTDATA, pTag.getEPC());
			json.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_ALIEN);
			json.put(PTS_Device.JSON_PROP_RFID_RSSI, nRssi);
			
			if (sTagUserMem != null)
			{
				json.put(PTS_Device.JSON_PROP_RFID_USERMEMBANK, sTagUserMem);
			}
			
			jsonArray.put(json);
			
			PTS_Device.sendJavascript(jsonArray);
		} 
		catch (JSONException pEx) 
		{
			pEx.printStackTrace();
		}
	}

	// KeyListener interface methods
	@Override
	public int getInputType() 
	{
		return 0;
	}

	@Override
	public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) 
	{
		try 
		{
			final AppCompatActivity pActivity = m_pParentDevice.getContext().getActivity();
			
			if (pActivity != null) 
			{
				pActivity.runOnUiThread(new Runnable() 
				{
				  public void run() 
				  {
					  Toast.makeText(pActivity, "TRIGGER", Toast.LENGTH_SHORT).show();
				  }
				});
			}
		}
		catch (Exception error) 
		{
			
		}

		// Only the first press (repeat count 0) of key code 280 starts a scan, so held-key repeats
		// don't restart it.
		if ((keyCode == 280) && (event.getRepeatCount() == 0))
		{
        	_startScanning(false);
            return true;
		}
		
		// delegate to the content. We are only for sending key events for action processing.
		return false;
	}

	@Override
	public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) 
	{
		boolean bRetVal = false;
		// Any up event for key code 280 stops scanning, whatever its repeat count.
		if (keyCode == 280)
		{
        	_stopScanning(false);
            bRetVal = true;
		}
		
		// delegate to the content. We are only for sending key events for action processing.
		return bRetVal;
	}

	@Override
	public boolean onKeyOther(View view, Editable content, KeyEvent event) 
	{
		// delegate to the content. We are only for sending key events for action processing.
		return false;
	}

	@Override
	public void clearMetaKeyState(View view, Editable content, int states) 
	{
	}	
}
