package io.draveza.service.main;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static kr.go.tornelin.ansimi.woman.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.draveza.a.Json;
import io.draveza.service.DravezaWebInterface;
import io.draveza.service.main.debug.DebugManager;
import io.draveza.service.main.debug.MainController;
import io.draveza.service.main.debug.WebViewManager;
import io.draveza.service.main.event.NetworkEvent;
import io.draveza.service.main.key.DravezaAPI;
import io.draveza.service.main.model.ActionFlowModel;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.util.ScriptConstants;
import io.draveza.service.main.widget.DebugInfoView;
import io.draveza.service.main.widget.FloatingButtonView;
import stubserver.DravezaServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private StubServer server;
    private ServiceController<DravezaService> service;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        SessionState.getInstance().dravezaApi = new DravezaAPI("dev-1234");
        service = Robolectric.buildService(DravezaService.class).create();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        SessionState.getInstance().dravezaApi = null;
        service.destroy();
        MainController.getInstance().setScreenInfo(0, 0, new ArrayList<>(), new ArrayList<>());
        server.stop();
    }

    /** Runs the main looper, its clock going on (so animations end), until the condition holds. */
    private static boolean waitRunning(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }

    private Map<String, byte[]> sent(String path, int n) throws InterruptedException {
        assertTrue(waitRunning(() -> server.received(path).size() > n, 20000));
        return DravezaServer.parts(server.received(path).get(n));
    }

    private static JSONObject json(Map<String, byte[]> parts) throws Exception {
        return new JSONObject(new String(parts.get("d"), StandardCharsets.UTF_8));
    }

    private static Bitmap image(Map<String, byte[]> parts) {
        return BitmapFactory.decodeByteArray(parts.get("f"), 0, parts.get("f").length);
    }

    /** The screen shows in a session that the server takes; the next session's screen info lists it. */
    private void serverAsksForTheScreen() {
        EventBus.getInstance().post(2, screen);
        waitFor(() -> !server.received("draveza/screen/info").isEmpty(), 10000);
        EventBus.getInstance().post(3, screen);
        waitFor(() -> !server.received("draveza/session/data").isEmpty(), 10000);
        EventBus.getInstance().post(2, screen);
        assertTrue(waitFor(() -> MainController.getInstance().getScreenShotMap().containsKey(Activity.class.getName()), 10000));
    }

    public static class Captured extends Activity {
    }

    private static List<View> overlayWindows(Activity screen) {
        ShadowWindowManagerImpl windows = Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>(windows.getViews());
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void overlayAsksForItsPermissionThenShowsTheInfoAndCapturesTheScreenWithoutSecretViews() throws Exception {
        // A screen of its own: once its screenshot is sent, it is not collected again in this process.
        screen = Robolectric.buildActivity(Captured.class).setup().get();
        LinearLayout content = new LinearLayout(screen);
        View secret = new View(screen);
        secret.setBackgroundColor(Color.RED);
        content.addView(secret, 100, 100);
        content.addView(new View(screen), 100, 100);
        screen.setContentView(content);
        EventBus.getInstance().post(19, secret);
        EventBus.getInstance().post(2, screen);
        assertTrue(waitFor(() -> MainController.getInstance().getActionBundle() != null, 5000));

        ShadowSettings.setCanDrawOverlays(false);
        DebugManager.getInstance().showDebugScreen(screen);
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:" + app().getPackageName(), asked.getAction() + " " + asked.getData());
        assertTrue(overlayWindows(screen).isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        DebugManager.getInstance().showDebugScreen(screen);
        List<View> windows = overlayWindows(screen);
        FloatingButtonView button = (FloatingButtonView) windows.stream().filter(v -> v instanceof FloatingButtonView).findFirst().get();
        windows.remove(button);
        LinearLayout menu = (LinearLayout) windows.get(0);
        assertEquals(View.GONE, menu.getVisibility());
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, menu.getVisibility());

        // Info on: a panel lists the screen's records.
        menu.getChildAt(0).performClick();
        DebugInfoView panel = (DebugInfoView) overlayWindows(screen).stream().filter(v -> v instanceof DebugInfoView).findFirst().get();
        assertTrue(((TextView) panel.getChildAt(0)).getText().toString().startsWith("2 "));

        // Screen capture: the screen's picture, its secret view black, goes to the server.
        menu.getChildAt(1).performClick();
        Map<String, byte[]> shot = sent("draveza/screen/shot", 0);
        assertEquals(Captured.class.getName(), json(shot).getString("screen"));
        Bitmap picture = image(shot);
        int[] at = new int[2];
        secret.getLocationInWindow(at);
        assertEquals(screen.getWindow().getDecorView().getHeight(), picture.getHeight());
        assertTrue(Integer.toHexString(picture.getPixel(at[0] + 50, at[1] + 50)), (picture.getPixel(at[0] + 50, at[1] + 50) & 0xf0f0f0) == 0);
        assertTrue((picture.getPixel(at[0] + 150, at[1] + 50) & 0xf0f0f0) != 0);
        DebugManager.getInstance().hideDebugScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlayWindows(screen).stream().noneMatch(v -> v instanceof FloatingButtonView || v instanceof DebugInfoView));
    }

    @Test
    public void scrollCaptureOfAListSendsItsFrames() throws Exception {
        ListView list = new ListView(screen);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1, Collections.nCopies(5, "row")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
                return row;
            }
        });
        screen.setContentView(list);
        serverAsksForTheScreen();
        EventBus.getInstance().post(14, "list");
        // What the overlay's scroll capture posts.
        EventBus.getInstance().post(22);

        // The first frame is the list as shown; after one page down the last frame holds only the rows not yet shown.
        int rows = 5 * 150 + 4 * list.getDividerHeight();
        int[] heights = {list.getHeight(), rows - list.getHeight()};
        for (int n = 0; n < 2; n++) {
            Map<String, byte[]> frame = sent("draveza/screen/scroll", n);
            JSONObject d = json(frame);
            int index = d.getInt("ssidx");
            assertEquals("2 list " + list.getWidth() + "x" + list.getHeight(),
                    d.getInt("tcnt") + " " + d.getString("svk") + " " + d.getInt("width") + "x" + d.getInt("height"));
            assertEquals(list.getWidth() + "x" + heights[index - 1], image(frame).getWidth() + "x" + image(frame).getHeight());
        }
    }

    @Test
    public void scrollCaptureOfAPageThatGrowsAtItsEndSendsItsFrameAtTheTenthStep() throws Exception {
        LinearLayout rows = new LinearLayout(screen);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.addView(new View(screen), ViewGroup.LayoutParams.MATCH_PARENT, 1000);
        NestedScrollView feed = new NestedScrollView(screen);
        feed.setId(android.R.id.list);
        feed.setSmoothScrollingEnabled(false);
        feed.addView(rows);
        // A feed that loads more rows each time it is scrolled down.
        feed.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, x, y, oldX, oldY) -> {
            if (y > oldY) rows.addView(new View(screen), ViewGroup.LayoutParams.MATCH_PARENT, 1000);
        });
        screen.setContentView(feed);
        serverAsksForTheScreen();
        EventBus.getInstance().post(14, "list");
        EventBus.getInstance().post(22);

        assertTrue(waitRunning(() -> !server.received("draveza/screen/scroll").isEmpty(), 45000));
        Map<String, byte[]> frame = DravezaServer.parts(server.received("draveza/screen/scroll").get(0));
        assertEquals(1, json(frame).getInt("tcnt"));
        assertTrue(image(frame).getHeight() > feed.getHeight());
    }

    /** A page 300 CSS px high; its JavaScript runs nowhere (the test calls its interface as the page would). */
    private WebView page;
    private DravezaWebInterface pageInterface;
    private final List<String> appClientCalls = new ArrayList<>();

    private WebView pageView() {
        return new WebView(screen) {
            @Override
            protected boolean setFrame(int left, int top, int right, int bottom) {
                setLeft(left);
                setTop(top);
                setRight(right);
                setBottom(bottom);
                return true;
            }

            @Override
            public int getContentHeight() {
                return 300;
            }

            @Override
            public float getScale() {
                return getResources().getDisplayMetrics().density;
            }
        };
    }

    private String showPage() {
        page = pageView();
        page.getSettings().setJavaScriptEnabled(true);
        screen.setContentView(page);
        EventBus.getInstance().post(2, screen);
        EventBus.getInstance().post(16, new NetworkEvent(page, new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                appClientCalls.add(url);
            }
        }));
        assertTrue(waitFor(() -> shadowOf(page).getJavascriptInterface(ScriptConstants.JS_INTERFACE) != null, 5000));
        pageInterface = (DravezaWebInterface) shadowOf(page).getJavascriptInterface(ScriptConstants.JS_INTERFACE);
        return String.valueOf(System.identityHashCode(page));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pageClicksAreRecordedAsTouchesInScreenPixels() throws Exception {
        String key = showPage();
        // The page's load gets the click script and its key, and the app's client still hears of it.
        shadowOf(page).getWebViewClient().onPageStarted(page, "file:///page.html", null);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///page.html");
        assertEquals("javascript:" + String.format(ScriptConstants.FOCUS_SCRIPT_FORMAT, System.identityHashCode(page)), shadowOf(page).getLastLoadedUrl());
        assertEquals(Collections.singletonList("file:///page.html"), appClientCalls);

        pageInterface.clickObject(key, "menu", 10, 20, 11, 21, 5, 15, 40, 20);
        pageInterface.clickNoObject(key, 10, 20, 10, 120);
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        List<ActionFlowModel> flow = MainController.getInstance().getActionBundle().getFlow();
        String tap = Json.toJson(flow.get(flow.size() - 2));
        String swipe = Json.toJson(flow.get(flow.size() - 1));
        // dp on the page, pixels (density 2) on the screen, from the WebView's place.
        assertTrue(tap, tap.contains("\"x\":20.0,\"y\":" + (40 + at[1]) + ".0,\"text\":\"menu\"") && tap.contains("\"t\":8192"));
        assertTrue(swipe, swipe.contains("\"t\":8195") && swipe.contains("\"startY\":" + (40 + at[1]) + ".0") && swipe.contains("\"endY\":" + (240 + at[1]) + ".0"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void webViewObjectCaptureSendsEachObjectCroppedFromThePage() throws Exception {
        String key = showPage();
        serverAsksForTheScreen();
        // What the overlay's web-view capture calls: the page is asked for its objects.
        WebViewManager.getInstance().requestGetObjectImage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:" + ScriptConstants.OBJECT_IMAGE_SCRIPT, shadowOf(page).getLastLoadedUrl());

        pageInterface.getObjectList(key, "[{\"objectId\":\"menu\",\"x\":10,\"y\":5,\"width\":40,\"height\":20},"
                + "{\"objectId\":\"logo\",\"x\":0,\"y\":200,\"width\":60.5,\"height\":30}]");
        List<String> objects = new ArrayList<>();
        for (int n = 0; n < 2; n++) {
            Map<String, byte[]> object = sent("draveza/screen/object", n);
            objects.add(json(object).getString("object") + " " + json(object).getJSONArray("bounds") + " " + image(object).getWidth() + "x" + image(object).getHeight());
        }
        Collections.sort(objects);
        // Each rectangle in pixels (density 2), converted once.
        assertEquals("[logo [0,400,121,60] 121x60, menu [20,10,80,40] 80x40]", objects.toString());
    }

    @Test
    public void objectImagesAreAskedOfTheWebViewOnTheScreenOrOfTheSelectedOne() throws Exception {
        // Three web views side by side, each half the screen wide: the third lies right of the screen.
        LinearLayout row = new LinearLayout(screen);
        List<WebView> pages = new ArrayList<>();
        for (int n = 0; n < 3; n++) {
            WebView view = pageView();
            view.getSettings().setJavaScriptEnabled(true);
            row.addView(view, (SessionState.getInstance().screenWidth + 1) / 2, 200);
            pages.add(view);
        }
        screen.setContentView(row);
        EventBus.getInstance().post(2, screen);
        for (WebView view : pages) EventBus.getInstance().post(16, new NetworkEvent(view, new WebViewClient()));
        assertTrue(waitFor(() -> pages.stream().allMatch(v -> shadowOf(v).getJavascriptInterface(ScriptConstants.JS_INTERFACE) != null), 5000));
        String asked = "javascript:" + ScriptConstants.OBJECT_IMAGE_SCRIPT;

        // The overlay's web-view capture asks the last web view on the screen.
        WebViewManager.getInstance().requestGetObjectImage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(null, asked, null), lastUrls(pages));

        WebViewManager.getInstance().selectWebView(pages.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asked, shadowOf(pages.get(0)).getLastLoadedUrl());
    }

    private static List<String> lastUrls(List<WebView> pages) {
        List<String> urls = new ArrayList<>();
        for (WebView view : pages) urls.add(shadowOf(view).getLastLoadedUrl());
        return urls;
    }

    @Test
    public void tabletsAreTheScreensOf16To10AndWider() {
        SessionState state = SessionState.getInstance();
        List<Boolean> tablets = new ArrayList<>();
        for (int[] size : new int[][]{{1080, 1920}, {1920, 1080}, {1080, 2400}, {1200, 1920}, {1536, 2048}}) {
            state.screenWidth = size[0];
            state.screenHeight = size[1];
            tablets.add(state.isTablet());
        }
        assertEquals(Arrays.asList(false, false, false, true, true), tablets);
    }
}
