package kr.go.tornelin.ansimi.woman;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import m.client.android.library.core.common.CommonLibHandler;
import stubserver.StubServer;

/** The page's data requests through the framework and HttpDefaultNetworkManager, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DataRequestTest {
    private StubServer server;
    private ActivityController<BaseActivity> screen;

    @Before
    public void setUp() throws Exception {
        BaseActivity.mainServiceIntent = null;
        server = StubServer.start();
        CommonLibHandler.getInstance().processAppInit(Robolectric.buildActivity(Activity.class).setup().get());
        screen = Robolectric.buildActivity(BaseActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        server.stop();
    }

    /** WNInterface.execute('exWNRequestData', [trCode, data, options, 'onData']) from the page's bridge thread. */
    private void request(String trCode, String data, String options) {
        AppHost.callBridge(screen.get(), "exWNRequestData", trCode, data, options, "onData");
    }

    private String pageUrl() {
        return String.valueOf(shadowOf(screen.get().getWebView()).getLastLoadedUrl());
    }

    /** Waits for the screen's handlingError with the reason (and message). */
    private static boolean errorReached(String reason) {
        return AppHost.waitFor(() -> ShadowLog.getLogsForTag("AbstractActivity").stream()
                .anyMatch(log -> log.msg.contains(" failed: " + reason)), 10000);
    }

    private static String connectionError() {
        return app().getString(R.string.mp_network_connection_error);
    }

    @Test
    public void requestReachesServerAndAnswerReachesPageCallback() throws Exception {
        request("TR_NOTICE", "{\"page\":1}", "{\"indicator\":true,\"indicatorMsg\":\"불러오는 중\","
                + "\"userData\":{\"action\":\"list\",\"service_id\":\"notice\"}}");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        StubServer.Request r = AppHost.awaitRequest(server, "mapi/data.do");
        assertEquals("TR_NOTICE", r.header("user_com_code"));
        assertEquals("json", r.header("user_data_type"));
        assertEquals("n", r.header("user_data_enc"));
        JSONObject sent = new JSONObject(r.text());
        assertEquals(app().getPackageName(), sent.getJSONObject("head").getString("appid"));
        assertEquals("list", sent.getJSONObject("head").getString("action"));
        assertEquals("notice", sent.getJSONObject("head").getString("service_id"));
        assertEquals(1, sent.getJSONObject("body").getInt("page"));

        assertTrue(AppHost.waitFor(() -> pageUrl().startsWith("javascript:onData("), 10000));
        assertEquals("javascript:onData({\"trCode\":\"TR_NOTICE\",\"received\":{\"page\":1}});", pageUrl());
        assertFalse(progress.isShowing());
    }

    @Test
    public void answerWithATextBodyReachesPageCallback() {
        server.route("mapi/text.do", r -> StubServer.Response.json("{\"head\":{\"result_code\":\"200\"},\"body\":\"done\"}"));
        request("TR_TEXT", "{}", "{\"retargetUrl\":\"" + server.baseUrl() + "mapi/text.do\"}");
        assertTrue(AppHost.waitFor(() -> pageUrl().startsWith("javascript:onData("), 10000));
    }

    @Test
    public void failingCodeMissingPathAndHeadlessAnswerReachHandlingError() {
        request("TR_NOTICE", "not json", "");
        assertTrue("server's result_code", errorReached("400 body missing"));
        assertNull(ShadowToast.getLatestToast());

        request("TR_NOTICE", "{}", "{\"retargetUrl\":\"" + server.baseUrl() + "mapi/none.do\"}");
        assertTrue("HTTP 404", errorReached("404 " + connectionError()));
        assertEquals(connectionError(), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        request("TR_HASH", "{}", "{\"retargetUrl\":\"" + server.baseUrl() + "mapi/hash/check.do\"}");
        assertTrue("answer without head", errorReached("9997 " + connectionError()));
        assertEquals(connectionError(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerReachesHandlingError() {
        server.stop();
        request("TR_NOTICE", "{}", "");
        assertTrue(errorReached("9996 " + connectionError()));
        assertEquals(connectionError(), ShadowToast.getTextOfLatestToast());
    }
}
