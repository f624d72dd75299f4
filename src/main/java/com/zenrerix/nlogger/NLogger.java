/*
 * Static facade for the logging library. The first configure() builds a ResourceManager, then a
 * LogFactory and a LoggingService that are built from it; it starts the service and, when auto
 * logging is enabled, also starts LifecycleService. Public calls either turn their arguments into
 * a Log through LogFactory and hand it to LoggingService.log(), or read and write ids and cookies
 * kept by ResourceManager. Apart from updateAdInflow with a null query, each of these calls runs
 * assertInitialized() first, which throws IllegalStateException until configure() has run.
 */
package com.zenrerix.nlogger;

import android.app.Application;
import android.content.Intent;

import com.zenrerix.nlogger.commons.ConsoleLog;
import com.zenrerix.nlogger.data.Log;
import com.zenrerix.nlogger.data.LogFactory;
import com.zenrerix.nlogger.manager.ResourceManager;
import com.zenrerix.nlogger.service.LifecycleService;
import com.zenrerix.nlogger.service.LoggingService;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton: every public method is static and uses the fields set by the first
 * configure() call. It works through the application rather than being a ContextWrapper,
 * whose instance getDeviceId() and getUserId() would clash with the static ones here.
 */
public class NLogger
{
    /**
     * Its null check is the only marker of whether configure() has run; the other three static
     * fields are assigned by the constructor.
     */
    private static NLogger logger;
    private static LoggingService loggingService;
    private static ResourceManager resourceManager;
    private static LogFactory logFactory;

    /**
     * ResourceManager is created first because the factory and the service are built from it.
     */
    private NLogger(Application application, String tagCode)
    {
        resourceManager = new ResourceManager(application, tagCode);
        logFactory = new LogFactory(resourceManager);
        loggingService = new LoggingService(application, resourceManager.loggingLimit());
    }

    public static void configure(Application application)
    {
        // Without a tag code, null is passed on to ResourceManager.
        initialize(application, null);
    }

    public static void configure(Application application, String tagCode)
    {
        initialize(application, tagCode);
    }

    /**
     * Only the first call does anything; later calls, even with another tagCode, leave the
     * existing setup in place.
     */
    private static void initialize(Application application, String tagCode)
    {
        if (logger == null)
        {
            ConsoleLog.debug("NLogger SDK 2021/07/12 Build 1");

            logger = new NLogger(application, tagCode);
            // startLogging runs only after the constructor has assigned loggingService.
            logger.startLogging();

            // LifecycleService starts only when ResourceManager reports auto logging. A refused
            // start, such as Android refusing a service started from the background, is ignored
            // and leaves the rest of the setup configured.
            if (resourceManager.isAutoLoggingEnabled())
                try {application.startService(new Intent(application, LifecycleService.class));} catch (Exception ignored) {}
        }
    }

    /**
     * Sends an urgent event with no service id and no cookies.
     */
    public static void event(String path, Map<String, String> params)
    {
        event(true, null, path, params, null);
    }

    public static void event(boolean isUrgent, String serviceId, String path, Map<String, String> params)
    {
        event(isUrgent, serviceId, path, params, null);
    }

    /**
     * Always urgent, with the caller's cookies.
     */
    public static void event(String serviceId, String path, Map<String, String> params, Map<String, String> cookies)
    {
        event(true, serviceId, path, params, cookies);
    }

    /**
     * Every event overload ends here.
     */
    public static void event(boolean isUrgent, String serviceId, String path, Map<String, String> params, Map<String, String> cookies)
    {
        assertInitialized();
        log(logFactory.event(path, params, cookies, isUrgent, serviceId));
    }

    /**
     * Sends the ordered items (one map each) as one urgent record.
     */
    public static void order(List<Map<String, String>> items)
    {
        assertInitialized();
        log(logFactory.order(items, true));
    }

    /**
     * Sends the cancelled items (one map each) as one urgent record.
     */
    public static void cancelItems(List<Map<String, String>> items)
    {
        assertInitialized();
        log(logFactory.cancelItems(items, true));
    }

    public static void updateAdInflow(Map<String, String> query)
    {
        // A null query returns before the initialization check, so this call never throws.
        if (query == null) return;
        assertInitialized();
        resourceManager.inflow(query);
    }

    public static String getDeviceId()
    {
        assertInitialized();
        return resourceManager.deviceId();
    }

    public static void setDeviceId(String value)
    {
        assertInitialized();
        resourceManager.deviceId(value);
    }

    public static String getUserId()
    {
        assertInitialized();
        return resourceManager.userId();
    }

    public static void setUserId(String value)
    {
        assertInitialized();
        resourceManager.userId(value);
    }

    public static String getCookieString()
    {
        assertInitialized();
        return resourceManager.cookieString();
    }

    public static Set<String> getCookieKeys()
    {
        assertInitialized();
        return resourceManager.cookieKeys();
    }

    public static String getCookieValue(String key)
    {
        assertInitialized();
        return resourceManager.cookieValue(key);
    }

    private static void log(final Log log)
    {
        loggingService.log(log);
    }

    private static void assertInitialized()
    {
        try
        {
            // The message is logged before the exception is rethrown to the caller.
            if (logger == null)
                throw new IllegalStateException("Be sure to call NLogger.configure() first");
        } catch (Exception e) { ConsoleLog.debug(e.getMessage()); throw e; }
    }

    private void startLogging()
    {
        loggingService.start();
    }
}
