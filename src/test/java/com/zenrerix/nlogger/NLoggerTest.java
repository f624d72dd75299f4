package com.zenrerix.nlogger;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenrerix.nlogger.service.LifecycleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.go.tornelin.ansimi.woman.AppHost;
import kr.go.tornelin.ansimi.woman.Startup;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NLoggerTest {
    private static final String PAGE = "app://kr.go.tornelin.ansimi.woman";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        forgetConfiguration();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As a new process: the SDK is not configured. */
    private static void forgetConfiguration() throws Exception {
        Field logger = NLogger.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
    }

    private Map<String, String> awaitEvent(int index) {
        AppHost.waitFor(() -> server.received("nlog/log/event").size() > index, 10000);
        return server.received("nlog/log/event").get(index).params();
    }

    @Test
    public void appStartConfiguresNLoggerAndItsServiceLogsScreens() {
        AppHost.signApp();
        Robolectric.buildActivity(Startup.class).setup();
        AppHost.waitFor(() -> shadowOf(app()).peekNextStartedService() != null, 10000);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(LifecycleService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(LifecycleService.class, service).create();
        Robolectric.buildActivity(Activity.class).setup();
        Map<String, String> event = awaitEvent(0);
        assertEquals(PAGE + "/Activity?", event.get("u"));
        assertEquals("YOUR_WEBLOG_APP_ID", event.get("nth_app_id"));
    }

    @Test
    public void eventReachesCollectorWithPageAgentCookiesAndService() {
        NLogger.configure(app(), "APP-1");
        NLogger.updateAdInflow(Map.of("utm_source", "ad"));
        NLogger.event("svc-1", "/page", Map.of("q", "a b"), Map.of("k", "v"));

        Map<String, String> event = awaitEvent(0);
        assertEquals(PAGE + "/page?q=a+b", event.get("u"));
        assertTrue(event.get("a"), event.get("a").startsWith("Mozilla/5.0 (Zenrerix; "));
        assertTrue(event.get("c"), event.get("c").matches("(utm_source=ad; k=v|k=v; utm_source=ad)"));
        assertEquals("svc-1", event.get("s"));
        assertEquals("", event.get("r"));
        assertEquals("200 logged " + PAGE + "/page?q=a+b", server.received("nlog/log/event").get(0).answer);
    }

    @Test
    public void idsAndCookiesAreKeptAcrossStarts() throws Exception {
        NLogger.configure(app());
        // Without Google Play services the device id falls back to a random UUID.
        AppHost.waitFor(() -> !NLogger.getDeviceId().isEmpty(), 10000);
        String device = NLogger.getDeviceId();
        assertTrue(device, device.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        NLogger.setUserId("user-1");
        NLogger.updateAdInflow(Map.of("utm_source", "ad"));

        forgetConfiguration();
        NLogger.configure(app());
        assertEquals(device, NLogger.getDeviceId());
        assertEquals("user-1", NLogger.getUserId());
        assertEquals(Set.of("utm_source"), NLogger.getCookieKeys());
        assertEquals("ad", NLogger.getCookieValue("utm_source"));
        assertEquals("utm_source=ad", NLogger.getCookieString());

        NLogger.setDeviceId("dev-9");
        NLogger.event("/x", null);
        Map<String, String> event = awaitEvent(0);
        assertEquals("dev-9", event.get("nth_device_id"));
        assertEquals("user-1", event.get("nth_user_id"));
    }

    @Test
    public void orderAndCancelPostItemsAsJson() {
        NLogger.configure(app(), "APP-1");
        NLogger.order(List.of(Map.of("item", "A-1")));
        NLogger.cancelItems(List.of(Map.of("item", "가")));

        StubServer.Request order = AppHost.awaitRequest(server, "nlog/order/request");
        assertEquals("[{\"item\":\"A-1\"}]", order.text());
        assertEquals("APP-1", order.params().get("nth_app_id"));
        StubServer.Request cancel = AppHost.awaitRequest(server, "nlog/order/cancel");
        assertEquals("[{\"item\":\"\\uac00\"}]", cancel.text());
        assertEquals("200 items 1", cancel.answer);
    }

    @Test
    public void unsentAndNotUrgentRecordsGoWithTheNextUrgentOne() {
        NLogger.configure(app());
        System.setProperty("nlogger.collector.url", "http://127.0.0.1:1/");
        NLogger.event("/lost", null);
        AppHost.waitFor(() -> ShadowLog.getLogsForTag("NLogger").stream().anyMatch(l -> l.msg.contains("failed")), 10000);
        server.pointSettingsHere();
        NLogger.event(false, null, "/later", null);
        AppHost.waitFor(() -> false, 500);
        assertTrue(server.received("nlog/log/event").isEmpty());
        NLogger.event("/now", null);

        assertEquals(PAGE + "/lost?", awaitEvent(0).get("u"));
        assertEquals(PAGE + "/later?", awaitEvent(1).get("u"));
        assertEquals(PAGE + "/now?", awaitEvent(2).get("u"));
    }

    @Test
    public void callsBeforeConfigureThrow() {
        NLogger.updateAdInflow(null);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> NLogger.event("/x", null));
        assertEquals("Be sure to call NLogger.configure() first", e.getMessage());
    }
}
