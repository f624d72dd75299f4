package kr.go.tornelin.ansimi.woman;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The app's start (not a test; the test command does not run it): launches Startup in Robolectric
 * against the stub server and plays the host, as a device and its user would: it starts the
 * activities and services the app asks for, grants the permissions and the overlay it asks for,
 * and prints what the app shows and does. With -Dstart.server=down the server is not started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private StubServer server;
    private static final java.util.Set<String> FRAMEWORK_TAGS = java.util.Set.of("CommonLibHandler", "PushManager");
    private int seenRequests;
    private int seenLogs;
    private String lastDialog = "";
    private String lastToast;
    private final java.util.Set<Object> finished = new java.util.HashSet<>();
    private final java.util.Set<Object> answered = new java.util.HashSet<>();
    private final java.util.Map<Object, String> pages = new java.util.HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    static void say(String what) {
        System.out.println("[app] " + what);
    }

    @Test
    public void start() throws Exception {
        server = StubServer.start();
        if ("down".equals(System.getProperty("start.server"))) {
            server.stop();
            server = null;
            say("stub server: down");
        } else {
            say("stub server: " + server.baseUrl());
        }
        AppHost.signApp();
        launch(new Intent(Intent.ACTION_MAIN).setClass(app(), Startup.class));
        for (int round = 0; round < 40; round++) {
            AppHost.waitFor(() -> false, 250);
            report();
            if (!follow()) {
                if (round > 8) break;
            }
        }
        if (server != null) server.stop();
        say("done");
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        say("activity started: " + cls.getSimpleName() + (intent.getAction() == null ? "" : " (" + intent.getAction() + ")"));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
    }

    /** Handles what the app asked of the host since the last round; false when it asked nothing. */
    private boolean follow() throws Exception {
        boolean any = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            if (request != null && answered.add(request)) {
                say("permission request: " + String.join(", ", request.requestedPermissions) + " -> user grants");
                AppHost.answerPermissions(c.get(), true);
                any = true;
            }
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
            android.widget.Button ok = ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            if (ok != null) {
                say("user presses " + ok.getText());
                ok.performClick();
                AppHost.waitFor(() -> false, 50);
                any = true;
            }
        }
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            any = true;
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                launch(next);
            } else {
                say("activity started: " + next.getAction() + (next.getData() == null ? "" : " " + next.getData()));
                if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction())) {
                    say("user allows drawing over other apps and returns");
                    ShadowSettings.setCanDrawOverlays(true);
                    for (ActivityController<? extends Activity> c : activities) {
                        if (!c.get().isFinishing()) c.pause().resume();
                    }
                }
            }
        }
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            any = true;
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            say("service started: " + cls.getSimpleName());
            Robolectric.buildService(cls, next).create().startCommand(0, 1);
        }
        return any;
    }

    private void report() {
        if (server != null) {
            List<StubServer.Request> all = server.received();
            for (; seenRequests < all.size(); seenRequests++) {
                StubServer.Request r = all.get(seenRequests);
                say("server received: " + r + " -> " + r.answer);
            }
        }
        List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogs();
        for (; seenLogs < logs.size(); seenLogs++) {
            org.robolectric.shadows.ShadowLog.LogItem item = logs.get(seenLogs);
            if (FRAMEWORK_TAGS.contains(item.tag)) say(item.tag + ": " + item.msg);
        }
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get().isFinishing() && finished.add(c)) say("activity finished: " + c.get().getClass().getSimpleName());
        }
        for (ActivityController<? extends Activity> c : activities) {
            if (!(c.get() instanceof m.client.android.library.core.view.MainActivity)) continue;
            String url = shadowOf(((m.client.android.library.core.view.MainActivity) c.get()).getWebView()).getLastLoadedUrl();
            if (url != null && !url.equals(pages.put(c, url))) say("page " + (url.startsWith("javascript:") ? "call: " : "loaded: ") + url);
        }
        String dialog = AppHost.dialogText();
        if (!dialog.isEmpty() && !dialog.equals(lastDialog)) say("dialog: " + dialog);
        lastDialog = dialog;
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) say("toast: " + toast);
        lastToast = toast;
    }
}
