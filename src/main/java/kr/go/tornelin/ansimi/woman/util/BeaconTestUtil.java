package kr.go.tornelin.ansimi.woman.util;

/**
 * Bytes for a beacon advertisement's payload.
 */
public class BeaconTestUtil {

    /** "0215" gives the two bytes 02 15: two hex digits a byte. */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
