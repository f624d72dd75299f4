/*
 * Log record for one event: the constructor fills query, and send() issues a GET to the URL from
 * makeUrl() and reports whether it succeeded.
 */
package com.zenrerix.nlogger.data;

import com.zenrerix.nlogger.commons.ConsoleLog;
import com.zenrerix.nlogger.commons.HttpRequester;
import com.zenrerix.nlogger.commons.utils.MapUtils;
import com.zenrerix.nlogger.manager.ResourceManager;

import java.util.Map;

public class Event extends Log
{
    /**
     * Left null by the overloads that take no service id, in which case s is left out of the
     * query.
     */
    private String serviceId;

    public Event(ResourceManager resourceManager, String path, Map<String, String> params, Map<String,String> cookies, boolean isUrgent, String serviceId)
    {
        super(resourceManager, isUrgent);
        this.serviceId = serviceId;
        update(path, params, cookies);
    }

    /**
     * Caller cookies are added to the map from resourceManager.cookie(), replacing values with
     * equal keys. u is host + path + '?' + the params query string; s is set only for a non-null
     * serviceId.
     */
    private void update(String path, Map<String, String> params, Map<String,String> cookies)
    {
        final Map<String, String> cookie = resourceManager.cookie();
        if (cookies != null) cookie.putAll(cookies);
        // The base update() runs before the keys below are put.
        update();
        query.put("u", String.format("%s%s?%s", resourceManager.host(), path, MapUtils.toQueryString(params, true)));
        // r is always sent as an empty string.
        query.put("r", "");
        query.put("a", resourceManager.userAgent());
        query.put("c", MapUtils.toCookieString(cookie, true));
        if (serviceId != null)
            query.put("s", serviceId);
    }

    @Override
    public boolean send()
    {
        final String url = makeUrl();
        ConsoleLog.debug("EVENT: " + url);
        return HttpRequester.get(url).success;
    }

    @Override
    public String getPath()
    {
        return "nlog/log/event";
    }
}
