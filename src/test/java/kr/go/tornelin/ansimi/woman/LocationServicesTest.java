package kr.go.tornelin.ansimi.woman;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import stubserver.ReportServer;
import stubserver.StubServer;

/** The location and SOS reporting services, started from the page's bridge, fed fixes as Android would. */
@RunWith(RobolectricTestRunner.class)
public class LocationServicesTest {
    static final String SAFE = "mapi/ansim/goingHome.do";
    static final String SCOUT = "mapi/scout/goingScout.do";
    static final String SOS = "mapi/sos/ecalling.do";
    static final String SCOUTER = "mapi/scouter/srtScouterTrace.do";
    private StubServer server;
    private ActivityController<BaseActivity> mainScreen;
    private BaseActivity main;
    private ServiceController<? extends Service> service;
    private long fixTime = 1700000000000L;

    @Before
    public void setUp() throws Exception {
        BaseActivity.mainServiceIntent = null;
        server = StubServer.start();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        config("KEY_USR_UKEY", "U-1");
        config("KEY_MOBILE_NO", "01012345678");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonLibHandler.getInstance().processAppInit(host);
        mainScreen = Robolectric.buildActivity(BaseActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        main = mainScreen.get();
        shadowOf(app()).clearStartedServices();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        mainScreen.pause().stop().destroy();
        server.stop();
    }

    private static void config(String key, String value) {
        CommonLibUtil.setUserConfigInfomation(key, value, app());
    }

    /** WNInterface.execute(method, args) from the page's bridge thread. */
    private void page(String method, Object... args) {
        AppHost.callBridge(main, method, args);
    }

    /** Runs the service the page asked Android to start, as Android would. */
    @SuppressWarnings("unchecked")
    private <T extends Service> T runStartedService() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedService();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        service = c;
        return c.get();
    }

