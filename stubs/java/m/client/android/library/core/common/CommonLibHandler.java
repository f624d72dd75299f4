/*
 * Stand-in for the hybrid framework's CommonLibHandler (m.client.android.library.core), which is
 * not served by any registry. processAppInit is the framework's init: it fills the app and device
 * fields and opens the main activity named by the manifest meta-data MAIN_ACTIVITY. Its server list
 * (getSelectedNetInfo) is the settings file assets/res/servers.properties.
 */
package m.client.android.library.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

public class CommonLibHandler {
    private static final String TAG = "CommonLibHandler";
    private static final CommonLibHandler instance = new CommonLibHandler();

    private Context applicationContext;
    public String g_strAppVersion = "";
    public String g_strAppName = "";
    public String g_strAppID = "";
    public String g_strDeviceOsVersion = Build.VERSION.RELEASE;
    public String g_strAppSystemName = "Android";
    public String g_strDeviceID = "";
    public String g_strDeviceModelName = Build.MODEL;
    public String g_strNetworkDataType = "json";

    public static CommonLibHandler getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The server's entry in the framework's server list (assets/res/servers.properties, lines
     * name.KEY=value), its URL resolved against the setting mclient.server.url (a system property,
     * this machine by default); DEFAULT_SERVER for a null or empty name; null for an unknown one.
     */
    public HashMap<String, Object> getSelectedNetInfo(String name) {
        Properties list = new Properties();
        try (InputStream in = applicationContext.getAssets().open("res/servers.properties")) {
            list.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "no server list", e);
            return null;
        }
        if (name == null || name.isEmpty()) name = list.getProperty("DEFAULT_SERVER");
        HashMap<String, Object> entry = new HashMap<>();
        for (String key : list.stringPropertyNames()) {
            if (key.startsWith(name + ".")) entry.put(key.substring(name.length() + 1), list.getProperty(key));
        }
        if (entry.isEmpty()) return null;
        try {
            URL base = new URL(System.getProperty("mclient.server.url", "http://localhost:18080/"));
            entry.put("URL", new URL(base, String.valueOf(entry.get("URL"))).toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "server URL not readable", e);
        }
        return entry;
    }

    public void processAppInit(Activity activity) {
        applicationContext = activity.getApplicationContext();
        PackageManager pm = activity.getPackageManager();
        g_strAppID = activity.getPackageName();
        try {
            PackageInfo info = pm.getPackageInfo(g_strAppID, 0);
            g_strAppVersion = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
        }
        g_strAppName = String.valueOf(activity.getApplicationInfo().loadLabel(pm));
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        g_strDeviceID = androidId == null ? "" : androidId;
        Log.d(TAG, "framework init: " + g_strAppID + " " + g_strAppVersion);

        String main = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(g_strAppID, PackageManager.GET_META_DATA);
            if (ai.metaData != null) main = ai.metaData.getString("MAIN_ACTIVITY");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info", e);
        }
        if (main == null) return;
        try {
            Intent intent = new Intent(activity, Class.forName(main));
            if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
                intent.putExtras(activity.getIntent().getExtras());
            }
            activity.startActivity(intent);
            activity.finish();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "main activity not found: " + main);
        }
    }
}
