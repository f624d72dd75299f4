package com.evmelio.syiot;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static kr.go.tornelin.ansimi.woman.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    }

    private ShadowBluetoothLeScanner radio() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** A scan record: flags 02 01 06, then manufacturer data of company 0x484E, subtype 02, the inner payload. */
    private static ScanRecord lampRecord(String payloadHex) {
        String inner = "FF4E4802" + String.format("%02X", payloadHex.length() / 2) + payloadHex;
        String hex = "020106" + String.format("%02X", inner.length() / 2) + inner;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return ScanRecord.parseFromBytes(bytes);
    }

    private ScanResult result(String address, String name, ScanRecord record) {
        BluetoothDevice lamp = adapter.getRemoteDevice(address);
        shadowOf(lamp).setName(name);
        return new ScanResult(lamp, record, -60, 0);
    }

    /** The README's example, with a lamp record fed to the scan callback. */
    @Test
    public void lampRecordIsDecodedByTheNextTimerRunAndStopEndsTheScan() {
        BleScanner scanner = new BleScanner(app());
        assertTrue(scanner.chkApp(app()));
        scanner.setADVFG(ADVFG.EM);
        scanner.start();
        assertTrue("scanning", waitFor(() -> !radio().getScanCallbacks().isEmpty(), 2000));

        // line 0x85, sta 2, dir 1, scar 0x0102, ecar 0x0304, etc 0x01, stamp 0x2D, bat 0x50
        ScanCallback callback = radio().getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                result("00:11:22:33:44:55", "Lamp-7", lampRecord("1234410185020101020304012D50000100020000C5")));
        assertTrue("decoded", waitFor(() -> scanner.getScanData() != null, 12000));
        assertEquals("10000101:2:1:258:2:772:4:30.100000:4.500000:80:Lamp-7", scanner.getScanData());

        scanner.stop();
        assertNull(scanner.getScanData());
        assertTrue(radio().getScanCallbacks().isEmpty());
    }

    /** A record whose inner payload is only the 3-byte prefix is dropped by the scan callback. */
    @Test
    public void shortLampRecordIsDropped() {
        BleScanner scanner = new BleScanner(app());
        assertTrue(scanner.chkApp(app()));
        scanner.start();
        assertTrue("scanning", waitFor(() -> !radio().getScanCallbacks().isEmpty(), 2000));
        radio().getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:11:22:33:44:66", "Lamp-8", lampRecord("123441")));
        scanner.stop();
    }

    /** Bluetooth off, BLE scanning too. */
    private void off() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
    }

    /** Bluetooth off when a run advertises: the run goes on, turns the adapter on and scans. */
    @Test
    public void advertisingWithBluetoothOffStillScans() {
        BleScanner scanner = new BleScanner(app());
        assertTrue(scanner.chkApp(app()));
        scanner.setADVFG(ADVFG.EM);
        off();
        scanner.start();
        assertTrue(waitFor(() -> adapter.isEnabled() && !radio().getScanCallbacks().isEmpty(), 2000));
        scanner.stop();
    }

    /** Made while Bluetooth is off: the run that turns it on scans. */
    @Test
    public void scannerMadeWithBluetoothOffScansOnceItIsOn() {
        off();
        BleScanner scanner = new BleScanner(app());
        assertTrue(scanner.chkApp(app()));
        scanner.start();
        assertTrue(waitFor(() -> adapter.isEnabled() && !radio().getScanCallbacks().isEmpty(), 2000));
        scanner.stop();
    }

    private static String advertisedUuid(AdvertiseData data) {
        ByteBuffer b = ByteBuffer.wrap(data.getManufacturerSpecificData().get(0x484E));
        assertEquals(0x0215, b.getShort());
        return new UUID(b.getLong(), b.getLong()) + " " + b.getShort() + " " + b.getShort() + " " + b.get();
    }

    @Test
    public void advertisesTheUuidOfEachMode() {
        String[] uuids = {"12344181-3100-0000-0000-000000000000 1 2 -59", "12344181-3000-0000-0000-000000000000 1 2 -59"};
        ADVFG[] modes = {ADVFG.EM, ADVFG.AN};
        for (int i = 0; i < modes.length; i++) {
            BleScanner scanner = new BleScanner(app());
            scanner.setADVFG(modes[i]);
            assertTrue(scanner.chkApp(app()));
            scanner.start();
            String expected = uuids[i];
            assertTrue(modes[i].name(), waitFor(() -> {
                AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
                return data != null && expected.equals(advertisedUuid(data));
            }, 2000));
            scanner.stop();
        }
    }

    @Test
    public void otherPackageIsRefusedAndStartDoesNothing() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app().getPackageManager()).installPackage(other);
        ContextWrapper otherApp = new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        BleScanner scanner = new BleScanner(otherApp);
        assertFalse(scanner.chkApp(otherApp));
        scanner.start();
        assertFalse(waitFor(() -> !radio().getScanCallbacks().isEmpty(), 500));
    }

    @Test
    public void isConnectedFollowsTheGattConnectionState() {
        BleScanner scanner = new BleScanner(app());
        BluetoothDevice lamp = adapter.getRemoteDevice("00:11:22:33:44:77");
        assertFalse(scanner.isConnected(lamp));
        shadowOf(app().getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, lamp);
        assertTrue(scanner.isConnected(lamp));
        assertFalse(scanner.isConnected(null));
    }
}
