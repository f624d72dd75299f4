package com.zenrerix.nlogger.data;

import com.zenrerix.nlogger.commons.utils.MapUtils;
import com.zenrerix.nlogger.manager.ResourceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One record for the collector: query fields for the URL, items for a JSON body, and the path
 * under the collector's base URL that receives it.
 */
public abstract class Log
{
    protected final ResourceManager resourceManager;
    protected final Map<String, String> query = new LinkedHashMap<>();
    protected final List<Map<String, String>> body = new ArrayList<>();
    private final boolean isUrgent;

    protected Log(ResourceManager resourceManager, boolean isUrgent)
    {
        this.resourceManager = resourceManager;
        this.isUrgent = isUrgent;
    }

    public boolean isUrgent()
    {
        return isUrgent;
    }

    /**
     * Puts the fields every record carries: the app's tag code, the device and user ids and the
     * device info.
     */
    protected void update()
    {
        query.put("nth_app_id", resourceManager.tagCode());
        query.put("nth_device_id", resourceManager.deviceId());
        query.put("nth_user_id", resourceManager.userId());
        query.putAll(resourceManager.info());
    }

    /** The collector's base URL (read when sending) + the path + the URL-encoded query. */
    protected String makeUrl()
    {
        return resourceManager.collector() + getPath() + "?" + MapUtils.toQueryString(query, true);
    }

    /** Sends the record, blocking; false when the collector did not take it. */
    public abstract boolean send();

    public abstract String getPath();
}
