/*
 * Runs one scenario end to end on a simulated Zebra RFID reader and scanner, printing every reply
 * and event instead of asserting. Simulated devices and Bluetooth permissions are set up before
 * the host is built, and params are sent before initialize. Each show call waits for a reply and
 * then prints the events that arrived since the last print.
 */
package com.midanor.tracerplus.plugin.device;

import com.zebra.rfid.api3.SimulatedRfidReader;
import com.zebra.scannercontrol.SimulatedScanner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the plug-in in Cordova with simulated devices and prints each result and event that
 * reaches JavaScript. Run it with: mvn test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private CordovaHost host;
    /**
     * Count of events already printed; events() keeps recording order and nothing is cleared here,
     * so each event prints once.
     */
    private int printed = 0;

    @Test
    public void run() throws Exception {
        CordovaHost.resetSimulatedDevices();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
        SimulatedRfidReader.addReader("RFD8500-SIM");
        SimulatedRfidReader.addTag("E20000000000000000000001", "48656C6C6F", -45);
        SimulatedRfidReader.addTag("E20000000000000000000002", "", -60);
        SimulatedScanner.addScanner(1, "CS4070-SIM", true);

        host = new CordovaHost();
        show("registerMsgCallback", host.msgCallbackId);
        show("setPeripheralParams", host.exec("setPeripheralParams",
                new JSONArray("[{type:1, enabled:true, autoconnect:true}, {type:2, enabled:true, autoconnect:true}]")));
        show("initialize", host.exec("initialize"));
        host.pause(500);
        // Power 30, 12 EPC bytes, 64 user bytes, scan stop 0, session 1, all banks off.
        show("rfid_enable", host.exec("rfid_enable", 30, 12, 64, 0, 1, false));
        SimulatedRfidReader.pressTrigger();
        SimulatedRfidReader.releaseTrigger();
        // Writes ABCD to bank 3, the user bank, in hex format; the read that follows reads the
        // same bank back.
        show("rfid_writeTag", host.exec("rfid_writeTag", "E20000000000000000000001", "ABCD", 3, 1, 1));
        show("rfid_readTag", host.exec("rfid_readTag", "E20000000000000000000001", 3, 1));
        show("enableBarcodeScanner", host.exec("enableBarcodeScanner"));
        SimulatedScanner.scan(1, "0123456789", 3);
        // The pause lets the scan's event arrive before the last print.
        host.pause(200);
        printEvents();
        host.close();
    }

    private void show(String action, String callbackId) {
        System.out.println("reply to " + action + ": " + host.result(callbackId).getMessage());
        printEvents();
    }

    private void printEvents() {
        java.util.List<org.json.JSONObject> events = host.events();
        for (; printed < events.size(); printed++)
            System.out.println("event: " + events.get(printed));
    }
}
