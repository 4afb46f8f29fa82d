/*
 * Drives a Zebra RFID handheld reader through the Zebra RFID API3 library and turns its trigger,
 * tag and connection events into JSON messages sent to the page through PTS_Device.sendJavascript.
 * findAvailableAddons must run first: it reads the peripheral settings and picks the first reader
 * the library reports, which initialize, connectToReader and every tag operation rely on. enable
 * registers the nested EventHandler, whose trigger press and release callbacks start and stop
 * scanning and whose read callback batches tags into JSON. One lock serializes reader
 * configuration across scans, connection changes and event registration, and shutdown undoes
 * registration, beeper changes and the connection in that order.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.content.Context;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.zebra.rfid.api3.ACCESS_OPERATION_CODE;
import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.BEEPER_VOLUME;
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.FILTER_ACTION;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.MEMORY_BANK;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.PreFilters;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.START_TRIGGER_TYPE;
import com.zebra.rfid.api3.STATE_AWARE_ACTION;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE;
import com.zebra.rfid.api3.TARGET;
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TagStorageSettings;
import com.zebra.rfid.api3.TriggerInfo;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTS_DevicePeripheral_ZebraRFID3 extends PTS_DevicePeripheral_Rfid
{
    /**
     * Upper limit on how many buffered tags eventReadNotify pulls from the reader per read event,
     * passed through m_nGetTagsPerRead.
     */
    public static final int     GETTAGS_COUNT = 100;
    public static final int     NO_OF_BITS = 16;
    /**
     * Retry count set only for user memory bank writes in writeToTag; EPC writes do not set one.
     */
    public static final int     TAGACCESS_WRITE_RETRIES = 4;
	/**
	 * The single prefilter this class adds around an EPC write, kept so _setAccessPrefilter can
	 * delete exactly that filter afterwards.
	 */
	private PreFilters.PreFilter AccessPreFilter;
	public static String STR_LOG_TAG = "PTS_DevicePeripheral_ZebraRFID3";
	private Readers 							m_pReaders = null;
	private ReaderDevice 						m_pReaderDevice = null;
	private RFIDReader 							m_pReader = null;
	private EventHandler 						m_eventHandler = null;
	private boolean 							m_bRegisteredForEvents = false;
	/**
	 * Set by shutdown so that a later findAvailableAddons call refuses to build a new reader list.
	 */
	private boolean								m_bDeviceShutDown = false;
	/**
	 * Beeper volume read from the reader when events are registered, and written back by
	 * _deinitializeReader.
	 */
	private BEEPER_VOLUME                       m_vOriginalVolume = BEEPER_VOLUME.MEDIUM_BEEP;
	/**
	 * True only when reading and setting the beeper volume succeeded during registration; beeper
	 * changes elsewhere are skipped otherwise, and located tags then use the beeping timer
	 * instead.
	 */
	private boolean                             m_bDeviceSupportsBeep = false;
	/**
	 * Set by the disconnection status event so the next enable call reconnects before registering
	 * the listener; cleared by the connect, reconnect and disconnect paths.
	 */
	private boolean 							m_bReaderDisconnectedEventSet = false;
	private int									m_nGetTagsPerRead = GETTAGS_COUNT;

	private ArrayList<ReaderDevice> availableRFIDReaderList;

	/**
	 * Serializes reader configuration and connection changes between client calls and the
	 * library's event callbacks; each user releases it in a finally block.
	 */
	private Lock								m_lock = new ReentrantLock();

    public PTS_DevicePeripheral_ZebraRFID3()
    {
		super();
    }

	/**
	 * Connects at once only when auto-connect was read from the settings by findAvailableAddons,
	 * which must have run first because connectToReader needs a reader. A failed connect returns
	 * false before the parent device is stored, while an exception is only logged and still
	 * reports true.
	 */
	public boolean initialize(PTS_Device pParentDevice)
	{
		try {
			if (m_bAutoConnect) {
				if (!connectToReader())
				    return false;
			}
			m_pParentDevice = pParentDevice;
		} catch (Exception ex) {
			Log.d(STR_LOG_TAG, "initialize: Exception: " + ex.getMessage());
		}
		return true;
	}
	
	/**
	 * Enabled defaults to true and stays true when there is no parent device or no settings
	 * object; only keys present in the ZebraRFIDScanner settings override the enabled and
	 * auto-connect flags.
	 */
	private void _initPeripheralParameters(PTS_Device pParentDevice) {
		try {
			m_bIsEnabled = true;
			if (pParentDevice == null) {
				return;
			}
			JSONObject peripheralSettings = pParentDevice.getJsonPropertiesForDeviceType(ePTS_PeripheralType.ZebraRFIDScanner);
			if (peripheralSettings != null) {
				if (peripheralSettings.has(JSON_PROP_PERIPHERAL_ENABLED)) {
					m_bIsEnabled = peripheralSettings.getBoolean(JSON_PROP_PERIPHERAL_ENABLED);
				}
				if (peripheralSettings.has(JSON_PROP_PERIPHERAL_AUTOCONNECT)) {
					m_bAutoConnect = peripheralSettings.getBoolean(JSON_PROP_PERIPHERAL_AUTOCONNECT);
				}
			}
		} catch (Exception ex) {
			Log.d(STR_LOG_TAG, "_initPeripheralParameters: Exception: " + ex.getMessage());
		}
	}

	 public ReaderDevice getReaderDevice()
	 {
	 	return m_pReaderDevice;
	 }
	
	/**
	 * Accepts a device only once; a second call gets false until shutdown clears the field.
	 */
	public boolean setReaderDevice(ReaderDevice pReaderDevice) 
	{
		if (m_pReaderDevice != null)
			return false;
		
		m_pReaderDevice = pReaderDevice;
		return true;
	}

    public void setReader(RFIDReader pReader)
	{
		m_pReader = pReader;
	}
	 
	/**
	 * Order matters: the listener is removed and the beeper restored while the reader is still
	 * connected, since both steps check isConnected, and only then is the connection dropped and
	 * the reader list disposed. Exceptions from disposal or from clearing the list, including a
	 * list that was never created, are swallowed, and bRet is never changed from true.
	 */
	public boolean shutdown()
	{
		boolean bRet = true;
		
		m_bDeviceShutDown = true;
		
		_unregisterForEvents();
		disable();
		
		_deinitializeReader();
		_disconnectFromReader();

		m_pReader = null;
		try {
			m_pReaders.Dispose();
			m_pReaders = null;
		} catch (Exception ex)
		{
		}

		try {
			availableRFIDReaderList.clear();
		} catch (Exception ex) {

		}
		m_pReaderDevice = null;
		
		return bRet;
	}

	@Override
	public boolean findAvailableAddons(PTS_Device pParentDevice)
	{
        System.out.println("TRACERPLUS findAvailableAddons - Zebra RFID");

        if (m_bDeviceShutDown)
			return false;
		
		// Settings are reread on every call, so the enabled flag from the parent device decides
		// whether any reader is searched for.
		_initPeripheralParameters(pParentDevice);
		
		if (!getIsEnabled()) {
			return false;
		}

		try {

            m_lock.lock();
            // Builds the reader list over all transports from the parent's activity and keeps only
            // the first reported device; the early false returns still pass through finally, which
            // releases the lock.
            m_pReaders = new Readers(pParentDevice.getContext().getActivity(), ENUM_TRANSPORT.ALL);
            availableRFIDReaderList = m_pReaders.GetAvailableRFIDReaderList();
            if (availableRFIDReaderList != null && availableRFIDReaderList.size() > 0) {
                m_pReaderDevice = availableRFIDReaderList.get(0);
                if (m_pReaderDevice != null) {
                    m_pReader = m_pReaderDevice.getRFIDReader();
                } else
                    return false;
            } else
                return false;
        } catch (Exception ex) {
		    Log.d(STR_LOG_TAG, "findAvailableAddons: Exception: " + ex.getMessage());
        } finally {
                m_lock.unlock();
        }
		// An exception during discovery is only logged, so the result depends on whether a reader
		// object was obtained before it.
		if (m_pReader == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * After a reader disconnection event the reader must be reconnected before the listener is
	 * added; a failed reconnect makes enable fail without registering. Registration is skipped
	 * when already done, so repeated calls add the listener only once.
	 */
	public boolean enable()
	{
		super.enable();
		
		if (m_bReaderDisconnectedEventSet) {
			if (!reconnectToReader())
				return false;
		}
		if (!_registerForEvents())
			return false;
		
		m_bIsEnabled = true;
		
		return true;
	}

	/**
	 * Same sequence as enable() after passing the scan settings to the base class, except that the
	 * reconnect outcome is ignored and registration is attempted anyway.
	 */
	@Override
	public boolean enable(int nRadioPower, int nEPCByteCount, int nUserByteCount, ePTS_RfidScanStop eScanStop, ePTS_TagSession eTagSession, boolean bScanAllMemBanks)
	{
		super.enable(nRadioPower, nEPCByteCount, nUserByteCount, eScanStop, eTagSession, bScanAllMemBanks);

		if (m_bReaderDisconnectedEventSet) {
			reconnectToReader();
		}
		if (!_registerForEvents())
				return false;
		
		m_bIsEnabled = true;
		
		return true;
	}

	/**
	 * If removing the listener fails, the enabled flag is left as it was and false is returned.
	 */
	public boolean disable()
	{
		super.disable();
		
		if (!_unregisterForEvents())
			return false;
		
		m_bIsEnabled = false;
		
		return true;
	}

	/**
	 * Dynamic power optimization is turned off for the access and turned back on at the end
	 * whatever the outcome. User bank writes start at word 0 with retries; EPC writes start at
	 * word 2 and are narrowed to the target tag by an access prefilter. The word count is the data
	 * length divided by four, so 16 characters write 4 words, and an OperationFailureException
	 * whose vendor message is "access success" still counts as success.
	 */
	@Override
	public boolean writeToTag(String sTagID, String sDataToWrite, ePTS_MemBank pMemBank)
	{
	    if (m_pReader == null)
	        return false;

		boolean success = true;

		try {
			m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
		} catch (InvalidUsageException e) {
			e.printStackTrace();
			success = false;
		} catch (OperationFailureException e) {
			e.printStackTrace();
			success = false;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}

        if (pMemBank.equals(ePTS_MemBank.eUser)) {
				TagAccess tagAccess = new TagAccess();
				TagAccess.WriteAccessParams writeAccessParams = tagAccess.new WriteAccessParams();
				writeAccessParams.setAccessPassword(0);
				int dataLength = sDataToWrite.length();
				writeAccessParams.setWriteDataLength(dataLength/4);
				writeAccessParams
						.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);
				writeAccessParams.setOffset(0);
				writeAccessParams.setWriteData(sDataToWrite);
				writeAccessParams.setWriteRetries(TAGACCESS_WRITE_RETRIES);

				try
				{
					m_pReader.Actions.TagAccess.writeWait(sTagID, writeAccessParams, null, null, true, false);
				} catch (InvalidUsageException e) {
					Log.w("ZebraRFID3::writeToTag", e.getVendorMessage());
					success = false;
				} catch (OperationFailureException e) {
					String text = e.getVendorMessage();
					if (!text.equals("access success")) {
						Log.w("ZebraRFID3::writeToTag", e.getVendorMessage());
						success = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				// No filter was applied for a user bank write, but the removal branch still
				// reapplies antenna and singulation settings through _initializeAntenna, resetting
				// singulation to the scan settings.
				_setAccessPrefilter(sTagID, false);
            }

        else
		{

			TagAccess tagAccess = new TagAccess();
			TagAccess.WriteAccessParams writeAccessParams = tagAccess.new WriteAccessParams();
			writeAccessParams.setAccessPassword(0);
			writeAccessParams.setWriteDataLength(sDataToWrite.length()/4);
			writeAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
			writeAccessParams.setOffset(2);
			writeAccessParams.setWriteData(sDataToWrite);

			try
			{
				// The prefilter is put in place just before the write and removed right after it
				// whether or not the write succeeded.
				_setAccessPrefilter(sTagID, true);
				m_pReader.Actions.TagAccess.writeWait(sTagID, writeAccessParams, null, null);
			} catch (InvalidUsageException e) {
				Log.w("ZebraRFID3::writeToTag", e.getVendorMessage());
				success = false;
			} catch (OperationFailureException e) {
				String text = e.getVendorMessage();
				if (!text.equals("access success")) {
					Log.w("ZebraRFID3::writeToTag", e.getVendorMessage());
					success = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			_setAccessPrefilter(sTagID, false);
		}
		try {
			m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);
		} catch (InvalidUsageException e) {
			e.printStackTrace();
		} catch (OperationFailureException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return success;
	}

	/**
	 * Reads from the same offsets as writeToTag, word 2 for EPC and word 0 for user, with the word
	 * count taken as half the configured byte count, so a 12 byte EPC setting reads 6 words. Data
	 * is appended to sDataRead only when a tag came back and no exception occurred; failing to
	 * switch dynamic power optimization is logged but does not fail the read.
	 */
	@Override
	public boolean readTag(String sTagID, ePTS_MemBank pMemBank, StringBuilder sDataRead)
	{
	    if (m_pReader == null)
	        return false;

		try {
			m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
		} catch (InvalidUsageException e) {
			e.printStackTrace();
		} catch (OperationFailureException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean success = true;
		TagData tagData = null;
		TagAccess tagAccess = new TagAccess();
		TagAccess.ReadAccessParams readAccessParams = tagAccess.new ReadAccessParams();
		readAccessParams.setAccessPassword(0);
		if (pMemBank.equals(ePTS_MemBank.eUser)) {
			readAccessParams.setCount(getUserMemoryBankByteCount()/2);
			readAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);
			readAccessParams.setOffset(0);
		}
		else
		{
			readAccessParams.setCount(getEPCMemoryBankByteCount()/2);
			readAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
			readAccessParams.setOffset(2);
		}
		try
		{
			tagData = m_pReader.Actions.TagAccess.readWait(sTagID, readAccessParams, null, true);
		} catch (InvalidUsageException e) {
			e.printStackTrace();
			success = false;
		} catch (OperationFailureException e) {
			e.printStackTrace();
			success = false;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}

		if (tagData != null && success) {
			sDataRead.append(tagData.getMemoryBankData());
			System.out.println (tagData.getMemoryBank().toString() + " : " + tagData.getMemoryBankData());
		}
		try {
			m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);
		} catch (InvalidUsageException e) {
			e.printStackTrace();
		} catch (OperationFailureException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Flips between the two scanning states through the client-triggered paths, which do not
	 * depend on the hardware trigger being held.
	 */
	@Override
    public void toggleRfidScan()
    {
        if (m_pReader == null)
            return;

        if (getIsScanning()) {
            _stopScanning(true);
        }
        else {
            _startScanning(true);
        }
    }

    /**
     * With bApply, any previous access filter is removed and, if the reader then has no prefilters
     * at all, session S1 is set to inventory state A and a state-aware filter is added that
     * matches the tag ID against EPC memory from bit 32, four bits per ID character, so a 24
     * character ID is matched over 96 bits. If other prefilters remain, nothing is added. Without
     * bApply the filter is removed and antenna settings are reapplied from the scan settings.
     */
    private void _setAccessPrefilter(String pTagID, boolean bApply) {
		try {
			if (bApply) {
				if (AccessPreFilter != null) {
					m_pReader.Actions.PreFilters.delete(AccessPreFilter);
					AccessPreFilter = null;
					Log.d(STR_LOG_TAG, "setAccessPrefilter -" + pTagID);
				}
				if (m_pReader.Actions.PreFilters.length() == 0) {
					Antennas.SingulationControl s1_singulationControl = m_pReader.Config.Antennas.getSingulationControl(1);
					s1_singulationControl.setSession(SESSION.SESSION_S1);
					s1_singulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
					s1_singulationControl.Action.setSLFlag(SL_FLAG.SL_ALL);
					m_pReader.Config.Antennas.setSingulationControl(1, s1_singulationControl);
					AccessPreFilter = m_pReader.Actions.PreFilters.new PreFilter();
					AccessPreFilter.setTagPattern(pTagID);
					AccessPreFilter.setBitOffset(32);
					AccessPreFilter.setTagPatternBitCount(pTagID.length() * 4);
					AccessPreFilter.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
					AccessPreFilter.setFilterAction(FILTER_ACTION.FILTER_ACTION_STATE_AWARE);
					AccessPreFilter.StateAwareAction.setTarget(TARGET.TARGET_INVENTORIED_STATE_S1);
					AccessPreFilter.StateAwareAction.setStateAwareAction(STATE_AWARE_ACTION.STATE_AWARE_ACTION_INV_A_NOT_INV_B);
					m_pReader.Actions.PreFilters.add(AccessPreFilter);
					Log.d(STR_LOG_TAG, "setAccessPrefilter +" + pTagID);
				}
			} else {
				if (AccessPreFilter != null) {
					m_pReader.Actions.PreFilters.delete(AccessPreFilter);
					AccessPreFilter = null;
					Log.d(STR_LOG_TAG, "setAccessPrefilter -" + pTagID);
				}
				_initializeAntenna();
			}
		} catch (OperationFailureException e) {
			e.printStackTrace();
		} catch (InvalidUsageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * bClientTriggered is true for toggleRfidScan and false for the trigger press event and
	 * handleTagMaskSet. The trigger-press message goes to the page before any reader work. A set
	 * tag mask selects locationing of that tag; otherwise leftover prefilters are cleared with
	 * dynamic power optimization briefly off, and antenna power and singulation are reapplied
	 * before the operation starts.
	 */
	private void _startScanning(boolean bClientTriggered) 
	{
		boolean bFailure = false;
		
		try {
			m_lock.lock();
			try {
                JSONObject jsonResult = new JSONObject();
                jsonResult.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERPRESS);
                jsonResult.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_SYMBOL);
                PTS_Device.sendJavascript(jsonResult);
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

			boolean bTagMaskSet = (getTagMask() != null && getTagMask().length() > 0);

			if (bTagMaskSet) {
				try {
					if (m_bDeviceSupportsBeep) {
						m_pReader.Config.setBeeperVolume(BEEPER_VOLUME.MEDIUM_BEEP);
					}
	
				} catch (InvalidUsageException e1) {
					// DO NOTHING
				}
			} else {
				if (m_pReader.Actions.PreFilters != null && m_pReader.Actions.PreFilters.length() > 0) {
					m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
					m_pReader.Actions.PreFilters.deleteAll();
					m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);
				}
			}
			
            _initializeAntenna();

			// The flag is raised before the operation starts, since eventReadNotify discards reads
			// while it is false.
			setIsScanning(true);

            // For a hardware trigger the reader starts at once and stops on trigger release with a
            // zero timeout; with scan stop set to eTagRead and no tag mask it instead stops after
            // one tag is observed. Client-triggered scans leave the reader's triggers as they are.
            if (!bClientTriggered) {
                TriggerInfo triggerInfo = new TriggerInfo();
                triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE);
                triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_HANDHELD_WITH_TIMEOUT);
                triggerInfo.StopTrigger.Handheld.setHandheldTriggerEvent(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
                triggerInfo.StopTrigger.Handheld.setHandheldTriggerTimeout(0);

				if (getScanStop() == ePTS_RfidScanStop.eTagRead && !bTagMaskSet) {
					triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_TAG_OBSERVATION_WITH_TIMEOUT);
					triggerInfo.StopTrigger.Handheld.setHandheldTriggerEvent(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
					triggerInfo.StopTrigger.TagObservation.setN((short)1);
				}
                m_pReader.Config.setStartTrigger(triggerInfo.StartTrigger);
                m_pReader.Config.setStopTrigger(triggerInfo.StopTrigger);

                // If the trigger was released while the reader was being configured, scanning is
                // abandoned; this return skips the final setIsScanning call, so the flag stays
                // false, and the finally block still releases the lock.
                if (!getIsTriggerDepressed()) {
                    setIsScanning(false);
                    return;
                }
            }

			// Tags buffered from earlier operations are purged so the new scan reports only fresh
			// reads.
			m_pReader.Actions.purgeTags();
			
			// Reading all memory banks runs the two-read access sequence from _initAccessSequence
			// with dynamic power optimization off; _stopScanning turns it back on when stopping a
			// client-triggered sequence.
			if (getScanAllMemBanks() && !bTagMaskSet) {
				m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
				_initAccessSequence();
				m_pReader.Actions.TagAccess.OperationSequence.performSequence();
			} else if (bTagMaskSet) {
				m_pReader.Actions.TagLocationing.Perform(getTagMask(), null, null);
			} else {
				m_pReader.Actions.Inventory.perform(null, null, null);
			}
			
		} catch (InvalidUsageException e) {
			e.printStackTrace();
			bFailure = true;
		} catch (OperationFailureException e) {
			e.printStackTrace();
			bFailure = true;
		} catch (Exception e) {
			e.printStackTrace();
			bFailure = true;
		} finally {
			m_lock.unlock();
		}
		// Any exception above leaves scanning off, so a failed start is not shown as an active
		// scan.
		setIsScanning(!bFailure);
	}

	/**
	 * Clears the scanning flag first so eventReadNotify stops emitting tags while the reader is
	 * reset. Only a client-triggered stop ends the running operation explicitly; a
	 * hardware-triggered scan relies on the stop trigger configured in _startScanning. Prefilters
	 * and state-aware singulation are then cleared and the beeper quieted, and the finally block
	 * always purges buffered tags, sends the trigger-release message to the page and releases the
	 * lock.
	 */
	private void _stopScanning(boolean bClientTriggered) 
	{
		try {
			m_lock.lock();
			setIsScanning(false);

			boolean bTagMaskSet = (getTagMask() != null && getTagMask().length() > 0);
			
			if (bClientTriggered) {
				if (getScanAllMemBanks() && !bTagMaskSet) {
					m_pReader.Actions.TagAccess.OperationSequence.stopSequence();
					m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);
				} else if (bTagMaskSet) {
					m_pReader.Actions.TagLocationing.Stop();
				} else {
					m_pReader.Actions.Inventory.stop();
				}
			}
			if (m_pReader.Actions.PreFilters != null) {
                Antennas.SingulationControl s1_singulationControl = m_pReader.Config.Antennas.getSingulationControl(1);
                s1_singulationControl.Action.setPerformStateAwareSingulationAction(false);
                m_pReader.Config.Antennas.setSingulationControl(1, s1_singulationControl);
                m_pReader.Actions.PreFilters.deleteAll();
                m_pReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);
                if (m_bDeviceSupportsBeep) {
					m_pReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
                }
			}

		} catch (InvalidUsageException e) {
			e.printStackTrace();
		} catch (OperationFailureException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			setIsScanning(false);
			try {
				m_pReader.Actions.purgeTags();
				JSONObject jsonResult = new JSONObject();
				jsonResult.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
				jsonResult.put(PTS_Device.JSON_PROP_DEVICETYPE, JSON_PROP_DEVICETYPE_PERIPHERAL_SYMBOL);
				PTS_Device.sendJavascript(jsonResult);
			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			m_lock.unlock();
		}
	}
	
	/**
	 * Returns false without a reader, which exists only after findAvailableAddons. Setting the
	 * host name, sending the connected message and clearing the disconnect flag happen whether the
	 * reader was already connected or has just been connected.
	 */
	public boolean connectToReader()
	{
		if (m_pReader == null)
			return false;
		try {
			m_lock.lock();
			if (!m_pReader.isConnected())
					m_pReader.connect();
				m_sName = m_pReader.getHostName();
				_sendPeripheralConnectionChangeToJS(true, PTS_Device.JSON_PROP_EVENTTYPE_RFID_PERIPHERAL_CONNECTED);
				m_bReaderDisconnectedEventSet = false;
		} catch (InvalidUsageException e) {
			e.printStackTrace();
			return false;
		} catch (OperationFailureException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			m_lock.unlock();
		}
		return true;
	}
	
	/**
	 * Tries the library's reconnect first and, on any failure, falls back to a plain connect; that
	 * fallback returns false even if the connect succeeds, and it neither sets the name nor
	 * notifies the page. After a successful reconnect the reader's current connection state is
	 * returned.
	 */
	public boolean reconnectToReader() 
	{
		if (m_pReader == null)
			return false;
		boolean bReconnected = false;
		try {
			m_lock.lock();
			try {
				if (!m_pReader.isConnected())
					m_pReader.reconnect();
				if (m_bDeviceSupportsBeep)
					m_pReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
				m_sName = m_pReader.getHostName();
				_sendPeripheralConnectionChangeToJS(true, PTS_Device.JSON_PROP_EVENTTYPE_RFID_PERIPHERAL_CONNECTED);
				m_bReaderDisconnectedEventSet = false;
				bReconnected = true;
			} catch (InvalidUsageException e) {
				e.printStackTrace();
			} catch (OperationFailureException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!bReconnected) {
				// reconnect failed, fall back to a fresh connection attempt
				try {
					if (!m_pReader.isConnected())
						m_pReader.connect();
					if (m_bDeviceSupportsBeep)
						m_pReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
					m_bReaderDisconnectedEventSet = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		} finally {
			m_lock.unlock();
		}
		return m_pReader.isConnected();
	}
	
	/**
	 * Restarts a running scan so a changed tag mask takes effect: the client-triggered stop ends
	 * the current operation, and the restart goes through the hardware-trigger path, so it
	 * continues only while the trigger is still held.
	 */
	public void handleTagMaskSet()
	{
		if (getIsScanning()) {
			_stopScanning(true);
			_startScanning(false);
		}
	}
	
	/**
	 * The default settings object built first is replaced by the reader's own settings before
	 * being written back, so the reader keeps its current storage limits.
	 */
	private boolean _setTagStorageSettings() 
	{
		if (m_pReader == null)
			return false;
		
		TagStorageSettings tagStorageSettings = new TagStorageSettings(4096, 64, 64);
		try {
			tagStorageSettings = m_pReader.Config.getTagStorageSettings();
			m_pReader.Config.setTagStorageSettings(tagStorageSettings);
		} catch (InvalidUsageException e) {
			e.printStackTrace();
			return false;
		} catch (OperationFailureException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true at once when already registered. The handler is created lazily and reused; if
	 * adding it fails, the event types and beeper are left untouched. The beeper volume is saved
	 * for _deinitializeReader and set quiet, and whether those calls succeed decides
	 * m_bDeviceSupportsBeep for all later beeper changes.
	 */
	private boolean _registerForEvents() 
	{
		if (m_pReader == null)
			return false;
        if (m_bRegisteredForEvents)
            return true;
		try {
			m_lock.lock();

            if (m_eventHandler == null) {
                m_eventHandler = new EventHandler();
            }
            try {
                m_pReader.Events.addEventsListener(m_eventHandler);
                m_bRegisteredForEvents = true;
            } catch (InvalidUsageException e) {
                e.printStackTrace();
                return false;
            } catch (OperationFailureException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Inventory, tag read, disconnect, battery, batch mode and handheld trigger
            // notifications are switched on; eventStatusNotify relies on the trigger and
            // disconnect events to start and stop scans and to track the connection.
            m_pReader.Events.setInventoryStartEvent(true);
            m_pReader.Events.setInventoryStopEvent(true);
            m_pReader.Events.setTagReadEvent(true);
            // register for battery events
            m_pReader.Events.setReaderDisconnectEvent(true);
            m_pReader.Events.setBatteryEvent(true);
            m_pReader.Events.setBatchModeEvent(true);
            m_pReader.Events.setHandheldEvent(true);
            try {
            	m_vOriginalVolume = m_pReader.Config.getBeeperVolume();
                m_pReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
                m_bDeviceSupportsBeep = true;
            } catch (InvalidUsageException e) {
                e.printStackTrace();
                m_bDeviceSupportsBeep = false;
            } catch (OperationFailureException e) {
                e.printStackTrace();
                m_bDeviceSupportsBeep = false;
            } catch (Exception e) {
                e.printStackTrace();
                m_bDeviceSupportsBeep = false;
            }
			return true;
        }
		finally {
			m_lock.unlock();
		}
	}
	
	/**
	 * With no reader there is nothing to remove, so it reports success. The listener is removed
	 * only when the reader is connected and was registered, but the handler and flag are reset
	 * either way unless an exception occurs first, which lets the next enable register a fresh
	 * handler.
	 */
	private boolean _unregisterForEvents() 
	{
        if (m_pReader == null)
            return true;
        try {
            m_lock.lock();
            if (m_pReader.isConnected() && m_bRegisteredForEvents)
                    m_pReader.Events.removeEventsListener(m_eventHandler);
            m_eventHandler = null;
			m_bRegisteredForEvents = false;
        } catch (InvalidUsageException e) {
            e.printStackTrace();
			return false;
        } catch (OperationFailureException e) {
            e.printStackTrace();
			return false;
        } catch (Exception e) {
            e.printStackTrace();
			return false;
        }
        finally {
            m_lock.unlock();
        }
		return true;
	}
	
	/**
	 * Puts back the beeper volume saved by _registerForEvents, only while connected and when the
	 * beeper was found usable.
	 */
	private boolean _deinitializeReader() 
	{
        if (m_pReader == null)
            return true;
        try {
            m_lock.lock();
            if (m_pReader.isConnected()) {
                if (m_bDeviceSupportsBeep)
                    m_pReader.Config.setBeeperVolume(m_vOriginalVolume);
            }
        } catch (InvalidUsageException e) {
            e.printStackTrace();
			return false;
        } catch (OperationFailureException e) {
            e.printStackTrace();
			return false;
        } catch (Exception e) {
            e.printStackTrace();
			return false;
        } finally {
            m_lock.unlock();
        }
		return true;
	}
	
	/**
	 * The disconnect flag is cleared so a later enable does not attempt a reconnect, and the
	 * finally block clears the name and sends the not-connected message even when disconnecting
	 * fails.
	 */
	private boolean _disconnectFromReader() 
	{
		if (m_pReader == null)
			return true;
		try {
			m_lock.lock();
			m_bReaderDisconnectedEventSet = false;
            if (m_pReader.isConnected())
                m_pReader.disconnect();
		} catch (InvalidUsageException e) {
			e.printStackTrace();
			return false;
		} catch (OperationFailureException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			m_sName = "";
			_sendPeripheralConnectionChangeToJS(false, PTS_Device.JSON_PROP_EVENTTYPE_RFID_PERIPHERAL_CONNECTED);
			m_lock.unlock();
		}

		return true;
	}
	
	/**
	 * Replaces the reader's access sequence with two read operations: the EPC bank from word 2 and
	 * the user bank from word 0, each for half its configured byte count in words, so 8 user bytes
	 * read 4 words. eventReadNotify forwards only the user bank results.
	 */
	private void _initAccessSequence() 
	{
		if (m_pReader == null)
			return;
		try {
			m_pReader.Actions.TagAccess.OperationSequence.deleteAll();
	        TagAccess tagAccess = new TagAccess();
			TagAccess.Sequence seq = tagAccess.new Sequence(tagAccess);
			TagAccess.Sequence.Operation ops = seq.new Operation();
			ops.setAccessOperationCode(ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ);
			ops.ReadAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
			ops.ReadAccessParams.setCount(getEPCMemoryBankByteCount()/2);
			ops.ReadAccessParams.setOffset(2);
			ops.ReadAccessParams.setAccessPassword(0);
			m_pReader.Actions.TagAccess.OperationSequence.add(ops);
			
			ops = seq.new Operation();
			ops.setAccessOperationCode(ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ);
			ops.ReadAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_USER);
			ops.ReadAccessParams.setCount(getUserMemoryBankByteCount()/2);
			ops.ReadAccessParams.setOffset(0);
			ops.ReadAccessParams.setAccessPassword(0);
			m_pReader.Actions.TagAccess.OperationSequence.add(ops);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the radio power setting, multiplied by ten, onto an index of the reader's transmit
	 * power table: at or below the first entry selects index 0, at or above the last entry selects
	 * the last index, and otherwise an index is set only when an entry equals the scaled value
	 * exactly. For example, a power of 20 gives 200, which selects the index whose entry is 200 if
	 * the table has one. Any exception is swallowed.
	 */
	private void _initializeAntenna() 
	{
		if (m_pReader == null)
			return;
		try {
			int[] powerLevels = m_pReader.ReaderCapabilities.getTransmitPowerLevelValues();
			Antennas.Config config1 = m_pReader.Config.Antennas.getAntennaConfig(1);
			for (int idx = 0; idx < powerLevels.length; idx++) {
				if (idx == 0) {
					if (getRadioPower() * 10 <= powerLevels[idx]) {
						config1.setTransmitPowerIndex((short) 0);
						break;
					} else if (getRadioPower() * 10 >= powerLevels[powerLevels.length - 1]) {
						config1.setTransmitPowerIndex((short) (powerLevels.length - 1));
						break;
					}
				} else {
					if ((getRadioPower() * 10 <= powerLevels[idx]) && (getRadioPower() * 10 >= powerLevels[idx])) {
						config1.setTransmitPowerIndex((short) idx);
					}
				}
			}
            // With a tag mask, singulation uses session S0 and state B with the state-aware action
            // on; otherwise the state flips between A and B on the configured session, defaulting
            // to S1.
            Antennas.SingulationControl singulationControl = m_pReader.Config.Antennas.getSingulationControl(1);
			if (getTagMask() != null && getTagMask().length() > 0) {
				singulationControl.setSession(SESSION.SESSION_S0);
				singulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_B);
				singulationControl.Action.setPerformStateAwareSingulationAction(true);
			} else {
				singulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_AB_FLIP);
				singulationControl.Action.setSLFlag(SL_FLAG.SL_ALL);
				switch (getTagSession()) {
					case S0:
						singulationControl.setSession(SESSION.SESSION_S0);
						break;
					case S1:
						singulationControl.setSession(SESSION.SESSION_S1);
						break;
					case S2:
						singulationControl.setSession(SESSION.SESSION_S2);
						break;
					case S3:
						singulationControl.setSession(SESSION.SESSION_S3);
						break;
					default:
						singulationControl.setSession(SESSION.SESSION_S1);
						break;
				}
			}
            m_pReader.Config.Antennas.setSingulationControl(1, singulationControl);
			m_pReader.Config.Antennas.setAntennaConfig(1, config1);
		} catch (Exception ex) {
		    // do nothing
		}
	}

	/**
	 * Shifts the peak RSSI up by 100 and expresses it as a percentage of the largest shifted
	 * value, after first offering the new value to setMaxRssiValueIfGreater. For example, -60
	 * becomes 40, and with a stored maximum of 80 the result is 50; the fraction is truncated to
	 * an int.
	 */
	private int _getTPRssiValueForDevice(short nRssi) {
		double rssi = 0;
		int tmpRssi = (short)(nRssi + 100);

		try {
			setMaxRssiValueIfGreater(tmpRssi);
			rssi = (tmpRssi / (double)(getMaxRssiValue()) * 100.0);
		} catch (Exception ex) {
			Log.d(STR_LOG_TAG, "_getTPRssiValueForDevice: Exception: " + ex.getMessage());
		}
		return (int)rssi;
	}

	/**
	 * Listener registered with the reader; the library invokes its callbacks, which reach the same
	 * lock-guarded paths as client calls through _startScanning and _stopScanning.
	 */
	class EventHandler implements RfidEventsListener 
	{
		// Read Event Notification
		public void eventReadNotify(RfidReadEvents e) {				
			JSONObject result = null;

			if (PTS_DevicePeripheral_ZebraRFID3.this.m_pParentDevice == null)
				return;

			if (!getIsScanning())
				return;

            JSONArray jsonArray = new JSONArray();
			// Pulls up to m_nGetTagsPerRead buffered tags and builds one JSON object per tag; the
			// loop also stops as soon as scanning is switched off, so tags read after a stop are
			// not forwarded. The array is sent even when every tag was skipped.
			TagData[] myTags = m_pReader.Actions.getReadTags(m_nGetTagsPerRead);
            if (myTags != null) {
                for (int index = 0; index < myTags.length && getIsScanning(); index++) {
                    result = new JSONObject();
					boolean bTagMaskSet = (getTagMask() != null && getTagMask().length() > 0);
					try {
						short nRssi = 0;
						String tagID = myTags[index].getTagID();

						// While locating a masked tag, the reported value is the reader's relative
						// distance and the event data is the mask itself rather than the read tag
						// ID; otherwise the scaled peak RSSI from _getTPRssiValueForDevice is
						// used.
						if (bTagMaskSet && myTags[index].isContainsLocationInfo()) {
							nRssi = (short)myTags[index].LocationInfo.getRelativeDistance();
							tagID = getTagMask();
						} else {
							nRssi = (short)_getTPRssiValueForDevice(myTags[index].getPeakRSSI());
						}
						result.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
						result.put(PTS_Device.JSON_PROP_EVENTDATA, tagID);
						result.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_SYMBOL);
						result.put(PTS_Device.JSON_PROP_RFID_RSSI, nRssi);
						// Readers without a usable beeper get audible feedback from the locate
						// beeping timer, driven by the same positive value.
						if (bTagMaskSet && !m_bDeviceSupportsBeep && nRssi > 0) {
							try {
								startlocatebeepingTimer(nRssi);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}

					} catch (JSONException ex) {
						// A JSON error abandons the whole batch, so none of its tags reach the
						// page.
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
					}

                    Log.d("Symbol", "TAG READ: " + myTags[index].getTagID());

					// Successful read results from the access sequence are forwarded only for the
					// user bank with data, carrying that data alongside the tag; in all-banks mode
					// without a mask, entries that are not read results are dropped, so only those
					// user bank results reach the page.
					if ((myTags[index].getOpCode() == ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ) &&
							(myTags[index].getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS)) {

					    // only user memory bank reads are reported
					    if (myTags[index].getMemoryBankData().length() <= 0 || myTags[index].getMemoryBank() != MEMORY_BANK.MEMORY_BANK_USER)
					        continue;
                        try {
                            result.put(PTS_Device.JSON_PROP_RFID_USERMEMBANK, myTags[index].getMemoryBankData());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        System.out.println(" Tag ID Mem Bank Data " + myTags[index].getMemoryBankData());
					}
					else if (getScanAllMemBanks() && !bTagMaskSet)
					        continue;

                    jsonArray.put(result);
                }

				PTS_Device.sendJavascript(jsonArray);


			}
			if (e != null && e.getReadEventData() != null)
				System.out.println("Status Notification: " + e.getReadEventData().toString());
		}

		// Status Event Notification
		public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {
			// A trigger press starts a hardware-triggered scan and keeps the screen on; any other
			// trigger event is treated as a release. The trigger-depressed flag is set before
			// _startScanning because it checks that flag after configuring the stop trigger.
			if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
                if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
					setIsTriggerDepressed(true);
					_startScanning(false);
					if (m_pParentDevice != null)
						m_pParentDevice.keepScreenOn(true);
                }
				else {
                    setIsTriggerDepressed(false);
                    _stopScanning(false);
					if (m_pParentDevice != null)
						m_pParentDevice.keepScreenOn(false);
                }
            }
			else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.DISCONNECTION_EVENT) {
                if (rfidStatusEvents != null && rfidStatusEvents.StatusEventData != null)
                    System.out.println("Status Notification: " + rfidStatusEvents.StatusEventData.getStatusEventType());

                // After a disconnection the trigger counts as released, the flag set here makes
                // the next enable reconnect before registering again, and the page is told the
                // peripheral is no longer connected.
                setIsTriggerDepressed(false);
				m_bReaderDisconnectedEventSet = true;
                m_sName = "";
                _sendPeripheralConnectionChangeToJS(false, PTS_Device.JSON_PROP_EVENTTYPE_RFID_PERIPHERAL_CONNECTED);
			}

			if (rfidStatusEvents != null && rfidStatusEvents.StatusEventData != null)
				System.out.println("Status Notification: " + rfidStatusEvents.StatusEventData.getStatusEventType());
		}
   
	}

    @Override
    public void handleAppOnPause(Context context)
    {
        // do nothing for now
    }

    @Override
    public void handleAppOnResume(Context context)
    {
        // do nothing for now
    }
}
