package com.zenrerix.nlogger.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * String values kept on the device, one preferences file per type.
 */
public class Storage
{
    public enum Type { DEVICE, COOKIE }

    protected final Context context;
    private final SharedPreferences preferences;

    public Storage(Context context, Type type)
    {
        this.context = context;
        preferences = context.getSharedPreferences("nlogger_" + type.name().toLowerCase(Locale.ROOT), Context.MODE_PRIVATE);
    }

    /** "" for a key never stored. */
    public String get(String key)
    {
        return preferences.getString(key, "");
    }

    public void put(String key, String value)
    {
        preferences.edit().putString(key, value).apply();
    }

    /** A new map of every stored key and value. */
    public Map<String, String> all()
    {
        final Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        return all;
    }
}
