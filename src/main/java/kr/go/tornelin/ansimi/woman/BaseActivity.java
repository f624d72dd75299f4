package kr.go.tornelin.ansimi.woman;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kr.gcen.safelib.AreaSearch;
import kr.gcen.safelib.ZoneSearch;
import kr.go.tornelin.ansimi.woman.camera.MovieCaptureActivity;
import kr.go.tornelin.ansimi.woman.receiver.PowerButtonListener;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

import m.client.android.library.core.view.MainActivity;

/**
 * The main screen: the framework's web page, with the native jobs the page and the SOS triggers
 * call. It starts MainService once, listens to the power button while it lives, holds the area and
 * zone data and starts and stops the location and SOS location services: the fused-location pair
 * where Google Play services is available, else the LocationManager pair.
 */
public class BaseActivity extends MainActivity {
    static final String TAG = "BaseActivity";
    /** The MainService start, made once; MainService clears it when it runs with no activity. */
    public static Intent mainServiceIntent;
    private static final long[] SOS_VIBRATION = {0, 1000, 500};

    private PowerButtonListener powerButtonListener;
    private AreaSearch areaSearch;
    private ZoneSearch zoneSearch;
    MediaPlayer alarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mainServiceIntent == null) {
            mainServiceIntent = new Intent(this, MainService.class);
            startService(mainServiceIntent);
        }
        powerButtonListener = new PowerButtonListener(this);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(powerButtonListener, screen);

        areaSearch = new AreaSearch();
        zoneSearch = new ZoneSearch();
        loadAreaData();
        loadZoneData();
    }

    /** While the main screen shows, NFC tags come to it (onNewIntent) rather than to Startup. */
    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc != null) nfc.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE), null, null);
    }

    @Override
    protected void onPause() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc != null) nfc.disableForegroundDispatch(this);
        super.onPause();
    }

    /** Hands a discovered tag to MainService, which reads it. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) startService(new Intent(intent).setClass(this, MainService.class));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(powerButtonListener);
        stopSosAlert();
        super.onDestroy();
    }

    /** The SOS alarm: the alarm sound and vibration, repeating until stopSosAlert. */
    public void sosAlert() {
        runOnUiThread(() -> {
            if (alarm != null) return;
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VibrationEffect.createWaveform(SOS_VIBRATION, 0));
            alarm = new MediaPlayer();
            alarm.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            alarm.setLooping(true);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            try {
                alarm.setDataSource(this, sound);
                alarm.prepare();
                alarm.start();
            } catch (IOException | RuntimeException e) {
                ApplicationLog.e(TAG, "alarm sound " + sound + " does not play", e);
            }
        });
    }

    public void stopSosAlert() {
        runOnUiThread(() -> {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).cancel();
            if (alarm == null) return;
            if (alarm.isPlaying()) alarm.stop();
            alarm.release();
            alarm = null;
        });
    }

    /** Opens the dialer with the number. */
    public void callPhone(String phoneNum) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNum, null)));
    }

    public void callCamera() {
        startActivity(new Intent(this, MovieCaptureActivity.class));
    }

    public void clearNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** Deletes the downloaded area and zone files; the bundled data is loaded again. */
    public void deleteSafelibFile() {
        File dir = getDir("ansim_data", Context.MODE_PRIVATE);
        new File(dir, "safelib.area").delete();
        new File(dir, "safelib.zone").delete();
        loadAreaData();
        loadZoneData();
    }

    public AreaSearch getAreaSearch() {
        return areaSearch;
    }

    public ZoneSearch getZoneSearch() {
        return zoneSearch;
    }

    public void loadAreaData() {
        load("safelib.area", areaSearch::loadFromFile);
    }

    public void loadZoneData() {
        load("safelib.zone", zoneSearch::loadFromFile);
    }

    private interface Loader {
        void load(InputStream in) throws IOException;
    }

    /** Loads the downloaded file from ansim_data when there is one, else the bundled asset. */
    private void load(String name, Loader loader) {
        File file = new File(getDir("ansim_data", Context.MODE_PRIVATE), name);
        try (InputStream in = file.exists() ? new FileInputStream(file) : getAssets().open("res/" + name)) {
            loader.load(in);
        } catch (IOException e) {
            ApplicationLog.e(TAG, name + " not loaded", e);
        }
    }

    /** Starts the SOS location service for an SOS key (not "", "N" or "0"), else the location service. */
    public void startLocService(String sosKey) {
        boolean sos = sosKey != null && !sosKey.isEmpty() && !"N".equals(sosKey) && !"0".equals(sosKey);
        ApplicationLog.d(TAG, "startLocService : " + sosKey);
        startService(new Intent(this, sos ? sosLocationService() : locationService()));
    }

    public void stopLocationService() {
        stopService(new Intent(this, locationService()));
    }

    public void stopSosService() {
        stopService(new Intent(this, sosLocationService()));
    }

    /** Taxi mode is the location service's (set by the page in KEY_SVC04_SEQ). */
    public void callTaxi() {
        startLocService("");
    }

    public void exitTaxi() {
        stopLocationService();
    }

    /** Brings the main screen to the front. */
    public void goApple() {
        startActivity(new Intent(this, BaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    private boolean hasGooglePlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    private Class<?> locationService() {
        return hasGooglePlayServices() ? LocationService_google.class : LocationService.class;
    }

    private Class<?> sosLocationService() {
        return hasGooglePlayServices() ? SosLocationService_google.class : SosLocationService.class;
    }
}
