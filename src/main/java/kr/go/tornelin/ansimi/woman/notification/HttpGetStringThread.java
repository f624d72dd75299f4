package kr.go.tornelin.ansimi.woman.notification;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

/**
 * GETs a text on its own thread and hands it to the handler: what 0 with the text as obj, or
 * what -1 when the fetch fails.
 */
public class HttpGetStringThread extends Thread {
    static final String TAG = "HttpGetStringThread";
    private final Handler handler;
    private final String url;

    public HttpGetStringThread(Handler handler, String url) {
        this.handler = handler;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                handler.sendMessage(handler.obtainMessage(0, buf.toString("UTF-8")));
            }
        } catch (IOException | RuntimeException e) {
            ApplicationLog.e(TAG, "GET failed: " + url, e);
            handler.sendMessage(handler.obtainMessage(-1));
        }
    }
}
