package com.zenrerix.nlogger.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenrerix.nlogger.commons.utils.MapUtils;
import com.zenrerix.nlogger.storage.DeviceStorage;
import com.zenrerix.nlogger.storage.Storage;

import java.util.Map;
import java.util.Set;

/**
 * What the SDK knows about the app and device: the tag code, ids and cookies (kept on the device),
 * the collector and the settings.
 */
public class ResourceManager
{
    /** Setting (system property) that names the collector's base URL; this machine by default. */
    public static final String COLLECTOR_URL = "nlogger.collector.url";
    /** Application meta-data that turns the lifecycle (screen) logging off when false. */
    public static final String AUTO_LOGGING = "com.zenrerix.nlogger.AUTO_LOGGING";
    private static final int LOGGING_LIMIT = 100;
    private static final String DEVICE_ID = "device_id";
    private static final String USER_ID = "user_id";

    private final Context context;
    private final String tagCode;
    private final SystemManager systemManager;
    private final Storage cookies;
    private final DeviceStorage device;

    public ResourceManager(Context context, String tagCode)
    {
        this.context = context;
        this.tagCode = tagCode == null ? "" : tagCode;
        systemManager = new SystemManager(context);
        cookies = new Storage(context, Storage.Type.COOKIE);
        device = new DeviceStorage(context, this);
        device.init();
    }

    public String tagCode()
    {
        return tagCode;
    }

    /** The collector's base URL, ending with "/". */
    public String collector()
    {
        final String url = System.getProperty(COLLECTOR_URL, "http://localhost:18080/");
        return url.endsWith("/") ? url : url + "/";
    }

    /** The most records kept waiting to be sent. */
    public int loggingLimit()
    {
        return LOGGING_LIMIT;
    }

    public boolean isAutoLoggingEnabled()
    {
        try
        {
            final Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null || meta.getBoolean(AUTO_LOGGING, true);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /** The app's pages are addressed under app://<package name>. */
    public String host()
    {
        return "app://" + context.getPackageName();
    }

    public String userAgent()
    {
        return systemManager.userAgent();
    }

    public Map<String, String> info()
    {
        return systemManager.info();
    }

    /** "" until an id is known. */
    public String deviceId()
    {
        return device.get(DEVICE_ID);
    }

    public void deviceId(String value)
    {
        device.put(DEVICE_ID, value);
    }

    public String userId()
    {
        return device.get(USER_ID);
    }

    public void userId(String value)
    {
        device.put(USER_ID, value);
    }

    /** The ad inflow parameters (campaign, source...) are kept as cookies, sent with every event. */
    public void inflow(Map<String, String> query)
    {
        for (Map.Entry<String, String> entry : query.entrySet())
            cookies.put(entry.getKey(), entry.getValue());
    }

    /** A new map of the kept cookies, free for the caller to change. */
    public Map<String, String> cookie()
    {
        return cookies.all();
    }

    public String cookieString()
    {
        return MapUtils.toCookieString(cookie(), false);
    }

    public Set<String> cookieKeys()
    {
        return cookie().keySet();
    }

    /** "" for a cookie never kept. */
    public String cookieValue(String key)
    {
        return cookies.get(key);
    }
}
