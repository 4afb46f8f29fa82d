/*
 * Robolectric tests that drive the plug-in's Zebra barcode peripheral through a CordovaHost
 * against SimulatedScanner devices. Each test registers scanners, starts the host (granting the
 * Bluetooth permissions or not) and enables peripheral type 1 with autoconnect. It then calls
 * plug-in actions and checks the "barcode_peripheral" and "barcode" events together with the
 * simulator's session scanner. setUp resets the simulated devices and tearDown closes the host, so
 * no scanner or event carries over between tests.
 */
package com.midanor.tracerplus.plugin.device;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.zebra.scannercontrol.SimulatedScanner;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZebraBarcodeTest {
    /**
     * Event name under which connect and disconnect reports arrive; the helpers below read and
     * wait on it.
     */
    private static final String PERIPHERAL = "barcode_peripheral";
    private CordovaHost host;

    @Before
    public void setUp() {
        CordovaHost.resetSimulatedDevices();
    }

    @After
    public void tearDown() {
        if (host != null)
            host.close();
    }

    /**
     * Permissions must be granted before the host is built, because the resume that building
     * triggers already starts a discovery. idle() lets that discovery finish before type 1 is
     * enabled with autoconnect, so the test's own initialize is the first call that can connect.
     */
    private void start(boolean granted) throws Exception {
        if (granted)
            grant();
        host = new CordovaHost();
        idle();
        host.call("setPeripheralParams", new JSONArray("[{type:1, enabled:true, autoconnect:true}]"));
    }

    /** Waits until Cordova's pool has run every task (the discovery that the resume starts too). */
    private void idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) host.cordova.getThreadPool();
        long end = System.currentTimeMillis() + CordovaHost.TIMEOUT_MS;
        // The host pauses 10 ms after every poll. Two quiet polls in a row are needed, and a quiet
        // poll has no active task and every submitted task completed. A task queued between polls
        // makes getTaskCount exceed the completed count and resets quiet to 0. TIMEOUT_MS bounds
        // the wait even if the pool never settles.
        for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; host.pause(10))
            quiet = pool.getActiveCount() == 0 && pool.getCompletedTaskCount() == pool.getTaskCount() ? quiet + 1 : 0;
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
    }

    private void awaitConnected(String name) {
        // optBoolean and optString keep events that lack these fields from throwing; they just
        // fail the match.
        host.awaitEvent(PERIPHERAL, e -> e.optBoolean("connected") && name.equals(e.optString("name")));
    }

    private String pairingBarcode() {
        // The string payload of the action's result is either empty (before any scanner connected)
        // or Base64 PNG data.
        return host.result(host.exec("getPairingBarcodeZebra")).getStrMessage();
    }

    private JSONObject lastPeripheralEvent() {
        List<JSONObject> events = host.events(PERIPHERAL);
        // Throws IndexOutOfBoundsException when no peripheral event has been recorded yet.
        return events.get(events.size() - 1);
    }

    @Test
    public void initializeConnectsRfdScannerFirstAndScansUntilDisabled() throws Exception {
        // The CS4070 is registered first, yet the RFD8500 (id 2) must be chosen; the session id
        // below checks this.
        SimulatedScanner.addScanner(1, "CS4070", false);
        SimulatedScanner.addScanner(2, "RFD8500", false);
        start(true);
        host.call("initialize");
        awaitConnected("RFD8500");
        assertEquals(2, SimulatedScanner.getSessionScannerId());
        assertTrue(SimulatedScanner.isAutoReestablishEnabled(2));

        assertTrue(SimulatedScanner.scan(2, "0123456789", 3));
        JSONObject barcode = host.events("barcode").get(0);
        assertEquals("0123456789", barcode.getString("data"));
        assertEquals("3", barcode.getString("type"));
        assertEquals("SYMBOL", barcode.getString("devicetype"));

        // The "lost" scan returns false while disabled and produces no event, which is why exactly
        // two barcode events remain.
        assertEquals("true", host.call("disableBarcodeScanner"));
        assertFalse(SimulatedScanner.scan(2, "lost", 3));
        assertEquals("true", host.call("enableBarcodeScanner"));
        assertTrue(SimulatedScanner.scan(2, "again", 3));
        List<JSONObject> barcodes = host.events("barcode");
        assertEquals(2, barcodes.size());
        assertEquals("again", barcodes.get(1).getString("data"));
    }

    @Test
    public void discoveryFindsNoneWithoutPermissionsOrWhileDisabled() throws Exception {
        SimulatedScanner.addScanner(1, "RFD8500", false);
        start(false);
        // Kept so that the request made by initialize can be told apart from any request made
        // during resume.
        PermissionsRequest atResume = shadowOf(host.activity).getLastRequestedPermission();
        host.call("initialize");
        idle();
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertNotSame(atResume, request);
        assertArrayEquals(new String[] { BLUETOOTH_CONNECT, BLUETOOTH_SCAN }, request.requestedPermissions);
        assertNull(host.device().getDevicePeripheralBarcode());

        grant();
        // Permissions are now granted, so only the disable flag keeps discovery from finding the
        // reader: session id stays -1 and no peripheral event is sent.
        host.call("setDisableBTPeripheralBarcode", true);
        host.call("initialize");
        idle();
        assertNull(host.device().getDevicePeripheralBarcode());
        assertEquals(-1, SimulatedScanner.getSessionScannerId());
        assertEquals(0, host.events(PERIPHERAL).size());

        host.call("setDisableBTPeripheralBarcode", false);
        host.call("initialize");
        awaitConnected("RFD8500");
    }

    @Test
    public void pairingBarcodeIsA250x50Png() throws Exception {
        SimulatedScanner.addScanner(1, "RFD8500", false);
        start(true);
        // Before initialize no scanner is connected and the pairing barcode is an empty string.
        assertEquals("", pairingBarcode());
        host.call("initialize");
        awaitConnected("RFD8500");

        byte[] png = Base64.decode(pairingBarcode(), Base64.DEFAULT);
        // Packs the first four bytes big-endian and compares them with the start of the standard
        // PNG file signature.
        assertEquals(0x89504E47, (png[0] & 0xFF) << 24 | (png[1] & 0xFF) << 16 | (png[2] & 0xFF) << 8 | png[3] & 0xFF);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(250, image.getWidth());
        assertEquals(50, image.getHeight());
        int black = 0;
        // Counts black pixels along the middle row (y = 25). Some but not all of them must be
        // black, and the left edge must stay white.
        for (int x = 0; x < 250; x++)
            if (image.getPixel(x, 25) == Color.BLACK)
                black++;
        assertTrue("bars drawn: " + black, black > 0 && black < 250);
        assertEquals(Color.WHITE, image.getPixel(0, 25));
    }

    @Test
    public void reconnectTriesLastConnectedScannerBeforeRfd() throws Exception {
        SimulatedScanner.addScanner(1, "CS4070", false);
        start(true);
        host.call("initialize");
        awaitConnected("CS4070");

        // The RFD8500 appears only after the CS4070 connected; reconnecting must still pick the
        // last connected scanner, id 1.
        SimulatedScanner.addScanner(2, "RFD8500", false);
        host.call("reconnectPeripherals");
        assertEquals(1, SimulatedScanner.getSessionScannerId());
        JSONObject last = lastPeripheralEvent();
        assertTrue(last.getBoolean("connected"));
        assertEquals("CS4070", last.getString("name"));
    }

    @Test
    public void activeScannerThatAppearsLaterConnectsByItself() throws Exception {
        SimulatedScanner.addScanner(1, "CS4070", false);
        start(true);
        host.call("initialize");
        awaitConnected("CS4070");

        // Removing the connected scanner must emit a disconnected event.
        assertTrue(SimulatedScanner.removeScanner(1));
        assertFalse(lastPeripheralEvent().getBoolean("connected"));
        // Added with the flag false, this scanner stays unconnected (session -1). The flag-true
        // DS3678 added next connects without any plug-in call.
        SimulatedScanner.addScanner(2, "DS2278", false);
        assertEquals(-1, SimulatedScanner.getSessionScannerId());
        SimulatedScanner.addScanner(3, "DS3678", true);
        assertEquals(3, SimulatedScanner.getSessionScannerId());
        assertEquals("DS3678", lastPeripheralEvent().getString("name"));
        assertTrue(SimulatedScanner.scan(3, "later", 3));
    }
}
