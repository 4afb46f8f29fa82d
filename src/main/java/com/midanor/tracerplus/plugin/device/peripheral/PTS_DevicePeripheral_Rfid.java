/*
 * Holds the RFID settings and scan state shared by the reader subclasses: bank byte counts, radio
 * power, scan-stop mode, tag session, EPC format, the scan-all flag, the scanning flag and a
 * maximum RSSI. The parameterised enable only stores these settings, and the read, write, connect
 * and toggle methods here return false or do nothing until a subclass overrides them. setTagMask
 * calls the overridable handleTagMaskSet so that a subclass can react to a new mask. The class
 * also owns a ToneGenerator and a locate-beep Timer whose delay shrinks as the signal percentage
 * rises, plus a helper that turns text into zero-padded hex.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import java.util.Timer;
import java.util.TimerTask;

public class PTS_DevicePeripheral_Rfid extends PTS_DevicePeripheral
{
	/**
	 * Bounds in milliseconds for the locate-beep delay, which Timer.schedule takes in
	 * milliseconds.
	 */
	private static final int BEEP_DELAY_TIME_MIN = 0;
	private static final int BEEP_DELAY_TIME_MAX = 300;
	
	private String m_sTagMask = "";
	private int m_nEPCMemoryBankByteCount = 6;
	/**
	 * Default used until enable supplies a count; the subclass uses it as the read length and as
	 * the padded write length.
	 */
	private int m_nUserMemoryBankByteCount = 64;
	private int m_nRadioPower = 30;
	/**
	 * Divisor for scaling RSSI into a percentage; setMaxRssiValueIfGreater only ever raises it.
	 */
	private int m_nMaxRssiValue = 60;
	private ePTS_RfidScanStop m_eScanStop = ePTS_RfidScanStop.eTriggerRelease;
	private ePTS_TagSession m_eTagSession = ePTS_TagSession.S1;
	private ePTS_MemBankFormat m_eEpcTagFormat = ePTS_MemBankFormat.Hexadecimal;
	private boolean m_bScanAllMemBanks = false;
	/**
	 * Volatile because a subclass's poll thread reads it while other threads set it.
	 */
	private volatile boolean m_bIsScanning = false;
	private boolean m_bIsTriggerDepressed = false;
	
	private ToneGenerator m_pToneGenerator = null;
	public  Timer m_tLocateBeep;
	private boolean m_bBeepOnLocate = false;
	
	public enum ePTS_MemBankFormat
	{
		ASCII,
		Hexadecimal;
		
		/**
		 * Any code other than 0 or 1 falls back to Hexadecimal.
		 */
		public static ePTS_MemBankFormat fromInt(int iVal)
		{
			switch(iVal)
			{
				case 0:
					return ePTS_MemBankFormat.ASCII;
				case 1:
					return ePTS_MemBankFormat.Hexadecimal;
				default:
					return ePTS_MemBankFormat.Hexadecimal;
			}
		}
	}
	
	public enum ePTS_RfidScanStop
	{
		eTriggerRelease,
		eTagRead;
		
		/**
		 * Codes other than 0 and 1 fall back to eTriggerRelease, so scanning then stops on trigger
		 * release rather than on the first tag.
		 */
		public static ePTS_RfidScanStop fromInt(int iVal)
		{
			switch(iVal)
			{
				case 0:
					return ePTS_RfidScanStop.eTriggerRelease;
				case 1:
					return ePTS_RfidScanStop.eTagRead;
				default:
					return ePTS_RfidScanStop.eTriggerRelease;
			}
		}
	}
	
	public enum ePTS_TagSession
	{
		S0, S1, S2, S3;
		
		/**
		 * Out-of-range codes fall back to S1, which is also the field default.
		 */
		public static ePTS_TagSession fromInt(int iVal)
		{
			switch(iVal)
			{
				case 0:
					return ePTS_TagSession.S0;
				case 1:
					return ePTS_TagSession.S1;
				case 2:
					return ePTS_TagSession.S2;
				case 3:
					return ePTS_TagSession.S3;
				default:
					return ePTS_TagSession.S1;
			}
		}
	}
	
	public enum ePTS_MemBank
	{
		eReserved, eEPC, eTID, eUser;
		
		/**
		 * Out-of-range codes fall back to eEPC.
		 */
		public static ePTS_MemBank fromInt(int iVal)
		{
			switch(iVal)
			{
				case 0:
					return ePTS_MemBank.eReserved;
				case 1:
					return ePTS_MemBank.eEPC;
				case 2:
					return ePTS_MemBank.eTID;
				case 3:
					return ePTS_MemBank.eUser;
				default:
					return ePTS_MemBank.eEPC;
			}
		}
	}
	
	public PTS_DevicePeripheral_Rfid()
	{
		// The tone generator is created here, because beep and stoplocatebeepingTimer call it
		// without a null check.
		_initBeep();
	}
	
	public boolean enable(int nRadioPower, int nEPCByteCount, int nUserByteCount, ePTS_RfidScanStop eScanStop, ePTS_TagSession eTagSession, boolean bScanAllMemBanks)
	{
		// Only stores the values and always returns true; subclasses add their connection work
		// after calling this.
		setRadioPower(nRadioPower);
		setEPCMemoryBankByteCount(nEPCByteCount);
		setUserMemoryBankByteCount(nUserByteCount);
		setScanStop(eScanStop);
		setTagSession(eTagSession);
		setScanAllMemBanks(bScanAllMemBanks);
		
		return true;
	}
	
	public boolean enable()
	{
		return true;
	}
	
	public boolean disable()
	{
		return true;
	}
	
	@Override
	public boolean findAvailableAddons(PTS_Device pParentDevice)
	{
		return false;
	}
	
	public void setTagMask(String sTagMask)
	{
		m_sTagMask = sTagMask;
		handleTagMaskSet();
	}
	
	public String getTagMask()
	{
		return m_sTagMask;
	}
	
	public void setEPCMemoryBankByteCount(int nByteCount)
	{
		m_nEPCMemoryBankByteCount = nByteCount;
	}
	
	public int getEPCMemoryBankByteCount()
	{
		return m_nEPCMemoryBankByteCount;
	}
	
	public void setUserMemoryBankByteCount(int nByteCount)
	{
		m_nUserMemoryBankByteCount = nByteCount;
	}
	
	public int getUserMemoryBankByteCount()
	{
		return m_nUserMemoryBankByteCount;
	}
	
	public void setRadioPower(int nRadioPower)
	{
		m_nRadioPower = nRadioPower;
	}
	
	public int getRadioPower()
	{
		return m_nRadioPower;
	}
	
	public void setMaxRssiValueIfGreater(int nValue)
	{	
		// Equal or lower values are ignored, so the maximum never goes down through this method.
		if(nValue <= m_nMaxRssiValue)
			return;
		
		setMaxRssiValue(nValue);
	}
	
	public void setMaxRssiValue(int nMaxRssiValue)
	{
		m_nMaxRssiValue = nMaxRssiValue;
	}
	
	public int getMaxRssiValue()
	{
		return m_nMaxRssiValue;
	}
	
	public void setScanStop(ePTS_RfidScanStop eScanStop)
	{
		m_eScanStop = eScanStop;
	}
	
	public ePTS_RfidScanStop getScanStop()
	{
		return m_eScanStop;
	}
	
	public void setScanAllMemBanks(boolean bScanAllMemBanks)
	{
		m_bScanAllMemBanks = bScanAllMemBanks;
	}
	
	public boolean getScanAllMemBanks()
	{
		return m_bScanAllMemBanks;
	}
	
	public void setIsScanning(boolean bIsScanning)
	{
		m_bIsScanning = bIsScanning;
	}
	
	public boolean getIsScanning()
	{
		return m_bIsScanning;
	}
	
	public boolean getIsTriggerDepressed()
	{
		return m_bIsTriggerDepressed;
	}
	
	public void setIsTriggerDepressed(boolean bIsTriggerDepressed)
	{
		m_bIsTriggerDepressed = bIsTriggerDepressed;
	}
	
	public void setTagSession(ePTS_TagSession eTagSession)
	{
		m_eTagSession = eTagSession;
	}
	
	public ePTS_TagSession getTagSession()
	{
		return m_eTagSession;
	}
	
	public void setEPCTagFormat(ePTS_MemBankFormat eTagFormat)
	{
		m_eEpcTagFormat = eTagFormat;
	}
	
	public ePTS_MemBankFormat getEPCTagFormat()
	{
		return m_eEpcTagFormat;
	}
	
	public void handleTagMaskSet()
	{
		return;
	}
	
	public void toggleRfidScan()
	{
		return;
	}
	
	private void _initBeep()
	{
		m_pToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
	}
	
	public void beep()
	{
		m_pToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
	}
	
	public synchronized void startlocatebeepingTimer(int nSignalPercent)
	{
		// Maps the signal linearly onto 0 to 300 ms, so 100% gives 0, 50% gives 150 and 0% gives
		// 300. A value above 100 gives a negative delay, and schedule then throws
		// IllegalArgumentException.
		final int iDelay = BEEP_DELAY_TIME_MIN + ((BEEP_DELAY_TIME_MAX - BEEP_DELAY_TIME_MIN) * (100 - nSignalPercent) / 100);
		
		// Allows one beep per cycle. New requests are ignored until the task runs after iDelay, or
		// a caller stops the timer, and the flag is cleared.
		if(!m_bBeepOnLocate)
		{	
			m_bBeepOnLocate = true;
			
			beep();
			
			if(m_tLocateBeep == null)
			{
				TimerTask locateBeepingTimerTask = new TimerTask() 
				{
					@Override
					public void run() 
					{        
						// The task's first run cancels its own Timer, so despite the 10 ms period
						// it runs only once per cycle.
						stoplocatebeepingTimer();
						m_bBeepOnLocate = false;
					} 
				};
				m_tLocateBeep = new Timer();
				
				m_tLocateBeep.schedule(locateBeepingTimerTask, iDelay, 10);
			}
		}
	}
	
	public synchronized void stoplocatebeepingTimer()
	{
		if(m_tLocateBeep != null)
		{
			// stopTone is called only when a timer exists, that is, while a locate beep cycle is
			// in progress.
			m_pToneGenerator.stopTone();
			m_tLocateBeep.cancel();
			m_tLocateBeep.purge();
		}
		
		// A cancelled Timer cannot be rescheduled, so the next start must create a new one, and
		// the next request beeps again.
		m_tLocateBeep = null;
		m_bBeepOnLocate = false;
	}
	
	public boolean readTag(String sTagID, ePTS_MemBank eMemBank, StringBuilder sTagData)
	{
		return false;
	}
	
	public boolean writeToTag(String sTagID, String sData, ePTS_MemBank eMemBank)
	{
		return false;
	}
	
	public boolean reconnectToReader()
	{
		return false;
	}
	
	public boolean connectToReader()
	{
		return false;
	}
	
	public static String asciiToHexPadded(String ascii, int nByteCount)
	{
	    // Writes each character's code as lowercase hex, then left-justifies the result in a field
	    // of nByteCount * 2 characters. Hex digits contain no spaces, so the space-to-'0' replace
	    // touches only the padding. For example, "Hi" with 4 gives "4869", which becomes
	    // "48690000". Longer input is not truncated, and characters above 0xFF produce more than
	    // two digits.
	    char[] chars = ascii.toCharArray();
	    StringBuffer hex = new StringBuffer();
	    
	    for (int i = 0; i < chars.length; i++)
	    {
	        hex.append(String.format("%02x", (int) chars[i]));
	    }
	    
	    String sHex = hex.toString();
	    
	    return String.format("%1$-" + (nByteCount * 2) + "s" , sHex).replace(' ', '0');
	}
}
