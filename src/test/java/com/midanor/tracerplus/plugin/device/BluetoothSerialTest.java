/*
 * Exercises Bluetooth classic connect, pair, read, write and scanner-mode paths of the plug-in
 * against Robolectric's shadow devices and RFCOMM socket. The test drives the remote end itself.
 * deviceSends feeds bytes that the plug-in reads, deviceReceived drains what the plug-in wrote,
 * and connectionEvents lists the connected flags sent for the test MAC. The tests check bonding
 * before connecting and which calls open or close a connection. They also check how delimited
 * reads cut text and when each incoming line becomes a barcode event.
 */
package com.midanor.tracerplus.plugin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_BTPrinter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bluetooth printers and serial devices on Android's own Bluetooth (Robolectric's shadows). The
 * shadows give every device one shared RFCOMM socket, which cannot reopen once closed, so each
 * test opens at most one connection, unless it drops the shared socket for the next device.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSerialTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private CordovaHost host;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        CordovaHost.resetSimulatedDevices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        host = new CordovaHost();
        // Created before any plug-in call, so the test keeps a handle on the shadows' shared
        // socket that the plug-in's connection to MAC will use.
        socket = device(MAC).createRfcommSocketToServiceRecord(PTS_DevicePeripheral_BTPrinter.UUID_SERIAL_PORT);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    private ShadowBluetoothSocket shadowSocket() {
        return shadowOf(socket);
    }

    private void deviceSends(String text) throws Exception {
        shadowSocket().getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
    }

    private String deviceReceived() throws Exception {
        // Reads exactly the bytes available, which is everything the plug-in has written so far.
        byte[] bytes = new byte[shadowSocket().getOutputStreamSink().available()];
        shadowSocket().getOutputStreamSink().read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private String read(Object... args) {
        // The five arguments are the start delimiter, the end delimiter, two counts and a wait;
        // host.result gives the reply's message text.
        return host.result(host.exec("readFromBluetooth", MAC, args[0], args[1], args[2], args[3], args[4])).getStrMessage();
    }

    /** The bt_connected values of the connection events (not the connecting ones), in order. */
    private List<Boolean> connectionEvents() {
        List<Boolean> states = new ArrayList<>();
        // Events marked as connecting are skipped, so each connection adds one true and each close
        // adds one false.
        for (JSONObject event : host.events())
            if (MAC.equals(event.optString(PTS_Device.JSON_PROP_BT_MACADDRESS)) && !event.optBoolean(PTS_Device.JSON_PROP_BT_CONNECTING))
                states.add(event.optBoolean(PTS_Device.JSON_PROP_BT_CONNECTED));
        return states;
    }

    @Test
    public void connectBondsThenConnectsUnlessPairOnlyAndDisconnectWithoutMacCloses() throws Exception {
        // With this set, a bond request on the device succeeds.
        shadowOf(device(MAC)).setCreatedBond(true);

        // pair only: the unbonded device (the MAC as given, without separators) is bonded, not connected
        host.call("connectToBluetooth", "001122aabbcc", "Printer", true, false);
        assertEquals(BluetoothDevice.BOND_BONDED, device(MAC).getBondState());
        assertFalse(socket.isConnected());
        assertEquals(List.of(), connectionEvents());

        // This time the MAC has separators and lower-case letters, and it still reaches the same
        // device; without pair-only, the connection opens.
        host.call("connectToBluetooth", "00:11:22:aa:bb:cc", "Printer", false, false);
        assertTrue(socket.isConnected());
        assertEquals(List.of(true), connectionEvents());
        // The connecting event, which the list above leaves out, carries the name passed to
        // connectToBluetooth.
        JSONObject connecting = host.awaitEvent("", e -> e.optBoolean(PTS_Device.JSON_PROP_BT_CONNECTING));
        assertEquals("Printer", connecting.getString(PTS_Device.JSON_PROP_NAME));

        host.call("disconnectFromBluetooth");
        assertFalse(socket.isConnected());
        assertEquals(List.of(true, false), connectionEvents());
    }

    @Test
    public void secondConnectWhileBondingIsIgnoredAndTheBondEndConnects() throws Exception {
        shadowOf(device(MAC)).setBondState(BluetoothDevice.BOND_BONDING);
        String other = "00:11:22:33:44:55";
        shadowOf(device(other)).setCreatedBond(true);

        host.call("connectToBluetooth", MAC, "Printer", false, false);
        // Sent while MAC is still bonding: the second connect starts no bond, so the other device
        // stays BOND_NONE.
        host.call("connectToBluetooth", other, "Other", false, false);
        assertEquals(BluetoothDevice.BOND_NONE, device(other).getBondState());
        assertFalse(socket.isConnected());

        shadowOf(device(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
        // The bond-state broadcast is what lets the waiting connect to MAC go ahead.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(MAC))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        host.awaitEvent("", e -> e.optBoolean(PTS_Device.JSON_PROP_BT_CONNECTED));
        assertTrue(socket.isConnected());
        assertFalse(host.device().getBTPrinterPeripheral().getIsBonding());
    }

    @Test
    public void readReturnsDelimitedTextAndLeavesTheConnectionOpenForWritesUntilDisconnect() throws Exception {
        // No connect call comes first; the read opens the connection itself.
        deviceSends("noise<S>0123456789<E>tail<S>abc<E>");
        // The text between the first <S> and <E> is 0123456789. Skipping 2 characters and taking 5
        // leaves 23456, and the leftover "tail" before the next <S> is never returned.
        assertEquals("23456", read("<S>", "<E>", 2, 5, 2));
        // Counts of 0 and 0 return the whole text between the next pair of delimiters.
        assertEquals("abc", read("<S>", "<E>", 0, 0, 2));
        assertTrue(socket.isConnected());

        deviceSends("<S>no end");
        long start = System.currentTimeMillis();
        assertEquals("", read("<S>", "<E>", 0, 0, 1));
        // Without an end delimiter the read gives "", but only after waiting at least 1000 ms for
        // a wait value of 1.
        assertTrue(System.currentTimeMillis() - start >= 1000);

        // The write uses the connection the reads left open, so it stays open afterwards.
        host.call("writeToBluetooth", MAC, "PRINT 1\r\n");
        assertEquals("PRINT 1\r\n", deviceReceived());
        assertTrue(socket.isConnected());

        host.call("disconnectFromBluetooth", MAC);
        assertFalse(socket.isConnected());
        // A single true/false pair shows that the reads and the write all shared one connection.
        assertEquals(List.of(true, false), connectionEvents());
    }

    @Test
    public void writeOpensSendsAndClosesItsOwnConnection() throws Exception {
        host.call("writeToBluetooth", MAC, "^XA^FDhello^FS^XZ");
        assertEquals("^XA^FDhello^FS^XZ", deviceReceived());
        // Without an open connection, the write opens one and closes it again, adding one true and
        // one false.
        assertFalse(socket.isConnected());
        assertEquals(List.of(true, false), connectionEvents());
    }

    @Test
    public void scannerModeSendsEachLineAsBarcodeUntilASwitchToAPrinter() throws Exception {
        shadowOf(device(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
        host.call("connectToBluetooth", MAC, "Scanner", false, true);
        // Lines ended by "\r\n" and by a lone "\r" each become one barcode event.
        deviceSends("12345\r\n");
        deviceSends("ABC-9\r");
        // Waiting for the second line's event makes sure both events are in before they are
        // counted.
        host.awaitEvent(PTS_Device.JSON_PROP_EVENTTYPE_BARCODE, e -> e.optString("data").equals("ABC-9"));
        List<JSONObject> barcodes = host.events(PTS_Device.JSON_PROP_EVENTTYPE_BARCODE);
        assertEquals(2, barcodes.size());
        assertEquals("12345", barcodes.get(0).getString(PTS_Device.JSON_PROP_EVENTDATA));
        assertEquals(PTS_DevicePeripheral_BTPrinter.JSON_PROP_DEVICETYPE_PERIPHERAL_BTSERIAL,
                barcodes.get(0).getString(PTS_Device.JSON_PROP_DEVICETYPE));

        // switch to a printer without scanner mode: the scanner's close is reported as its own
        String printer = "00:11:22:33:44:55";
        shadowOf(device(printer)).setBondState(BluetoothDevice.BOND_BONDED);
        // Clears the shadows' shared socket, so the printer gets a new socket instead of the
        // scanner's closed one.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket printerSocket = device(printer).createRfcommSocketToServiceRecord(PTS_DevicePeripheral_BTPrinter.UUID_SERIAL_PORT);
        // Connecting to another device closes the scanner's connection first, as the next two
        // assertions show.
        host.call("connectToBluetooth", printer, "Printer", false, false);
        shadowOf(printerSocket).getInputStreamFeeder().write("PRINTER-READY\r\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(socket.isConnected());
        assertEquals(List.of(true, false), connectionEvents());
        // The close event is matched by connected being present and false, and by not being a
        // connecting event.
        JSONObject closed = host.awaitEvent("", e -> e.has(PTS_Device.JSON_PROP_BT_CONNECTED) && !e.optBoolean(PTS_Device.JSON_PROP_BT_CONNECTED)
                && !e.optBoolean(PTS_Device.JSON_PROP_BT_CONNECTING));
        assertEquals("Scanner", closed.getString(PTS_Device.JSON_PROP_NAME));

        // the printer's line is whole for a read, and is no barcode
        assertEquals("PRINTER-READY", host.result(host.exec("readFromBluetooth", printer, "", "\r\n", 0, 0, 2)).getStrMessage());
        // The printer is not in scanner mode, so its line produces no barcode event and the count
        // stays at 2.
        assertEquals(2, host.events(PTS_Device.JSON_PROP_EVENTTYPE_BARCODE).size());
    }
}
