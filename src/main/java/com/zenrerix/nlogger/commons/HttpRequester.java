package com.zenrerix.nlogger.commons;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP calls (never on the main thread); a call succeeds when the server answers 2xx.
 */
public class HttpRequester
{
    private static final int TIMEOUT_MS = 10000;

    public static class Result
    {
        public final boolean success;

        Result(boolean success)
        {
            this.success = success;
        }
    }

    public static Result get(String url)
    {
        return request(url, "GET", null);
    }

    /** The body goes out as UTF-8 JSON. */
    public static Result post(String url, String json)
    {
        return request(url, "POST", json);
    }

    private static Result request(String url, String method, String json)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (json != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
            }
            final int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
            {
                if (in != null) while (in.read() >= 0) ;
            }
            return new Result(status >= 200 && status < 300);
        } catch (Exception e) {
            ConsoleLog.debug(method + " " + url + " failed: " + e);
            return new Result(false);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
