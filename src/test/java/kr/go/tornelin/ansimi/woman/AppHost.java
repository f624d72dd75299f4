package kr.go.tornelin.ansimi.woman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.view.MainActivity;
import org.json.JSONArray;

import stubserver.StubServer;

/** What the host (Robolectric) gives the app in tests and in the start: a signed package, the stub server, time. */
public final class AppHost {
    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the installed package a signing certificate, as an installed APK has. */
    public static void signApp() {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new Signature[]{new Signature("3082010a0282010100c3a1b2d4e5f60718293a4b5c6d7e8f90")};
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static StubServer.Request awaitRequest(StubServer server, String path) {
        waitFor(() -> !server.received(path).isEmpty(), 10000);
        return server.received(path).isEmpty() ? null : server.received(path).get(0);
    }

    /** The showing dialog's title and message, "" when none shows. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText() + ": ") + (message == null ? "" : message.getText());
    }

    /** Answers the last runtime permission request of the activity as the user would. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The page's call WNInterface.execute(method, args) on the screen, made from the page's bridge
     * thread; gives its result once the call and what it posted to the UI thread are done.
     */
    public static String callBridge(MainActivity screen, String method, Object... args) {
        InterfaceJavascript bridge = (InterfaceJavascript) shadowOf(screen.getWebView()).getJavascriptInterface(InterfaceJavascript.NAME);
        String json = new JSONArray(Arrays.asList(args)).toString();
        AtomicReference<String> result = new AtomicReference<>();
        Thread thread = new Thread(() -> result.set(bridge.execute(method, json)));
        thread.start();
        try {
            thread.join(200); // the app's methods end on the bridge thread; the bridge's hooks wait for the UI thread
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        waitFor(() -> !thread.isAlive(), 10000);
        waitFor(() -> false, 0);
        return result.get();
    }
}
