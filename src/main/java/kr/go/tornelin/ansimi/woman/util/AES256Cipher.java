package kr.go.tornelin.ansimi.woman.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5 with the key set by getInstance; the IV is the key's first 16 bytes. A key
 * shorter than 32 bytes is zero-padded. AES_Encode gives Base64 (no wrap).
 */
public class AES256Cipher {
    private static volatile AES256Cipher instance;
    private static byte[] keyBytes = new byte[32];

    private AES256Cipher() {
    }

    public static AES256Cipher getInstance(String key) {
        byte[] k = new byte[32];
        byte[] given = (key == null ? "" : key).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        System.arraycopy(given, 0, k, 0, Math.min(given.length, 32));
        keyBytes = k;
        if (instance == null) instance = new AES256Cipher();
        return instance;
    }

    public static String AES_Encode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes, 0, 16));
        return Base64.encodeToString(c.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
