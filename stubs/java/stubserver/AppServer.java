/*
 * Stand-in for the app server's mapi paths (part of the stub server in this folder).
 */
package stubserver;

import java.net.URLDecoder;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class AppServer {
    /** The app's AES key: its key file is not shipped, so it is the empty key zero-padded. */
    static final byte[] KEY = new byte[32];

    static void register(StubServer s) {
        s.route("mapi/hash/check.do", AppServer::hashCheck);
    }

    static JSONObject result(String code, String reason) throws Exception {
        return new JSONObject().put("result", new JSONObject().put("RTN_CD", code).put("RTN_RSN", reason));
    }

    /** HASH_CD is the URL-encoded AES text of the Base64 SHA-1 of the app's signing certificate. */
    static StubServer.Response hashCheck(StubServer.Request r) throws Exception {
        String hash = r.params().get("HASH_CD");
        if (hash == null || hash.isEmpty()) return StubServer.Response.json(result("-1", "HASH_CD missing").toString());
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY, 0, 16));
            String plain = new String(c.doFinal(Base64.getDecoder().decode(URLDecoder.decode(hash, "UTF-8"))), "UTF-8");
            if (Base64.getDecoder().decode(plain).length != 20) return StubServer.Response.json(result("-1", "not a certificate hash").toString());
            return StubServer.Response.json(result("0", "OK").toString());
        } catch (Exception e) {
            return StubServer.Response.json(result("-1", "HASH_CD not readable").toString());
        }
    }
}