    /** A fix from the provider, one minute after the previous one. */
    private void fix(String provider, double lat, double lon) {
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location(provider, lat, lon));
        AppHost.waitFor(() -> false, 0);
    }

    private Location location(String provider, double lat, double lon) {
        fixTime += 60000;
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(fixTime);
        l.setElapsedRealtimeNanos(fixTime * 1000000L);
        return l;
    }

    /** Starts a fused-location service (the main screen picks these where Play services is available). */
    private <T extends Service> T startFused(Class<T> cls) {
        ServiceController<T> c = Robolectric.buildService(cls, new Intent()).create().startCommand(0, 1);
        service = c;
        return c.get();
    }

    /** One batch of fixes from the fused location client to the service's callback. */
    private static void fusedFixes(Service s, Location... fixes) throws Exception {
        LocationCallback callback = field(s, "locationCallback");
        callback.onLocationResult(LocationResult.create(Arrays.asList(fixes)));
        AppHost.waitFor(() -> false, 0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private Map<String, String> report(String path, int n) {
        AppHost.waitFor(() -> server.received(path).size() >= n, 10000);
        List<StubServer.Request> got = server.received(path);
        assertTrue(path + " reports: " + got, got.size() >= n);
        AppHost.waitFor(() -> got.get(n - 1).answer != null, 10000);
        return got.get(n - 1).params();
    }

    private String pageUrl() {
        return shadowOf(main.getWebView()).getLastLoadedUrl();
    }

    /** The page's last call is the expected one, soon (the services call it from their threads). */
    private void assertPageCalled(String expected) {
        AppHost.waitFor(() -> expected.equals(pageUrl()), 10000);
        assertEquals(expected, pageUrl());
    }

    @Test
    public void safeReturnReportsAreaCodesUntilTheServerEndsIt() throws Exception {
        config("KEY_SVC01_SEQ", "S-7");
        page("startLocService", "");
        LocationService s = runStartedService();
        assertEquals("안심귀가 모니터링 중입니다.", shadowOf(s.getSystemService(NotificationManager.class))
                .getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        fix(LocationManager.GPS_PROVIDER, 37.5745, 126.8895);
        Map<String, String> first = report(SAFE, 1);
        assertEquals("javascript:fn_tracking('37.5745', '126.8895');", pageUrl());
        assertEquals("S-7 U-1 01012345678 1101  G 30", first.get("SVC_SEQ") + " " + first.get("USR_UKEY") + " "
                + first.get("MOBILE_NO") + " " + first.get("AREA_ID") + " " + first.get("BF_AREA_ID") + " "
                + first.get("GPS_GATHER") + " " + first.get("CLOSE_TERM"));
        AppHost.waitFor(() -> "1101".equals(s.bfAreaId), 10000);
        fix(LocationManager.GPS_PROVIDER, 37.5600, 126.8800);
        Map<String, String> second = report(SAFE, 2);
        assertEquals("1102 1101", second.get("AREA_ID") + " " + second.get("BF_AREA_ID"));

        fixTime += 30 * 60000; // KEY_AUTO_END_TIME unset: the server ends the return after 30 minutes
        fix(LocationManager.GPS_PROVIDER, 37.5600, 126.8800);
        report(SAFE, 3);
        assertPageCalled("javascript:goMain('SAFE');");
        assertEquals("", CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", app()));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void scoutReportsInAWrittenAreaFileUntilClosedAndRestartsWhenSwiped() throws Exception {
        page("writeFile", "9001|경기도|가상동|127.0 36.0;128.0 36.0;128.0 37.0", "safelib.area", "saved");
        config("KEY_SVC01_SEQ", "S-7");
        config("KEY_SVC02_SEQ", "C-3");
        page("startLocService", "N");
        LocationService swiped = runStartedService();
        swiped.onTaskRemoved(null);
        assertTrue(shadowOf(swiped).isStoppedBySelf());
        service.destroy();
        LocationService s = runStartedService(); // the restart
        assertTrue(s != swiped);

        fix(LocationManager.NETWORK_PROVIDER, 36.1, 127.8);
        Map<String, String> first = report(SCOUT, 1);
        assertEquals("C-3 9001 N", first.get("SVC_SEQ") + " " + first.get("AREA_ID") + " " + first.get("GPS_GATHER"));
        assertTrue(server.received(SAFE).isEmpty());
        ReportServer.close(server, "C-3");
        fix(LocationManager.GPS_PROVIDER, 36.2, 127.8);
        report(SCOUT, 2);
        assertPageCalled("javascript:goMain('SCOUT');");
        assertEquals("", CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", app()));
        assertEquals("S-7", CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", app()));
    }

    @Test
    public void sosReportsWithLampBeaconAndAdvertisesAreaUntilClosed() throws Exception {
        config("KEY_SVC03_SEQ", "E-1");
        config("KEY_IS_SOS", "Y");
        bluetoothOn();
        page("startLocService", "SHAKE");
        SosLocationService s = runStartedService();
        assertEquals("긴급 신고 중입니다. 위치를 전송하고 있습니다.", shadowOf(s.getSystemService(NotificationManager.class))
                .getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        BeaconManager beacons = BeaconManager.getInstanceForApplication(app());
        List<Beacon> seen = Arrays.asList(lamp("12344101-0000-0000-0000-000000000001", "7", -80),
                lamp("12344101-0000-0000-0000-000000000002", "8", -60), lamp("aaaa4101-0000-0000-0000-000000000003", "9", -40));
        for (RangeNotifier n : beacons.getRangingNotifiers()) n.didRangeBeaconsInRegion(seen, null);
        fix(LocationManager.GPS_PROVIDER, 37.5745, 126.8895);
        Map<String, String> first = report(SOS, 1);
        assertEquals("E-1 1101 1101", first.get("SVC_SEQ") + " " + first.get("AREA_ID") + " " + first.get("BF_AREA_ID"));
        assertEquals("{\"nearBeaconMajor\":8,\"nearBeaconMinor\":1,\"UUID\":\"12344101-0000-0000-0000-000000000002\"}",
                first.get("BEACON_INFO"));
        AppHost.waitFor(() -> advertisedArea(s.advertiser).equals("044d"), 10000);
        assertEquals("044d", advertisedArea(s.advertiser)); // 1101

        fix(LocationManager.GPS_PROVIDER, 37.5600, 126.8800);
        assertEquals("", report(SOS, 2).get("BEACON_INFO"));
        AppHost.waitFor(() -> advertisedArea(s.advertiser).equals("044e"), 10000);
        assertEquals("044e", advertisedArea(s.advertiser)); // 1102
        ReportServer.close(server, "E-1");
        fix(LocationManager.GPS_PROVIDER, 37.5600, 126.8800);
        report(SOS, 3);
        assertPageCalled("javascript:goMain('SOS');");
        assertEquals("", CommonLibUtil.getUserConfigInfomation("KEY_SVC03_SEQ", app()));
        assertEquals("", CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", app()));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /** The area bytes of the service's BLE advertisement (02 15, UUID, 00 0B, area, C1), "" before one. */
    private static String advertisedArea(BluetoothLeAdvertiser advertiser) {
        if (advertiser == null || shadowOf(advertiser).getLastAdvertisingData() == null) return "";
        byte[] data = shadowOf(advertiser).getLastAdvertisingData().getManufacturerSpecificData().get(0x484E);
        return String.format("%02x%02x", data[20], data[21]);
    }

    private static Beacon lamp(String uuid, String major, int rssi) {
        return new Beacon.Builder().setId1(uuid).setId2(major).setId3("1").setTxPower(-59).setRssi(rssi).build();
    }

    @Test
    public void sosWithoutUserKeyIsRefusedAndEnds() throws Exception {
        config("KEY_USR_UKEY", "");
        config("KEY_SVC03_SEQ", "E-2");
        page("startLocService", "SHAKE");
        SosLocationService s = runStartedService();
        assertNull(shadowOf(s).getLastForegroundNotification());
        fix(LocationManager.GPS_PROVIDER, 37.5745, 126.8895);
        report(SOS, 1);
        assertTrue(server.received(SOS).get(0).answer.contains("USR_UKEY missing"));
        assertPageCalled("javascript:goMain('SOS');");
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void sosNetworkFixesWaitTheCycleAfterAGpsFix() throws Exception {
        config("KEY_SVC03_SEQ", "E-3");
        config("KEY_SOS_CYC", "1");
        page("startLocService", "SHAKE");
        runStartedService();
        fix(LocationManager.GPS_PROVIDER, 37.5745, 126.8895);
        report(SOS, 1);
        fix(LocationManager.NETWORK_PROVIDER, 37.5746, 126.8895);
        AppHost.waitFor(() -> false, 300);
        assertEquals(1, server.received(SOS).size());
        Thread.sleep(1100);
        fix(LocationManager.NETWORK_PROVIDER, 37.5747, 126.8895);
        assertEquals("N", report(SOS, 2).get("GPS_GATHER"));
    }

    @Test
    public void sosAdvertisingThatFailsToStartIsTriedAgainAtTheNextReport() throws Exception {
        config("KEY_SVC03_SEQ", "E-4");
        bluetoothOn();
        page("startLocService", "SHAKE");
        SosLocationService s = runStartedService();
        fix(LocationManager.GPS_PROVIDER, 37.5745, 126.8895);
        report(SOS, 1);
        AppHost.waitFor(() -> advertisedArea(s.advertiser).equals("044d"), 10000);
        s.advertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        assertEquals("", advertisedArea(s.advertiser)); // not started again at once: it would fail again
        fix(LocationManager.GPS_PROVIDER, 37.5600, 126.8800);
        report(SOS, 2);
        AppHost.waitFor(() -> advertisedArea(s.advertiser).equals("044e"), 10000);
        assertEquals("044e", advertisedArea(s.advertiser));
    }

    @Test
    public void safeReturnAdvertisingThatFailsToStartIsTriedAgainAtTheNextReport() throws Exception {
        config("KEY_SVC01_SEQ", "S-8");
        bluetoothOn();
        page("startLocService", "");
        LocationService s = runStartedService();
        fix(LocationManager.GPS_PROVIDER, 37.5745, 126.8895);
        report(SAFE, 1);
        AppHost.waitFor(() -> advertisedArea(s.advertiser).equals("044d"), 10000);
        s.advertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
        assertEquals("", advertisedArea(s.advertiser));
        fix(LocationManager.GPS_PROVIDER, 37.5600, 126.8800);
        report(SAFE, 2);
        AppHost.waitFor(() -> advertisedArea(s.advertiser).equals("044e"), 10000);
        assertEquals("044e", advertisedArea(s.advertiser));
    }

    @Test
    public void fusedScoutFixesGoToTheScouterTraceInScouterMode() throws Exception {
        config("KEY_SVC02_SEQ", "C-5");
        config("KEY_SCOUTER_MOD_YN", "Y");
        LocationService_google s = startFused(LocationService_google.class);
        fusedFixes(s, location("fused", 37.5745, 126.8895));
        Map<String, String> first = report(SCOUTER, 1);
        assertEquals("C-5 1101", first.get("SVC_SEQ") + " " + first.get("AREA_ID"));
        assertTrue(server.received(SCOUT).isEmpty());
    }

    @Test
    public void fusedSosAsksForAFixEachSosCycle() throws Exception {
        config("KEY_SVC03_SEQ", "E-5");
        config("KEY_SOS_CYC", "5");
        LocationRequest request = field(startFused(SosLocationService_google.class), "locationRequest");
        assertEquals("5000 5000", request.getInterval() + " " + request.getFastestInterval());
    }
}
