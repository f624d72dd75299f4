/*
 * Log record for an order: the item maps become the JSON body, which send() POSTs to the URL from
 * makeUrl(), returning whether the request succeeded. It matches CancelItems except for the path.
 */
package com.zenrerix.nlogger.data;

import com.zenrerix.nlogger.commons.ConsoleLog;
import com.zenrerix.nlogger.commons.HttpRequester;
import com.zenrerix.nlogger.commons.utils.JsonUtils;
import com.zenrerix.nlogger.manager.ResourceManager;

import java.util.List;
import java.util.Map;

public class Order extends Log
{
    public Order(ResourceManager resourceManager, List<Map<String, String>> items, boolean isUrgent)
    {
        super(resourceManager, isUrgent);
        this.update(items);
    }

    private void update(List<Map<String, String>> items)
    {
        // Base fields are set before body is replaced with the items.
        update();
        body.clear();
        body.addAll(items);
    }

    @Override
    public boolean send()
    {
        final String url = makeUrl();
        final String json = JsonUtils.toJsonString(body, true);
        ConsoleLog.debug("ORDER: " + url + ' ' + json);
        return HttpRequester.post(url, json).success;
    }

    @Override
    public String getPath()
    {
        return "nlog/order/request";
    }
}
