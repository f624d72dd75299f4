package io.draveza.service.main.key;

import android.net.Uri;

/**
 * The app's API to the SDK's server: its key, and every URL from one base URL, the system
 * property draveza.server.url (this machine by default).
 */
public class DravezaAPI implements IDravezaAPI {
    private final String apiKey;

    public DravezaAPI(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The SDK server's base URL, ending with "/". */
    public static String baseUrl() {
        String url = System.getProperty("draveza.server.url", "http://localhost:18080/");
        return url.endsWith("/") ? url : url + "/";
    }

    private static String url(String path, String deviceId, String requestPath) {
        Uri.Builder builder = Uri.parse(baseUrl() + path).buildUpon();
        if (deviceId != null) {
            builder.appendQueryParameter("device", deviceId);
        }
        return builder.appendQueryParameter("path", requestPath).build().toString();
    }

    @Override
    public String getAPIKey() {
        return apiKey;
    }

    @Override
    public String getSessionOpenUrl(String deviceId, String path) {
        return url("draveza/session/open", deviceId, path);
    }

    @Override
    public String getSessionCloseUrl(String deviceId, String path) {
        return url("draveza/session/data", deviceId, path);
    }

    @Override
    public String getUploadScreenInfoUrl() {
        return baseUrl() + "draveza/screen/info";
    }

    @Override
    public String getUploadScreenShotUrl() {
        return baseUrl() + "draveza/screen/shot";
    }

    @Override
    public String getUploadScrollScreenShotUrl(String path) {
        return url("draveza/screen/scroll", null, path);
    }

    @Override
    public String getUploadObjectScreenShotUrl() {
        return baseUrl() + "draveza/screen/object";
    }

    @Override
    public String getUploadIconUrl() {
        return baseUrl() + "draveza/icon";
    }
}
