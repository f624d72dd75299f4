package io.draveza.service.main;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static kr.go.tornelin.ansimi.woman.AppHost.awaitRequest;
import static kr.go.tornelin.ansimi.woman.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.draveza.service.main.debug.FileStorage;
import io.draveza.service.main.debug.MainController;
import io.draveza.service.main.debug.UploadTask;
import io.draveza.service.main.key.DravezaAPI;
import io.draveza.service.main.model.ActionBundle;
import io.draveza.service.main.model.ScreenshotObject;
import io.draveza.service.main.model.ScreenshotSink;
import io.draveza.service.main.service.DravezaService;
import stubserver.DravezaServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SessionUploadTest {
    private StubServer server;
    private ServiceController<DravezaService> service;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        DravezaServer.status = 0;
        DravezaServer.block = 0;
        DravezaServer.busy.set(0);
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

    private static JSONObject json(byte[] bytes) throws Exception {
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /** The n-th request's answer on the path, as JSON (it must be a 200). */
    private JSONObject answer(String path, int n) throws Exception {
        waitFor(() -> server.received(path).size() > n && server.received(path).get(n).answer != null, 10000);
        String answer = server.received(path).get(n).answer;
        assertTrue(answer, answer.startsWith("200 "));
        return new JSONObject(answer.substring(4));
    }

    private static String sessionKey() {
        return FileStorage.getInstance().getNextUpload().getSessionKey();
    }

    /** A session shows the screen and ends; the next one opens and gets the screen asked for. */
    private void twoSessions() throws Exception {
        EventBus.getInstance().post(2, screen);
        String key = answer("draveza/session/open", 0).getString("session");
        assertTrue(waitFor(() -> key.equals(sessionKey()), 5000));
        answer("draveza/screen/info", 0);
        EventBus.getInstance().post(3, screen);
        answer("draveza/session/data", 0);
        EventBus.getInstance().post(2, screen);
        assertTrue(waitFor(() -> MainController.getInstance().isScreenCollectionAllowed(Activity.class.getName()), 10000));
    }

    private static String jpeg(String name) throws Exception {
        File file = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file.getPath();
    }

    @Test
    public void recordedSessionIsOpenedSentAndTheScreenInfoApplied() throws Exception {
        twoSessions();
        String device = SessionState.getInstance().getDeviceId();
        JSONObject open = new JSONObject(server.received("draveza/session/open").get(0).text());
        assertEquals("dev-1234 " + device + " 1 " + app().getPackageName(),
                open.getString("key") + " " + open.getString("device") + " " + open.getInt("seq") + " " + open.getString("app"));
        String key = answer("draveza/session/open", 0).getString("session");

        StubServer.Request data = server.received("draveza/session/data").get(0);
        Map<String, byte[]> parts = DravezaServer.parts(data);
        JSONObject d = json(parts.get("d"));
        assertEquals(key + " t-" + device + " 1", d.getString("session") + " " + d.getString("tracker") + " " + d.getInt("seq"));
        String records = new String(parts.get("f"), StandardCharsets.UTF_8);
        assertTrue(records, records.contains("\"id\":\"android.app.Activity\"") && records.matches("(?s).*\"t\":4097,\"u\":\\d+\\}\n"));
        // The sent session's file goes; the screen info's screens fill the controller.
        assertTrue(waitFor(() -> FileStorage.getInstance().getDirectory().listFiles((dir, name) -> name.endsWith("_1.log")).length == 0, 5000));
        JSONObject info = answer("draveza/screen/info", 1);
        assertEquals("{\"id\":\"android.app.Activity\",\"viewClass\":\"Activity\"}", info.getJSONArray("screens").get(0).toString());
        assertEquals("Activity", MainController.getInstance().getScreenShotMap().get(Activity.class.getName()).getViewClass());

        // An object's screenshot on the screen asked for.
        ScreenshotObject button = new ScreenshotObject(MainController.getInstance().getScreenId(), "login", "WebView", 0, 0, 40, 20);
        button.saveScreenShot(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        EventBus.getInstance().post(127, button);
        answer("draveza/screen/object", 0);
        Map<String, byte[]> shot = DravezaServer.parts(server.received("draveza/screen/object").get(0));
        assertEquals("image/png", new String(shot.get("f.type"), StandardCharsets.UTF_8));
        JSONObject o = json(shot.get("d"));
        assertEquals("login android.app.Activity Activity [0,0,40,20]",
                o.getString("object") + " " + o.getString("screen") + " " + o.getString("viewClass") + " " + o.getJSONArray("bounds"));
        assertTrue(waitFor(() -> !button.getScreenShotFile().exists(), 5000));
        assertEquals("Activity", button.getViewClass());
    }

    @Test
    public void screenshotAppIconAndScrollFramesAreUploaded() throws Exception {
        twoSessions();
        ActionBundle bundle = MainController.getInstance().getActionBundle();
        // The debug overlay's screen capture (21) takes the screen's screenshot and sends it (125).
        EventBus.getInstance().post(21);
        assertEquals(Activity.class.getName(), json(DravezaServer.parts(awaitRequest(server, "draveza/screen/shot")).get("d")).getString("screen"));
        answer("draveza/screen/shot", 0);
        assertTrue(waitFor(() -> bundle.getScreenShotFile() == null, 5000));
        assertFalse(MainController.getInstance().isScreenCollectionAllowed(Activity.class.getName()));

        SessionState.getInstance().saveAppIcon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        File icon = SessionState.getInstance().getAppIconFile();
        EventBus.getInstance().post(128);
        answer("draveza/icon", 0);
        assertEquals("1.0", json(DravezaServer.parts(server.received("draveza/icon").get(0)).get("d")).getString("version"));
        assertTrue(waitFor(() -> !icon.exists(), 5000));

        ScreenshotSink sink = new ScreenshotSink("list", 300, 900);
        sink.setScreenInfo(MainController.getInstance().getActionBundle());
        sink.setImagePaths(new ArrayList<>(Arrays.asList(jpeg("f1.jpg"), jpeg("f2.jpg"), jpeg("f3.jpg"))));
        EventBus.getInstance().post(129, sink);
        List<String> sent = new ArrayList<>();
        for (int n = 0; n < 3; n++) {
            answer("draveza/screen/scroll", n);
            Map<String, byte[]> frame = DravezaServer.parts(server.received("draveza/screen/scroll").get(n));
            JSONObject d = json(frame.get("d"));
            assertEquals("3 300 900 list", d.getInt("tcnt") + " " + d.getInt("width") + " " + d.getInt("height") + " " + d.getString("svk"));
            sent.add(d.getInt("ssidx") + "=" + new String(frame.get("f.file"), StandardCharsets.UTF_8));
        }
        sent.sort(null);
        assertEquals(Arrays.asList("1=f1.jpg", "2=f2.jpg", "3=f3.jpg"), sent);
        // Once all three are answered the sink lets its frames go.
        assertTrue(waitFor(() -> sink.getScreenShotPaths().isEmpty(), 5000));
        assertFalse(new File(app().getFilesDir(), "f1.jpg").exists());
    }

    @Test
    public void storedSessionsAreResentAndAForcedCloseStopsTheService() throws Exception {
        EventBus.getInstance().post(2, screen);
        String key = answer("draveza/session/open", 0).getString("session");
        assertTrue(waitFor(() -> key.equals(sessionKey()), 5000));
        File dir = FileStorage.getInstance().getDirectory();
        File stored = new File(dir, "20200101000000000_1_7.log");
        Files.write(stored.toPath(), "{\"m\":{\"id\":\"a.Old\",\"viewClass\":\"Old\"},\"t\":2,\"u\":1}\n{\"t\":4097,\"u\":2}\n".getBytes());
        File empty = new File(dir, "20200101000000000_2_8.log");
        empty.createNewFile();

        EventBus.getInstance().post(122);
        JSONObject resent = answer("draveza/session/data", 0);
        assertEquals(7, resent.getInt("seq"));
        assertEquals("7", server.received("draveza/session/data").get(0).params().get("path"));
        assertTrue(waitFor(() -> !stored.exists() && !empty.exists(), 5000));

        UploadTask current = FileStorage.getInstance().getNextUpload();
        EventBus.getInstance().post(123, current);
        answer("draveza/session/data", 1);
        // The answer's callback marks the upload sent, deletes its file, then stops the service.
        Intent[] stopped = new Intent[1];
        assertTrue(waitFor(() -> current.isSent() && !current.getFile().exists()
                && (stopped[0] = shadowOf(app()).getNextStoppedService()) != null, 5000));
        assertEquals(DravezaService.class.getName(), stopped[0].getComponent().getClassName());
    }

    @Test
    public void webScriptIsDownloadedFromTheServer() throws Exception {
        SessionState.getInstance().setScriptRunning(true);
        File script = SessionState.getInstance().getWebScriptFile();
        assertTrue(waitFor(() -> script.length() > 0, 10000));
        assertTrue(new String(Files.readAllBytes(script.toPath())).contains("window.dravezaObjects"));
    }

    @Test
    public void sessionOpenWaitsForTheNetworkAndIsRetriedAfterAFailure() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DravezaServer.busy.set(1);
        EventBus.getInstance().post(2, screen);
        assertFalse(waitFor(() -> !server.received("draveza/session/open").isEmpty(), 1500));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Refused as busy, reported, then sent again 5 s later.
        waitFor(() -> server.received("draveza/session/open").size() == 1 && server.received("draveza/session/open").get(0).answer != null, 10000);
        assertTrue(server.received("draveza/session/open").get(0).answer.startsWith("503"));
        String key = answer("draveza/session/open", 1).getString("session");
        assertTrue(waitFor(() -> key.equals(sessionKey()), 5000));
    }

    @Test
    public void blockedSessionSendsNothingAndStopsTheService() throws Exception {
        DravezaServer.status = 2;
        DravezaServer.block = 60000;
        EventBus.getInstance().post(2, screen);
        String key = answer("draveza/session/open", 0).getString("session");
        assertTrue(waitFor(() -> key.equals(sessionKey()), 5000));
        EventBus.getInstance().post(3, screen);
        Intent[] stopped = new Intent[1];
        assertTrue(waitFor(() -> (stopped[0] = shadowOf(app()).getNextStoppedService()) != null, 5000));
        assertEquals(DravezaService.class.getName(), stopped[0].getComponent().getClassName());
        assertFalse(waitFor(() -> !server.received("draveza/session/data").isEmpty(), 1000));
        assertTrue(server.received("draveza/screen/info").isEmpty());
    }
}
