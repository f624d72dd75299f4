package io.draveza.service.main.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import io.draveza.service.main.SessionState;
import io.draveza.service.main.event.TouchEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

/**
 * The device's and the screen's facts and conversions the SDK needs.
 */
public final class DeviceState {
    /** Stack traces longer than this are cut. */
    private static final int MAX_TRACE = 4000;
    private static final AtomicInteger fileCount = new AtomicInteger();
    private static volatile boolean collecting;

    private DeviceState() {
    }

    /** A gesture's main direction: 1 left, 2 right, 3 up, 4 down. */
    public static int getGestureType(TouchEvent event) {
        int dx = event.getEndX() - event.getStartX();
        int dy = event.getEndY() - event.getStartY();
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx < 0 ? 1 : 2;
        }
        return dy < 0 ? 3 : 4;
    }

    /** A file name unique in this process: the time, then a count. */
    public static String createFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + "_" + fileCount.incrementAndGet();
    }

    /** Deflate, then Base64 without line breaks. */
    public static String compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** One trimmed line per frame, cut at MAX_TRACE characters. */
    public static String formatStackTrace(String stackTrace) {
        StringBuilder text = new StringBuilder();
        for (String line : stackTrace.split("\n")) {
            if (!line.trim().isEmpty()) {
                text.append(line.trim()).append('\n');
            }
        }
        return text.length() > MAX_TRACE ? text.substring(0, MAX_TRACE) : text.toString().trim();
    }

    /** Uses the recorded screen's density, the system's before the SDK's start. */
    public static int dpToPx(float dp) {
        float density = SessionState.getInstance().density;
        if (density <= 0) {
            density = Resources.getSystem().getDisplayMetrics().density;
        }
        return Math.round(dp * density);
    }

    /** Writes a JPEG into the directory (made if missing) and gives its path. */
    public static String saveBitmap(Bitmap bitmap, String directory, String fileName, int quality) throws IOException {
        File dir = new File(directory);
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file.getPath();
    }

    /** The list's row at the adapter position: the shown child, else a row made by the adapter. */
    public static View getViewByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        if (position < first || position >= first + listView.getChildCount()) {
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - first);
    }

    /** The window type of the overlay: TYPE_APPLICATION_OVERLAY from API 26, where the old type is refused. */
    public static int overlayWindowType() {
        return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    public static void setCollecting(boolean collecting) {
        DeviceState.collecting = collecting;
    }

    /** The id made at the first start, kept in the SDK's preferences. */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("io.draveza", Context.MODE_PRIVATE);
        String id = preferences.getString("deviceId", null);
        if (id == null) {
            id = createDeviceId();
            preferences.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    public static String createDeviceId() {
        return UUID.randomUUID().toString();
    }

    /** For example 32400000 gives "+09:00". */
    public static String formatTimeZoneOffset(int rawOffset) {
        int minutes = Math.abs(rawOffset) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", rawOffset < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    public static Point getLegacyDisplaySize(Display display) {
        return new Point(display.getWidth(), display.getHeight());
    }

    /** Whether the screen point lies on the view. */
    public static boolean isInsideView(int x, int y, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    /** 1 mobile, 2 Wi-Fi, 0 another network, 3 none. */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 3;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 2;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 0;
    }

    public static int getCpuCount(Context context) {
        return Runtime.getRuntime().availableProcessors();
    }
}
