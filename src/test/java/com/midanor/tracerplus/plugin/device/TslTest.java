/*
 * Drives the plug-in's TSL support against two simulated readers, r1 and r2, which the chooser
 * lists at indexes 0 and 1. A test calls start to send a TSL params entry and initialize; the
 * plug-in then opens DeviceListActivity for a result, and the helpers take that intent from the
 * shadow activity, build the chooser, pick a reader and hand its result back through Cordova's
 * onActivityResult. Connections are checked by awaiting rfid_peripheral and barcode_peripheral
 * events, and trigger presses are compared as short strings built by types.
 */
package com.midanor.tracerplus.plugin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.midanor.tracerplus.licensing.TPDeviceMgr;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_TSL;
import com.uk.tsl.rfid.DeviceListActivity;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.ReadTransponderCommand;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.device.SimulatedTslReader;
import com.uk.tsl.rfid.asciiprotocol.device.TransportType;
import com.zebra.rfid.api3.SimulatedRfidReader;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** TSL reader through the plug-in in Cordova, on the simulated reader (jobs 10, and 3, 6, 7 for TSL). */
@RunWith(RobolectricTestRunner.class)
public class TslTest {
    /**
     * 24 hex digits each, the 12 EPC bytes enableRfid asks for; they differ only in the last
     * digit.
     */
    private static final String EPC1 = "300833B2DDD9014000000001", EPC2 = "300833B2DDD9014000000002";
    private CordovaHost host;
    private Reader r1, r2;

    @Before
    public void setUp() {
        CordovaHost.resetSimulatedDevices();
        host = new CordovaHost();
        r1 = SimulatedTslReader.addReader("1000001", "RFID-1", TransportType.BLUETOOTH);
        r2 = SimulatedTslReader.addReader("1000002", "RFID-2", TransportType.BLUETOOTH, 10, 29, true);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void start() throws Exception {
        // Params go in before initialize, so initialize sees the type-5 entry enabled with
        // autoconnect; initialize replies true.
        host.call("setPeripheralParams", new JSONArray("[{type:5, enabled:true, autoconnect:true}]"));
        assertEquals("true", host.call("initialize"));
    }

    /** The next activity started for a result that is not Android's permission request, or null. */
    private IntentForResult nextStarted() {
        IntentForResult started;
        // Intents without a component, such as the permission request, are skipped; the loop ends
        // at one with a component, or at null when none is left.
        do
            started = shadowOf(host.activity).getNextStartedActivityForResult();
        while (started != null && started.intent.getComponent() == null);
        return started;
    }

    /** The chooser that was opened (request 21316), shown. */
    private DeviceListActivity chooser() {
        IntentForResult started = nextStarted();
        assertEquals(21316, started.requestCode);
        assertEquals(DeviceListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The chooser is built from the plug-in's own intent and only created, not started or
        // resumed.
        return Robolectric.buildActivity(DeviceListActivity.class, started.intent).create().get();
    }

    /** The chooser picks the reader at index; its result goes in through Cordova. Returns the action. */
    private int choose(DeviceListActivity chooser, int index) {
        chooser.choose(index);
        Intent result = shadowOf(chooser).getResultIntent();
        // Cordova gets request 21316 and RESULT_OK with the chooser's intent, as it would after
        // the chooser finished; the returned action is 0 if the intent lacks the extra.
        host.cordova.onActivityResult(21316, Activity.RESULT_OK, result);
        return result.getIntExtra(DeviceListActivity.EXTRA_DEVICE_ACTION, 0);
    }

    private int choose(int index) {
        return choose(chooser(), index);
    }

    /**
     * Lets the plug-in's pool work (a resume's disconnect and rescan) end before the main looper runs
     * and completes a connect the pool would otherwise undo; then waits for the condition.
     */
    private void settle(BooleanSupplier until) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) host.cordova.getThreadPool();
        long end = System.currentTimeMillis() + CordovaHost.TIMEOUT_MS;
        // The counter rises on each 2 ms check with no active pool thread and drops to 0 on any
        // active one, so five quiet checks in a row, or the timeout, end the loop; Thread.sleep is
        // used instead of pause so the main looper does not run meanwhile.
        for (int idle = 0; idle < 5 && System.currentTimeMillis() < end; idle = pool.getActiveCount() > 0 ? 0 : idle + 1)
            Thread.sleep(2);
        // Only then is the looper run, in 10 ms pauses, until the condition holds or the timeout
        // passes, in which case the assert fails the test.
        while (!until.getAsBoolean() && System.currentTimeMillis() < end)
            host.pause(10);
        assertTrue(until.getAsBoolean());
    }

