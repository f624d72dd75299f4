/*
 * Captures the screen size once at construction and combines it with Build fields into a
 * browser-style user agent and a device-info map.
 */
package com.zenrerix.nlogger.manager;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SystemManager
{
    /**
     * Read once, so a later rotation or display change is not reflected in either output.
     */
    private final int width, height;

    public SystemManager(Context context)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    /**
     * The result looks like "Mozilla/5.0 (<brand>; <maker>; <model>; Android <release>;
     * 1080x1920)", where the brand token is fixed.
     */
    public String userAgent()
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("Mozilla/5.0");
        buffer.append(" (");
        buffer.append("Zenrerix").append("; ");
        buffer.append(Build.MANUFACTURER).append("; ");
        buffer.append(Build.MODEL).append("; ");
        buffer.append("Android ").append(Build.VERSION.RELEASE).append("; ");
        buffer.append(width).append("x").append(height);
        buffer.append(")");
        return buffer.toString();
    }

    public Map<String, String> info()
    {
        final Map<String, String> info = new HashMap<>();
        info.put("nth_maker", Build.MANUFACTURER);
        info.put("nth_model", Build.MODEL);
        info.put("nth_os_ver", Build.VERSION.RELEASE);
        info.put("nth_sdk", "Android");
        info.put("nth_locale_lang", Locale.getDefault().getLanguage());
        info.put("nth_locale_country", Locale.getDefault().getCountry());
        // Uses the same width-by-height form as the user agent, e.g. "1080x1920".
        info.put("nth_resolution", String.format("%sx%s", width, height));
        return info;
    }
}
