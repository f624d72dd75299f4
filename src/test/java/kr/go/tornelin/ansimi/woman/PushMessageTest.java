package kr.go.tornelin.ansimi.woman;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kr.go.tornelin.ansimi.woman.notification.PushNotificationManager;
import m.client.android.library.core.utils.CommonLibUtil;
import stubserver.StubServer;

/** Push messages sent as the push client's broadcasts, their notifications, and the popup's actions. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private StubServer server;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        nm = app().getSystemService(NotificationManager.class);
        BaseActivity.mainServiceIntent = null;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        server.stop();
    }

    private void push(String type, JSONObject json, String payload) {
        Intent push = new Intent(app().getPackageName() + "." + type + "_MESSAGE_ARRIVED").setPackage(app().getPackageName());
        if (json != null) push.putExtra("JSON", json.toString());
        push.putExtra("PSID", "psid-1");
        if (payload != null) push.putExtra("ORIGINAL_PAYLOAD_BYTES", payload.getBytes());
        app().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject gcm(String seqno, String alert, String ext) throws Exception {
        return new JSONObject().put("aps", new JSONObject().put("alert", alert))
                .put("mps", new JSONObject().put("seqno", seqno).put("EXT", ext));
    }

    private AlertDialog popup(Intent intent) {
        opened.add(Robolectric.buildActivity(ShowPushPopup.class, intent).setup());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog popup(String code, String url) throws Exception {
        return popup(new Intent(app(), ShowPushPopup.class).putExtra("TITLE", "공지")
                .putExtra("EXT", new JSONObject().put("CODE", code).put("URL", url).toString())
                .putExtra("JSON", "{}").putExtra("PUSH_TYPE", "UPNS"));
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private BaseActivity mainScreenOn(String page) {
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).setup();
        opened.add(c);
        c.get().getWebView().loadUrl(page);
        return c.get();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void upnsGivesNotificationAndPopupShowingTheFetchedMessage() throws Exception {
        assertNotNull("channel before the first push", nm.getNotificationChannel(PushNotificationManager.CHANNEL_ID));
        String url = server.baseUrl() + "push/message.do?TEXT=" + URLEncoder.encode("%VAR1%님, https:\\\\a.kr 참고", "UTF-8");
        String ext = "{\"CODE\":\"LINK\",\"URL\":\"https://a.kr/n\"}";
        JSONObject json = new JSONObject().put("MESSAGE", url).put("EXT", "0|" + ext).put("TYPE", "R").put("VAR", "홍길동");
        push("UPNS", json, new JSONObject().put("BODY", new JSONObject().put("MESSAGE", "새 공지").put("EXT", ext)).toString());

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("새 공지", shadowOf(n).getContentText());
        assertEquals(PushNotificationManager.CHANNEL_ID, n.getChannelId());
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(ShowPushPopup.class.getName(), started.getComponent().getClassName());
        assertEquals(ext, started.getStringExtra("EXT"));
        assertEquals(url, started.getStringExtra("MESSAGE"));

        AlertDialog d = popup(started);
        assertTrue(AppHost.waitFor(() -> message(d).equals("홍길동님, http://a.kr 참고"), 10000));
        press(d, AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://a.kr/n", view.getDataString());
        assertTrue(opened.get(0).get().isFinishing());
    }

    @Test
    public void gcmGivesNotificationOpeningThePopupAndConfirmsOnce() throws Exception {
        JSONObject json = gcm("701", "귀가 완료", "{\"CODE\":\"APP\"}");
        push("GCM", json, null);
        push("GCM", json, null);

        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification("gcm", 701);
        assertEquals("귀가 완료", shadowOf(n).getContentText());
        StubServer.Request confirm = AppHost.awaitRequest(server, "push/confirm.do");
        AppHost.waitFor(() -> confirm.answer != null, 10000); // set once the answer is sent
        assertEquals("200 CONFIRMED 701", confirm.answer);
        assertEquals(json.toString(), confirm.params().get("JSON"));
        assertNull("no popup before the tap", shadowOf(app()).getNextStartedActivity());

        AlertDialog d = popup(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("귀가 완료", message(d));
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Startup.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        AppHost.waitFor(() -> false, 300);
        assertEquals(1, server.received("push/confirm.do").size());
    }

    @Test
    public void secondPushReplacesTheLinkPopupShowing() throws Exception {
        popup("LINK", "https://a.kr/1");
        ActivityController<?> shown = opened.get(0);
        shown.newIntent(new Intent(app(), ShowPushPopup.class).putExtra("TITLE", "두 번째").putExtra("EXT", "{\"CODE\":\"LINK\",\"URL\":\"https://a.kr/2\"}")
                .putExtra("JSON", "{}").putExtra("PUSH_TYPE", "UPNS"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("두 번째", message(d));
        assertFalse(shown.get().isFinishing());
    }

    @Test
    public void appButtonClosesThePopupOverTheOpenApp() throws Exception {
        mainScreenOn("file:///android_asset/www/html/main.html");
        press(popup("APP", ""), AlertDialog.BUTTON_POSITIVE);
        assertTrue(opened.get(1).get().isFinishing());
        assertNull("the app is open already", shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void pushesWithoutTheirDataPostNothing() throws Exception {
        push("UPNS", new JSONObject().put("MESSAGE", "본문 없음"), null);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals("본문 없음", shadowOf(app()).getNextStartedActivity().getStringExtra("TITLE"));

        push("GCM", null, null);
        push("GCM", new JSONObject().put("aps", new JSONObject().put("alert", "x")).put("mps", new JSONObject()), null);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void sosEndClearsTheSosAndTellsThePage() throws Exception {
        CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "SHAKE", app());
        CommonLibUtil.setUserConfigInfomation("KEY_SVC03_SEQ", "12", app());
        BaseActivity main = mainScreenOn("file:///android_asset/www/html/main.html");
        press(popup("SOS_END", ""), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", app()));
        assertEquals("", CommonLibUtil.getUserConfigInfomation("KEY_SVC03_SEQ", app()));
        assertEquals("javascript:clearSOS();", shadowOf(main.getWebView()).getLastLoadedUrl());

        main.getWebView().loadUrl("file:///android_asset/www/html/report.html");
        press(popup("SOS_END", ""), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("javascript:endSOS();", shadowOf(main.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void scoutStartReloadsTheScoutPageAndCancelOnlyCloses() throws Exception {
        String page = "file:///android_asset/www/html/scout_info.html";
        BaseActivity main = mainScreenOn(page);
        AlertDialog d = popup("SCOUT_CANCEL", "");
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(page, shadowOf(main.getWebView()).getLastLoadedUrl());
        assertTrue(opened.get(1).get().isFinishing());

        press(popup("SCOUT_START", ""), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("javascript:fn_reload();", shadowOf(main.getWebView()).getLastLoadedUrl());
    }
}