    private JSONObject awaitConnection(String type, boolean connected) {
        // optBoolean gives false when the key is absent, so awaiting a disconnect also matches an
        // event that has no connected field.
        return host.awaitEvent(type, e -> e.optBoolean("connected") == connected);
    }

    private void connectFirstReader() throws Exception {
        start();
        assertEquals(DeviceListActivity.DEVICE_CONNECT, choose(0));
        awaitConnection("rfid_peripheral", true);
        host.clearEvents();
    }

    private String savedSerial() {
        return new TPDeviceMgr(host.cordova).getPeripheralConnectedId(PTS_Device.DB_APPSTATE_LASTCONNECTED_TSL);
    }

    /** rfid_enable(power, epc bytes, user bytes, scan stop, session, all banks). */
    private void enableRfid(int scanStop, boolean allBanks) {
        assertEquals("true", host.call("rfid_enable", 25, 12, 8, scanStop, 1, allBanks));
    }

    private String read(String tag, int bank, int format) {
        // A read that finds no tag gives an empty string.
        return host.result(host.exec("rfid_readTag", tag, bank, format)).getStrMessage();
    }

    /** Trigger pressed and released; what reached JavaScript meanwhile. */
    private List<JSONObject> press() {
        // Events are cleared first and read right after release without a pause, so the list holds
        // what was recorded during these two calls.
        host.clearEvents();
        SimulatedTslReader.pressTrigger();
        SimulatedTslReader.releaseTrigger();
        return host.events();
    }

    private static String types(List<JSONObject> events) {
        StringBuilder s = new StringBuilder();
        // Each event becomes its type, plus a colon and its data when it has data, for example
        // triggerpress rfid:300833B2DDD9014000000001 triggerrelease.
        for (JSONObject e : events)
            s.append(e.optString("event")).append(e.has("data") ? ":" + e.optString("data") : "").append(' ');
        return s.toString().trim();
    }

    private static String pressed(String... data) {
        return "triggerpress " + String.join(" ", data) + " triggerrelease";
    }

    @Test
    public void chooserConnectsAndSavesSerialAndNextStartReconnectsByItself() throws Exception {
        start();
        // Nothing is saved before the first choice; choosing index 0 connects r1, which reports
        // RFID-1 as both the RFID and the barcode peripheral and has its serial saved.
        assertEquals("", savedSerial());
        assertEquals(DeviceListActivity.DEVICE_CONNECT, choose(0));
        assertEquals("RFID-1", awaitConnection("rfid_peripheral", true).getString("name"));
        assertEquals("RFID-1", awaitConnection("barcode_peripheral", true).getString("name"));
        assertTrue(r1.isConnected());
        assertEquals("1000001", savedSerial());

        // Next start: the process ends (the old instance's lifecycle callbacks and the SDK state go with
        // it); the new plug-in instance finds the saved reader without a chooser.
        PTS_Device first = host.device();
        host.close();
        host.activity.getApplication().unregisterActivityLifecycleCallbacks(first);
        SimulatedTslReader.resetSdk();
        // The new host loads a new plug-in instance, and its start, with no choice made,
        // reconnects r1 from the saved serial.
        host = new CordovaHost();
        start();
        awaitConnection("rfid_peripheral", true);
        assertTrue(r1.isConnected());
        assertNull(nextStarted());
    }

