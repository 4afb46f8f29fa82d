/*
 * Drives a TSL RFID and barcode reader through the shared AsciiCommander and turns its tag,
 * barcode, trigger and signal-strength responses into JSON events passed to
 * PTS_Device.sendJavascript. initialize reads the enabled and auto-connect settings, creates the
 * commander and reader manager once, and watches the reader list so _autoSelectReader can pick a
 * USB reader or the reader with the last connected serial number. When a connection completes, the
 * commander's state-change broadcast resets the reader to factory defaults, re-registers the
 * responders and maps the trigger through _enableTriggersForModes. The trigger mapping depends on
 * which of RFID and barcode are enabled, whether a tag mask is set for locating, and whether all
 * memory banks are scanned. Connection, registration and teardown take m_lock, and the responders
 * share the tag counters and RSSI range kept in fields.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.AlertCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FactoryDefaultsCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FindTagCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.ReadTransponderCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchActionCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.WriteTransponderCommand;
import com.uk.tsl.rfid.asciiprotocol.device.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.device.IAsciiTransport;
import com.uk.tsl.rfid.asciiprotocol.device.ObservableReaderList;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;
import com.uk.tsl.rfid.asciiprotocol.device.TransportType;
import com.uk.tsl.rfid.asciiprotocol.enumerations.AlertDuration;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySelect;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySession;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ISignalStrengthCountDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ISignalStrengthReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ISwitchStateReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.SignalStrengthResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.SwitchResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.utils.HexEncoding;
import com.uk.tsl.utils.Observable;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTS_DevicePeripheral_TSL extends PTS_DevicePeripheral_Rfid {
    public static String STR_LOG_TAG = "PTS_DevicePeripheral_TSL";

    // Default values
    private static final long m_lAlertRepeatDelayNs  = 400000000;
    /**
     * Fallback clamp range for setRadioPower, used only while there is no reader or the reader
     * reports no device properties; otherwise the reader's own carrier power limits apply.
     */
    public static int MIN_ANTENNA_XMIT_POWER = 5;
    public static int MAX_ANTENNA_XMIT_POWER = 30;

    /**
     * Trigger configuration last sent to the reader. _enableTriggersForModes derives it from the
     * RFID and barcode enable flags and whether a tag mask is set, and resends the switch actions
     * only when it changes. RfidGeiger stands for locating a masked tag and is chosen whatever the
     * barcode setting is.
     */
    public enum ePTS_DeviceMode {
        None,
        Rfid_And_Barcode,
        Barcode,
        Rfid,
        RfidGeiger
    };

    /**
     * Reader chosen for this peripheral, set by _autoSelectReader or setReader and handed to the
     * commander with setReader during selection. The list observers and the broadcast receiver set
     * it to null when the reader disappears, disconnects or fails to connect, and many operations
     * here do nothing while it is null.
     */
    private Reader m_pReader = null;
    private Reader m_pLastUserDisconnectedReader = null;
    private AlertCommand m_pAlertCommand;
    /**
     * m_pReadCommand stores the user-bank read parameters on the reader; m_pReadResponder is a
     * separate instance that only receives the tag data produced when the trigger runs that read.
     */
    private ReadTransponderCommand m_pReadCommand = null;
    private ReadTransponderCommand m_pReadResponder = null;
    /**
     * m_pInventoryCommand carries the inventory settings sent to the reader; m_pInventoryResponder
     * is a separate instance added as a responder, which turns each reported tag into an event.
     */
    private InventoryCommand m_pInventoryCommand;
    private InventoryCommand m_pInventoryResponder;
    /**
     * Used only as a responder: it is never executed, and its delegate forwards each barcode the
     * reader reports.
     */
    private BarcodeCommand m_pBarcodeResponder;
    private SwitchResponder m_pSwitchResponder = null;
    /**
     * Created once by _initTagFindCommand; setTagMask and _setFindTagCommandProps reconfigure and
     * resend this same instance, so it has to exist before a mask is set or cleared.
     */
    private FindTagCommand m_pFindTagCommand;
    /**
     * Starts at None so the first connected call to _enableTriggersForModes always sends a switch
     * configuration; callers set it back to None to force a resend.
     */
    private ePTS_DeviceMode m_eCurrentMode = ePTS_DeviceMode.None;
    private boolean mAnyTagSeen;
    /**
     * mUniquesOnly makes the inventory delegate drop EPCs already in m_aUniqueTransponders;
     * m_nTagsSeen counts reported tags since the last trigger press and drives the one-tag scan
     * stop.
     */
    private boolean mUniquesOnly = false;
    private int m_nTagsSeen = 0;
    /**
     * Observed RSSI range used to map locate readings onto 0 to 100. The bounds only widen,
     * because a lower reading lowers the minimum and a higher one raises the maximum, so the span
     * starts at 35 and can never become zero.
     */
    private int m_nRangeMaximum = -35;
    private int m_nRangeMinimum = -70;
    private SignalStrengthResponder m_pSignalStrengthResponder;
    /**
     * Inventory used in place of the find-tag command once the reader has rejected find-tag; see
     * _setFindTagCommandProps.
     */
    private InventoryCommand m_pInventoryCommandForGeiger;
    /**
     * Initialised at construction, so the first confirmation beep can come only after more than
     * 0.4 s have passed since this object was created.
     */
    private long m_lAlertLastIssueTime = System.nanoTime();
    /**
     * Replaced with a new map on each trigger press, so uniqueness filtering applies within one
     * trigger pull only.
     */
    private HashMap<String, TransponderData> m_aUniqueTransponders = new HashMap<>();
    /**
     * Makes enable(...) ask the parent device to choose a reader at most once while no serial
     * number has been saved.
     */
    private boolean m_bAutoConnectFirstTime = false;
    /**
     * Guards _registerForEvents so its setup runs once until _unregisterForEvents clears the flag.
     */
    private boolean m_bRegisteredForEvents = false;
    private boolean m_bDeviceShutDown = false;
    private boolean m_bDeviceSupportsBeep = false;
    /**
     * When true, enable() starts a reconnect even if the commander reports a connection;
     * connectToReader, reconnectToReader and _disconnectFromReader all clear it.
     */
    private boolean m_bReaderDisconnectedEventSet = false;
    private boolean m_bIsSelectingReader = false;
    /**
     * Starts true and is replaced by the success of the first masked find-tag command. It is only
     * written in that branch, so once false it stays false, and locating then uses a masked
     * inventory whose RSSI the inventory delegate maps to a percentage.
     */
    private boolean m_bUseFindTagCommand = true;
    /**
     * Serial number of the reader that last connected, saved by the broadcast receiver and cleared
     * when a connect fails; null or empty makes auto-connect ask the parent device to choose a
     * reader.
     */
    private String m_sLastConnectedSerialNumber = "";
    /**
     * Serialises connecting, the reader handling in initialize, and responder registration and
     * removal.
     */
    private Lock m_lock = new ReentrantLock();

    public PTS_DevicePeripheral_TSL(){
    }

    /**
     * Returns false only when the settings disable the peripheral, and in that case the commander
     * is never created. Otherwise it returns true even when auto-connect fails, because exceptions
     * in the connection step are only logged.
     */
    @Override
    public boolean initialize(PTS_Device pParentDevice){
        boolean bReturnValue = false;

        do{
            m_pParentDevice = pParentDevice;

            _initPeripheralParameters(pParentDevice);

            if(!m_bIsEnabled){
                break;
            }

            _initTslCommander();

            try{
                m_lock.lock();

                // With auto-connect on, a missing saved serial asks the parent to choose a reader;
                // a saved serial with no reader clears and rebuilds the reader list so readers
                // found again raise added events handled by _autoSelectReader; an existing idle
                // reader is simply connected.
                if(m_bAutoConnect){
                    if(m_sLastConnectedSerialNumber == null ||
                            m_sLastConnectedSerialNumber.isEmpty()) {
                        m_pParentDevice.chooseTslDevice();
                    }
                    else{
                        if(m_pReader == null) {
                            ReaderManager.sharedInstance().getReaderList().clearList(false);
                            ReaderManager.sharedInstance().initialiseList();
                        }
                        else{
                            if(!m_pReader.isConnected() && ! m_pReader.isConnecting()){
                                m_pReader.connect();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "findAvailableAddons: Exception: " + ex.getMessage());
            } finally{
                m_lock.unlock();
            }

            bReturnValue = true;
        } while(false);

        return bReturnValue;
    }

    /**
     * Only stores the reader; unlike _autoSelectReader it neither passes it to the commander nor
     * connects it.
     */
    public void setReader(Reader pReader){
        m_pReader = pReader;
    }

    public Reader getReader(){
        return m_pReader;
    }

    /**
     * Also written by the broadcast receiver on each successful connection, and emptied there
     * after a failed one.
     */
    public void setLastConnectedSerialNumber(String sLastConnectedSerialNumber){
        m_sLastConnectedSerialNumber = sLastConnectedSerialNumber;
    }

    /**
     * Reads only the enabled and auto-connect flags from the TSL entry of the parent's JSON
     * properties. Missing keys keep the current values, and a null parent or missing entry changes
     * nothing.
     */
    private void _initPeripheralParameters(PTS_Device pParentDevice) {

        try {
            if (pParentDevice == null) {
                return;
            }

            JSONObject jProperties = pParentDevice.getJsonPropertiesForDeviceType(PTS_DevicePeripheral.ePTS_PeripheralType.TSL);

            if (jProperties != null) {
                if(jProperties.has(JSON_PROP_PERIPHERAL_ENABLED)){
                    m_bIsEnabled = jProperties.getBoolean(JSON_PROP_PERIPHERAL_ENABLED);
                }

                if(jProperties.has(JSON_PROP_PERIPHERAL_AUTOCONNECT)){
                    m_bAutoConnect = jProperties.getBoolean(JSON_PROP_PERIPHERAL_AUTOCONNECT);
                }

            }
        }
        catch (Exception ex){
            Log.d(STR_LOG_TAG, "_initPeripheralParameters: Exception: " + ex.getMessage());
        }

    }

    /**
     * Runs its setup only while the shared commander does not exist yet, so the logger and
     * synchronous responders, the reader-list observers and the state-change receiver are added by
     * the first call and later calls add nothing.
     */
    private void _initTslCommander(){

        try {
            if (getCommander() == null) {
                AsciiCommander.createSharedInstance(m_pParentDevice.getContext().getContext());
                AsciiCommander pCommander = getCommander();

                // The synchronous responder lets commands built with synchronousCommand(), such as
                // those in writeToTag and readTag, receive their own response inside
                // executeCommand so isSuccessful can be checked right after.
                pCommander.clearResponders();
                pCommander.addResponder(new LoggerResponder());
                pCommander.addSynchronousResponder();

                ReaderManager.create(m_pParentDevice.getContext().getContext());

                ReaderManager.sharedInstance().getReaderList().readerAddedEvent().addObserver(m_pAddedObserver);
                ReaderManager.sharedInstance().getReaderList().readerUpdatedEvent().addObserver(m_pUpdatedObserver);
                ReaderManager.sharedInstance().getReaderList().readerRemovedEvent().addObserver(m_pRemovedObserver);

                // This notification reports commander connection-state changes;
                // mCommanderMessageReceiver completes setup on connect and reports disconnects.
                LocalBroadcastManager.getInstance(m_pParentDevice.getContext().getContext()).registerReceiver(mCommanderMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
            }
        }
        catch (Exception ex){
            Log.d(STR_LOG_TAG, "_initTslCommander: Exception: " + ex.getMessage());
        }

    }

    /**
     * Teardown order: stop listening for state broadcasts, release the reader unless
     * getIsSelectingDevice() reports a selection or the reader manager caused the pause, pause the
     * reader manager, remove responders, disable, detach the list observers, disconnect and forget
     * the reader. Always returns true; failures are only logged.
     */
    @Override
    public boolean shutdown(){
        try {
            Context pContext = null;

            m_bDeviceShutDown = true;

            try {
                pContext = m_pParentDevice.getContext().getContext();

                LocalBroadcastManager.getInstance(pContext).unregisterReceiver(mCommanderMessageReceiver);

                if (!getIsSelectingDevice()) {
                    if (!ReaderManager.sharedInstance().didCauseOnPause()) {
                        if (m_pReader != null) {
                            m_pReader.disconnect();
                        }
                    }
                }

                ReaderManager.sharedInstance().onPause();
            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "shutdown: Exception: " + ex.getMessage());
            }

            _unregisterForEvents();

            disable();

            _deinitializeReader();

            _disconnectFromReader();

            m_pReader = null;

        } catch (Exception ex) {
            Log.d(STR_LOG_TAG, "shutdown: Exception: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Returns true at once when already fully enabled. When a reconnect is needed it returns
     * false, because reconnectToReader always reports false, and skips registration;
     * mCommanderMessageReceiver registers the responders and maps the trigger once the connection
     * completes.
     */
    @Override
    public boolean enable(){
        boolean bRetVal = false;

        if(m_bIsEnabled && m_bIsEnabled_Rfid){
            return true;
        }

        super.enable();

        try{
            if (!getCommander().isConnected() || m_bReaderDisconnectedEventSet) {
                // Try and connect to the reader:
                bRetVal = reconnectToReader();
                if (!bRetVal) {
                    return false;
                }
            }

            bRetVal = _registerForEvents();
            if (!bRetVal) {
                return false;
            }

            _enableTriggersForModes();
            m_bIsEnabled = true;
            m_bIsEnabled_Rfid = true;
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "enable: Exception: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Sets both enable flags before anything else, so a repeated call returns at once, and always
     * returns true. It starts no connection itself: registration needs m_pReader and trigger
     * mapping needs a connected reader, so without them those steps do nothing until the broadcast
     * receiver runs after connecting.
     */
    @Override
    public boolean enable(int nTransmitPower, int nEPCByteCount, int nUserByteCount, ePTS_RfidScanStop eScanStop, ePTS_TagSession eTagSession, boolean bScanAllMemBanks){

        if(m_bIsEnabled && m_bIsEnabled_Rfid){
            return true;
        }

        m_bIsEnabled = true;
        m_bIsEnabled_Rfid = true;

        super.enable(nTransmitPower, nEPCByteCount, nUserByteCount, eScanStop, eTagSession, bScanAllMemBanks);

        try{
            if(m_bAutoConnect) {
                if (!m_bAutoConnectFirstTime &&
                        (m_sLastConnectedSerialNumber == null ||
                                m_sLastConnectedSerialNumber.isEmpty())) {
                        m_bAutoConnectFirstTime = true;
                        m_pParentDevice.chooseTslDevice();
                }
            }

            _registerForEvents();

            _enableTriggersForModes();
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "enable: Exception: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Returns true whether or not enabling succeeded, since exceptions from enable(...) are only
     * logged.
     */
    public boolean enable_Rfid(int nTransmitPower, int nEPCByteCount, int nUserByteCount, ePTS_RfidScanStop eScanStop, ePTS_TagSession eTagSession, boolean bScanAllMemBanks){

        try{
            if (m_bIsEnabled_Rfid) {
                return true;
            }

            enable(nTransmitPower, nEPCByteCount, nUserByteCount, eScanStop, eTagSession, bScanAllMemBanks);
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "enable_Rfid: Exception: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Only sets the barcode flag and remaps the trigger; the barcode responder is added by
     * _registerForEvents, so barcodes reach JavaScript only after registration while connected.
     */
    public boolean enable_Barcode(){

        try{
            if (m_bIsEnabled_Barcode) {
                return true;
            }

            m_bIsEnabled_Barcode = true;

            _enableTriggersForModes();
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "enable_Barcode: Exception: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Removes the responders through _unregisterForEvents and clears m_bIsEnabled, leaving the
     * RFID and barcode flags and the reader's trigger mapping unchanged. Returns false only when
     * _unregisterForEvents reports failure.
     */
    @Override
    public boolean disable(){
        boolean bRetVal = false;

        super.disable();

        try {
            bRetVal = _unregisterForEvents();
            if (!bRetVal) {
                return false;
            }

            m_bIsEnabled = false;
        } catch (Exception ex) {
            Log.d(STR_LOG_TAG, "disable: Exception: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Clearing the RFID flag changes the mode, so the trigger is remapped: with barcode still
     * enabled both presses scan barcodes, otherwise both are OFF.
     */
    public boolean disable_Rfid(){

        try{
            if (!m_bIsEnabled_Rfid) {
                return true;
            }

            m_bIsEnabled_Rfid = false;

            _enableTriggersForModes();
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "disable_Rfid: Exception: " + ex.getMessage());
        }

        return true;
    }

    public boolean disable_Barcode(){

        try{
            if (!m_bIsEnabled_Barcode) {
                return true;
            }

            m_bIsEnabled_Barcode = false;

            _enableTriggersForModes();
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "disable_Barcode: Exception: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Clamps to the reader's own carrier power limits when it reports them, otherwise to 5–30. For
     * example, 42 becomes 30 and 2 becomes 5. The find, read or inventory command is then re-sent so
     * the new power reaches the reader.
     */
    @Override
    public void setRadioPower(int nNewNetTxStrength){
        try {
            if (m_pReader == null || m_pReader.getDeviceProperties() == null) {
                if (nNewNetTxStrength < MIN_ANTENNA_XMIT_POWER) {
                    nNewNetTxStrength = MIN_ANTENNA_XMIT_POWER;
                } else if (nNewNetTxStrength > MAX_ANTENNA_XMIT_POWER) {
                    nNewNetTxStrength = MAX_ANTENNA_XMIT_POWER;
                }
            } else {
                if (nNewNetTxStrength < m_pReader.getDeviceProperties().getMinimumCarrierPower()) {
                    nNewNetTxStrength = m_pReader.getDeviceProperties().getMinimumCarrierPower();
                } else if (nNewNetTxStrength > m_pReader.getDeviceProperties().getMaximumCarrierPower()) {
                    nNewNetTxStrength = m_pReader.getDeviceProperties().getMaximumCarrierPower();
                }
            }

            super.setRadioPower(nNewNetTxStrength);

            // A non-empty mask means locate mode, so the new power goes into the find-tag command
            // or its inventory fallback rather than into the inventory or read command.
            boolean bUseFindTag = (getTagMask() != null && getTagMask().length() > 0);

            if (bUseFindTag) {
                _setFindTagCommandProps();
            } else if (getScanAllMemBanks()) {
                // The trigger runs the stored read command when all banks are scanned.
                _initReadCommand();
            } else {
                _initInventoryCommand();
            }
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "setRadioPower: Exception: " + ex.getMessage());
        }

    }

    /**
     * Does nothing while the commander's reader is not connected, leaving m_eCurrentMode unchanged
     * so the mapping is applied later by the broadcast receiver. A null reader on the commander
     * throws and is only logged.
     */
    private void _enableTriggersForModes(){
        try {
            if(!getCommander().getReader().isConnected()){
                return;
            }

            boolean bUseFindTag = (getTagMask() != null && getTagMask().length() > 0);

            // Because the switch actions are resent only on a mode change, settings the mode does
            // not capture, such as scanning all banks or the find-tag fallback, need the caller to
            // set m_eCurrentMode to None before calling this.
            ePTS_DeviceMode eOldMode = m_eCurrentMode;

            if(m_bIsEnabled_Rfid && m_bIsEnabled_Barcode){
                if(bUseFindTag) {
                    m_eCurrentMode = ePTS_DeviceMode.RfidGeiger;
                }
                else{
                    m_eCurrentMode = ePTS_DeviceMode.Rfid_And_Barcode;
                }
            } else if(m_bIsEnabled_Rfid && !m_bIsEnabled_Barcode){
                if(bUseFindTag) {
                    m_eCurrentMode = ePTS_DeviceMode.RfidGeiger;
                }
                else{
                    m_eCurrentMode = ePTS_DeviceMode.Rfid;
                }
            } else if (m_bIsEnabled_Barcode){
                m_eCurrentMode = ePTS_DeviceMode.Barcode;
            } else{
                m_eCurrentMode = ePTS_DeviceMode.None;
            }

            if(!eOldMode.equals(m_eCurrentMode)) {
                // RFID with barcode maps single press to the RFID action and double press to
                // BARCODE; RFID alone maps double press to OFF; barcode alone maps both presses to
                // BARCODE; neither maps both to OFF. The RFID action is FIND_TAG for a mask while
                // find-tag works, INVENTORY for a mask in the fallback, READ when scanning all
                // banks, and INVENTORY otherwise.
                SwitchActionCommand pSwCmd = SwitchActionCommand.synchronousCommand();

                // Asynchronous reporting makes the reader send trigger state changes, which the
                // switch responder passes to mSwitchDelegate.
                pSwCmd.setAsynchronousReportingEnabled(TriState.YES);

                if (m_bIsEnabled_Rfid && m_bIsEnabled_Barcode) {
                    if (bUseFindTag) {
                        if (m_bUseFindTagCommand) {
                            pSwCmd.setSinglePressAction(SwitchAction.FIND_TAG);
                        } else {
                            pSwCmd.setSinglePressAction(SwitchAction.INVENTORY);
                        }
                    }
                    else{
                        if (getScanAllMemBanks()) {
                            pSwCmd.setSinglePressAction(SwitchAction.READ);
                        }
                        else{
                            pSwCmd.setSinglePressAction(SwitchAction.INVENTORY);
                        }
                    }
                    pSwCmd.setDoublePressAction(SwitchAction.BARCODE);
                } else if (m_bIsEnabled_Rfid && !m_bIsEnabled_Barcode) {
                    if (bUseFindTag) {
                        if (m_bUseFindTagCommand) {
                            pSwCmd.setSinglePressAction(SwitchAction.FIND_TAG);
                        } else {
                            pSwCmd.setSinglePressAction(SwitchAction.INVENTORY);
                        }
                    }
                    else{
                        if (getScanAllMemBanks()) {
                            pSwCmd.setSinglePressAction(SwitchAction.READ);
                        }
                        else{
                            pSwCmd.setSinglePressAction(SwitchAction.INVENTORY);
                        }
                    }
                    pSwCmd.setDoublePressAction(SwitchAction.OFF);
                } else if (m_bIsEnabled_Barcode && !m_bIsEnabled_Rfid) {
                    pSwCmd.setSinglePressAction(SwitchAction.BARCODE);
                    pSwCmd.setDoublePressAction(SwitchAction.BARCODE);
                } else {
                    pSwCmd.setSinglePressAction(SwitchAction.OFF);
                    pSwCmd.setDoublePressAction(SwitchAction.OFF);
                }

                AsciiCommander pCmdr = getCommander();
                pCmdr.executeCommand(pSwCmd);

                // After remapping, the stored read or inventory settings are resent and their
                // responder added, so a trigger READ or INVENTORY runs with the current power and
                // options; locate mode is configured instead by _setFindTagCommandProps.
                if (m_bIsEnabled_Rfid && !bUseFindTag) {
                    if (getScanAllMemBanks()) {
                        _initReadCommand();
                        _initReadResponder();
                    }
                    else{
                        _initInventoryCommand();
                        _initInventoryResponder();
                    }
                }
            }

        }
        catch(Exception ex) {
            Log.d(STR_LOG_TAG, "_enableTriggersForModes: Exception: " + ex.getMessage());
        }
    }

    /**
     * Writes sWriteHex into the user bank from word 0 or over the EPC from word 2 of the tag whose
     * EPC equals sFullEpc, at a fixed output power of 30. Returns the synchronous command's
     * success, or false with no reader or on an exception; per-tag error codes are only logged.
     */
    @Override
    public boolean writeToTag(String sFullEpc, String sWriteHex, ePTS_MemBank eLocation){
        boolean bRetVal = false;

        do {
            if (m_pReader == null) {
                break;
            }

            try {
                WriteTransponderCommand writeCommand = WriteTransponderCommand.synchronousCommand();

                writeCommand.setResetParameters(TriState.YES);
                // Offset 32 bits is where the EPC begins in the EPC bank, after the CRC and PC
                // words, and the length is 4 bits per hex digit, so a 24-digit EPC selects 96
                // bits. Matching tags are set to B in session 2 and others to A, and the query
                // targets B, so only the matching tag answers.
                writeCommand.setSelectOffset(32);
                writeCommand.setSelectLength(sFullEpc.length() * 4);
                writeCommand.setSelectData(sFullEpc);
                writeCommand.setSelectAction(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A);
                writeCommand.setSelectTarget(SelectTarget.SESSION_2);
                writeCommand.setQuerySelect(QuerySelect.ALL);
                writeCommand.setQuerySession(QuerySession.SESSION_2);
                writeCommand.setQueryTarget(QueryTarget.TARGET_B);
                writeCommand.setOutputPower(30);
                writeCommand.setData(HexEncoding.stringToBytes(sWriteHex));
                // The length is in 16-bit words, so 12 bytes of data give 6.
                writeCommand.setLength(writeCommand.getData().length / 2);

                if (eLocation.equals(ePTS_MemBank.eUser)) {
                    writeCommand.setBank(Databank.USER);
                    writeCommand.setOffset(0);
                } else {
                    writeCommand.setBank(Databank.ELECTRONIC_PRODUCT_CODE);
                    // Word 2 is where the EPC begins, after the CRC at word 0 and the PC at word
                    // 1, so this write replaces the EPC itself.
                    writeCommand.setOffset(2);
                }

                writeCommand.setTransponderReceivedDelegate(new ITransponderReceivedDelegate() {
                    public void transponderReceived(TransponderData tag, boolean moreAvailable) {
                        String sErrString = "";
                        if(tag.getAccessErrorCode() != null){
                            sErrString += "\n" + tag.getAccessErrorCode().getDescription() + " (EA)";
                        }

                        if(tag.getBackscatterErrorCode() != null){
                            sErrString += "\n" + tag.getBackscatterErrorCode().getDescription() + " (EB)";
                        }

                        if(sErrString.length() > 0){
                            String sErrorLog = "Error: " + sErrString + "\n";
                            Log.d(STR_LOG_TAG, sErrorLog);
                        }

                    }
                });

                // Execute the command
                AsciiCommander pCommander = getCommander();
                pCommander.executeCommand(writeCommand);

                bRetVal = writeCommand.isSuccessful();

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "writeToTag: Exception: " + ex.getMessage());
            }
        } while(false);

        return bRetVal;
    }

    /**
     * Reads the user bank or the EPC of the tag matching sFullEpc, selected in session 2 as in
     * writeToTag, and appends each responding tag's result to sResult: user data as hex, or No
     * data! when nothing came back, or the tag's EPC. Returns the command's success, false with no
     * reader or on an exception.
     */
    @Override
    public boolean readTag(String sFullEpc, ePTS_MemBank eLocation, StringBuilder sResult) {
        boolean bRetVal = false;

        do {
            if (m_pReader == null) {
                break;
            }

            try {
                ReadTransponderCommand readCommand = ReadTransponderCommand.synchronousCommand();

                readCommand.setInventoryOnly(TriState.NO);
                readCommand.setOutputPower(30);

                readCommand.setSelectOffset(32);
                readCommand.setSelectLength(sFullEpc.length() * 4);
                readCommand.setSelectData(sFullEpc);
                readCommand.setSelectAction(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A);
                readCommand.setSelectTarget(SelectTarget.SESSION_2);
                readCommand.setQuerySelect(QuerySelect.ALL);
                readCommand.setQuerySession(QuerySession.SESSION_2);
                readCommand.setQueryTarget(QueryTarget.TARGET_B);

                if (eLocation.equals(ePTS_MemBank.eUser)) {
                    readCommand.setSelectBank(Databank.ELECTRONIC_PRODUCT_CODE);
                    readCommand.setBank(Databank.USER);
                    // The length is in 16-bit words: the configured user-bank byte count divided
                    // by two, so 64 gives 32.
                    readCommand.setLength(getUserMemoryBankByteCount() / 2);
                    readCommand.setOffset(0);
                } else {
                    // No offset or length is set for the EPC bank, and the result appended is the
                    // EPC reported with the tag rather than the read data.
                    readCommand.setSelectBank(Databank.ELECTRONIC_PRODUCT_CODE);
                    readCommand.setBank(Databank.ELECTRONIC_PRODUCT_CODE);
                }

                readCommand.setTransponderReceivedDelegate(new ITransponderReceivedDelegate() {
                    public void transponderReceived(TransponderData tag, boolean moreAvailable) {
                        byte[] theBytes = tag.getReadData();
                        String sData = "No data!";

                        if (eLocation.equals(ePTS_MemBank.eUser)) {
                            if (theBytes != null) {
                                sData = HexEncoding.bytesToString(theBytes);
                            }
                        }
                        else{
                            sData = tag.getEpc();
                        }

                        if (eLocation.equals(ePTS_MemBank.eUser)) {
                            sResult.append(sData);
                        }
                        else{
                            sResult.append(tag.getEpc());
                        }
                    }
                });

                AsciiCommander pCommander = getCommander();
                pCommander.executeCommand(readCommand);

                bRetVal = readCommand.isSuccessful();

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "readTag: Exception: " + ex.getMessage());
            }
        } while(false);

        return  bRetVal;
    }

    /**
     * A non-empty mask switches to locate mode through _setFindTagCommandProps. An empty or null
     * mask resets the find-tag command on the reader, stops listening for signal strength and
     * remaps the trigger; this needs a connected commander and a find-tag command already created
     * by _registerForEvents, otherwise the step is skipped or its failure logged.
     */
    @Override
    public void setTagMask(String sMask){
        try {
            super.setTagMask(sMask);

            boolean bUseFindTag = (getTagMask() != null && getTagMask().length() > 0);

            if (bUseFindTag) {
                _setFindTagCommandProps();
            } else {
                if (getCommander().isConnected()) {
                    m_pFindTagCommand.setResetParameters(TriState.YES);
                    m_pFindTagCommand.setTakeNoAction(TriState.NO);
                    getCommander().executeCommand(m_pFindTagCommand);

                    getCommander().removeResponder(m_pSignalStrengthResponder);

                    _enableTriggersForModes();
                }
            }
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "setTagMask: Exception: " + ex.getMessage());
        }

    }

    /**
     * Starts an asynchronous connect and returns true once it was requested; the outcome arrives
     * later through the state-change broadcast. Returns false when there is no reader or the
     * request throws.
     */
    @Override
    public boolean connectToReader(){
        boolean bRetVal = false;

        do {
            if (m_pReader == null) {
                break;
            }

            try {
                m_lock.lock();

                // Initiate connection to reader
                if(m_pReader != null) {
                    m_pReader.connect();
                }

                m_bReaderDisconnectedEventSet = false;

                bRetVal = true;

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_connectToReader: Exception: " + ex.getMessage());
            } finally{
                m_lock.unlock();
            }
        } while(false);

        return bRetVal;
    }

    // Starts the connection but always reports false; the state change notification completes the setup
    @Override
    public boolean reconnectToReader(){
        boolean bRetVal = false;

        do {
            if (m_pReader == null) {
                break;
            }

            try {
                m_lock.lock();

                // Initiate connection to reader
                if(m_pReader != null) {
                    m_pReader.connect();
                }

                m_bReaderDisconnectedEventSet = false;

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "reconnectToReader: Exception: " + ex.getMessage());
            } finally{
                m_lock.unlock();
            }
        } while(false);

        return bRetVal;
    }

    public void disconnectFromReader(){

        do {
            try {
                _disconnectFromReader();

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "disconnectFromReader: Exception: " + ex.getMessage());
            }
        } while(false);

    }

    /**
     * Returns false without a reader and true at once when already registered. It creates the
     * switch responder and a short alert once, sends the inventory settings and adds the inventory
     * responder, and creates the find-tag and barcode objects. The three responders are added only
     * while connected, but the registered flag is set either way.
     */
    private boolean _registerForEvents(){
        boolean bRetVal = false;

        if (m_pReader == null){
            return false;
        }

        if(m_bRegisteredForEvents){
            return true;
        }

        do {
            try {
                m_lock.lock();

                if (m_pSwitchResponder == null) {
                    m_pSwitchResponder = new SwitchResponder();
                    m_pSwitchResponder.setSwitchStateReceivedDelegate(mSwitchDelegate);
                }

                if (m_pAlertCommand == null) {
                    m_pAlertCommand = new AlertCommand();
                    m_pAlertCommand.setDuration(AlertDuration.SHORT);
                }

                _initInventoryCommand();

                _initInventoryResponder();

                _initTagFindCommand();

                _initBarcodeCommand();

                AsciiCommander pCommander = getCommander();
                if (pCommander.isConnected()) {
                    pCommander.addResponder(m_pInventoryResponder);
                    pCommander.addResponder(m_pBarcodeResponder);
                    pCommander.addResponder(m_pSwitchResponder);

                    // Dropping the signal-strength responder keeps locate readings off until
                    // _setFindTagCommandProps adds it again.
                    pCommander.removeResponder(m_pSignalStrengthResponder);
                }

                m_bRegisteredForEvents = true;

                bRetVal = true;

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_registerForEvents: Exception: " + ex.getMessage());
                bRetVal = false;
                break;
            }
        } while (false);

        m_lock.unlock();


        return bRetVal;
    }

    /**
     * Stores the parameters for the trigger's READ action: an inventory-only read of the user bank
     * from word 0 in session 0, target A, at the current radio power, with no select filter. The
     * length is the user-bank byte count in words, so 16 bytes give 8. Returns the command's
     * success, false with no reader or no connection.
     */
    public boolean _initReadCommand(){
        boolean bRetVal = false;
        do {
            if (m_pReader == null) {
                break;
            }
            try {
                if(!getCommander().isConnected()){
                    break;
                }
                if(m_pReadCommand == null) {
                    m_pReadCommand = new ReadTransponderCommand();
                }

                m_pReadCommand.setOutputPower(getRadioPower());
                m_pReadCommand.setInventoryOnly(TriState.YES);
                m_pReadCommand.setQuerySelect(QuerySelect.ALL);
                m_pReadCommand.setQuerySession(QuerySession.SESSION_0);
                m_pReadCommand.setQueryTarget(QueryTarget.TARGET_A);
                // Null select data, offset and length of -1 and NOT_SPECIFIED action and target
                // are set so no select filter from an earlier configuration is carried into this
                // read.
                m_pReadCommand.setSelectData(null);
                m_pReadCommand.setSelectOffset(-1);
                m_pReadCommand.setSelectLength(-1);
                m_pReadCommand.setSelectAction(SelectAction.NOT_SPECIFIED);
                m_pReadCommand.setSelectTarget(SelectTarget.NOT_SPECIFIED);
                m_pReadCommand.setBank(Databank.USER);
                m_pReadCommand.setOffset(0);
                m_pReadCommand.setLength(getUserMemoryBankByteCount()/2);
                // Take-no-action stores these settings on the reader without reading now, so the
                // READ trigger action uses them later.
                m_pReadCommand.setTakeNoAction(TriState.YES);

                AsciiCommander pCommander = getCommander();
                pCommander.executeCommand(m_pReadCommand);

                bRetVal = m_pReadCommand.isSuccessful();
            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_initReadCommand: Exception: " + ex.getMessage());
            }

        } while(false);


        return bRetVal;
    }

    /**
     * Creates the responder once but adds it to the commander on every call. Capturing non-library
     * responses lets it receive the reads the trigger starts on the reader, not only those sent
     * through executeCommand. Each tag becomes one RFID event with the EPC, the user data as hex
     * or No data!, and the raw RSSI.
     */
    public boolean _initReadResponder(){
        boolean bRetVal = false;

        do {
            if (m_pReader == null){
                break;
            }

            try {

                if (m_pReadResponder == null) {
                    m_pReadResponder = new ReadTransponderCommand();
                    m_pReadResponder.setCaptureNonLibraryResponses(true);

                    m_pReadResponder.setTransponderReceivedDelegate(new ITransponderReceivedDelegate() {
                        public void transponderReceived(TransponderData tag, boolean moreAvailable) {

                            // With the one-tag scan stop only the first tag after a trigger press
                            // is reported; mSwitchDelegate resets m_nTagsSeen to 0 on the next
                            // press.
                            if (getScanStop().equals(PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop.eTagRead) && m_nTagsSeen > 0) {
                                return;
                            }

                            byte[] theBytes = tag.getReadData();
                            String sData = "No data!";

                            if (theBytes != null) {
                                sData = HexEncoding.bytesToString(theBytes);
                            }

                            m_nTagsSeen++;

                            JSONArray jArray = new JSONArray();
                            JSONObject jObject = new JSONObject();

                            try {
                                jObject.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
                                jObject.put(PTS_Device.JSON_PROP_EVENTDATA, tag.getEpc());
                                jObject.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_TSL);
                                jObject.put(PTS_Device.JSON_PROP_RFID_USERMEMBANK, sData);
                                jObject.put(PTS_Device.JSON_PROP_RFID_RSSI, tag.getRssi());
                                jArray.put(jObject);

                            } catch (JSONException e) {
                                return;
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                            if(jArray.length() > 0) {
                                PTS_Device.sendJavascript(jArray);
                            }


                        }
                    });
                }

                getCommander().addResponder(m_pReadResponder);
            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_initReadResponder: Exception: " + ex.getMessage());
            }

        } while(false);

        return bRetVal;
    }

    /**
     * Sends the trigger's inventory settings with take-no-action, so nothing is scanned now. Reset
     * parameters restores the reader's defaults first, so a tag session other than S0 to S3 leaves
     * the default session in place. Without a connected commander it does nothing.
     */
    private void _initInventoryCommand(){

        do {
            try {

                if(!getCommander().isConnected()){
                    break;
                }

                if(m_pInventoryCommand == null) {
                    m_pInventoryCommand = new InventoryCommand();
                }

                m_pInventoryCommand.setResetParameters(TriState.YES);
                m_pInventoryCommand.setIncludeTransponderRssi(TriState.YES);
                m_pInventoryCommand.setIncludeChecksum(TriState.YES);
                m_pInventoryCommand.setIncludePC(TriState.YES);
                m_pInventoryCommand.setIncludeDateTime(TriState.YES);

                if(getTagSession().equals(ePTS_TagSession.S0)) {
                    m_pInventoryCommand.setQuerySession(QuerySession.SESSION_0);
                }
                else if(getTagSession().equals(ePTS_TagSession.S1)) {
                    m_pInventoryCommand.setQuerySession(QuerySession.SESSION_1);
                }
                else if(getTagSession().equals(ePTS_TagSession.S2)) {
                    m_pInventoryCommand.setQuerySession(QuerySession.SESSION_2);
                }
                else if(getTagSession().equals(ePTS_TagSession.S3)) {
                    m_pInventoryCommand.setQuerySession(QuerySession.SESSION_3);
                }

                m_pInventoryCommand.setOutputPower(getRadioPower());

                // Scanning all banks turns on strongest-tag filtering and turns inventory-only
                // off; otherwise the inventory reports EPCs only and filtering is off.
                if (getScanAllMemBanks()) {
                    m_pInventoryCommand.setFilterStrongest(TriState.YES);
                    m_pInventoryCommand.setInventoryOnly(TriState.NO);
                }
                else {
                    m_pInventoryCommand.setFilterStrongest(TriState.NO);
                    m_pInventoryCommand.setInventoryOnly(TriState.YES);
                }

                m_pInventoryCommand.setUseAlert(TriState.NO);
                m_pInventoryCommand.setTakeNoAction(TriState.YES);

                getCommander().executeCommand(m_pInventoryCommand);

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_initInventoryCommand: Exception: " + ex.getMessage());
            }

        } while(false);
    }

    /**
     * Creates the responder and its tag delegate once, but replaces the lifecycle delegate and
     * adds the responder on every call. The tag delegate reports each accepted EPC as an RFID
     * event with RSSI; in the locate fallback that RSSI is a 0 to 100 percentage and a beep timer
     * is started.
     */
    private void _initInventoryResponder(){
        do {
            try {
                if (m_pInventoryResponder == null) {
                    m_pInventoryResponder = new InventoryCommand();

                    m_pInventoryResponder.setCaptureNonLibraryResponses(true);

                    m_pInventoryResponder.setTransponderReceivedDelegate(new ITransponderReceivedDelegate() {
                        public void transponderReceived(TransponderData tag, boolean moreAvailable) {

                            // Tags without an EPC are ignored, and so are EPCs already seen since
                            // the last trigger press while mUniquesOnly is on.
                            if (tag.getEpc() != null &&
                                    (!mUniquesOnly || !m_aUniqueTransponders.containsKey(tag.getEpc()))) {

                                mAnyTagSeen = true;

                                // Here bUseFindTag means the locate fallback: find-tag was
                                // rejected and a mask is set. In that case the one-tag scan stop
                                // is ignored so readings keep streaming while the trigger is held.
                                boolean bUseFindTag = false;
                                if(!m_bUseFindTagCommand && !getTagMask().isEmpty()){
                                    bUseFindTag = true;
                                }

                                if(getScanStop().equals(PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop.eTagRead) && m_nTagsSeen > 0 && !bUseFindTag){
                                    return;
                                }

                                JSONArray jArray = new JSONArray();

                                int nOriginalRssi;
                                try {
                                    nOriginalRssi = tag.getRssi();
                                }
                                catch (Exception ex) {
                                    // An unreadable RSSI takes the current range minimum, which
                                    // maps to 0 in locate mode.
                                    nOriginalRssi = m_nRangeMinimum;
                                }
                                int nRssi = nOriginalRssi;

                                do {
                                    if (!bUseFindTag) {
                                        break;
                                    }

                                    if (nOriginalRssi < m_nRangeMinimum) {
                                        m_nRangeMinimum = nOriginalRssi;
                                    }

                                    if (nOriginalRssi > m_nRangeMaximum) {
                                        m_nRangeMaximum = nOriginalRssi;
                                    }

                                    // Maps onto the observed range after widening it. With the
                                    // initial range of -70 to -35, a reading of -50 gives 20 * 100
                                    // / 35 = 57 by integer division; -30 first raises the maximum
                                    // to -30 and gives 100; -80 first lowers the minimum and gives
                                    // 0.
                                    int nMappedRssi;

                                    try {
                                        nMappedRssi = (nOriginalRssi - m_nRangeMinimum) * 100 / (m_nRangeMaximum - m_nRangeMinimum);
                                    } catch (Exception ex) {
                                        nMappedRssi = m_nRangeMinimum;
                                    }

                                    nRssi = nMappedRssi;
                                } while (false);

                                byte []bTidDataArray = tag.getTidData();
                                String sTidDataStr = "";
                                if (bTidDataArray != null) {
                                    sTidDataStr = HexEncoding.bytesToString(bTidDataArray);
                                }

                                byte []bUserDataArray = tag.getReadData();
                                String sUserDataStr = "";
                                if (bUserDataArray != null) {
                                    sUserDataStr = HexEncoding.bytesToString(bUserDataArray);
                                }

                                // PC and CRC are printed as four hex digits, and both logs use the
                                // raw RSSI, not the mapped value.
                                String sRssiPcCrc = String.format(Locale.US, "\nRSSI: %d  PC: %04X  CRC: %04X", tag.getRssi(), tag.getPc(), tag.getCrc());

                                Log.d("Read", "EPC: " + tag.getEpc() + sRssiPcCrc + "\nTID: " + sTidDataStr + "\n# " + m_nTagsSeen);

                                Log.d("Read", "User: " + tag.getEpc() + sRssiPcCrc + "\nUser: " + sUserDataStr + "\n# " + m_nTagsSeen);

                                // Counted after the scan-stop check, so with the one-tag stop the
                                // first tag still counts and then blocks the rest.
                                m_nTagsSeen++;

                                if(mUniquesOnly){
                                    m_aUniqueTransponders.put(tag.getEpc(), tag);
                                }

                                JSONObject jObject = new JSONObject();
                                try {
                                    jObject.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
                                    jObject.put(PTS_Device.JSON_PROP_EVENTDATA, tag.getEpc());
                                    jObject.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_TSL);
                                    jObject.put(PTS_Device.JSON_PROP_RFID_RSSI, nRssi);
                                    jArray.put(jObject);

                                } catch (JSONException e) {
                                    return;
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }

                                // A mapped reading of 0, the weakest seen so far, starts no beep
                                // timer.
                                if (bUseFindTag && nRssi > 0) {
                                    startlocatebeepingTimer(nRssi);
                                }

                                if (jArray.length() > 0) {
                                    PTS_Device.sendJavascript(jArray);
                                }
                            }

                            if (!moreAvailable) {
                               Log.d("TagCount", String.format("Tags seen: %s", m_nTagsSeen));
                            }

                        }
                    });
                }

                m_pInventoryResponder.setResponseLifecycleDelegate(new ICommandResponseLifecycleDelegate() {
                    public void responseEnded() {
                        // Beeps at most once per m_lAlertRepeatDelayNs: 400000000 ns is 0.4 s. It
                        // beeps only when this response reported a tag, because responseBegan
                        // clears mAnyTagSeen.
                        if (mAnyTagSeen && System.nanoTime() - m_lAlertLastIssueTime > m_lAlertRepeatDelayNs) {
                            getCommander().executeCommand(m_pAlertCommand);
                            m_lAlertLastIssueTime = System.nanoTime();
                        }

                        // While the peripheral is disabled, the stored inventory command object is
                        // set back to take action; nothing is sent to the reader here.
                        if (!m_bIsEnabled) {
                            m_pInventoryCommand.setTakeNoAction(TriState.NO);
                        }
                    }

                    public void responseBegan() {
                        mAnyTagSeen = false;
                    }
                });

                getCommander().addResponder(m_pInventoryResponder);
            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_initInventoryResponder: Exception: " + ex.getMessage());
            }

        } while (false);
    }


    /**
     * Creates the find-tag command and its signal-strength responder together, once. The responder
     * sends percentages to m_pGetPercentageSignalDelegate and counts to
     * m_pGetRawSignalCountDelegate; neither is executed or added here.
     */
    private void _initTagFindCommand(){

        do {
            try {
                if (m_pFindTagCommand==null) {
                    m_pFindTagCommand = FindTagCommand.synchronousCommand();

                    m_pSignalStrengthResponder = new SignalStrengthResponder();
                    m_pSignalStrengthResponder.setPercentageSignalStrengthReceivedDelegate(m_pGetPercentageSignalDelegate);
                    m_pSignalStrengthResponder.setSignalStrengthCountDelegate(m_pGetRawSignalCountDelegate);

                }

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_initTagFindCommand: Exception: " + ex.getMessage());
            }

        } while(false);

    }

    /**
     * Configures locate mode for the current mask on a connected reader. It first resets find-tag
     * on the reader, drops the signal-strength responder and remaps the trigger, then stores a
     * find-tag with the mask at EPC offset 32 and the current power, and adds the responder back.
     * If the reader rejects it, m_bUseFindTagCommand becomes false and the inventory fallback
     * below is used from then on.
     */
    private void _setFindTagCommandProps(){
        do {
            try {
                if (!getCommander().isConnected()) {
                    break;
                }

                if (m_bUseFindTagCommand) {
                    m_pFindTagCommand.setResetParameters(TriState.YES);
                    m_pFindTagCommand.setTakeNoAction(TriState.YES);
                    getCommander().executeCommand(m_pFindTagCommand);

                    getCommander().removeResponder(m_pSignalStrengthResponder);

                    _enableTriggersForModes();

                    m_pFindTagCommand.setResetParameters(TriState.YES);
                    m_pFindTagCommand.setSelectData(getTagMask());
                    // The length is 4 bits per hex digit, so a 24-digit mask matches 96 bits and a
                    // 4-digit mask matches only the first 16 bits of the EPC.
                    m_pFindTagCommand.setSelectLength(getTagMask().length() * 4);
                    m_pFindTagCommand.setSelectOffset(32);
                    m_pFindTagCommand.setOutputPower(getRadioPower());

                    m_pFindTagCommand.setTakeNoAction(TriState.YES);
                    getCommander().executeCommand(m_pFindTagCommand);

                    getCommander().addResponder(m_pSignalStrengthResponder);

                    // The trigger was mapped above while this flag was still true; if it turns
                    // false, the fallback below resets the mode and remaps the single press to
                    // INVENTORY.
                    m_bUseFindTagCommand = m_pFindTagCommand.isSuccessful();
                }

                if (!m_bUseFindTagCommand) {

                    // Fallback locate mode. A masked inventory on session 0 selects matching tags
                    // into B and queries target B, so only tags matching the mask respond. Their
                    // RSSI is then handled by the inventory responder. The trigger may still be
                    // mapped to find-tag or to a read, so it is mapped again.
                    m_eCurrentMode = ePTS_DeviceMode.None;
                    _enableTriggersForModes();

                    if (m_pInventoryCommandForGeiger == null) {
                        m_pInventoryCommandForGeiger = InventoryCommand.synchronousCommand();
                    }

                    // Take-no-action stores this masked inventory for the trigger's INVENTORY
                    // action instead of scanning now.
                    m_pInventoryCommandForGeiger.setResetParameters(TriState.YES);
                    m_pInventoryCommandForGeiger.setTakeNoAction(TriState.YES);
                    m_pInventoryCommandForGeiger.setIncludeTransponderRssi(TriState.YES);
                    m_pInventoryCommandForGeiger.setQuerySession(QuerySession.SESSION_0);
                    m_pInventoryCommandForGeiger.setQueryTarget(QueryTarget.TARGET_B);
                    m_pInventoryCommandForGeiger.setInventoryOnly(TriState.NO);
                    m_pInventoryCommandForGeiger.setSelectData(getTagMask());
                    m_pInventoryCommandForGeiger.setSelectOffset(32);
                    m_pInventoryCommandForGeiger.setSelectLength(getTagMask().length() * 4);
                    m_pInventoryCommandForGeiger.setSelectAction(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A);
                    m_pInventoryCommandForGeiger.setSelectTarget(SelectTarget.SESSION_0);
                    m_pInventoryCommandForGeiger.setOutputPower(getRadioPower());
                    m_pInventoryCommandForGeiger.setUseAlert(TriState.NO);

                    getCommander().executeCommand(m_pInventoryCommandForGeiger);

                    m_pInventoryCommandForGeiger.isSuccessful();
                }



            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_setFindTagCommandProps: Exception: " + ex.getMessage());
            }

        } while(false);
    }

    /**
     * Creates the barcode responder once; _registerForEvents adds it to the commander. Each
     * barcode is sent as a single JSON object, not wrapped in an array as the tag events are.
     */
    private void _initBarcodeCommand(){

        do {
            try {

                if(m_pBarcodeResponder == null) {
                    m_pBarcodeResponder = new BarcodeCommand();
                    m_pBarcodeResponder.setCaptureNonLibraryResponses(true);
                    m_pBarcodeResponder.setUseEscapeCharacter(TriState.YES);

                    m_pBarcodeResponder.setBarcodeReceivedDelegate(new IBarcodeReceivedDelegate() {
                        public void barcodeReceived(String barcode) {
                            try{
                                JSONObject jObject = new JSONObject();

                                jObject.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_BARCODE);
                                jObject.put(PTS_Device.JSON_PROP_EVENTDATA, barcode);
                                jObject.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_TSL);

                                PTS_Device.sendJavascript(jObject);
                            }
                            catch(JSONException ex){

                            }
                        }
                    });

                }
            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_initBarcodeCommand: Exception: " + ex.getMessage());
            }

        } while(false);

    }

    /**
     * Returns true at once with no reader. While connected it sends the inventory command with
     * take-no-action off and then removes the inventory, barcode and switch responders. The
     * registered flag is cleared either way, so the next _registerForEvents runs its full setup
     * again.
     */
    private boolean _unregisterForEvents(){
        boolean bRetVal = false;

        if (m_pReader == null){
            return true;
        }

        do {
            try {
                m_lock.lock();

                AsciiCommander pCommander = getCommander();
                if (pCommander.isConnected()) {
                    m_pInventoryCommand.setTakeNoAction(TriState.NO);
                    pCommander.executeCommand(m_pInventoryCommand);

                    pCommander.removeResponder(m_pInventoryResponder);

                    pCommander.removeResponder(m_pBarcodeResponder);

                    pCommander.removeResponder(m_pSwitchResponder);

                }

                m_bRegisteredForEvents = false;

                bRetVal = true;

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_unregisterForEvents: Exception: " + ex.getMessage());
                bRetVal = false;
                break;
            }
        } while (false);

        m_lock.unlock();

        return bRetVal;
    }

    /**
     * Detaches the three reader-list observers, so additions, updates and removals no longer reach
     * this object; with no reader it does nothing and reports success.
     */
    private boolean _deinitializeReader(){
        boolean bRetVal = false;

        do {
            if (m_pReader == null) {
                bRetVal = true;
                break;
            }
            try {
                m_lock.lock();

                ReaderManager.sharedInstance().getReaderList().readerAddedEvent().removeObserver(m_pAddedObserver);
                ReaderManager.sharedInstance().getReaderList().readerUpdatedEvent().removeObserver(m_pUpdatedObserver);
                ReaderManager.sharedInstance().getReaderList().readerRemovedEvent().removeObserver(m_pRemovedObserver);

                bRetVal = true;

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_deinitializeReader: Exception: " + ex.getMessage());
            } finally {
                m_lock.unlock();
            }
        } while (false);

        return bRetVal;
    }

    /**
     * Disconnects the reader only when it is connected and keeps m_pReader, leaving the caller to
     * forget it.
     */
    private boolean _disconnectFromReader(){
        boolean bRetVal = false;

        do {
            if (m_pReader == null) {
                bRetVal = true;
                break;
            }
            try {
                m_lock.lock();

                m_bReaderDisconnectedEventSet = false;

                if(m_pReader.isConnected()){
                    m_pReader.disconnect();
                }

                bRetVal = true;

            } catch (Exception ex) {
                Log.d(STR_LOG_TAG, "_disconnectFromReader: Exception: " + ex.getMessage());
            } finally {
                m_lock.unlock();
            }
        } while (false);

        return bRetVal;
    }

    private int _getTPRssiValueForDevice(short nRssiDbfs){
        int nRetVal = 0;

        try {
            // The RSSI arrives as negative values, shift them so they are all positive:
            short nNewRSSIValue = (short) (nRssiDbfs + 100);
            setMaxRssiValueIfGreater(nNewRSSIValue);
            double dValue = nNewRSSIValue;
            nRetVal = (int) (dValue / getMaxRssiValue() * 100.0);
        }
        catch (Exception ex){
            Log.d(STR_LOG_TAG, "_getTPRssiValueForDevice: Exception: " + ex.getMessage());
        }

        return nRetVal;
    }

    /**
     * Turns trigger state reports into trigger press and release events. A press also starts a new
     * scan: the tag counter and the unique-EPC map are reset, which re-arms the one-tag scan stop.
     * Other states send nothing.
     */
    private final ISwitchStateReceivedDelegate mSwitchDelegate = new ISwitchStateReceivedDelegate() {

        public void switchStateReceived(SwitchState eState) {

            do {
                try {

                    if (eState.equals(SwitchState.SINGLE))     // trigger down
                    {
                        m_nTagsSeen = 0;

                        m_aUniqueTransponders = new HashMap<>();


                        try {
                            JSONObject obj = new JSONObject();

                            obj.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERPRESS);
                            obj.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_TSL);

                            PTS_Device.sendJavascript(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }

                    } else if (eState.equals(SwitchState.OFF))  // trigger up
                    {
                        try {
                            JSONObject obj = new JSONObject();

                            obj.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
                            obj.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_TSL);

                            PTS_Device.sendJavascript(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                } catch (Exception ex) {
                    Log.d(STR_LOG_TAG, "switchStateReceived: Exception: " + ex.getMessage());
                    break;

                }
            } while (false);
        }

    };

    /**
     * Any reader added to the list reruns selection with connect, which takes it when it is USB or
     * matches the saved serial number.
     */
    Observable.Observer<Reader> m_pAddedObserver = new Observable.Observer<Reader>() {

        public void update(Observable<? extends Reader> observable, Reader reader) {

            _autoSelectReader(true);

        }
    };

    /**
     * An update that leaves the current reader disconnected makes this object and the commander
     * forget it; any other update reruns selection with connect.
     */
    Observable.Observer<Reader> m_pUpdatedObserver = new Observable.Observer<Reader>() {

        public void update(Observable<? extends Reader> observable, Reader reader) {

            do {
                try {

                    if (reader == m_pLastUserDisconnectedReader) {
                        m_pLastUserDisconnectedReader = null;
                    }

                    // If the current reader changed we need to update the commander
                    if (reader == m_pReader) {
                        if (!reader.isConnected()) {
                            m_pReader = null;
                            getCommander().setReader(m_pReader);
                        } else {
                            _autoSelectReader(true);
                        }
                    } else {
                        _autoSelectReader(true);
                    }
                } catch (Exception ex) {
                    Log.d(STR_LOG_TAG, "update: Exception: " + ex.getMessage());
                    break;
                }
            } while (false);
        }
    };

    /**
     * Removing the current reader from the list clears it here and in the commander; removals of
     * other readers change nothing.
     */
    Observable.Observer<Reader> m_pRemovedObserver = new Observable.Observer<Reader>() {

        public void update(Observable<? extends Reader> observable, Reader reader) {
            do {
                try {

                    if (reader == m_pLastUserDisconnectedReader) {
                        m_pLastUserDisconnectedReader = null;
                    }
                    // If the current reader changed we need to update the commander
                    if (reader == m_pReader) {
                        m_pReader = null;
                        getCommander().setReader(m_pReader);
                    }
                } catch (Exception ex) {
                    Log.d(STR_LOG_TAG, "m_pRemovedObserver: Exception: " + ex.getMessage());
                    break;
                }
            } while (false);
        }
    };

    /**
     * On a connected state the reader is reset to factory defaults first, so responders, trigger
     * mapping and find-tag mask are set up again, and its name and serial number are saved for
     * auto-connect. On a disconnected state both connection events are sent as false. Any other
     * state is ignored.
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            do {
                try {

                    if (getCommander().isConnected()) {
                        try {
                            FactoryDefaultsCommand pDefaultsCommand = new FactoryDefaultsCommand();
                            getCommander().executeCommand(pDefaultsCommand);

                            // The reset cleared the trigger actions, so the mode is forgotten and
                            // _enableTriggersForModes sends them again.
                            m_eCurrentMode = ePTS_DeviceMode.None;
                            // Registration does nothing when already flagged; the trigger mapping
                            // after it resends the read or inventory settings the reset erased.
                            _registerForEvents();
                            _enableTriggersForModes();
                            // The reset cleared the find-tag mask too.
                            if (getTagMask() != null && getTagMask().length() > 0) {
                                _setFindTagCommandProps();
                            }

                            m_sName = m_pReader.getDisplayName();
                            setLastConnectedSerialNumber(m_pReader.getSerialNumber());

                            _sendPeripheralConnectionChangeToJS(true, PTS_Device.JSON_PROP_EVENTTYPE_RFID_PERIPHERAL_CONNECTED);
                            _sendPeripheralConnectionChangeToJS(true, PTS_Device.JSON_PROP_EVENTTYPE_BC_PERIPHERAL_CONNECTED);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (getCommander().getConnectionState() == ConnectionState.DISCONNECTED) {

                        m_sName = "";
                        _sendPeripheralConnectionChangeToJS(false, PTS_Device.JSON_PROP_EVENTTYPE_RFID_PERIPHERAL_CONNECTED);
                        _sendPeripheralConnectionChangeToJS(false, PTS_Device.JSON_PROP_EVENTTYPE_BC_PERIPHERAL_CONNECTED);

                        // Forgetting the reader and serial number after a failed attempt means the
                        // next initialize with auto-connect asks the parent to choose a reader.
                        if (m_pReader != null) {
                            // Remove reader if we failed to connect:
                            if (!m_pReader.wasLastConnectSuccessful()) {
                                m_pReader = null;
                                setLastConnectedSerialNumber("");
                            }

                        }
                    }
                } catch (Exception ex) {
                    Log.d(STR_LOG_TAG, "mCommanderMessageReceiver: Exception: " + ex.getMessage());
                    break;
                }
            } while (false);
        }
    };

    /**
     * Locate readings from the find-tag command: each percentage from the reader is sent unchanged
     * as the RSSI of an RFID event whose EPC field holds the current mask.
     */
    public ISignalStrengthReceivedDelegate m_pGetPercentageSignalDelegate = new ISignalStrengthReceivedDelegate() {
        @Override
        public void signalStrengthReceived(Integer signalStrength) {

            try {

                String className = this.getClass().getName();

                Log.d(className, "PTS Geiger Level: " + signalStrength);

                if (signalStrength==null) {
                    return;
                }

                JSONArray jArray = new JSONArray();
                JSONObject jObject = new JSONObject();
                int nRssi = signalStrength;
                String sEpc = getTagMask();

                jObject.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
                jObject.put(PTS_Device.JSON_PROP_EVENTDATA, sEpc);
                jObject.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_TSL);
                jObject.put(PTS_Device.JSON_PROP_RFID_RSSI, nRssi);

                jArray.put(jObject);
                PTS_Device.sendJavascript(jArray);

            }
            catch(JSONException ex) {
                Log.d(STR_LOG_TAG, "m_pGetPercentageSignalDelegate: Exception: " + ex.getMessage());
            }
            catch(Exception ex) {
                Log.d(STR_LOG_TAG, "m_pGetPercentageSignalDelegate: Exception: " + ex.getMessage());
            }

        };
    };

    public ISignalStrengthReceivedDelegate m_pGetRawSignalDelegate = new ISignalStrengthReceivedDelegate() {
        @Override
        public void signalStrengthReceived(Integer signalStrength) {

            if (signalStrength==null) {
                return;
            }

            try {

                JSONObject obj = new JSONObject();
                int nOriginalRssi = signalStrength;

                // Track the observed range and map the signal onto it as a percentage
                if (nOriginalRssi < m_nRangeMinimum) {
                    m_nRangeMinimum = nOriginalRssi;
                }

                if (nOriginalRssi > m_nRangeMaximum) {
                    m_nRangeMaximum = nOriginalRssi;
                }

                int nRssi = (nOriginalRssi - m_nRangeMinimum) * 100 / (m_nRangeMaximum - m_nRangeMinimum);

                String sEpcData = getTagMask();
                obj.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
                obj.put(PTS_Device.JSON_PROP_EVENTDATA, sEpcData);
                obj.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_TSL);
                obj.put(PTS_Device.JSON_PROP_RFID_RSSI, nRssi);

            }
            catch(JSONException ex) {
                Log.d(STR_LOG_TAG, "m_pGetRawSignalDelegate: Exception: " + ex.getMessage());
            }
            catch(Exception ex) {
                Log.d(STR_LOG_TAG, "m_pGetRawSignalDelegate: Exception: " + ex.getMessage());
            }

        };
    };

    /**
     * Only logs how many signal-strength reports arrived.
     */
    public ISignalStrengthCountDelegate m_pGetRawSignalCountDelegate = new ISignalStrengthCountDelegate() {

        @Override
        public void signalStrengthCount(Integer count) {
            Log.d(getClass().getName(), "PTS Geiger Count: " + count);

        };
    };

    /**
     * Stops listening for state broadcasts and disconnects the reader unless a reader is being
     * selected or the reader manager reports it caused the pause, then pauses the reader manager.
     */
    @Override
    public void handleAppOnPause(Context pContext){
        try{
            LocalBroadcastManager.getInstance(pContext).unregisterReceiver(mCommanderMessageReceiver);

            if (!m_bIsSelectingReader) {
                if (!ReaderManager.sharedInstance().didCauseOnPause()) {
                    if (m_pReader != null) {
                        m_pReader.disconnect();
                    }
                }
            }

            ReaderManager.sharedInstance().onPause();
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "handleAppOnPause: Exception: " + ex.getMessage());
        }

    }

    /**
     * Re-registers for state broadcasts, resumes and refreshes the reader manager, and reruns
     * selection. When the reader manager caused the pause, selection runs without starting a
     * connection. The selecting flag is cleared afterwards.
     */
    @Override
    public void handleAppOnResume(Context pContext){
        try {
            LocalBroadcastManager.getInstance(pContext).registerReceiver(mCommanderMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

            boolean bDidCauseOnPause = ReaderManager.sharedInstance().didCauseOnPause();

            ReaderManager.sharedInstance().onResume();

            ReaderManager.sharedInstance().updateList();

            _autoSelectReader(!bDidCauseOnPause);

            m_bIsSelectingReader = false;
        }
        catch(Exception ex){
            Log.d(STR_LOG_TAG, "handleAppOnResume: Exception: " + ex.getMessage());
        }
    }

    /**
     * Returns the shared commander, which is null until _initTslCommander creates it; every
     * command and responder in this class goes through it.
     */
    public AsciiCommander getCommander(){
        return AsciiCommander.sharedInstance();
    }

    /**
     * Does nothing without a parent device or while the parent is choosing a reader. A USB reader
     * in the list takes priority: it is taken when there is no current reader and replaces a
     * current reader whose active transport is not USB. With neither a USB reader nor a current
     * reader, the first idle reader whose serial number matches the saved one is taken.
     */
    private void _autoSelectReader(boolean connect){
        try {
            if(m_pParentDevice == null){
                return;
            }

            if(m_pParentDevice.getIsSelectingTslDevice()){
                return;
            }

            boolean usbReaderFound = false;
            ObservableReaderList list = ReaderManager.sharedInstance().getReaderList();

            if(list.list().size() >= 1)
            {
                Reader usbReader = null;
                Reader savedReader = null;

                for (Reader reader :  list.list()) {
                    if(reader.hasTransportOfType(TransportType.USB)){
                        usbReaderFound = true;
                        usbReader = reader;
                        break;
                    }
                }

                if(m_pReader == null && !usbReaderFound) {
                    for (Reader reader : list.list()) {
                        if(!reader.hasTransportOfType(TransportType.USB) &&
                            reader != null && reader.getSerialNumber() != null &&
                                m_sLastConnectedSerialNumber != null &&
                                reader.getSerialNumber().equals(m_sLastConnectedSerialNumber) &&
                                !reader.isConnecting() && !reader.isConnected()) {
                            savedReader = reader;
                            break;
                        }
                    }
                }

                // If we don't have a reader try to get one
                if (m_pReader == null) {
                    if(usbReader != null) {
                        m_pReader = usbReader;
                        getCommander().setReader(m_pReader);
                    }
                    else if(savedReader != null) {
                        m_pReader = savedReader;
                        getCommander().setReader(m_pReader);
                    }
                }
                else{
                    // Switching to USB disconnects the previous reader first, and only happens
                    // when that reader has an active transport.
                    IAsciiTransport pTransport = m_pReader.getActiveTransport();
                    if(pTransport != null &&
                            pTransport.type() != TransportType.USB &&
                            usbReader != null && usbReaderFound){
                        m_pReader.disconnect();
                        m_pReader = usbReader;
                        getCommander().setReader(m_pReader);
                    }

                }
            }

            // Initiate a connection if they want to connect
            if(m_pReader != null && !m_pReader.isConnecting())
            {
                // A connection is started only when requested, when the reader is not already
                // connecting, and when it has no active transport or that transport is
                // disconnected. A reader that allows only one transport reconnects over the
                // transport it last used when one is recorded.
                if(connect &&
                        (m_pReader.getActiveTransport() == null ||
                                m_pReader.getActiveTransport().connectionStatus().value() == ConnectionState.DISCONNECTED)) {

                    if (!m_pReader.allowMultipleTransports() && m_pReader.getLastTransportType() != null) {
                        m_pReader.connect(m_pReader.getLastTransportType());
                    } else {
                        m_pReader.connect();
                    }
                }
            }

        } catch (Exception ex) {
            Log.d(STR_LOG_TAG, "_autoSelectReader: Exception: " + ex.getMessage());
        }
    }
}
