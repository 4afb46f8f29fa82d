/*
 * Drives the plug-in through CordovaHost calls against simulated Alien and MicroSensys readers,
 * then checks the replies and the events it sends back. Each test starts from reset simulators and
 * a fresh host, and closes the host afterwards. Before checking anything, each test waits with
 * idle() until Cordova's thread pool has gone quiet. The Alien tests share alien(), which loads
 * two tags, initializes and enables RFID with a chosen scan-stop value and all-banks flag. The
 * MicroSensys tests instead bond a named Bluetooth device and pass peripheral parameters before
 * each initialize.
 */
package com.midanor.tracerplus.plugin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.alien.rfid.Session;
import com.alien.rfid.SimulatedAlienReader;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_AlienRFID;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_MicroSensysRfid;

import de.microsensys.functions.SimulatedMicroSensysReader;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Alien and MicroSensys readers through the plug-in. Each MicroSensys reader found starts a scan
 * thread that polls until its peripheral shuts down; the MicroSensys tests run last (names sort
 * after "alien").
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlienMicroSensysTest {
    /**
     * Two tags that differ only in their last digit, so each assertion on "data" shows which tag
     * produced an event.
     */
    private static final String EPC_A = "300833B2DDD9014000000001", EPC_B = "300833B2DDD9014000000002";
    private static final String USER_A = "11112222333344445555666677778888";
    private static final String UID = "E0040150ABCD1234";
    private CordovaHost host;

    @Before
    public void setUp() {
        // Reset before the host is built, so tags, sessions and connection state left by an
        // earlier test never reach this host's initialize.
        CordovaHost.resetSimulatedDevices();
        host = new CordovaHost();
        idle(); // the rescan that MainActivity's resume starts has ended
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Attaches the Alien reader with two tags (16-byte user banks) and initializes; user byte count 16. */
    private void alien(int scanStop, boolean allBanks) {
        // The reader must be attached before initialize, because initialize is where the plug-in
        // looks for an RFID peripheral.
        SimulatedAlienReader.attach();
        SimulatedAlienReader.putTag(EPC_A, USER_A, -55.7);
        SimulatedAlienReader.putTag(EPC_B, "00000000000000000000000000000000", -70);
        host.call("initialize");
        idle();
        assertTrue(host.device().getDevicePeripheralRfid() instanceof PTS_DevicePeripheral_AlienRFID);
        // The scanStop argument picks the scan mode in these tests: 1 gives a single read that
        // sends one tag, and 0 gives a scan that runs until toggled off.
        assertEquals("true", host.call("rfid_enable", 30, 12, 16, scanStop, 1, allBanks));
    }

    /** Runs the main looper until Cordova's thread pool has had nothing running for a while. */
    private void idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) host.cordova.getThreadPool();
        // The loop needs 5 quiet checks in a row, each about 10 ms apart, so it waits at least
        // about 50 ms. It gives up after 500 checks, roughly 5 s, even if the pool never settles.
        for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
            host.pause(10);
            // Any active task resets the count, so a task that starts between checks delays the
            // exit rather than being missed.
            quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }

    /** rfid_readTag's reply (the data read, hex), unquoted. */
    private String read(String sTag, int nBank) throws Exception {
        // The reply is a JSON string literal. Wrapping it in brackets makes it one array element,
        // and getString(0) returns it without quotes; a failed read gives "".
        return new JSONArray("[" + host.call("rfid_readTag", sTag, nBank, 1) + "]").getString(0);
    }

    private List<JSONObject> tags() {
        return host.events(PTS_Device.JSON_PROP_EVENTTYPE_RFID);
    }

    @Test
    public void alienIsFoundAndASingleReadSendsOneTagWithItsUserMemory() throws Exception {
        alien(1, false);
        assertTrue(SimulatedAlienReader.isOpen());

        host.call("rfid_toggleScan");
        host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERPRESS);
        JSONObject tag = host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_RFID);
        assertEquals(EPC_A, tag.getString("data"));
        assertEquals("ALIEN", tag.getString("devicetype"));
        assertEquals(USER_A, tag.getString("usermembank"));
        assertEquals(73, tag.getInt("rssi")); // -55.7 + 100 -> 44, of the max 60
        host.pause(100);
        // Both tags are in the field, yet the single read sends only one event, even after 100 ms
        // more.
        assertEquals(1, tags().size());
        assertFalse(SimulatedAlienReader.isInventoryRunning());
    }

    @Test
    public void alienContinuousScanSendsTagsUntilToggledOff() throws Exception {
        alien(0, false);
        host.call("rfid_toggleScan");
        // Waiting for EPC_B in particular, not just any tag, shows the continuous scan reports
        // both tags.
        host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_RFID, e -> EPC_B.equals(e.optString("data")));
        assertTrue(SimulatedAlienReader.isInventoryRunning());

        // A key press while the inventory runs: its tags still arrive.
        host.device().getDevicePeripheralRfid().handleHardwareKeyDown(0);
        // The events are cleared first, so the next awaited tag must come from after the key
        // press.
        host.clearEvents();
        host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_RFID);

        host.call("rfid_toggleScan");
        host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
        assertFalse(SimulatedAlienReader.isInventoryRunning());
        int nSent = tags().size();
        // The count stays the same for another 150 ms, which shows no tag arrives after the scan
        // is toggled off.
        host.pause(150);
        assertEquals(nSent, tags().size());
    }

    @Test
    public void alienAllBanksScanSendsUserMemoryUntilToggledOff() throws Exception {
        alien(0, true);
        host.call("rfid_toggleScan");
        JSONObject tag = host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_RFID);
        assertEquals(EPC_A, tag.getString("data"));
        assertEquals(USER_A, tag.getString("usermembank"));
        assertEquals(73, tag.getInt("rssi"));

        host.call("rfid_toggleScan");
        // The 50 ms pause lets events already in flight arrive before the count is taken.
        host.pause(50);
        int nSent = tags().size();
        host.pause(150);
        assertEquals(nSent, tags().size());
    }

    @Test
    public void alienWritesAndReadsEpcAndUserBankButNotTid() throws Exception {
        alien(1, false);
        // user bank, ASCII: padded to the 16-byte user bank
        assertEquals("true", host.call("rfid_writeTag", EPC_B, "AB", 3, 1, 0));
        // The two-character write comes back as their two character codes followed by zeros to the
        // full 16 bytes. The test checks this both in the simulator and through rfid_readTag.
        assertEquals("41420000000000000000000000000000", SimulatedAlienReader.userMemory(EPC_B));
        assertEquals("41420000000000000000000000000000", read(EPC_B, 3));

        String sNewEpc = "ABCDEF012345678901234567";
        // Writing bank 1 replaces the EPC, so afterwards the tag answers to the new EPC and a read
        // under the old EPC gives "".
        assertEquals("true", host.call("rfid_writeTag", EPC_B, sNewEpc, 1, 1, 1));
        assertEquals(sNewEpc, read(sNewEpc, 1));
        assertEquals("", read(EPC_B, 1));

        // Bank 2 can be neither read ("") nor written ("false").
        assertEquals("", read(EPC_A, 2));
        assertEquals("false", host.call("rfid_writeTag", EPC_A, "1234", 2, 1, 1));
    }

    @Test
    public void alienPowerIsClampedWhenAScanStarts() {
        alien(1, false);
        // Each pair is {requested power, power the reader gets when the scan starts}. The results
        // 30 for 40 and 5 for 2 show clamping to the range 5 to 30, and 17 shows that an in-range
        // value passes through unchanged.
        int[][] cases = { { 40, 30 }, { 2, 5 }, { 17, 17 } };
        for (int[] c : cases) {
            host.call("rfid_setPower", c[0]);
            host.call("rfid_toggleScan");
            assertEquals(c[1], SimulatedAlienReader.getPower());
        }
    }

    @Test
    public void alienTagMaskRestartsTheScanOnTheMaskedTagInSessionZero() throws Exception {
        alien(0, false);
        host.call("rfid_toggleScan");
        host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_RFID, e -> EPC_A.equals(e.optString("data")));
        // Before any mask is set, the continuous scan runs in session S1.
        assertEquals(Session.S1, SimulatedAlienReader.getSession());

        // Setting the mask sends EPC_B to the reader as mask data and switches it to session S0.
        host.call("rfid_setTagMask", EPC_B, 1);
        assertEquals(EPC_B, SimulatedAlienReader.getMaskData());
        assertEquals(Session.S0, SimulatedAlienReader.getSession());
        host.clearEvents();
        host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_RFID);
        // After 150 ms more of scanning, every tag event since the mask was set must be EPC_B.
        host.pause(150);
        for (JSONObject tag : tags())
            assertEquals(EPC_B, tag.getString("data"));
        // Toggles off the scan the mask restarted.
        host.call("rfid_toggleScan");
    }

    private BluetoothDevice bond(String sName) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Every call uses the same address, so only the name given decides whether the plug-in
        // takes the device as a reader.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(sName);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        return device;
    }

    private void initialize(String sParams) throws Exception {
        // The parameters must be set before initialize, because initialize decides from them
        // whether a MicroSensys reader is used.
        host.call("setPeripheralParams", new JSONArray(sParams));
        host.call("initialize");
        idle();
    }

    @Test
    public void microSensysIsFoundOnlyWhenEnabledAndBondedAndScansReadsAndWrites() throws Exception {
        byte[] memory = new byte[16];
        Arrays.fill(memory, (byte) 0x7F);
        // The sensor values "21.5" and "40" come back later, joined by ';', as the user bank of an
        // all-banks scan.
        SimulatedMicroSensysReader.putTransponder(UID, memory, "21.5", "40");
        SimulatedMicroSensysReader.setPortName("iID PENsolid");
        // Each of the first three initialize calls is missing one condition and finds no
        // peripheral: first nothing is bonded, then the bonded name lacks "iid", then the reader
        // is disabled.
        initialize("[{type:3, enabled:true}]");
        assertNull(host.device().getDevicePeripheralRfid()); // no bonded reader

        bond("Headset");
        initialize("[{type:3, enabled:true}]");
        assertNull(host.device().getDevicePeripheralRfid()); // no "iid" in its name

        bond("iID PENsolid");
        initialize("[{type:3, enabled:false}]");
        assertNull(host.device().getDevicePeripheralRfid()); // disabled

        // With the UHF setting on, the reader is opened with protocol type 4 and interface type
        // 868. The isuhf test below sees 3 and 1356 instead.
        host.call("setMicroSensysRfid_IsUhf", true);
        initialize("[{type:3, enabled:true}]");
        assertTrue(host.device().getDevicePeripheralRfid() instanceof PTS_DevicePeripheral_MicroSensysRfid);
        assertEquals("iID PENsolid", host.device().getDevicePeripheralRfid().getName());
        assertEquals(4, SimulatedMicroSensysReader.getProtocolType());
        assertEquals(868, SimulatedMicroSensysReader.getInterfaceType());
        assertTrue(SimulatedMicroSensysReader.isConnected());

        // one transponder per scan with eTagRead: the UID, no signal strength
        assertEquals("true", host.call("rfid_enable", 30, 8, 8, 1, 1, false));
        host.call("rfid_toggleScan");
        JSONObject tag = host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_RFID);
        host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
        assertEquals(UID, tag.getString("data"));
        assertEquals("MICROSENSYS", tag.getString("devicetype"));
        // A MicroSensys tag event carries -1 as its rssi and has no usermembank unless all banks
        // are read.
        assertEquals(-1, tag.getInt("rssi"));
        assertFalse(tag.has("usermembank"));
        host.pause(50);
        assertEquals(1, tags().size());

        // all banks: the sensor values joined with ';'
        host.clearEvents();
        assertEquals("true", host.call("rfid_enable", 30, 8, 8, 1, 1, true));
        host.call("rfid_toggleScan");
        assertEquals("21.5;40", host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_RFID).getString("usermembank"));

        // the data is written as ASCII codes, padded to the 8-byte user bank
        assertEquals("true", host.call("rfid_writeTag", UID, "AB", 3, 1, 1));
        assertEquals("4142000000000000", read(UID, 3));
        // The write covers only the 8-byte user bank; byte 8 of the 16-byte memory still holds the
        // 0x7F fill.
        assertEquals(0x7F, SimulatedMicroSensysReader.memory(UID)[8]);

        SimulatedMicroSensysReader.setAvailable(false); // reader out of reach: the SDK's exceptions are caught
        assertEquals("false", host.call("rfid_writeTag", UID, "CD", 3, 1, 1));
        assertEquals("", read(UID, 3));
    }

    @Test
    public void microSensysIsuhfFalseOverridesTheUhfSetting() throws Exception {
        SimulatedMicroSensysReader.putTransponder(UID, new byte[8]);
        // "iid-reader" is found here just as "iID PENsolid" was above, so the name match does not
        // depend on case.
        bond("iid-reader");
        host.call("setMicroSensysRfid_IsUhf", true);
        initialize("[{type:3, enabled:true, isuhf:false}]");
        assertTrue(host.device().getDevicePeripheralRfid() instanceof PTS_DevicePeripheral_MicroSensysRfid);
        // isuhf:false in the parameters wins over the UHF setting of true made just before, giving
        // protocol 3 and interface 1356.
        assertEquals(3, SimulatedMicroSensysReader.getProtocolType());
        assertEquals(1356, SimulatedMicroSensysReader.getInterfaceType());
    }
}
