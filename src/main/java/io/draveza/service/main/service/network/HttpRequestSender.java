package io.draveza.service.main.service.network;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;

import io.draveza.service.main.SessionState;
import io.draveza.service.main.debug.UploadTask;
import io.draveza.service.main.http.BaseHttpClient;
import io.draveza.service.main.http.HttpClientHolder;
import io.draveza.service.main.http.ResponseCallback;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.key.TDCAPI;

import org.apache.http.entity.StringEntity;

public class HttpRequestSender {
    private static HttpClientHolder defaultClient = new HttpClientHolder();
    private static HttpClientHolder sessionClient = new HttpClientHolder();

    // Resending stored sessions (122) uses its own client.
    private static BaseHttpClient createClient(int targetCommand, IDravezaAPI api) {
        BaseHttpClient client = null;
        try {
            // Resending stored sessions (122) uses sessionClient. Every other command, and
            // sendGet, shares defaultClient.
            client = targetCommand == 122 ? sessionClient : defaultClient;
            if (api instanceof TDCAPI) {
                client.addHeader("TDCProjectKey", ((TDCAPI)api).getTDCProjectKey());
            }

            if (client != null) {
                client.setTimeouts(0, 2000);
                // Response timeout of 20000 ms, that is 20 s.
                client.setResponseTimeout(20000);
            }
            client.addHeader("Connection", "Keep-Alive");
        } catch (Exception e) {

        }
        return client;
    }
    /**
     * Commands 120 to 123 and 129 build URLs from the request path. Any other command, or an empty
     * result, falls back to buildDefaultUrl.
     */
    private static String buildUrl(int targetCommand, IDravezaAPI api, String requestPath) {
        String serverUrl = "";
        switch(targetCommand) {
            case 129:
                serverUrl = api.getUploadScrollScreenShotUrl(requestPath);
                break;
            case 120:
                serverUrl = api.getSessionOpenUrl(SessionState.getInstance().getDeviceId(), requestPath);
                break;
            case 121:
            case 122:
            case 123:
                serverUrl = api.getSessionCloseUrl(SessionState.getInstance().getDeviceId(), requestPath);
                break;
        }
        if(TextUtils.isEmpty(serverUrl)) {
            serverUrl = buildDefaultUrl(targetCommand, api);
        }
        return serverUrl;
    }

    public static void sendWithUrl(int targetCommand, Context context, IDravezaAPI api, String requestPath, StringEntity entity, final ResponseCallback responseCallback) {
        String serverUrl = buildUrl(targetCommand, api, requestPath);
        createClient(targetCommand, api).postJson(context, serverUrl, entity, "application/json", responseCallback);
    }

    public static void sendDefault(int targetCommand, Context context, IDravezaAPI api, StringEntity entity, final ResponseCallback responseCallback) {
        String serverUrl = buildDefaultUrl(targetCommand, api);
        createClient(targetCommand, api).postJson(context, serverUrl, entity, "application/json", responseCallback);
    }

    public static void sendMultipart(int targetCommand, UploadTask upload, RequestParams requestParams, final ResponseCallback responseCallback) {
        String serverUrl = buildUrl(targetCommand, upload.getApi(), upload.getRequestPath());
        createClient(targetCommand, upload.getApi()).postMultipart(serverUrl, requestParams, responseCallback);
    }

    public static void sendGet(String url, UploadTask upload, ResponseCallback responseCallback) {
        // -1 matches no command, so GET requests always use defaultClient.
        createClient(-1, upload.getApi()).get(url, responseCallback);
    }

    /**
     * Commands not listed here give "", which is passed to the client unchanged.
     */
    private static String buildDefaultUrl(int targetCommand, IDravezaAPI api) {
        String serverUrl = "";
        switch(targetCommand) {
            case 124:
                serverUrl = api.getUploadScreenInfoUrl();
                break;
            case 127:
                serverUrl = api.getUploadObjectScreenShotUrl();
                break;
            case 125:
                serverUrl = api.getUploadScreenShotUrl();
                break;
            case 128:
                serverUrl = api.getUploadIconUrl();
                break;
        }

        return serverUrl;
    }

}
