/*
 * Each test gets a fresh host whose resume rescan has settled, plus two tags in the field: T1 at
 * -45 and T2 at -60. Tests then add a reader, call initialize and enable. After that they press
 * and release the trigger on the simulator or call plug-in actions, and compare the "rfid" events
 * in arrival order. The helpers at the bottom wrap the plug-in actions with the argument lists the
 * tests share. A separate idle() polls Cordova's thread pool, since discovery and reconnects run
 * there.
 */
package com.midanor.tracerplus.plugin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zebra.rfid.api3.SimulatedRfidReader;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Zebra RFID3 reader through the plug-in: discovery, scans, tag access, settings and the app lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ZebraRfidTest {
    /**
     * Reader name used both to look the reader up in the simulator and to match the name in
     * "rfid_peripheral" events.
     */
    private static final String READER = "RFD8500-SIM";
    /**
     * T1 is added to the field before T2, so every full read reports T1 then T2; the two also
     * differ in their first four bytes, which the mask test relies on.
     */
    private static final String T1 = "E20011110000000000000001", T2 = "3000AAAA0000000000000002";
    private CordovaHost host;

    @Before
    public void setUp() {
        CordovaHost.resetSimulatedDevices();
        host = new CordovaHost();
        idle(); // the rescan that MainActivity's resume starts has found nothing
        SimulatedRfidReader.addTag(T1, "1111", -45);
        SimulatedRfidReader.addTag(T2, "2222", -60);
    }

    @After
    public void tearDown() {
        // Skips close() when the test already destroyed the activity.
        if (!host.activity.isDestroyed())
            host.close();
    }

    @Test
    public void initializeFindsAndConnectsTheReaderUnlessDisabled() throws Exception {
        SimulatedRfidReader.addReader(READER);
        // With type 2 disabled, initialize leaves the present reader unconnected and
        // isRfidScannerEnabled reports "false".
        host.call("setPeripheralParams", new JSONArray("[{type:2, enabled:false}]"));
        initialize();
        assertFalse(SimulatedRfidReader.reader(READER).isConnected());
        assertEquals("false", host.call("isRfidScannerEnabled"));

        host.call("setPeripheralParams", new JSONArray("[{type:2, enabled:true}]"));
        assertEquals("true", host.call("initialize"));
        idle();
        assertEquals(READER, host.awaitEvent("rfid_peripheral", e -> e.optBoolean("connected")).getString("name"));
        assertTrue(SimulatedRfidReader.reader(READER).isConnected());
        assertEquals("true", host.call("isRfidScannerEnabled"));
    }

    @Test
    public void triggerAndToggleScanReportTheTagsInTheField() {
        SimulatedRfidReader.addReader(READER);
        initialize();
        assertEquals("true", enable(30, 0, false));
        // A trigger press gives exactly one "triggerpress" event and reads both tags; the release
        // stops the running operation.
        SimulatedRfidReader.pressTrigger();
        assertEquals("true", host.call("rfid_istriggerDepressed"));
        assertEquals(1, host.events("triggerpress").size());
        assertEquals(List.of(T1, T2), tagIds());
        SimulatedRfidReader.releaseTrigger();
        assertEquals("false", host.call("rfid_istriggerDepressed"));
        assertEquals(1, host.events("triggerrelease").size());
        assertFalse(SimulatedRfidReader.isOperationRunning(READER));

        host.clearEvents();
        // Toggling starts a scan without trigger events. A tag added while it runs is reported,
        // while tag 4, added after the second toggle, is not. The trigger counts stay at one.
        host.call("rfid_toggleScan");
        assertTrue(SimulatedRfidReader.isOperationRunning(READER));
        SimulatedRfidReader.addTag("E20011110000000000000003", "", -50);
        host.call("rfid_toggleScan");
        assertFalse(SimulatedRfidReader.isOperationRunning(READER));
        SimulatedRfidReader.addTag("E20011110000000000000004", "", -50);
        assertEquals(List.of(T1, T2, "E20011110000000000000003"), tagIds());
        assertEquals(1, host.events("triggerpress").size());
        assertEquals(1, host.events("triggerrelease").size());
    }

    @Test
    public void enableSettingsDecideWhenAScanStopsAndWhatItReports() throws Exception {
        SimulatedRfidReader.addReader(READER);
        initialize();
        assertEquals("true", enable(30, 1, false)); // scan stop: first tag read
        SimulatedRfidReader.pressTrigger();
        assertEquals(List.of(T1), tagIds());
        assertFalse(SimulatedRfidReader.isOperationRunning(READER));
        SimulatedRfidReader.releaseTrigger();

        assertEquals("true", enable(30, 0, true)); // all banks: user-bank data of each tag
        // Run twice to show that a repeated scan still reports T2's user memory in the second read
        // (index 1) of each round.
        for (int scan = 0; scan < 2; scan++) {
            host.clearEvents();
            SimulatedRfidReader.pressTrigger();
            SimulatedRfidReader.releaseTrigger();
            List<JSONObject> reads = host.events("rfid");
            assertEquals(List.of(T1, T2), tagIds());
            assertEquals(SimulatedRfidReader.userMemory(T2), reads.get(1).getString("usermembank"));
        }

        assertEquals("true", host.call("rfid_disable"));
        assertEquals("false", host.call("isRfidScannerEnabled"));
        host.clearEvents();
        // Once disabled, a trigger press produces no events of any kind.
        SimulatedRfidReader.pressTrigger();
        assertTrue(host.events().isEmpty());
    }

    @Test
    public void writtenDataIsReadBackFromEpcAndUserBanks() {
        SimulatedRfidReader.addTag("544147310000000000000000", "", -50); // "TAG1" as ASCII in 12 bytes
        SimulatedRfidReader.addReader(READER);
        initialize();
        enable(30, 0, false);

        String epc = "3000BBBB0000000000000002";
        // Arguments are tag id, data, bank, format and a last value: bank 1 is the EPC bank and
        // bank 3 the user bank; format 1 treats ids and data as hex.
        assertEquals("true", host.call("rfid_writeTag", T2, epc, 1, 1, 1));
        assertEquals(epc, read(epc, 1, 1));
        assertEquals("true", host.call("rfid_writeTag", epc, "ABCD1234", 3, 1, 1));
        // A user-bank read returns 128 hex digits, so the written 8 digits come back followed by
        // 120 zeros.
        assertEquals("ABCD1234" + "0".repeat(120), read(epc, 3, 1));

        // In ASCII the tag id and the data are text; the read gives the stored hex.
        assertEquals("true", host.call("rfid_writeTag", "TAG1", "TAG2", 1, 0, 0));
        assertEquals("544147320000000000000000", read("TAG2", 1, 0));
        assertEquals("true", host.call("rfid_writeTag", "TAG2", "hi", 3, 0, 0));
        // "hi" is stored as 6869 and padded with 124 zeros to the same 128 digits.
        assertEquals("6869" + "0".repeat(124), read("TAG2", 3, 0));

        // No tag has id TAG9, so the write reports "false". TAG1 was renamed to TAG2 above, so
        // reading TAG1 gives an empty string.
        assertEquals("false", host.call("rfid_writeTag", "TAG9", "hi", 3, 0, 0));
        assertEquals("", read("TAG1", 1, 0));
    }

    @Test
    public void powerPicksTheMatchingIndexAndTheMaskLocatesOneTag() throws Exception {
        SimulatedRfidReader.addReader(READER);
        initialize();
        enable(30, 0, false);
        SimulatedRfidReader.setPowerTable(new int[] {100, 200, 300});
        // Against the table {100, 200, 300}, 20 lands on index 1 (value 200), 5 falls to the
        // lowest index 0 and 40 to the last index 2.
        assertEquals(1, powerIndexAfterScan(20));
        assertEquals(0, powerIndexAfterScan(5));
        assertEquals(2, powerIndexAfterScan(40));

        host.clearEvents();
        // The mask "3000AAAA" matches only T2. Located events carry the mask as data rather than
        // the full EPC.
        host.call("rfid_setTagMask", "3000AAAA", 1);
        SimulatedRfidReader.pressTrigger();
        SimulatedRfidReader.addTag(T2, "", -30); // moved closer
        List<JSONObject> located = host.events("rfid");
        assertEquals(2, located.size());
        assertEquals("3000AAAA", located.get(0).getString("data"));
        // The tag at -60 reports 40; after moving to -30 it reports 70, so a closer tag gives a
        // larger value.
        assertEquals(40, located.get(0).getInt("rssi"));
        assertEquals(70, located.get(1).getInt("rssi"));
    }

    @Test
    public void pauseDisconnectsResumeReconnectsWithTheSettingsAndDestroyShutsDown() throws Exception {
        SimulatedRfidReader.addReader(READER);
        initialize();
        enable(27, 0, false);
        host.clearEvents();
        // Pausing must disconnect the reader and send a disconnected event.
        host.controller.pause();
        assertFalse(host.awaitEvent("rfid_peripheral").getBoolean("connected"));
        assertFalse(SimulatedRfidReader.reader(READER).isConnected());

        host.controller.resume();
        idle();
        host.awaitEvent("rfid_peripheral", e -> e.optBoolean("connected"));
        SimulatedRfidReader.pressTrigger();
        assertEquals(List.of(T1, T2), tagIds());
        // Resume reconnects and reapplies the power of 27 given to enable before the pause.
        assertEquals(27, SimulatedRfidReader.transmitPowerIndex(READER));
        SimulatedRfidReader.releaseTrigger();

        host.clearEvents();
        host.controller.destroy();
        assertFalse(SimulatedRfidReader.reader(READER).isConnected());
        assertTrue(host.events().isEmpty()); // the message callback is dropped first
    }

    @Test
    public void readerThatAppearsLaterBecomesThePeripheralAndReconnectsAfterALostLink() {
        assertEquals("false", host.call("isRfidScannerEnabled"));
        // No reader existed at start, so no initialize was made; appearing alone must connect it
        // and show the toast.
        SimulatedRfidReader.appear(READER);
        host.pause(20);
        assertEquals("RFID reader connected", ShadowToast.getTextOfLatestToast());
        host.awaitEvent("rfid_peripheral", e -> e.optBoolean("connected"));
        assertEquals("true", enable(30, 0, false));

        host.clearEvents();
        SimulatedRfidReader.simulateDisconnection();
        assertFalse(host.awaitEvent("rfid_peripheral").optBoolean("connected"));
        // After a lost link enable reconnects first and only then applies the settings, so it
        // still returns "true".
        assertEquals("true", enable(30, 0, false)); // reconnects first
        assertTrue(SimulatedRfidReader.reader(READER).isConnected());
        SimulatedRfidReader.pressTrigger();
        assertEquals(List.of(T1, T2), tagIds());

        SimulatedRfidReader.disappear(READER);
        host.pause(20);
        assertEquals("RFID Reader connection was lost.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enableWithoutReaderIsKeptUntilAScanFindsOneAndDisableClearsIt() {
        // Without a reader enable returns "false", but the settings stay pending; the reader found
        // later scans with power 27.
        assertEquals("false", enable(27, 0, false));
        SimulatedRfidReader.addReader(READER);
        initialize();
        SimulatedRfidReader.pressTrigger();
        assertEquals(List.of(T1, T2), tagIds());
        assertEquals(27, SimulatedRfidReader.transmitPowerIndex(READER));
        SimulatedRfidReader.releaseTrigger();

        host.controller.pause(); // keeps the settings as pending
        // While paused no reader is connected, so disable returns "false". It still clears the
        // pending settings, so after resume the trigger yields no events.
        assertEquals("false", host.call("rfid_disable"));
        host.controller.resume();
        idle();
        assertTrue(SimulatedRfidReader.reader(READER).isConnected());
        host.clearEvents();
        SimulatedRfidReader.pressTrigger();
        assertTrue(host.events().isEmpty());
    }

    private String enable(int power, int scanStop, boolean allBanks) {
        // Passes power, scan stop and the all-banks flag; the other three values are the same for
        // every test.
        return host.call("rfid_enable", power, 12, 64, scanStop, 1, allBanks);
    }

    private String read(String tag, int bank, int format) {
        // Upper-cased so results compare with the upper-case hex that the tests expect.
        return host.result(host.exec("rfid_readTag", tag, bank, format)).getStrMessage().toUpperCase();
    }

    private int powerIndexAfterScan(int power) {
        host.call("rfid_setPower", power);
        // Toggles a scan on and off so that the set power has been applied before the reader's
        // power index is read.
        host.call("rfid_toggleScan");
        host.call("rfid_toggleScan");
        return SimulatedRfidReader.transmitPowerIndex(READER);
    }

    private List<String> tagIds() {
        // The "data" field of each "rfid" event, in arrival order.
        return host.events("rfid").stream().map(e -> e.optString("data")).collect(Collectors.toList());
    }

    private void initialize() {
        host.call("initialize");
        idle();
    }

    /** Runs the main looper until Cordova's thread pool has had nothing running for a while. */
    private void idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) host.cordova.getThreadPool();
        // Needs five consecutive 10 ms polls with no active task, capped at 500 polls (about 5 s).
        // Unlike the barcode test, queued tasks are not counted.
        for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
            host.pause(10);
            quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }
}
