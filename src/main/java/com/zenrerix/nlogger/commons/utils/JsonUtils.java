package com.zenrerix.nlogger.commons.utils;

import org.json.JSONObject;

public class JsonUtils
{
    /**
     * Lists become arrays and maps objects; with asciiOnly, characters beyond ASCII are written as
     * \\uXXXX escapes, so the text stays the same JSON whatever charset carries it.
     */
    public static String toJsonString(Object value, boolean asciiOnly)
    {
        final String json = String.valueOf(JSONObject.wrap(value));
        if (!asciiOnly) return json;
        final StringBuilder builder = new StringBuilder();
        for (char c : json.toCharArray())
        {
            if (c < 0x80) builder.append(c);
            else builder.append(String.format("\\u%04x", (int) c));
        }
        return builder.toString();
    }
}
