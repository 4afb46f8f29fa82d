/*
 * Checks plug-in behaviour that needs no simulated reader, each test on a fresh Cordova host: the
 * message callback, refused actions, peripheral-param lookup, the keep-screen-on flag, connectable
 * names, the symbology and reader-param lists, and values kept by TPDeviceMgr. Actions go in
 * through exec or call, which wait for the reply, and the tests then read events, the activity's
 * window or the PTS_Device the plug-in holds.
 */
package com.midanor.tracerplus.plugin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.midanor.tracerplus.barcode.PTS_Symbology;
import com.midanor.tracerplus.barcode.readerparams.PTS_ReaderParams;
import com.midanor.tracerplus.licensing.TPDeviceMgr;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral.ePTS_PeripheralType;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PTS_DevicePluginTest {
    private CordovaHost host;

    @Before
    public void setUp() {
        // Devices are cleared before the host is built, because building it already loads the
        // plug-in and registers the message callback.
        CordovaHost.resetSimulatedDevices();
        host = new CordovaHost();
    }

    @After
    public void tearDown() {
        // Pausing, stopping and destroying the activity ends its lifecycle, so the next test's
        // host starts afresh.
        host.close();
    }

    @Test
    public void registeredCallbackIsKeptAndGetsEveryEvent() throws Exception {
        // The constructor's registerMsgCallback reply is the first result under that id; NO_RESULT
        // with keep-callback set leaves the JavaScript callback open for later events.
        PluginResult registered = host.result(host.msgCallbackId);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), registered.getStatus());
        assertTrue(registered.getKeepCallback());

        // sendJavascript is static, so it reaches the registered callback without going through
        // the device; events() splits the array form, so each event is counted once.
        PTS_Device.sendJavascript(new JSONObject().put("event", "first"));
        PTS_Device.sendJavascript(new JSONArray().put(new JSONObject().put("event", "second")));

        assertEquals(1, host.events("first").size());
        assertEquals(1, host.events("second").size());
    }

    @Test
    public void unknownActionIsRefused() {
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.result(host.exec("noSuchAction")).getStatus());
    }

    @Test
    public void peripheralParamsLookupTakesFirstMatchAndStopsAtMalformedEntry() throws Exception {
        // org.json accepts the unquoted keys and single quotes; with two type-2 entries the lookup
        // returns the first, and TSL, absent from the list, gives null.
        host.call("setPeripheralParams", new JSONArray("[{type:2, name:'first'}, {type:2, name:'second'}, {type:1}]"));
        PTS_Device device = host.device();
        assertEquals("first", device.getJsonPropertiesForDeviceType(ePTS_PeripheralType.ZebraRFIDScanner).getString("name"));
        assertNull(device.getJsonPropertiesForDeviceType(ePTS_PeripheralType.TSL));

        // The entry without a type ends the lookup, so the {type:1} entry after it is not
        // returned.
        host.call("setPeripheralParams", new JSONArray("[{name:'no type'}, {type:1}]"));
        assertNull(device.getJsonPropertiesForDeviceType(ePTS_PeripheralType.ZebraBTScanner));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        host.call("keepScreenOn", true);
        // The pause idles the main looper, so any change the action posted there is applied before
        // the flags are read.
        host.pause(20);
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        host.call("keepScreenOn", false);
        host.pause(20);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void peripheralIsConnectableOnlyByItsExactName() {
        // A name counts only after addPeripheralToLookFor, and the match is case-sensitive:
        // rfd8500 stays false.
        assertEquals("false", host.call("getIsPeripheralConnectable", "RFD8500"));
        host.call("addPeripheralToLookFor", "RFD8500");
        assertEquals("true", host.call("getIsPeripheralConnectable", "RFD8500"));
        assertEquals("false", host.call("getIsPeripheralConnectable", "rfd8500"));
    }

    @Test
    public void symbologyAndReaderParamListsGiveTheFirstOfATypeAndIgnoreNull() {
        PTS_Device device = host.device();
        PTS_Symbology code128 = new PTS_Symbology();
        code128.Symbology = PTS_Symbology.ePTS_Symbology.Code128;
        PTS_Symbology laterCode128 = new PTS_Symbology();
        laterCode128.Symbology = PTS_Symbology.ePTS_Symbology.Code128;
        // Null entries are skipped, and of two entries with the same type the earlier is returned,
        // checked by identity with assertSame.
        device.addSymbology(null);
        device.addSymbology(code128);
        device.addSymbology(laterCode128);
        assertSame(code128, device.getSymbologyForType(PTS_Symbology.ePTS_Symbology.Code128));
        assertNull(device.getSymbologyForType(PTS_Symbology.ePTS_Symbology.QRCode));

        PTS_ReaderParams tsl = new PTS_ReaderParams();
        tsl.BarcodeReaderType = PTS_ReaderParams.ePTS_BarcodeScannerType.TSL;
        PTS_ReaderParams laterTsl = new PTS_ReaderParams();
        laterTsl.BarcodeReaderType = PTS_ReaderParams.ePTS_BarcodeScannerType.TSL;
        device.addBcReaderParams(null);
        device.addBcReaderParams(tsl);
        device.addBcReaderParams(laterTsl);
        assertSame(tsl, device.getBcParamsForType(PTS_ReaderParams.ePTS_BarcodeScannerType.TSL));
        device.clearBcReaderParams();
        assertNull(device.getBcParamsForType(PTS_ReaderParams.ePTS_BarcodeScannerType.TSL));
    }

    @Test
    public void deviceManagerValueOutlivesItsInstance() {
        // Each TPDeviceMgr is new, so the value is kept outside the instance: an unsaved key reads
        // as an empty string, and the second save replaces the first.
        assertEquals("", new TPDeviceMgr(host.cordova).getPeripheralConnectedId("peripheral_tsl"));
        new TPDeviceMgr(host.cordova).saveUsedPeripheral("peripheral_tsl", "1000001");
        new TPDeviceMgr(host.cordova).saveUsedPeripheral("peripheral_tsl", "1000002");
        assertEquals("1000002", new TPDeviceMgr(host.cordova).getPeripheralConnectedId("peripheral_tsl"));
        assertFalse(new TPDeviceMgr(host.cordova).getPeripheralConnectedId("other").length() > 0);
    }
}
