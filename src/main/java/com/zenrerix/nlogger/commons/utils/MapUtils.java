package com.zenrerix.nlogger.commons.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class MapUtils
{
    /** "k=v&k2=v2"; "" for a null or empty map. With encode, keys and values are URL-encoded. */
    public static String toQueryString(Map<String, String> map, boolean encode)
    {
        return join(map, "&", encode);
    }

    /** "k=v; k2=v2"; "" for a null or empty map. With encode, keys and values are URL-encoded. */
    public static String toCookieString(Map<String, String> map, boolean encode)
    {
        return join(map, "; ", encode);
    }

    private static String join(Map<String, String> map, String separator, boolean encode)
    {
        final StringBuilder builder = new StringBuilder();
        if (map == null) return "";
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            if (builder.length() > 0) builder.append(separator);
            builder.append(encode(entry.getKey(), encode)).append('=').append(encode(entry.getValue(), encode));
        }
        return builder.toString();
    }

    private static String encode(String value, boolean encode)
    {
        if (value == null) return "";
        try
        {
            return encode ? URLEncoder.encode(value, "UTF-8") : value;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
