/*
 * Stand-in for the hybrid framework's CommonLibUtil (m.client.android.library.core), which is not
 * served by any registry: user config and stored variables in SharedPreferences, plain variables
 * in memory. Only the members the app calls.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

public class CommonLibUtil {
    static final String USER_CONFIG = "m_client_user_config";
    static final String STORAGE = "m_client_storage";
    private static final ConcurrentHashMap<String, String> variables = new ConcurrentHashMap<>();

    private static SharedPreferences prefs(Context context, String name) {
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when the key was never set. */
    public static String getUserConfigInfomation(String key, Context context) {
        return prefs(context, USER_CONFIG).getString(key, "");
    }

    public static void setUserConfigInfomation(String key, String value, Context context) {
        prefs(context, USER_CONFIG).edit().putString(key, value).commit();
    }

    public static void setVariableToStorage(String key, String value, Context context) {
        prefs(context, STORAGE).edit().putString(key, value).commit();
    }

    public static String getVariableToStorage(String key, Context context) {
        return prefs(context, STORAGE).getString(key, "");
    }

    public static void setVariable(String key, String value) {
        variables.put(key, value == null ? "" : value);
    }

    public static String getVariable(String key) {
        String value = variables.get(key);
        return value == null ? "" : value;
    }
}
