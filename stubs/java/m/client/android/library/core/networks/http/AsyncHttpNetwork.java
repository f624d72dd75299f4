/*
 * Stand-in for the hybrid framework's AsyncHttpNetwork (m.client.android.library.core), which is not
 * served by any registry: the base of the app's network manager. The manager builds the request;
 * this class does the HTTP exchange (a POST of the request text to the server of the framework's
 * server list, or to the options' retargetUrl) and hands the answer to getResponseData, or the
 * error to handlingError: 9996 (no network, server unreachable), or the HTTP status.
 */
package m.client.android.library.core.networks.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;

public abstract class AsyncHttpNetwork {
    private static final String TAG = "AsyncHttpNetwork";
    /** The error code of a request that could not reach its server. */
    public static final int NETWORK_ERROR = 9996;

    /** The network agent, handed to the screen with each error: this manager. */
    protected final AsyncHttpNetwork _agent = this;
    private final Map<Integer, HttpURLConnection> open = new ConcurrentHashMap<>();

    public abstract void requestData(String trCode, DataHandler data, String callback, Object caller, NetReqOptions options);

    public abstract JSONObject setRequestHttpHeader(String trCode, NetReqOptions options, int packetSeq);

    public abstract JSONObject setRequestHeader(String otherInfos, int packetSeq, NetReqOptions options);

    public abstract String setRequestData(JSONObject header, DataHandler data, NetReqOptions options, int packetSeq);

    public abstract void getResponseData(Header[] headers, String contentData, int packetSeq);

    public abstract void handlingError(int reason, String msg, int packetSeq);

    public abstract void disconnect();

    /** False, after reporting the error, when the device has no network. */
    public boolean connect(int packetSeq) {
        Context context = CommonLibHandler.getInstance().getApplicationContext();
        NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (info != null && info.isConnected()) return true;
        handlingError(NETWORK_ERROR, "", packetSeq);
        return false;
    }

    /**
     * POSTs data to url (the options' server when url is empty) with the header's entries as HTTP
     * headers, and hands the answer on. attachment, which the app passes as null, is not used.
     */
    public void requestAndReceiveData(String url, JSONObject httpHeader, Object attachment, String data, NetReqOptions options, int packetSeq) {
        Map<String, Object> server = CommonLibHandler.getInstance().getSelectedNetInfo(options.targetServerName);
        String encoding = server == null || server.get("ENCODING") == null ? "utf-8" : (String) server.get("ENCODING");
        if ((url == null || url.isEmpty()) && server != null) url = (String) server.get("URL");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            open.put(packetSeq, c);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=" + encoding);
            for (Iterator<String> keys = httpHeader == null ? null : httpHeader.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                c.setRequestProperty(key, httpHeader.optString(key));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(data.getBytes(encoding));
            }
            int status = c.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                open.remove(packetSeq);
                handlingError(status, String.valueOf(c.getResponseMessage()), packetSeq);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
            }
            List<Header> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() != null) headers.add(new BasicHeader(h.getKey(), String.join(",", h.getValue())));
            }
            open.remove(packetSeq);
            getResponseData(headers.toArray(new Header[0]), body.toString(encoding), packetSeq);
        } catch (IOException e) {
            Log.e(TAG, "request " + packetSeq + " to " + url + " failed", e);
            // A request closed by netDisconnect is not reported.
            if (open.remove(packetSeq) != null || c == null) handlingError(NETWORK_ERROR, "", packetSeq);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Closes the requests still open. */
    public void netDisconnect() {
        for (Integer seq : open.keySet()) {
            HttpURLConnection c = open.remove(seq);
            if (c != null) c.disconnect();
        }
    }
}