    @Test
    public void chooserResultChangesAndDisconnectsTheReader() throws Exception {
        connectFirstReader();
        // Opened while a reader is connected, the chooser gives change and disconnect results.
        host.device().chooseTslDevice();
        // Picking r2 while r1 is connected returns change; settle lets the pool finish before r2's
        // connect completes, after which r1 is disconnected and r2's serial saved.
        assertEquals(DeviceListActivity.DEVICE_CHANGE, choose(1));
        settle(r2::isConnected);
        assertFalse(r1.isConnected());
        assertEquals("RFID-2", awaitConnection("rfid_peripheral", true).getString("name"));
        assertEquals("1000002", savedSerial());

        host.device().chooseTslDevice();
        // Picking r2 again, now the connected reader, returns disconnect; both peripherals report
        // disconnected and the TSL peripheral drops its reader.
        assertEquals(DeviceListActivity.DEVICE_DISCONNECT, choose(1));
        awaitConnection("rfid_peripheral", false);
        awaitConnection("barcode_peripheral", false);
        assertFalse(r2.isConnected());
        assertNull(((PTS_DevicePeripheral_TSL) host.device().getDevicePeripheralTslRfid()).getReader());
    }

    @Test
    public void reconnectPeripheralsDisconnectsAndOpensOneChooser() throws Exception {
        connectFirstReader();
        // The first call replies OK and disconnects r1; across it and the second call only one
        // chooser is started, as nextStarted returning null after the choice shows.
        assertEquals(PluginResult.Status.OK.ordinal(), host.result(host.exec("reconnectPeripherals", false, true)).getStatus());
        assertFalse(r1.isConnected());
        host.result(host.exec("reconnectPeripherals", false, true));
        assertEquals(DeviceListActivity.DEVICE_CONNECT, choose(0));
        assertNull(nextStarted());
        settle(r1::isConnected);

        host.result(host.exec("reconnectPeripherals", false, true));
        assertNotNull(nextStarted());
    }

    @Test
    public void triggerModesGiveBarcodesAndTags() throws Exception {
        connectFirstReader();
        SimulatedTslReader.addTag(EPC1, "", -50);
        SimulatedTslReader.addTag(EPC2, "", -60);
        SimulatedTslReader.setBarcode("0123456789");

        assertEquals("true", host.call("enableBarcodeScanner"));
        // With only the barcode scanner enabled, a press gives just the barcode between the
        // trigger events.
        assertEquals(pressed("barcode:0123456789"), types(press()));

        // Both: a single press inventories, a double press reads a barcode.
        enableRfid(0, false);
        assertEquals(pressed("rfid:" + EPC1, "rfid:" + EPC2), types(press()));
        host.clearEvents();
        SimulatedTslReader.doublePress();
        // A double press records the barcode alone, with no trigger events around it.
        assertEquals("barcode:0123456789", types(host.events()));

        assertEquals("true", host.call("disableBarcodeScanner"));
        List<JSONObject> events = press();
        // With the scanner disabled a press inventories both tags; index 1 is EPC1, the first
        // event after triggerpress, so its RSSI is the -50 it was added with.
        assertEquals(pressed("rfid:" + EPC1, "rfid:" + EPC2), types(events));
        for (JSONObject e : events)
            assertEquals("TSL", e.getString("devicetype"));
        assertEquals(-50, events.get(1).getInt("rssi"));
    }

    @Test
    public void allBanksReadsUserDataAndTagReadStopsAtOneTagAPress() throws Exception {
        connectFirstReader();
        SimulatedTslReader.addTag(EPC1, "CAFEBABE01020304", -50);
        SimulatedTslReader.addTag(EPC2, "", -40);
        // Scan stop 1 with all banks: each of two presses reports only EPC1, though EPC2 has the
        // higher RSSI, and carries EPC1's user bank data.
        enableRfid(1, true);
        for (int i = 0; i < 2; i++) {
            List<JSONObject> events = press();
            assertEquals(pressed("rfid:" + EPC1), types(events));
            assertEquals("CAFEBABE01020304", events.get(1).getString("usermembank"));
        }
    }

    @Test
    public void tagMaskLocatesByPercentageWithTheMaskAsTagId() throws Exception {
        connectFirstReader();
        SimulatedTslReader.addTag(EPC1, "", -50);
        SimulatedTslReader.addTag(EPC2, "", -40);
        enableRfid(0, false);
        // A hex mask for EPC1 makes the press locate that tag alone and report RSSI as a
        // percentage, 60 here, not the -50 it was added with; an empty mask brings back both tags.
        host.call("rfid_setTagMask", EPC1, 1);
        List<JSONObject> events = press();
        assertEquals(pressed("rfid:" + EPC1), types(events));
        assertEquals(60, events.get(1).getInt("rssi"));

        host.call("rfid_setTagMask", "", 1);
        assertEquals(pressed("rfid:" + EPC1, "rfid:" + EPC2), types(press()));
    }

