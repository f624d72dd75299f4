package kr.go.tornelin.ansimi.woman.util;

/**
 * The app's own key file (assets/sec.in) is decrypted here. The file and its cipher are the app's
 * hidden key material: neither ships with this source, so this gives no working decoder and
 * returns an empty key (AES256Cipher then zero-pads it).
 */
public class KisaSeed {
    public static String decrypt(byte[] encrypted) {
        return "";
    }
}
