/*
 * Checks the plug-in's BLE device and beacon paths against Robolectric's shadow LE scanner and
 * GATT, without a reader simulator. Each test grants scan and connect permission, enables the
 * adapter and gets the scanner's shadow before the host is created. The device test uses this
 * order: the plug-in starts a filtered scan, the test hands it a scan result, and connect() plays
 * the device's side of the GATT link. Values then arrive through notify() and come back as
 * ble_uuid events. The beacon test builds raw advertising bytes with ad() and eddystone(), and
 * reads back one ble_beaconed event per frame.
 */
package com.midanor.tracerplus.plugin.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_BLE;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_BLE_Factory;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** BLE devices and beacons on Android's own LE scanner and GATT (Robolectric's shadows). */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * The service UUID the scan filters on and that the test GATT service offers; the two UUIDs
     * below are its notifying characteristics.
     */
    private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final UUID NUMBER = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID TEXT = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");

    private CordovaHost host;
    private BluetoothAdapter adapter;
    private ShadowBluetoothLeScanner scanner;

    @Before
    public void setUp() {
        CordovaHost.resetSimulatedDevices();
        // Permission and adapter state are set before the host is built, so the plug-in sees them
        // from its first call.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        host = new CordovaHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void deviceWithServiceIsConnectedSendsDecodedValuesClosesAndReconnectsWithoutScan() throws Exception {
        // Only NUMBER is registered with a format; TEXT is left without one, and its bytes arrive
        // as a string.
        host.call("addCharacteristic", NUMBER.toString(), BluetoothGattCharacteristic.FORMAT_UINT16);
        assertEquals("true", host.call("toggleBle", SERVICE));
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        assertEquals(SERVICE, scan.scanFilters().get(0).getServiceUuid().toString());

        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        // Handing over a matching result must stop the scan, which the next assertion checks.
        scan.scanCallback().onScanResult(1, new ScanResult(device, null, -50, 0));
        assertTrue(scanner.getActiveScans().isEmpty());

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), 0);
        BluetoothGattCharacteristic number = characteristic(service, NUMBER);
        BluetoothGattCharacteristic text = characteristic(service, TEXT);
        BluetoothGatt gatt = connect(device, service);
        // The device was given no name, so its address is sent as the name.
        assertEquals("AA:BB:CC:DD:EE:01", host.awaitEvent("ble_connected").getString("name"));
        // Each characteristic's client configuration descriptor must hold the enable-notification
        // value, and the same bytes must be the last ones written over GATT.
        for (BluetoothGattCharacteristic c : service.getCharacteristics())
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    c.getDescriptor(PTS_DevicePeripheral_BLE.UUID_CCC_DESCRIPTOR).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // 0x34, 0x12 read as a little-endian unsigned 16-bit number gives 0x1234, the 4660
        // asserted below.
        notify(gatt, number, new byte[] {0x34, 0x12});
        notify(gatt, text, "42".getBytes());
        host.call("clearCharacteristics");
        // After clearCharacteristics, NUMBER no longer has a format, so its bytes come through as
        // the string "42" and not as a number.
        notify(gatt, number, "42".getBytes());
        List<JSONObject> values = host.events("ble_uuid");
        assertEquals(3, values.size());
        assertEquals(SERVICE, values.get(0).getString("ble_service"));
        assertEquals(NUMBER.toString(), values.get(0).getString("ble_characteristic"));
        assertEquals(4660, values.get(0).get("data"));
        assertEquals(TEXT.toString(), values.get(1).getString("ble_characteristic"));
        assertEquals("42", values.get(1).get("data"));
        assertEquals("42", values.get(2).get("data"));

        // a second toggle closes the device, a third reconnects it without a scan
        assertEquals("true", host.call("toggleBle", SERVICE));
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("true", host.call("toggleBle", SERVICE));
        // The third toggle reconnects through a second GATT on the same device, and no new scan
        // starts.
        assertTrue(scanner.getActiveScans().isEmpty());
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        connect(device, service);
        assertEquals(List.of(true, false, true), host.events("ble_connected").stream()
                .map(e -> e.optBoolean("connected")).collect(Collectors.toList()));
    }

    @Test
    public void deviceScanRefusesASecondUntilItsTimeIsUp() {
        assertEquals("true", host.call("toggleBle", SERVICE));
        // While a scan is running, a second toggle is refused and does not start another scan.
        assertEquals("false", host.call("toggleBle", SERVICE));
        assertEquals(1, scanner.getActiveScans().size());

        // Running the main looper for the whole scan period ends the scan, and after that a toggle
        // is accepted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PTS_DevicePeripheral_BLE_Factory.SCAN_PERIOD_MS));
        assertTrue(scanner.getActiveScans().isEmpty());
        assertEquals("true", host.call("toggleBle", SERVICE));
    }

    @Test
    public void beaconScanStartsReportsEachFrameAndStops() throws Exception {
        assertEquals("true", host.call("toggleBleScanner"));
        // The scan callback is fetched only after the ble_scanning event confirms that the scan is
        // active.
        host.awaitEvent("ble_scanning");
        ScanCallback callback = scanner.getActiveScans().get(0).scanCallback();

        JSONObject ibeacon = beacon(callback, "AA:BB:CC:DD:EE:01", -79, ad(0xFF, 0x4C, 0, 2, 0x15,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 0x01, 0x02, 0x03, 0x04, 0xC5));
        assertEquals(-79, ibeacon.getInt("ble_beacon_rssi"));
        // The length byte 1A (26) is the 25 data bytes given to ad plus the type byte; the frame
        // is reported as raw hex starting from that length byte.
        assertTrue(ibeacon.getString("ble_beacon_data").startsWith("1AFF4C000215010203"));
        assertEquals(0x0102, ibeacon.getInt("ble_ibeacon_major"));
        assertEquals(0x0304, ibeacon.getInt("ble_ibeacon_minor"));
        assertEquals(10.0, ibeacon.getDouble("ble_beacon_distance"), 0.01);
        assertFalse(ibeacon.has("ble_beacon_namespace"));

        // Frame type 0x00 is an Eddystone UID frame: 10 namespace bytes and 6 instance bytes
        // follow the transmit power byte, and two trailing zero bytes end the frame.
        JSONObject uid = beacon(callback, "AA:BB:CC:DD:EE:02", -81, eddystone(0x00, 0xEC,
                0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF, 0, 0));
        assertEquals("00112233445566778899", uid.getString("ble_beacon_namespace"));
        assertEquals("AABBCCDDEEFF", uid.getString("ble_beacon_instance"));
        assertEquals(10.0, uid.getDouble("ble_beacon_distance"), 0.01);

        // Frame type 0x10 is an Eddystone URL frame. Its scheme byte and the expansion codes 0x00
        // and 0x0A are expanded to the text the next line expects.
        JSONObject url = beacon(callback, "AA:BB:CC:DD:EE:03", -61, eddystone(0x10, 0xEC, 0x03,
                'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x00, 'x', 0x0A));
        assertEquals("https://example.com/x.net", url.getString("ble_beacon_url"));
        assertEquals(1.0, url.getDouble("ble_beacon_distance"), 0.01);

        // Frame type 0x20 is an Eddystone telemetry frame, which is reported with volts and
        // temperature fields.
        JSONObject tlm = beacon(callback, "AA:BB:CC:DD:EE:04", -79, eddystone(0x20, 0,
                0x0B, 0xB8, 0xFE, 0x80, 0, 0, 0, 1, 0, 0, 0, 2));
        assertEquals(3.0, tlm.getDouble("ble_beacon_volts"), 0.001);
        assertEquals(-1.5, tlm.getDouble("ble_beacon_temp"), 0.001);
        assertEquals(10.0, tlm.getDouble("ble_beacon_distance"), 0.01);

        assertEquals("true", host.call("toggleBleScanner"));
        host.awaitEvent("ble_scanningstopped");
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(PTS_DevicePeripheral_BLE.UUID_CCC_DESCRIPTOR, 0));
        service.addCharacteristic(c);
        return c;
    }

    /** The device's side of the newest GATT connection: it accepts, offers the service and its notifications. */
    private BluetoothGatt connect(BluetoothDevice device, BluetoothGattService service) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is used, because each reconnect adds one more to the device's list.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics())
            shadowOf(gatt).allowCharacteristicNotification(c);
        shadowOf(gatt).notifyConnection(device.getAddress());
        // The short pause lets the plug-in act on the connection before the test checks the
        // events.
        host.pause(10);
        return gatt;
    }

    /** As the framework does for a notification: the value is set, then the callback runs. */
    private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    private static int[] ad(int type, int... data) {
        int[] ad = new int[data.length + 2];
        // Builds one advertising structure: a length byte counting the type and the data, then the
        // type, then the data. For example, ad(0x03, 0xAA, 0xFE) gives {3, 0x03, 0xAA, 0xFE}.
        ad[0] = data.length + 1;
        ad[1] = type;
        System.arraycopy(data, 0, ad, 2, data.length);
        return ad;
    }

    private static int[][] eddystone(int... frame) {
        int[] data = new int[frame.length + 2];
        data[0] = 0xAA;
        data[1] = 0xFE;
        System.arraycopy(frame, 0, data, 2, frame.length);
        // An Eddystone advertisement needs two structures: a complete 16-bit service UUID list
        // (type 0x03) naming 0xFEAA, and service data (type 0x16) that starts with the same UUID,
        // low byte first.
        return new int[][] {ad(0x03, 0xAA, 0xFE), ad(0x16, data)};
    }

    private JSONObject beacon(ScanCallback callback, String mac, int rssi, int[]... ads) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int[] ad : ads)
            for (int b : ad)
                bytes.write(b);
        // The structures are joined into one raw record, and Android's parser turns it back into a
        // ScanRecord, as a real scan result would deliver it.
        callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes.toByteArray()), rssi, 0));
        // The event is matched by address, so an event from an earlier beacon in the same test is
        // never taken.
        return host.awaitEvent("ble_beaconed", e -> mac.equals(e.optString("ble_beacon_mac")));
    }
}