    @Test
    public void tagMaskFallsBackToMaskedInventoryWhenReaderRefusesFindTag() throws Exception {
        start();
        // Index 1 connects r2, the reader that refuses find-tag, so the masked press goes through
        // the fallback inventory and reports EPC2 alone with RSSI 57.
        choose(1);
        awaitConnection("rfid_peripheral", true);
        SimulatedTslReader.addTag(EPC1, "", -40);
        SimulatedTslReader.addTag(EPC2, "", -50);
        enableRfid(0, false);
        host.call("rfid_setTagMask", EPC2, 1);
        List<JSONObject> events = press();
        assertEquals(pressed("rfid:" + EPC2), types(events));
        assertEquals(57, events.get(1).getInt("rssi"));

        // The trigger read all banks before the mask: it is mapped to the fallback's inventory.
        host.call("rfid_setTagMask", "", 1);
        // The mask is cleared and RFID disabled before re-enabling with all banks, so the later
        // mask is set while the trigger reads all banks.
        host.call("rfid_disable");
        enableRfid(0, true);
        host.call("rfid_setTagMask", EPC1, 1);
        assertEquals(pressed("rfid:" + EPC1), types(press()));
    }

    @Test
    public void powerIsClampedToReaderLimitsAndToggleScanIsNotSupported() throws Exception {
        start();
        host.call("rfid_setPower", 42);
        // With no reader connected the power is clamped to 30, and the unsupported toggle only
        // shows a toast.
        assertEquals(30, host.device().getDevicePeripheralTslRfid().getRadioPower());
        host.call("rfid_toggleScan");
        assertEquals("This action is not supported with TSL devices.", ShadowToast.getTextOfLatestToast());

        choose(0);
        awaitConnection("rfid_peripheral", true);
        host.call("rfid_setPower", 42);
        // Once r1 is connected its limits apply: 42 becomes 29 and 2 becomes 10, the latter seen
        // in r1's stored inventory command.
        assertEquals(29, host.device().getDevicePeripheralTslRfid().getRadioPower());
        host.call("rfid_setPower", 2);
        assertEquals(10, ((InventoryCommand) r1.storedCommands().get(InventoryCommand.class)).getOutputPower());

        // Scanning all banks, the trigger's read command takes the new power.
        enableRfid(0, true);
        host.call("rfid_setPower", 20);
        // storedCommands is keyed by command class; with all banks the trigger's
        // ReadTransponderCommand carries the new power of 20.
        assertEquals(20, ((ReadTransponderCommand) r1.storedCommands().get(ReadTransponderCommand.class)).getOutputPower());
    }

    @Test
    public void writeThenReadEpcAndUserBankInAsciiAndHex() throws Exception {
        connectFirstReader();
        enableRfid(0, false);
        SimulatedTslReader.addTag(EPC1, "", -50);
        // rfid_writeTag(tag, data, bank, format, user format), rfid_readTag(tag, bank, format); EPC 1, user 3; ASCII 0, hex 1.
        assertEquals("true", host.call("rfid_writeTag", EPC1, "CAFEBABE", 3, 1, 1));
        assertEquals("CAFEBABE", read(EPC1, 3, 1));
        String tag2 = "544147320000000000000000"; // "TAG2" in ASCII, padded to 12 bytes
        assertEquals("true", host.call("rfid_writeTag", EPC1, tag2, 1, 1, 1));
        assertEquals(tag2, read(tag2, 1, 1));
        // The tag now answers only to tag2, so writing to EPC1 again replies false and reading
        // EPC1 gives an empty string.
        assertEquals("false", host.call("rfid_writeTag", EPC1, tag2, 1, 1, 1));
        assertEquals("", read(EPC1, 1, 1));

        // Format 0 takes the tag ID and data as ASCII: TAG2 finds the tag, and TAG3 is stored as
        // hex padded to the 12 EPC bytes, the form read returns.
        assertEquals("true", host.call("rfid_writeTag", "TAG2", "TAG3", 1, 0, 0));
        assertEquals("544147330000000000000000", read("TAG3", 1, 0));
        assertEquals("true", host.call("rfid_writeTag", "TAG3", "hi", 3, 0, 0));
        // The two ASCII characters come back as hex padded with zeros to the 8 user bytes
        // enableRfid set.
        assertEquals("6869000000000000", read("TAG3", 3, 0));
    }

