package kr.go.tornelin.ansimi.woman.util;

import android.content.Intent;

public class Util {
    /** Setting that names the app's server; the start intent may carry it as the extra SERVER_URL. */
    public static final String SERVER_URL = "SERVER_URL";

    /**
     * The server's base URL, always ending with "/": the start intent's SERVER_URL extra, else the
     * setting ansimi.server.url (this machine by default).
     */
    public static String getServerUrl(Intent intent) {
        String url = intent == null ? null : intent.getStringExtra(SERVER_URL);
        if (url == null || url.isEmpty()) url = System.getProperty("ansimi.server.url", "http://localhost:18080/");
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * A beacon's distance in metres from its calibrated power at 1 m and the received signal
     * strength (free-space path loss); smaller is nearer.
     */
    public static double beaconDist(int txPower, int rssi) {
        return Math.pow(10.0, (txPower - rssi) / 20.0);
    }
}
