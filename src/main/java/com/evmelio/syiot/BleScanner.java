/*
 * Scans for BLE advertisements, keeps the newest matching payload per device address, and every
 * ten seconds a timer task runs one cycle. Each cycle stops scanning and advertising, decodes the
 * stored payloads into one colon-separated string that getScanData() returns, restarts iBeacon
 * advertising unless the mode is NONE, clears the records and scans again. chkApp() must return
 * true before start() or stop() do anything, and setADVFG() takes effect at the next cycle. The
 * scan callback fills records while the timer thread reads and clears them, so the map is
 * concurrent. Many Bluetooth calls sit in try blocks whose exceptions are dropped.
 */
package com.evmelio.syiot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.IBeaconFactory;

public class BleScanner
{
    /**
     * chkApp() accepts the host app only when its package name ends with this string.
     */
    private static final String APP_PACKAGE = "kr.go.tornelin.ansimi.woman";

    private Context context = null;
    private AdvertisingSet currentAdvertisingSet = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner bluetoothLeScanner = null;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser = null;
    private AdvertiseSettings settings = null;

    /**
     * Set to the sender of every scan result, including results whose record is later rejected.
     */
    private BluetoothDevice device = null;
    private BluetoothGatt gatt = null;

    private boolean isScan = false;

    /**
     * Maps a device address to a map with "device", "name" and "data", where "data" is the payload
     * as uppercase hex. A newer result from the same address replaces the older one, and the timer
     * task empties the map each cycle.
     */
    private Map<String, Object> records = new ConcurrentHashMap<>();

    private Timer bleTimer = new Timer();

    /**
     * Read at the end of each timer cycle to decide whether to advertise and with which UUID.
     */
    private ADVFG mADVFG = ADVFG.NONE;

    /**
     * Gate for start() and stop(); only chkApp() sets it, and nothing clears it.
     */
    private boolean isUse = false;

    /**
     * Null until a cycle decodes a type 1 payload, and null again after stop(); cycles that find
     * no such payload keep the previous value.
     */
    private String scanValue = null;

    /**
     * Android returns null for the scanner and advertiser while Bluetooth is off; they are fetched
     * again when used.
     */
    public BleScanner(Context context) {
        this.context = context;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();

        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
    }

