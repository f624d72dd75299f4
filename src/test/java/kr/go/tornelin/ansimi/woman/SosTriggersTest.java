package kr.go.tornelin.ansimi.woman;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Vibrator;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import kr.go.tornelin.ansimi.woman.camera.MovieCaptureActivity;
import m.client.android.library.core.utils.CommonLibUtil;

/**
 * The SOS triggers of MainService and PowerButtonListener, started as the main screen starts them.
 * The shake rules read System.currentTimeMillis: their classes run on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"kr.go.tornelin.ansimi.woman.MainService", "kr.go.tornelin.ansimi.woman.ShakeEventListener"})
public class SosTriggersTest {
    private static final String UUID = "773dfba4-ac08-42db-a33d-df95f507a20a";
    private ActivityController<BaseActivity> screen;
    private ServiceController<MainService> service;
    private Sensor accelerometer;
    private ActivityController<MovieCaptureActivity> camera;

    @Before
    public void setUp() {
        BaseActivity.mainServiceIntent = null;
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app().getSystemService(SensorManager.class)).addSensor(accelerometer);
        set("KEY_USR_UKEY", "U-1");
    }

    @After
    public void tearDown() {
        if (camera != null) camera.pause().stop().destroy();
        if (service != null) service.destroy();
        if (screen != null && !screen.get().isDestroyed()) closeScreen();
    }

    private static void set(String key, String value) {
        CommonLibUtil.setUserConfigInfomation(key, value, app());
    }

    private static String get(String key) {
        return CommonLibUtil.getUserConfigInfomation(key, app());
    }

    /** Opens the main screen and runs the MainService it starts. */
    private BaseActivity openMainScreen() {
        screen = Robolectric.buildActivity(BaseActivity.class).setup();
        service = Robolectric.buildService(MainService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        return screen.get();
    }

    private void closeScreen() {
        screen.pause().stop().destroy();
    }

    private String pageCall() {
        return shadowOf(screen.get().getWebView()).getLastLoadedUrl();
    }

    /** Strong readings 300 ms apart, as a hand shaking the phone. */
    private void shake(int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            shadowOf(app().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{60, 0, 0}).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void beaconsOn() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        set("KEY_USE_BEACON_SCAN", "Y");
    }

    /** A ranging cycle that saw one beacon, handed to the notifiers as the library does. */
    private static void range(String uuid, int major, int minor) {
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(-60).setTxPower(-59).build();
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screen off/on broadcasts, as pressing the power button gives. */
    private static void press(int times) {
        for (int i = 0; i < times; i++) {
            app().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent tag(String language, String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord(language, text));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    private static String nextStartedActivity() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void shakeBurstRaisesSosOnTheMainScreen() {
        BaseActivity main = openMainScreen();
        shake(2);
        assertEquals("", get("KEY_IS_SOS"));
        shake(1);
        assertEquals("SHAKE", get("KEY_IS_SOS"));
        assertEquals("javascript:goSOS('SHAKE');", pageCall());
        assertNotNull(main.alarm);
    }

    @Test
    public void shakeWithNoScreenStoresSosAndOpensStartup() {
        openMainScreen();
        closeScreen();
        shake(3);
        assertEquals("SHAKE", get("KEY_IS_SOS"));
        assertEquals(Startup.class.getName(), nextStartedActivity());
    }

    @Test
    public void shakeInTheBackgroundBringsTheAppToTheFront() {
        BaseActivity main = openMainScreen();
        screen.pause().stop();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), BaseActivity.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        shake(3);
        assertEquals("javascript:goSOS('SHAKE');", pageCall());
        assertNotNull(main.alarm);
    }

    @Test
    public void registeredBeaconRaisesSos() {
        beaconsOn();
        set("KEY_BEACON_MAJOR", "7");
        set("KEY_BEACON_MINOR", "9");
        BaseActivity main = openMainScreen();
        range("11111111-2222-3333-4444-555555555555", 7, 9);
        range(UUID, 7, 8);
        assertEquals("", get("KEY_IS_SOS"));
        range(UUID, 7, 9);
        assertEquals("BEACON", get("KEY_IS_SOS"));
        assertEquals("javascript:goSOS('BEACON');", pageCall());
        assertNotNull(main.alarm);
    }

    @Test
    public void unregisteredBeaconIsOfferedToThePageOrKeptUntilStartup() {
        beaconsOn();
        openMainScreen();
        range(UUID, 7, 9);
        assertEquals("javascript:regBeacon('7', '9');", pageCall());
        assertEquals("Y", get("KEY_IS_REG_BEACON"));

        closeScreen();
        range(UUID, 3, 4);
        assertNull("registration pending", nextStartedActivity());
        set("KEY_IS_REG_BEACON", "");
        range(UUID, 3, 4);
        assertEquals("3", get("KEY_IDENT_BEACON_MAJOR"));
        assertEquals("4", get("KEY_IDENT_BEACON_MINOR"));
        assertEquals(Startup.class.getName(), nextStartedActivity());
    }

    @Test
    public void noRangingWithBluetoothOff() {
        beaconsOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        openMainScreen();
        assertTrue(BeaconManager.getInstanceForApplication(app()).getRangingNotifiers().isEmpty());
    }

    @Test
    public void registeredNfcTagOnTheMainScreenRaisesSos() {
        set("KEY_NFC_TAG_ID", "TAG-7");
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        BaseActivity main = openMainScreen();
        assertEquals(main, shadowOf(NfcAdapter.getDefaultAdapter(app())).getEnabledActivity());
        screen.newIntent(tag("ko-KR", "TAG-7"));
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NFC", get("KEY_IS_SOS"));
        assertEquals("javascript:goSOS('NFC');", pageCall());
        assertNotNull(main.alarm);
    }

    @Test
    public void newNfcTagIsOfferedToThePage() {
        openMainScreen();
        screen.newIntent(tag("en", "TAG-8"));
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:regNfc('TAG-8');", pageCall());
        assertEquals("Y", get("KEY_IS_REG_NFC"));
        assertEquals("TAG-8", get("KEY_IDENT_NFC_TAG_ID"));
        assertEquals("", get("KEY_IS_SOS"));
    }

    @Test
    public void threePowerPressesVibrateAndRaiseSos() {
        set("KEY_SOS_USE_POWER_BUTTON", "Y");
        BaseActivity main = openMainScreen();
        press(2);
        assertEquals("", get("KEY_IS_SOS"));
        press(1);
        assertEquals("PWR", get("KEY_IS_SOS"));
        assertEquals("javascript:goSOS('PWR');", pageCall());
        assertNotNull(main.alarm);
        Vibrator vibrator = app().getSystemService(Vibrator.class);
        assertTrue(AppHost.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 2000, 5000));
    }

    @Test
    public void sosWithTheCameraScreenOnTopReachesItsPage() {
        beaconsOn();
        set("KEY_BEACON_MAJOR", "7");
        set("KEY_BEACON_MINOR", "9");
        set("KEY_SOS_USE_POWER_BUTTON", "Y");
        openMainScreen();
        camera = Robolectric.buildActivity(MovieCaptureActivity.class).setup();
        press(3);
        assertEquals("PWR", get("KEY_IS_SOS"));
        assertEquals("javascript:goSOS('PWR');", shadowOf(camera.get().getWebView()).getLastLoadedUrl());
        set("KEY_IS_SOS", "");
        shake(3);
        assertEquals("SHAKE", get("KEY_IS_SOS"));
        assertEquals("javascript:goSOS('SHAKE');", shadowOf(camera.get().getWebView()).getLastLoadedUrl());
        set("KEY_IS_SOS", "");
        range(UUID, 7, 9);
        assertEquals("BEACON", get("KEY_IS_SOS"));
        assertEquals("javascript:goSOS('BEACON');", shadowOf(camera.get().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void emptyNfcRecordIsIgnored() {
        openMainScreen();
        screen.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null))}));
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", get("KEY_IS_REG_NFC"));
        assertEquals("file:///android_asset/www/html/main.html", pageCall());
        service.get().showMsg(new NdefMessage(NdefRecord.createTextRecord("en", "TAG-8")));
        assertEquals("\n\nNdefRecord[0]:\nText: TAG-8", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sosInProgressStopsShakeBeaconAndPowerButton() {
        beaconsOn();
        set("KEY_BEACON_MAJOR", "7");
        set("KEY_BEACON_MINOR", "9");
        set("KEY_SOS_USE_POWER_BUTTON", "Y");
        set("KEY_IS_SOS", "SHAKE");
        BaseActivity main = openMainScreen();
        shake(4);
        range(UUID, 7, 9);
        press(3);
        assertEquals("SHAKE", get("KEY_IS_SOS"));
        assertEquals("file:///android_asset/www/html/main.html", pageCall());
        assertNull(main.alarm);
    }

    @Test
    public void foregroundNotificationOpensTheMainScreenOrStartup() {
        openMainScreen();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("kr.go.tornelin.ansimi.woman", shown.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                app().getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()).getImportance());
        assertEquals(app().getString(R.string.ansimi_service_msg), shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(BaseActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        closeScreen();
        service.startCommand(0, 2);
        shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Startup.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(BaseActivity.mainServiceIntent);
        assertTrue(app().getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).stream()
                .anyMatch(r -> r.activityInfo.name.endsWith("BootCompleteReceiver")));
    }
}