    @Test
    public void asciiTagIdDataAndMaskReachTslAndAZebraReaderConvertedOnce() throws Exception {
        String tag1 = "544147310000000000000000"; // "TAG1" in ASCII, padded to 12 bytes
        SimulatedRfidReader.addReader("RFD8500-SIM");
        SimulatedRfidReader.addTag(tag1, "", -50);
        SimulatedTslReader.addTag(tag1, "", -50);
        SimulatedTslReader.addTag(EPC2, "", -40);
        start();
        // The Zebra reader is awaited by name, then the chooser connects the TSL reader, so both
        // are connected before the write.
        host.awaitEvent("rfid_peripheral", e -> "RFD8500-SIM".equals(e.optString("name")));
        choose(0);
        host.awaitEvent("rfid_peripheral", e -> "RFID-1".equals(e.optString("name")));
        enableRfid(0, false);

        assertEquals("true", host.call("rfid_writeTag", "TAG1", "hi", 3, 0, 0));
        // Both readers hold the same 8-byte user data, so the ASCII data was converted to hex once
        // for each; only the first 16 hex digits of the Zebra memory are compared.
        assertEquals("6869000000000000", SimulatedTslReader.getTag(tag1).getUserData());
        assertEquals("6869000000000000", SimulatedRfidReader.userMemory(tag1).substring(0, 16));
        // Reading the EPC bank by the ASCII ID returns tag1 twice; upper-casing makes the
        // comparison case-insensitive.
        assertEquals(tag1 + tag1, read("TAG1", 1, 0).toUpperCase());

        host.call("rfid_setTagMask", "TAG1", 0);
        // An ASCII mask of TAG1 with format 0 limits the press to tag1, leaving out EPC2.
        assertEquals(pressed("rfid:" + tag1), types(press()));
    }

    @Test
    public void pauseDisconnectsAndResumeReconnectsWithAWorkingTrigger() throws Exception {
        connectFirstReader();
        SimulatedTslReader.addTag(EPC1, "", -50);
        enableRfid(0, false);
        host.controller.pause();
        // Pausing the activity disconnects r1; after resume and settle it is connected again, with
        // no chooser, and the trigger still inventories.
        assertFalse(r1.isConnected());
        host.controller.resume();
        settle(r1::isConnected);
        awaitConnection("rfid_peripheral", true);
        assertNull(nextStarted());
        assertEquals(pressed("rfid:" + EPC1), types(press()));

        // A pause the chooser caused disconnects as well; its result connects again before resume.
        host.device().chooseTslDevice();
        DeviceListActivity chooser = chooser();
        // The chooser is built before the pause, standing for the pause it causes; its connect
        // result goes in while the activity is paused, and after resume r1 is connected and the
        // trigger works.
        host.controller.pause();
        assertFalse(r1.isConnected());
        assertEquals(DeviceListActivity.DEVICE_CONNECT, choose(chooser, 0));
        host.controller.resume();
        settle(r1::isConnected);
        assertEquals(pressed("rfid:" + EPC1), types(press()));

        // A tag mask locates after a reconnect as well.
        SimulatedTslReader.addTag(EPC2, "", -40);
        host.call("rfid_setTagMask", EPC2, 1);
        // Events are cleared before the pause, so the awaited connected event is the one from this
        // reconnect; the mask set earlier still limits the press to EPC2.
        host.clearEvents();
        host.controller.pause();
        host.controller.resume();
        settle(r1::isConnected);
        awaitConnection("rfid_peripheral", true);
        assertEquals(pressed("rfid:" + EPC2), types(press()));
    }
}