    /**
     * Writes two uppercase hex digits per byte, so {0x12, (byte)0xAB} gives "12AB"; masking with
     * 0xff formats the values 0 to 255 instead of signed values.
     */
    private String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes){
            sb.append(String.format("%02X", b&0xff));
        }
        return sb.toString();
    }

    /**
     * Reads the first two bytes as an unsigned big-endian value from 0 to 65535, e.g. {0x01, 0x2C}
     * gives 256 + 44 = 300.
     */
    private int byteToShort(byte[] data) {

        return ((data[0] & 0xff)<<8) | (data[1] & 0xff);
    }

    /**
     * Returns an empty string when the lookup fails, which makes chkApp() return false.
     */
    private String getPackageName(Context context) {
        String name = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            name = packageInfo.applicationInfo.packageName;
        } catch(PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return name;
    }

    /**
     * Inverse of byteArrayToHexString: each pair of characters becomes one byte, so "12AB" gives
     * {0x12, (byte)0xAB}. The input must have even length, which holds for the strings stored in
     * records.
     */
    private byte[] hexStringToByteArray(String hexString) {
        final int len = hexString.length();

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Prepends pad_str once per missing character, e.g. ("101", 8, "0") gives "00000101"; a string
     * of len characters or more comes back unchanged.
     */
    private String lpad(String str, int len, String pad_str) {
        String r_str = str;
        int str_len = r_str.length();
        for (int i = 0 ; i < len - str_len ; i++) {
            r_str = pad_str + r_str;
        }
        return r_str;
    }

    /**
     * The scanner is fetched again when null because Android hands out null while Bluetooth is
     * off; if it is still null, the call throws and the empty catch drops it. Start and stop pass
     * the same callback, so stopScan ends the scan that startScan began.
     */
    private void scanLeDevice(boolean enable) {
        try {
            Log.v("SYIot", "scanLeDevice");
            if (bluetoothLeScanner == null) bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (enable) {
                Log.v("SYIot", "enable1:" + enable);

                bluetoothLeScanner.startScan(mLeScanCallback);
            } else {
                Log.v("SYIot", "enable2:" + enable);

                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
        } catch (Exception e) {}
    }

    private void scanStart() {
        try {
            if (bluetoothAdapter == null) {
                return;
            }

            // enable() only requests the switch-on and returns at once, so the scan right after it
            // may find no scanner and fail quietly; the next timer cycle tries again.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                scanLeDevice(true);
            } else {
                scanLeDevice(true);
            }
        } catch (Exception e) {}
    }

    private void scanStop() {
        try {
            if (bluetoothAdapter == null) {
                return;
            }

            scanLeDevice(false);
        } catch (Exception e) {}
    }

    /**
     * Runs on the Timer thread once right away and then every ten seconds. Scanning stops first so
     * the record set stops growing while it is read, and advertising stops so that it can be
     * restarted with the current mode.
     */
    private final TimerTask bleCallTask = new TimerTask() {
        // Handler() binds to the Looper of the thread building this object, so BleScanner must be
        // constructed on a thread that has one, such as the main thread, or construction throws.
        private final Handler mHandler = new Handler();

        @Override
        public void run() {
            Log.v("SYIot", "==========RUN===========");
            scanStop();

            stopAdv();

            // Iterates over a copy of the keys, so scan callbacks that add entries late do not
            // disturb the loop.
            for (Object o : records.keySet().toArray()) {
                Map<String, ?> m = (Map<String, ?>) records.get(o);

                String name = (String) m.get("name");
                String data = (String) m.get("data");

                // Payloads reach records only after passing the scan callback's three-byte prefix
                // check; this loop adds a 14-byte minimum, so shorter stored payloads are skipped.
                byte[] bytes = hexStringToByteArray(data);

                if ( bytes.length >= 14 &&
                        bytes[0] == (byte)0x12 &&
                        bytes[1] == (byte)0x34 &&
                        bytes[2] == (byte)0x41) {

                    // Only type 0x01 is decoded; other types never reach scanValue.
                    byte type = bytes[3];

                    if (type == (byte)0x01) {
                        byte line = bytes[4];
                        byte sta = bytes[5];
                        byte dir = bytes[6];

                        // scar and ecar are unsigned 16-bit values from bytes 7-8 and 9-10, while
                        // the single bytes stay signed, so 0xFF prints as -1.
                        byte[] s = new byte[]{ bytes[7], bytes[8] };
                        int scar = byteToShort(s);
                        byte[] e = new byte[]{ bytes[9], bytes[10] };

                        int ecar = byteToShort(e);

                        byte etc = bytes[11];
                        byte stamp = bytes[12];
                        byte bat = bytes[13];

                        // stamp is signed, so 0x1E gives 3.0 but 0xC8 (-56) gives -5.6.
                        float t = stamp / 10f;

                        // Bytes 11 and 12 are also read together as one unsigned value: {0x01,
                        // 0x2C} gives 300 and an interval of 30.0.
                        byte[] i = new byte[]{bytes[11], bytes[12]};

                        float interval = byteToShort(i) / 10f;

                        // Masking keeps the binary form to at most eight digits for negative
                        // bytes, and lpad fills the front, so 0x05 becomes "00000101".
                        String lineBits = lpad(Integer.toBinaryString(line & 0xFF), 8, "0");

                        // Eleven colon-separated fields; bytes[8] and bytes[10] print as signed
                        // values, and %f gives six decimals, e.g. 30.000000. With several matching
                        // devices, the last one in HashMap order wins, and that order is unspecified.
                        scanValue = String.format("%s:%s:%s:%s:%s:%s:%s:%f:%f:%s:%s",
                                lineBits,
                                String.format("%d", sta),
                                String.format("%d", dir),
                                String.format("%d", scar),
                                String.format("%d", bytes[8]),
                                String.format("%d", ecar),
                                String.format("%d", bytes[10]),
                                interval,
                                t,
                                String.format("%d", bat),
                                name);
                    }
                }
            }

            // Advertising was stopped at the top of the cycle, so it restarts here with whatever
            // mode is current at this moment.
            if (mADVFG != ADVFG.NONE) {
                startAdv();
            }

            // Clearing before scanning resumes means the next cycle sees only devices heard during
            // its own ten seconds.
            records.clear();

            scanStart();
        }
    };

    /**
     * The same instance goes to startAdvertising and stopAdvertising, which match the advertising
     * to stop by its callback; a failed start is not acted on.
     */
    private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingInEffect) {
            if (settingInEffect != null) {
                Log.d("JeLib", "onStartSuccess TxPowerLv=" + settingInEffect.getTxPowerLevel() +
                        " mode=" + settingInEffect.getMode() +
                        " timeout=" + settingInEffect.getTimeout());
            } else {
                Log.d("JeLib", "onStartSuccess, settingInEffect is null");
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
        }
    };

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            device = result.getDevice();

            // Results without a scan record are dropped.
            if (result.getScanRecord() == null) {
                return;
            }

            byte[] bytes= result.getScanRecord().getBytes();

            Log.v("SYIot", "callbackType::" + callbackType);

            // record must start with the flags AD structure 02 01 06
            if (bytes != null &&
                bytes.length > 3 &&
                bytes[0] == (byte)0x02 &&
                bytes[1] == (byte)0x01 &&
                bytes[2] == (byte)0x06) {
                Log.v("SYIot", byteArrayToHexString(bytes));

                // This is the length byte of the second AD structure. It is signed, so values
                // above 127 are negative and fail the check below. len must be at least 5 so that
                // bp[1] to bp[4] exist, and at most bytes.length - 4 so that the copy from offset
                // 4 stays in range; a 31-byte record allows up to 27.
                byte len = bytes[3];

                if (len < 5 || len > bytes.length - 4) {
                    return;
                }

                // bp holds the structure after its length byte: bp[0] is its type, bp[1] and bp[2]
                // are compared to fixed bytes, bp[3] is read as ctype and bp[4] as the inner
                // length.
                byte[] bp = new byte[len];

                System.arraycopy(bytes, 4, bp, 0, len);

                if (bp[1] == (byte)0x4e &&
                        bp[2] == (byte)0x48) {

                    byte ctype = bp[3];

                    byte len2 = bp[4];

                    // len2 must be at least 4 so that bp2[0] to bp2[3] exist, and at most len - 5
                    // so that copying from bp[5] stays inside bp; with len 20, the inner payload
                    // can be 4 to 15 bytes.
                    if (len2 < 4 || len2 > len - 5) {
                        return;
                    }

                    byte[] bp2 = new byte[len2];

                    System.arraycopy(bp, 5, bp2, 0, len2);

                    // This is the same three-byte prefix the timer task checks before decoding.
                    if (bp2[0] == (byte)0x12 &&
                            bp2[1] == (byte)0x34 &&
                            bp2[2] == (byte)0x41) {

                        byte type = bp2[3];

                        Map<String, Object> m = new HashMap<>();

                        m.put("device", device);
                        // getName() can return null, which the timer task then prints as "null" in
                        // scanValue.
                        m.put("name", device.getName());
                        m.put("data", byteArrayToHexString(bp2));

                        // Entries are keyed by address, so the last advertisement heard from a
                        // device within a cycle is the one decoded.
                        records.put(device.getAddress(), m);
                    }
                }
            }
        }
    };

    /**
     * The advertiser is fetched again when null, as in scanLeDevice. EM selects one UUID and any
     * other mode selects the other; the timer calls this only when the mode is not NONE. The UUID
     * is passed to IBeaconFactory with the fixed values 0x0001, 0x0002 and 0xC5, and exceptions
     * from starting are dropped.
     */
    private void startAdv() {
        if (mBluetoothLeAdvertiser == null) mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser != null) {

            String uuid = "";

            if (mADVFG == ADVFG.EM) {
                uuid = "12344181-3100-0000-0000-000000000000";
            }
            else {
                uuid = "12344181-3000-0000-0000-000000000000";
            }

            Log.v("SYIot", "hex:" + uuid);

            try {
                mBluetoothLeAdvertiser.startAdvertising(
                        IBeaconFactory.createAdvertiseSettings(true, 0),
                        IBeaconFactory.createIBeaconData(UUID.fromString(uuid), (short)0x0001, (short)0x0002, (byte)0xC5),
                        mAdvCallback);
            } catch (Exception e) {}
        }
    }

    /**
     * Does nothing while the advertiser is null, since it is not fetched here.
     */
    private void stopAdv() {
        try {
            if (mBluetoothLeAdvertiser != null) {
                mBluetoothLeAdvertiser.stopAdvertising(mAdvCallback);
            }
        } catch (Exception e) {}
    }

    /**
     * The context passed here, not the constructor's, is the one checked, and a failing call
     * leaves an earlier true result in place.
     */
    public boolean chkApp(Context context) {
        if (!getPackageName(context).endsWith(APP_PACKAGE)) {
            Log.v("SYIot", "현재 APP에서 SDK사용불가합니다.");

            return false;
        }
        else {
            isUse = true;

            return true;
        }
    }

    /**
     * Returns null before the first decoded payload and after stop(); otherwise it returns the
     * last decoded string, even when later cycles find no payload.
     */
    public String getScanData() {
        return scanValue;
    }

    /**
     * Returns true only when the system reports the device's GATT state as STATE_CONNECTED; it
     * returns false while the adapter is off or for a null device. The parameter shadows the
     * field.
     */
    public boolean isConnected(BluetoothDevice device) {
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }

        if (device == null) {
            return false;
        }
        else {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            int deviceConnectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

            if (deviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
                return true;
            }

            return false;
        }
    }

    /**
     * The current advertising keeps running until the next timer cycle, which stops it and starts
     * it again under the new mode.
     */
    public void setADVFG(ADVFG e) {
        mADVFG = e;
    }

    /**
     * Runs the task immediately and then with a ten-second fixed delay. Timer lets a task be
     * scheduled only once and refuses work on a cancelled Timer, so a second start(), or start()
     * after stop(), throws inside the try and does nothing.
     */
    public void start() {
        if (!isUse) return;

        try {
            bleTimer.schedule(bleCallTask, 0, 10000);
        } catch (Exception e) {}
    }

    /**
     * Cancelling the Timer ends future cycles, so this instance cannot be started again.
     */
    public void stop() {
        if (!isUse) return;

        try {
            scanValue = null;

            stopAdv();
            scanStop();

            if (bleTimer != null) bleTimer.cancel();
        } catch (Exception e) {}
    }
}
