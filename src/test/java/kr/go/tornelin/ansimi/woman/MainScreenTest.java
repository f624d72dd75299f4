package kr.go.tornelin.ansimi.woman;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import kr.go.tornelin.ansimi.woman.camera.MovieCaptureActivity;
import kr.go.tornelin.ansimi.woman.implementation.ExtendWNInterface;
import kr.go.tornelin.ansimi.woman.tedpermission.TedPermissionActivity;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import stubserver.StubServer;

/** The main screen and the page's bridge, called as the page calls it (on the bridge's thread). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private BaseActivity main;

    @Before
    public void setUp() {
        BaseActivity.mainServiceIntent = null;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    private BaseActivity open(Intent intent) {
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Opens the main screen as the framework's init does. */
    private void openMainScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonLibHandler.getInstance().processAppInit(host);
        main = open(shadowOf(app()).getNextStartedActivity());
    }

    private static Intent nextStarted(String className) {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(className)) return next;
        }
        return null;
    }

    /** WNInterface.execute(method, args) from the page's bridge thread. */
    private String page(String method, Object... args) {
        return AppHost.callBridge(main, method, args);
    }

    private String pageUrl() {
        return shadowOf(main.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void startupInitOpensMainScreenWithPageAndMainServiceAndSameHash() throws Exception {
        StubServer server = StubServer.start();
        try {
            AppHost.signApp();
            ShadowSettings.setCanDrawOverlays(true);
            Robolectric.buildActivity(Startup.class).setup();
            AppHost.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
            Activity permissions = Robolectric.buildActivity(TedPermissionActivity.class,
                    nextStarted(TedPermissionActivity.class.getName())).setup().get();
            AppHost.answerPermissions(permissions, true);

            main = open(nextStarted(BaseActivity.class.getName()));
            assertEquals("file:///android_asset/www/html/main.html", pageUrl());
            assertTrue(startedServices().contains(MainService.class.getName()));
            open(new Intent(app(), BaseActivity.class));
            assertFalse("MainService starts once", startedServices().contains(MainService.class.getName()));
            assertTrue("power button", shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

            String hashCd = server.received("mapi/hash/check.do").get(0).params().get("HASH_CD");
            assertEquals(hashCd, page("getHash"));
            byte[] sha = MessageDigest.getInstance("SHA").digest(
                    app().getPackageManager().getPackageInfo(app().getPackageName(), 0).signatures[0].toByteArray());
            assertEquals(Base64.encodeToString(sha, Base64.NO_WRAP), page("getKeyHash"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void testStringAndSensor() {
        openMainScreen();
        assertEquals("I received [안심]", page("exWNTestReturnString", "안심"));
        assertEquals("false", page("exWNIsSupportedSensor"));
        shadowOf((SensorManager) app().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        assertEquals("true", page("exWNIsSupportedSensor"));
        assertNull("unknown method", page("exWNTestReturnString"));
    }

    @Test
    public void indicatorShowsAndHides() {
        openMainScreen();
        page("exShowIndicator", "");
        assertEquals("true", page("exIsLiveIndicator"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(hasProgressBar(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        page("exHideIndicator");
        assertEquals("false", page("exIsLiveIndicator"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static boolean hasProgressBar(android.view.View v) {
        if (v instanceof ProgressBar) return true;
        if (!(v instanceof android.view.ViewGroup)) return false;
        android.view.ViewGroup g = (android.view.ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) if (hasProgressBar(g.getChildAt(i))) return true;
        return false;
    }

    @Test
    public void sosAlertSoundsAndVibratesUntilStopped() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        openMainScreen();
        Vibrator vibrator = app().getSystemService(Vibrator.class);
        for (String stop : new String[]{"stopSosAlert", "stopEffect"}) {
            page("callSOS");
            assertTrue(main.alarm.isPlaying());
            assertTrue(shadowOf(vibrator).isVibrating());
            page(stop);
            assertNull(main.alarm);
            assertFalse(shadowOf(vibrator).isVibrating());
        }
    }

    @Test
    public void callsDialUnlessAutoCallIsSet() {
        openMainScreen();
        page("Call", "112");
        assertEquals("tel:112", dialed());
        CommonLibUtil.setUserConfigInfomation("KEY_SOS_AUTO_CALL", "1", app());
        page("Call", "112");
        assertNull(shadowOf(app()).getNextStartedActivity());
        page("callPhone", "01012345678");
        assertEquals("tel:01012345678", dialed());
    }

    private static String dialed() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next != null && Intent.ACTION_DIAL.equals(next.getAction()) ? next.getDataString() : null;
    }

    @Test
    public void cameraOpensAndNotificationsClear() {
        openMainScreen();
        page("callCamera");
        assertEquals(MovieCaptureActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        nm.notify(7, new Notification());
        page("clearAllNotification");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void locationServicesWithoutPlayServicesAreThePlainPair() {
        openMainScreen();
        shadowOf(app()).clearStartedServices();
        page("startLocService", "");
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        page("startLocService", "SHAKE");
        assertEquals(SosLocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        page("stopSosService");
        assertEquals(SosLocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        page("exitTaxi");
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void searchAreaAndZoneFindThePlaceOrNothing() {
        openMainScreen();
        assertEquals("{\"code\":\"1101\",\"area1\":\"서울특별시 마포구\",\"area2\":\"상암동\"}", page("searchArea", "126.8895", "37.5745"));
        assertEquals("{\"id\":\"Z0001\",\"grade\":\"1\",\"area\":\"상암동 안심귀갓길\"}", page("searchZone", "126.8895", "37.5745"));
        assertEquals("", page("searchArea", "127.5", "36.0"));
        assertEquals("", page("searchZone", "126.8895", "37.5600"));
    }

    @Test
    public void writeFileStoresInAnsimDataAndReloadsAreas() throws Exception {
        openMainScreen();
        page("writeFile", "9001|경기도|가상동|127.0 36.0;128.0 36.0;128.0 37.0", "safelib.area", "saved");
        assertEquals("javascript:saved('OK');", pageUrl());
        File file = new File(app().getDir("ansim_data", 0), "safelib.area");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("9001|"));
        assertEquals("{\"code\":\"9001\",\"area1\":\"경기도\",\"area2\":\"가상동\"}", page("searchArea", "127.8", "36.1"));

        page("deleteSafelibFile");
        assertFalse(file.exists());
        assertEquals("", page("searchArea", "127.8", "36.1"));
    }

    @Test
    public void writeFileIsCompleteWhenItsCallbackReloadsTheAreas() {
        openMainScreen();
        // The UI thread may run the callback before the bridge thread goes on; here it runs at once.
        ((ExtendWNInterface) shadowOf(main.getWebView()).getJavascriptInterface("WNInterface"))
                .writeFile("9001|경기도|가상동|127.0 36.0;128.0 36.0;128.0 37.0", "safelib.area", "saved");
        assertEquals("{\"code\":\"9001\",\"area1\":\"경기도\",\"area2\":\"가상동\"}", page("searchArea", "127.8", "36.1"));
    }

    @Test
    public void writeFileOutsideTheFolderFails() {
        openMainScreen();
        page("writeFile", "x", "../escaped.txt", "saved");
        assertEquals("javascript:saved('파일저장 실패');", pageUrl());
        assertFalse(new File(app().getDir("ansim_data", 0).getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void intentLinksOpenAnAppOrTheFallback() {
        openMainScreen();
        WebView view = main.getWebView();
        String fallback = "intent://open#Intent;scheme=nowhere;package=kr.example.absent;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fget;end";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, fallback));
        assertEquals("https://example.org/get", pageUrl());

        String component = "intent:#Intent;component=kr.go.tornelin.ansimi.woman/.camera.MovieCaptureActivity;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fcamera;end";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, component));
        assertNull("a page starts no screen of the app by name", shadowOf(app()).getNextStartedActivity());
        assertEquals("https://example.org/camera", pageUrl());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/"));
    }

    private static java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }
}
