/*
 * Builds two independent Bluetooth LE advertising pieces with static methods: settings with a
 * fixed balanced mode and high transmit power, and an iBeacon-style manufacturer payload packing a
 * UUID, major, minor and measured power into 23 big-endian bytes.
 */
package unnamed;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class IBeaconFactory {

    public static AdvertiseSettings createAdvertiseSettings(boolean connectable, int timeoutMillis) {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        settingsBuilder.setConnectable(connectable);
        // The timeout is in milliseconds; zero means no limit, and values outside zero to 180000
        // make the builder throw.
        settingsBuilder.setTimeout(timeoutMillis);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return settingsBuilder.build();
    }

    /**
     * Major and minor are written as raw bits, so an unsigned 65535 must be passed as (short) -1.
     */
    public static AdvertiseData createIBeaconData(UUID proximityUuid, short major, short minor, byte rssiMeasuredPower) {

        if (proximityUuid == null) {
            throw new IllegalArgumentException("proximitiUuid null");
        }

        // The size is 2 prefix bytes, 16 UUID bytes, 2 major, 2 minor and 1 power byte, so the
        // puts fill it exactly.
        byte[] manufacturerData = new byte[23];
        ByteBuffer buffer = ByteBuffer.wrap(manufacturerData);
        // Set to BIG_ENDIAN
        buffer.order(ByteOrder.BIG_ENDIAN);
        // 0x02 0x15 is a iBeacon advertisement
        buffer.put((byte) 0x02);
        buffer.put((byte) 0x15);
        // byte 2-17
        buffer.putLong(proximityUuid.getMostSignificantBits());
        buffer.putLong(proximityUuid.getLeastSignificantBits());
        // byte 18-19
        buffer.putShort(major);
        // byte 20-21
        buffer.putShort(minor);
        // byte 22
        buffer.put(rssiMeasuredPower);

        AdvertiseData.Builder manufacturerBuilder = new AdvertiseData.Builder();
        manufacturerBuilder.addManufacturerData(0x484E, manufacturerData);

        return manufacturerBuilder.build();
    }
}
