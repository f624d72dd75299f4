/*
 * Stand-in for the framework's push client (m.client.push.library), which is not served by any
 * registry. It registers the device with the push server (the setting mpush.server.url, this
 * machine by default), keeps the registration and badge numbers in SharedPreferences and confirms
 * the receipt of each message to the push server.
 */
package m.client.push.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PushManager {
    private static final String TAG = "PushManager";
    static final String PREFS = "m_push";
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String serverUrl() {
        String url = System.getProperty("mpush.server.url", "http://localhost:18080/");
        return url.endsWith("/") ? url : url + "/";
    }

    /** POSTs form fields to the push server and gives the answer's text, or null on failure. */
    static String post(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            if (c.getResponseCode() / 100 != 2) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                return buf.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "push server " + path + " failed", e);
            return null;
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Registers this device and app with the push server; the answer's PSID is kept. */
    public void initPushServer(final Context context) {
        final String appId = context.getPackageName();
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String psid = post("push/register.do", "APP_ID=" + enc(appId) + "&DEVICE_ID=" + enc(deviceId));
                if (psid != null) prefs(context).edit().putString("PSID", psid.trim()).commit();
            }
        }, "push-register").start();
    }

    /** Tells the push server that the message (its JSON) arrived, on its own thread. */
    public void pushMessageReceiveConfirm(Context context, String json) {
        final String body = "APP_ID=" + enc(context.getPackageName())
                + "&PSID=" + enc(prefs(context).getString("PSID", "")) + "&JSON=" + enc(json);
        new Thread(new Runnable() {
            @Override
            public void run() {
                post("push/confirm.do", body);
            }
        }, "push-confirm").start();
    }

    public void initBadgeNo(Context context, String badgeNo) {
        prefs(context).edit().putString("BADGE_NO", badgeNo).commit();
    }

    public void setDeviceBadgeCount(Context context, String count) {
        prefs(context).edit().putString("DEVICE_BADGE_COUNT", count).commit();
    }
}
