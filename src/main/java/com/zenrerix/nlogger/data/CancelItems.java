/*
 * Log record for cancelled items: the item maps become the JSON body, which send() POSTs to the
 * URL from makeUrl(), returning whether the request succeeded.
 */
package com.zenrerix.nlogger.data;

import com.zenrerix.nlogger.commons.ConsoleLog;
import com.zenrerix.nlogger.commons.HttpRequester;
import com.zenrerix.nlogger.commons.utils.JsonUtils;
import com.zenrerix.nlogger.manager.ResourceManager;

import java.util.List;
import java.util.Map;

class CancelItems extends Log
{
    CancelItems(ResourceManager resourceManager, List<Map<String, String>> items, boolean isUrgent)
    {
        super(resourceManager, isUrgent);
        this.update(items);
    }

    private void update(List<Map<String, String>> items)
    {
        // The base update() runs first, then body is replaced so that it holds only the given
        // items.
        update();
        body.clear();
        body.addAll(items);
    }

    @Override
    public boolean send()
    {
        final String url = makeUrl();
        final String json = JsonUtils.toJsonString(body, true);
        ConsoleLog.debug("CANCEL ITEMS: " + url + ' ' + json);
        return HttpRequester.post(url, json).success;
    }

    @Override
    public String getPath()
    {
        return "nlog/order/cancel";
    }
}
