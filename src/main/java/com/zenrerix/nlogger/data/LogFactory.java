package com.zenrerix.nlogger.data;

import com.zenrerix.nlogger.manager.ResourceManager;

import java.util.List;
import java.util.Map;

public class LogFactory
{
    private final ResourceManager resourceManager;

    public LogFactory(ResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
    }

    public Log event(String path, Map<String, String> params, Map<String, String> cookies, boolean isUrgent, String serviceId)
    {
        return new Event(resourceManager, path, params, cookies, isUrgent, serviceId);
    }

    public Log order(List<Map<String, String>> items, boolean isUrgent)
    {
        return new Order(resourceManager, items, isUrgent);
    }

    public Log cancelItems(List<Map<String, String>> items, boolean isUrgent)
    {
        return new CancelItems(resourceManager, items, isUrgent);
    }
}
