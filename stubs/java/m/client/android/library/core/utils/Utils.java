/*
 * Stand-in for the hybrid framework's Utils (m.client.android.library.core), which is not served by
 * any registry: resources looked up by name, the manifest's meta-data, the dialog theme.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;

import m.client.android.library.core.view.AbstractActivity;

public class Utils {

    /** The id of the app's resource of that type ("layout", "string", ...) and name; 0 when none. */
    public static int getDynamicID(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The application meta-data's value as text, or null when the manifest has none. */
    public static String getMetadata(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData == null ? null : ai.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The activity themed for the framework's dialogs. */
    public static Context getTheme(AbstractActivity activity) {
        return new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }
}
