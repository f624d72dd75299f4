/*
 * A foreground Android service that receives high-accuracy fused location fixes, looks up an area
 * code for each fix and posts the fix to a server endpoint picked by the active mode. The mode is
 * SCOUT, SAFE or TAXI, chosen by checking KEY_SVC02_SEQ, KEY_SVC01_SEQ and KEY_SVC04_SEQ in that
 * order. It is re-read on every fix, and the service stops itself once none of these keys holds a
 * value other than empty or "0". AltBeacon ranging runs alongside and stores the nearest matching
 * beacon in beaconInfoObject. The next SAFE or TAXI post sends that beacon and clears it, and the
 * same posts restart a BLE advertisement that carries the area code under the manufacturer id
 * chosen by ranging. onCreate prepares the lookups, beacon parsers and callback; onStartCommand
 * starts location updates and the foreground notification; server replies can end a mode by
 * clearing its key; onDestroy removes updates, ranging and advertising.
 */
package kr.go.tornelin.ansimi.woman;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kr.gcen.safelib.AreaSearch;
import kr.gcen.safelib.ZoneSearch;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;
import kr.go.tornelin.ansimi.woman.util.BeaconTestUtil;
import kr.go.tornelin.ansimi.woman.util.Util;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started, unbound service. It implements BeaconConsumer so that beaconManager.bind(this) in
 * onCreate leads to onBeaconServiceConnect, where ranging begins.
 */
public class LocationService_google extends Service implements BeaconConsumer {

    final String TAG = getClass().getSimpleName();
    /**
     * Wall-clock milliseconds of the last GPS or fused fix. It starts at 0, so before any such fix
     * a fix from another provider always passes the elapsed check in locationChanged, because now
     * minus 0 is far above MIN_TIME.
     */
    long lastLocTime = 0;
    /**
     * Milliseconds. It is used both as the update interval and as the gap that throttles other
     * providers' fixes after a GPS or fused fix.
     */
    long MIN_TIME = 1000;


    float MIN_DISTANCE = 0;

    /**
     * Created only in onStartCommand when a location permission is granted, so it can still be
     * null in onDestroy; that is why removeLocationUpdates is wrapped in a try there.
     */
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Base URL taken from the start intent by Util.getServerUrl; each endpoint path below is
     * appended to it by plain string concatenation, with no separator added.
     */
    String SVR_URL = "";
    /**
     * Relative endpoint paths, one each for SAFE, SCOUT, TAXI and scouter-mode posts, used by
     * sendSafeData, sendScoutData, sendTaxiData and sendScouterData respectively.
     */
    String safeUrl = "mapi/ansim/goingHome.do";
    String scoutUrl = "mapi/scout/goingScout.do";
    String taxiUrl = "mapi/taxi/onTaxi.do";
    String scouterUrl = "mapi/scouter/srtScouterTrace.do";

    /**
     * Current mode: "SCOUT", "SAFE", "TAXI" or empty. It picks the notification text, the send
     * method on each fix, and the argument passed to the goMain and goReplace JavaScript calls.
     */
    String TYPE = "";
    /**
     * User key and mobile number, read from user config in each onStartCommand and sent unchanged
     * in every post.
     */
    String ukey = "";
    String pNo = "";
    /**
     * Overwritten by each send method with its own mode's key right before the request body is
     * built, so its value belongs to whichever send ran last.
     */
    String svcSeq = "";

    /**
     * bfAreaId is sent as the previous area and is advanced to areaId after an accepted reply.
     * areaId is the code from the last area lookup that returned a result; both start empty.
     */
    String bfAreaId = "";
    String areaId = "";
    /**
     * Cached mode keys, refreshed from user config in onCreate, onStartCommand and every
     * locationChanged call.
     */
    String safeSvcSeq = "";
    String scoutSvcSeq = "";
    String taxiSvcSeq = "";
    /**
     * Filled by loadAreaData and loadZoneData in onCreate; areaSearch answers the per-fix lookup
     * in locationChanged.
     */
    AreaSearch areaSearch = null;
    ZoneSearch zoneSearch = null;

    Context mContext = null;
    /**
     * JSON text with a LOCS array of LAT/LON objects, parsed in onCreate into mExpLoc and locs.
     */
    String expLocStr = "{\"LOCS\" : [{\"LAT\" : 37.569227, \"LON\" : 126.891541},{\"LAT\" : 37.569571, \"LON\" : \t126.891153},{\"LAT\" : 37.569971, \"LON\" : \t126.890711},{\"LAT\" : 37.570142, \"LON\" : \t126.890561},{\"LAT\" : 37.570484, \"LON\" : \t126.890215},{\"LAT\" : 37.57073, \"LON\" : \t126.889968},{\"LAT\" : 37.570985, \"LON\" : \t126.889732},{\"LAT\" : 37.571772, \"LON\" : \t126.889153},{\"LAT\" : 37.572295, \"LON\" : \t126.888749},{\"LAT\" : 37.572559, \"LON\" : \t126.888545},{\"LAT\" : 37.57301, \"LON\" : \t126.888158},{\"LAT\" : 37.573402, \"LON\" : \t126.888577},{\"LAT\" : 37.573831, \"LON\" : \t126.889038},{\"LAT\" : 37.574156, \"LON\" : \t126.889389},{\"LAT\" : 37.574447, \"LON\" : \t126.889706},{\"LAT\" : 37.574835, \"LON\" : \t126.89009},{\"LAT\" : 37.57506, \"LON\" : \t126.889838},{\"LAT\" : 37.575214, \"LON\" : \t126.889595},{\"LAT\" : 37.575384, \"LON\" : \t126.889303},{\"LAT\" : 37.575462, \"LON\" : \t126.889179},{\"LAT\" : 37.57559, \"LON\" : \t126.889308},{\"LAT\" : 37.575705, \"LON\" : \t126.889437},{\"LAT\" : 37.575787, \"LON\" : \t126.889532},{\"LAT\" : 37.575857, \"LON\" : \t126.889612}]}";
    JSONObject mExpLoc = null;

    JSONArray locs = null;
    /**
     * Reset to the last index of locs in onCreate and onStartCommand, or to 0 in onStartCommand
     * when parsing left locs null.
     */
    int mExpLocIndex = 23;

    /**
     * Cancelled and set to null on every stop path that touches it, so each of those checks it for
     * null first.
     */
    Timer timer = null;

    /**
     * Null on a device without Bluetooth. That skips the whole beacon setup in onCreate and makes
     * sendAdv and the send methods' BLE branches do nothing.
     */
    BluetoothAdapter btAdapter = null;

    private DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Left null when btAdapter is null, which is why onTaskRemoved and onDestroy check it before
     * unbinding.
     */
    private BeaconManager beaconManager;

    /**
     * A ranged beacon whose first identifier equals beaconLocationServiceUUID competes for
     * beaconInfoObject. beaconLampSafeServiceUUID is written into the payload that sendAdv
     * advertises.
     */
    private final UUID beaconLocationServiceUUID = UUID.fromString("2aca4240-13ee-11e4-9416-0002a5d5c51b");
    private final UUID beaconLampSafeServiceUUID = UUID.fromString("12344181-3000-0000-0000-000000000000");
    /**
     * Two-character codes for the lamp-beacon prefix test. A first identifier starting with "1234"
     * + code + "01-", for example "12344101-" for "41", counts as a lamp beacon.
     */
    private final String[] beaconCompList = new String[]{"41", "51", "61", "71", "81", "91"};

    /**
     * nowBeaconManufacturerId is the id the current advertisement uses; newBeaconManufacturerId is
     * the id chosen by the latest ranging pass. The send methods re-advertise when the two differ,
     * and they start equal.
     */
    private int nowBeaconManufacturerId = 0x484E;
    private int newBeaconManufacturerId = 0x484E;

    /**
     * Set when a send finds Bluetooth disabled and asks to enable it. The next send with Bluetooth
     * on then re-advertises regardless of ids, and sendAdv clears the flag once it passes its
     * adapter checks.
     */
    private boolean isBleOff = false;

    /**
     * Created once in onBeaconServiceConnect with all identifiers null, so ranging reports every
     * beacon the parsers decode; stopBleScanner stops ranging on the same object.
     */
    Region region = null;



    /**
     * Nearest candidate beacon from ranging, written on the ranging callback and read and cleared
     * by sendSafeData and sendTaxiData on their per-fix threads. Ranging never resets it, so it
     * holds its last value until a post consumes it.
     */
    JSONObject beaconInfoObject = null;



    /**
     * Prepares everything later steps read: the mode, the area and zone data, the parsed LOCS
     * array, beacon ranging and the location callback. Location updates are not requested here;
     * onStartCommand does that.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();

        ApplicationLog.d(TAG, "onCreate start!!!!!!!!!!!!!!!!!!!!");

        safeSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
        scoutSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());
        taxiSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC04_SEQ", getBaseContext());

        ApplicationLog.d(TAG, "safeSvcSeq : " + safeSvcSeq);
        ApplicationLog.d(TAG, "scoutSvcSeq : " + scoutSvcSeq);

        // Scout takes precedence over safe, and safe over taxi; an empty value and "0" both mean
        // inactive. For example, KEY_SVC02_SEQ "0" with KEY_SVC01_SEQ "15" gives SAFE.
        if (!TextUtils.isEmpty(scoutSvcSeq) && !scoutSvcSeq.equals("0")) {
            TYPE = "SCOUT";
        } else if (!TextUtils.isEmpty(safeSvcSeq) && !safeSvcSeq.equals("0")) {
            TYPE = "SAFE";
        } else if (!TextUtils.isEmpty(taxiSvcSeq) && !taxiSvcSeq.equals("0")) {
            TYPE = "TAXI";
        } else {
            // With no active mode TYPE stays empty and only stopForeground runs here.
            // onStartCommand still posts the monitoring notification, and the first fix then
            // reaches the stop branch in locationChanged.
            stopForeground(true);
        }

        areaSearch = new AreaSearch();
        zoneSearch = new ZoneSearch();

        // areaSearch and zoneSearch must be constructed before these loads fill them.
        loadAreaData();
        loadZoneData();

        // If parsing throws, locs stays null and onStartCommand falls back to index 0.
        try {
            mExpLoc = new JSONObject(expLocStr);
            locs = mExpLoc.getJSONArray("LOCS");
            mExpLocIndex = locs.length() - 1;

            ApplicationLog.d(TAG, "mExpLoc : " + mExpLoc.getJSONArray("LOCS").toString());
        } catch (JSONException e) {
            ApplicationLog.e(TAG, "mExpLoc : ", e);
        }

        // Above API 17 the adapter comes from BluetoothManager, otherwise from the static default.
        // Either way it is null when the device has no Bluetooth.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = bluetoothManager.getAdapter();
        } else {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (btAdapter != null) {
            // This value is only logged; the parser setup and bind below run whatever it holds.
            String isUseBeacon = CommonLibUtil.getUserConfigInfomation("KEY_USE_BEACON_SCAN", getBaseContext());
            ApplicationLog.d(TAG, "isUseBeacon : " + isUseBeacon);

            beaconManager = BeaconManager.getInstanceForApplication(this);
            // Clearing first leaves only the three layouts below. In each layout the i: fields
            // give a 16-byte and two 2-byte identifiers, which rangeNotifier reads as getId1,
            // getId2 and getId3, and p: gives the power byte that is passed on to Util.beaconDist.
            beaconManager.getBeaconParsers().clear();
            BeaconParser bp1 = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
            beaconManager.getBeaconParsers().add(bp1);
            BeaconParser bp2 = new BeaconParser().setBeaconLayout("m:0-3=02010609,i:4-19,i:20-21,i:22-23,p:24-24");
            beaconManager.getBeaconParsers().add(bp2);
            BeaconParser bp3 = new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
            beaconManager.getBeaconParsers().add(bp3);

            // Binding is asynchronous; ranging starts only when the library calls
            // onBeaconServiceConnect.
            beaconManager.bind(this);


        }


        // onStartCommand registers this with a null looper from the main thread, so these
        // callbacks run on the main thread; locationChanged therefore moves network work onto a
        // new thread.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                if (locationResult == null) {
                    return;
                }

                // Starting at Long.MIN_VALUE makes the first location always win. An empty result
                // leaves receivedLocation null, and nothing is forwarded.
                long latestTime = Long.MIN_VALUE;
                Location receivedLocation = null;

                // 수신된 위치 중 가장 늦은 시각의 위치를 사용
                for (Location location : locationResult.getLocations()) {

                    ApplicationLog.d(TAG, "received :: getLatitude :: " + location.getLatitude() + ", getLongitude :: " + location.getLongitude() + ", getAccuracy :: " + location.getAccuracy());

                    long locationTime = location.getTime();

                    // The comparison is strict, so the fix with the largest timestamp wins and, on
                    // a tie, the earlier one in list order is kept. Times 1000, 3000, 2000 pick
                    // the fix at 3000.
                    if (latestTime < locationTime) {
                        latestTime = locationTime;
                        receivedLocation = location;
                    }
                }

                if (receivedLocation != null) {
                    locationChanged(receivedLocation);
                }
            }

            // Availability changes are not acted on beyond the superclass call.
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);

            }
        };

    }

    /**
     * Runs on every start request: it requests updates, reads the server URL and user keys, posts
     * the foreground notification and decides the restart policy from the current mode keys.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        ApplicationLog.d(TAG, "SAFE onStartCommand start!!!!!!!!!!!!!!!!!!!!");

        // MIN_TIME is set to 1000 ms on every start, before it is used as the request interval.
        if (!TextUtils.isEmpty("1000")) {
            MIN_TIME = Long.parseLong("1000");
        }

        // Either fine or coarse permission is enough. Without both, no updates are requested, no
        // fix ever arrives, and the service stays in the foreground without posting anything.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            locationClient = LocationServices.getFusedLocationProviderClient(mContext);
            // The last known location is only logged on success; it is not forwarded to
            // locationChanged.
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    ApplicationLog.d(TAG, "getLastLocation : onSuccess");
                }
            });

            locationRequest = LocationRequest.create();
            // Asks for a fix every MIN_TIME, which is 1000 ms here, and never faster.
            locationRequest.setInterval(MIN_TIME);
            locationRequest.setFastestInterval(MIN_TIME);
            // High accuracy priority, which lets the fused client use GPS; the resulting fixes
            // report the fused provider, which locationChanged never throttles.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }

        if(locs != null){
            mExpLocIndex = locs.length()-1;
        }else{
            mExpLocIndex = 0;
        }


        ApplicationLog.d(TAG, "SAFE onStartCommand start MIN_TIME : " + MIN_TIME);

        // A START_REDELIVER_INTENT restart hands back the same intent, so the URL survives a
        // restart of the process.
        SVR_URL = Util.getServerUrl(intent);


        ukey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", getBaseContext());
        pNo = CommonLibUtil.getUserConfigInfomation("KEY_MOBILE_NO", getBaseContext());

        // Notification text follows TYPE as left by onCreate; SAFE and an empty TYPE both get the
        // monitoring text.
        String msg = getResources().getString(R.string.location_service_monitoring_noti_msg);
        if ("SCOUT".equals(TYPE)) {
            msg = getResources().getString(R.string.location_service_scout_noti_msg);
        } else if ("TAXI".equals(TYPE)) {
            msg = getResources().getString(R.string.location_service_taxi_noti_msg);
        }

        // With no tracked activity the notification opens Startup, otherwise BaseActivity; the
        // flags bring an existing instance to the top instead of stacking a new one.
        Intent activityIntent = null;
        Activity topAct = ActivityHistoryManager.getInstance().getTopActivity();
        ApplicationLog.d(TAG,"###topAct : " + topAct);
        if (topAct == null) {
            activityIntent = new Intent(this, Startup.class);
        } else {
            activityIntent = new Intent(this, BaseActivity.class);
        }

        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code is the current time truncated to an int, so each start gets its own
        // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String appName = mContext.getString(R.string.app_name);
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext.getApplicationContext(), "kr.go.tornelin.ansimi.woman")
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(largeIcon)
                .setContentTitle(getResources().getString(R.string.location_service_noti_title))
                .setContentText(msg)
                .setTicker(getResources().getString(R.string.location_service_noti_title))
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // A full-screen intent together with PRIORITY_MAX applies below API 26; from API 26 on,
        // the channel importance set below governs how the notification shows.
        notificationBuilder.setFullScreenIntent(pIntent, true);

        // From API 26 a notification needs a channel. The builder and the channel use the same id
        // string, and creating the channel again on later starts keeps a single channel with that
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel("kr.go.tornelin.ansimi.woman", appName, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(getResources().getString(R.string.location_service));
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{50, 50});

            notificationBuilder.setChannelId("kr.go.tornelin.ansimi.woman");
            notificationManager.createNotificationChannel(mChannel);
        }

        // startId is at least 1 for a started service, so it is always a valid non-zero foreground
        // notification id.
        startForeground(startId, notificationBuilder.build());

        // Keys are read again here because the return value decides whether the system restarts
        // the service. An active mode gives START_REDELIVER_INTENT, with the same intent and so
        // the same server URL; otherwise START_NOT_STICKY lets it stay dead.
        safeSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
        scoutSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());
        taxiSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC04_SEQ", getBaseContext());

        if (!TextUtils.isEmpty(scoutSvcSeq) && !scoutSvcSeq.equals("0")) {
            //SCOUT가 살아 잇음 계속 대기 해야함!!

            return START_REDELIVER_INTENT;
        }

        if (!TextUtils.isEmpty(safeSvcSeq) && !safeSvcSeq.equals("0")) {
            //SAFE가 살아 잇음 계속 대기 해야함!!

            return START_REDELIVER_INTENT;
        }

        if (!TextUtils.isEmpty(taxiSvcSeq) && !taxiSvcSeq.equals("0")) {
            //TAXI가 살아 잇음 계속 대기 해야함!!

            return START_REDELIVER_INTENT;
        }

        return START_NOT_STICKY;
    }

    /**
     * Binding is not supported; clients interact only through start intents and stored user
     * config.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // LocationCallback 에서 위치를 받으면 호출된다.
    private void locationChanged(Location location) {

        ApplicationLog.d(TAG, "111 LocationChanged : " + location);

        // Keys are re-read on every fix, so a key cleared by a server reply or by another
        // component ends the service at the next fix through the stop branch below.
        safeSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
        scoutSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());
        taxiSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC04_SEQ", getBaseContext());

        if (!TextUtils.isEmpty(scoutSvcSeq) && !scoutSvcSeq.equals("0")) {
            TYPE = "SCOUT";
        } else if (!TextUtils.isEmpty(safeSvcSeq) && !safeSvcSeq.equals("0")) {
            TYPE = "SAFE";
        } else if (!TextUtils.isEmpty(taxiSvcSeq) && !taxiSvcSeq.equals("0")) {
            TYPE = "TAXI";
        } else {

            ApplicationLog.d(TAG, "SCOUT or SAFE LocationService StopSelf!!!!!!");
            stopForeground(true);
            stopSelf();
            Log.d("devlog", "stopself1 ");
            return;
        }

        // locationCallback never passes null, but the check keeps this method usable from any
        // caller.
        if (location != null) {

            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            final String provider = location.getProvider();

            // Coordinates go to the WebView of the top activity through fn_tracking on its UI
            // thread; the top activity is cast to MainActivity.
            Activity topActivity = ActivityHistoryManager.getInstance().getTopActivity();
            if (topActivity != null) {
                topActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) topActivity).getWebView().loadUrl("javascript:fn_tracking('" + latitude + "', '" + longitude + "');");
                    }
                });
            }

            // 현재 좌표값으로 법정동, 행정동 코드값 검색
            Map<String, String> result = areaSearch.searchByPoint(longitude, latitude);
            ApplicationLog.d(TAG, "result : " + result);
            // When the lookup returns null, areaId keeps its previous value, so posts carry the
            // last known area code.
            if (result != null) {
                String summary = "Result = " + result.get("code") + " " + result.get("area1") + " " + result.get("area2");
                ApplicationLog.d(TAG, summary);

                areaId = result.get("code");


            }

            // Each fix starts its own thread, so posts for consecutive fixes can overlap, and all
            // of them read and write the shared fields svcSeq, bfAreaId, areaId and
            // beaconInfoObject.
            new Thread() {
                public void run() {
                    // GPS fixes and the fused client's fixes are always sent and stamp
                    // lastLocTime. Fixes from other providers are sent only when more than
                    // MIN_TIME has passed since the last of those. For example, with a GPS fix
                    // at 10000 ms, a network fix at 10500 gives elapsed 500 and is dropped, while one
                    // at 11200 gives elapsed 1200 and is sent.
                    if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.FUSED_PROVIDER)) {


                        lastLocTime = System.currentTimeMillis();

                        // TYPE is read again inside the thread, so a later fix that changes the
                        // mode also changes which endpoint an unstarted thread posts to.
                        if ("SCOUT".equals(TYPE)) {
                            // Scouter mode applies only on this path; other scout fixes
                            // always use sendScoutData.
                            if (CommonLibUtil.getUserConfigInfomation("KEY_SCOUTER_MOD_YN", getBaseContext()).equalsIgnoreCase("Y")) {
                                sendScouterData(location);
                            } else {

                                sendScoutData(location);
                            }

                        } else if ("TAXI".equals(TYPE)) {
                            sendTaxiData(location);
                        } else {
                            sendSafeData(location);
                        }


                    } else {
                        // Here elapsed is measured from the last GPS or fused fix, not from the
                        // last post of any kind.
                        long curTime = System.currentTimeMillis();
                        long elapsed = curTime - lastLocTime;

                        ApplicationLog.d(TAG, "lastLocTime : " + lastLocTime + " , curTime : " + curTime + " , elapsed : " + elapsed);
                        ApplicationLog.d(TAG, "MIN_TIME : " + MIN_TIME);

                        if (elapsed > MIN_TIME) {

                            ApplicationLog.d(TAG, "TYPE : " + TYPE);
                            if ("SCOUT".equals(TYPE)) {
                                sendScoutData(location);
                            } else if ("TAXI".equals(TYPE)) {
                                sendTaxiData(location);
                            } else {
                                sendSafeData(location);
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Runs when the user removes the app task: it drops ranging and the timer, stops this
     * instance, then starts the service again with a fresh intent so location reporting continues.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {


        ApplicationLog.d(TAG, "onTaskRemoved rootIntent: " + rootIntent);
        //서비스 죽지 않기

        if(beaconManager != null){
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopSelf();
        Log.d("devlog", "stopself6 ");

        Intent restartServiceIntent = new Intent(this, LocationService_google.class);
        startService(restartServiceIntent);

    }

    /**
     * Prefers a downloaded area file in the private "ansim_data" directory and falls back to the
     * bundled asset. An IOException is only logged, so searchByPoint later works with whatever
     * loadFromFile managed to read, and the stream is closed in finally on every path.
     */
    public void loadAreaData() {

        InputStream is = null;

        try {
            File dir = getDir("ansim_data", Context.MODE_PRIVATE);
            File file = new File(dir, "safelib.area");
            if (!file.exists()) {
                is = getResources().getAssets().open("res/safelib.area");
            } else {
                is = new FileInputStream(file);

            }

            long t1 = System.currentTimeMillis();
            areaSearch.loadFromFile(is);
            long t2 = System.currentTimeMillis();
            ApplicationLog.d(TAG, "Loaded , Estimated = "+(t2-t1));
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ApplicationLog.e(TAG, "예외 발생");
                }
            }
        }
    }

    /**
     * Same source order as loadAreaData: a downloaded "safelib.zone" first, then the asset, with
     * the log line telling which one was used. Errors are only logged and the stream is always
     * closed.
     */
    public void loadZoneData() {

        InputStream is = null;

        try {
            File dir = getDir("ansim_data", Context.MODE_PRIVATE);
            File file = new File(dir, "safelib.zone");
            if (!file.exists()) {
                ApplicationLog.d(TAG,"loadZoneData : ASSETS 파일" );
                is = getResources().getAssets().open("res/safelib.zone");
            } else {
                ApplicationLog.d(TAG,"loadZoneData : 다운로드 파일" );
                is = new FileInputStream(file);

            }

            long t1 = System.currentTimeMillis();
            zoneSearch.loadFromFile(is);
            long t2 = System.currentTimeMillis();
            ApplicationLog.d(TAG, "Loaded , Estimated = "+(t2-t1));
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ApplicationLog.e(TAG, "예외 발생");
                }
            }
        }
    }

    /**
     * Posts one scout fix as a form-style body with 30-second connect and read timeouts. A 200
     * reply whose RTN_CD is not "0" ends scout mode. Any other status code, or an exception, is
     * only logged and leaves bfAreaId and the service as they were.
     */
    private void sendScoutData(Location location) {


        HttpURLConnection conn = null;
        BufferedReader br = null;

        try {
            JSONObject json = new JSONObject();

            svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());
            // Only null or empty stops here. A key cleared between the check in locationChanged
            // and this read still ends the service before any request is made.
            if (svcSeq == null || svcSeq.equals("")) {
                stopSelf();
                Log.d("devlog", "stopself3 ");
                return;
            }

            // Time of the fix, not of sending, formatted as 14 digits in the device's default time
            // zone.
            String takeDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(location.getTime()));
            json.put("USR_UKEY", ukey);
            json.put("MOBILE_NO", pNo);
            json.put("SVC_SEQ", svcSeq);
            json.put("BF_AREA_ID", bfAreaId);
            json.put("AREA_ID", areaId);
            json.put("WGSX_PT", location.getLatitude());
            json.put("WGSY_PT", location.getLongitude());
            json.put("MOVE_SPEED", location.getSpeed());
            json.put("MOVE_DIR", location.getBearing());
            // Only the GPS provider gives "G". Fixes from the fused client, which supply all the
            // regular updates, report "N".
            json.put("GPS_GATHER", (location.getProvider().equals(LocationManager.GPS_PROVIDER)) ? "G" : "N");
            json.put("TAKE_DATE", takeDate);


            // WGSX_PT carries latitude and WGSY_PT longitude; values are joined as they are, with
            // no URL encoding.
            String param = "USR_UKEY=" + ukey +
                    "&MOBILE_NO=" + pNo +
                    "&SVC_SEQ=" + svcSeq +
                    "&BF_AREA_ID=" + bfAreaId +
                    "&AREA_ID=" + areaId +
                    "&WGSX_PT=" + (location.getLatitude()) +
                    "&WGSY_PT=" + (location.getLongitude()) +
                    "&MOVE_SPEED=" + (location.getSpeed()) +
                    "&MOVE_DIR=" + (location.getBearing()) +
                    "&GPS_GATHER=" + ((location.getProvider().equals(LocationManager.GPS_PROVIDER)) ? "G" : "N") +
                    "&TAKE_DATE=" + takeDate;


            ApplicationLog.d(TAG, "###SVR_URL : " + SVR_URL);
            URL url = new URL(SVR_URL + scoutUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("content_type", "application/text; charset=UTF-8");

            OutputStream os = conn.getOutputStream();

            os.write(param.getBytes("UTF-8"));
            os.flush();
            os.close();

            // The body is read only on HTTP 200. getResponseCode performs the request, so
            // connection failures surface here as IOException.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line = "";
                StringBuffer sb = new StringBuffer();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                ApplicationLog.d(TAG, "response : " + sb);

                // The reply must contain a "result" object with RTN_CD and RTN_RSN; if either is
                // missing, a JSONException skips the rest, bfAreaId included.
                JSONObject resObj = new JSONObject(sb.toString()).getJSONObject("result");

                String returnCode = resObj.getString("RTN_CD");
                String returnRsn = resObj.getString("RTN_RSN");
                ApplicationLog.d(TAG, "RTN_CD : " + returnCode + " , RTN_RSN : " + returnRsn);
                Log.d("devlog", resObj.toString());
                // goMainPage runs first so its goMain call still sees TYPE "SCOUT". Clearing
                // KEY_SVC02_SEQ afterwards makes any later fix take the stop branch in
                // locationChanged.
                if (!"0".equals(returnCode)) {

                    goMainPage();

                    stopSelf();
                    stopForeground(true);
                    CommonLibUtil.setUserConfigInfomation("KEY_SVC02_SEQ", "", mContext);

                    return;
                }

                // The previous area advances only after the server accepted this fix with RTN_CD
                // "0".
                bfAreaId = areaId;
            }
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (JSONException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    ApplicationLog.e(TAG, "예외 발생");
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts one safe fix along with CLOSE_TERM and BEACON_INFO. A reply with NEAR_YN "Y" ends safe
     * mode; any other reply advances the area and updates the BLE advertisement. RTN_CD is only
     * logged in this method.
     */
    private void sendSafeData(Location location) {


        HttpURLConnection conn = null;
        BufferedReader br = null;

        try {
            ApplicationLog.d(TAG, "sendSafeData start");


            String closeTerm = CommonLibUtil.getUserConfigInfomation("KEY_AUTO_END_TIME", getBaseContext());

            // KEY_AUTO_END_TIME falls back to "30" when empty and is sent as text without any
            // parsing.
            if (TextUtils.isEmpty(closeTerm)) {
                closeTerm = "30";
            }

            ApplicationLog.d(TAG, "sendSafeData closeTerm : " + closeTerm);

            svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
            // Unlike sendScoutData, this path also cancels the timer before stopping.
            if (svcSeq == null || svcSeq.equals("")) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                stopSelf();
                Log.d("devlog", "stopself4 ");
                return;
            }

            ApplicationLog.d(TAG, "sendSafeData svcSeq : " + svcSeq);


            String gpsGather = (location.getProvider().equals(LocationManager.GPS_PROVIDER)) ? "G" : "N";

            ApplicationLog.d(TAG, "sendSafeData gpsGather : " + gpsGather);


            String takeDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(location.getTime()));

            String param = "USR_UKEY=" + ukey +
                    "&MOBILE_NO=" + pNo +
                    "&SVC_SEQ=" + svcSeq +
                    "&BF_AREA_ID=" + bfAreaId +
                    "&AREA_ID=" + areaId +
                    "&WGSX_PT=" + (location.getLatitude()) +
                    "&WGSY_PT=" + (location.getLongitude()) +
                    "&MOVE_SPEED=" + (location.getSpeed()) +
                    "&MOVE_DIR=" + (location.getBearing()) +
                    "&GPS_GATHER=" + gpsGather +
                    "&TAKE_DATE=" + takeDate +
                    "&CLOSE_TERM=" + closeTerm;

            // BEACON_INFO is the JSON text of the nearest beacon from ranging, or an empty value
            // when ranging has stored nothing since the last post.
            try{
                if(beaconInfoObject != null){
                    param += "&BEACON_INFO=" + beaconInfoObject.toString();
                }else{
                    param += "&BEACON_INFO=";
                }
            }catch(NullPointerException npe){
                ApplicationLog.e(TAG,"NullPointerException", npe);
                param += "&BEACON_INFO=";
            }


            ApplicationLog.d(TAG, "param : " + param);

            // Cleared before the request, so each beacon reading is sent at most once even if this
            // post fails; the next ranging pass can fill it again.
            beaconInfoObject = null;

            URL url = new URL(SVR_URL + safeUrl);
            ApplicationLog.d(TAG, "url : " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("content_type", "application/text; charset=UTF-8");

            OutputStream os = conn.getOutputStream();

            os.write(param.getBytes("UTF-8"));
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line = "";
                StringBuffer sb = new StringBuffer();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                ApplicationLog.d(TAG, "response : " + sb);

                JSONObject resObj = new JSONObject(sb.toString()).getJSONObject("result");

                String returnCode = resObj.getString("RTN_CD");
                String returnRsn = resObj.getString("RTN_RSN");
                // NEAR_YN is required: a reply without it throws a JSONException, which skips both
                // the stop branch and the BLE steps below.
                String nearYn = resObj.getString("NEAR_YN");
                ApplicationLog.d(TAG, "RTN_CD : " + returnCode + " , RTN_RSN : " + returnRsn);

                // The server reports arrival: the service stops, KEY_SVC01_SEQ is cleared so later
                // fixes also stop, and the WebView is told to run finishAnsimiMonitor.
                if ("Y".equalsIgnoreCase(nearYn)) {

                    stopSelf();
                    stopForeground(true);
                    CommonLibUtil.setUserConfigInfomation("KEY_SVC01_SEQ", "", mContext);

                    Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();
                    if (ahmTopActivity != null) {
                        ahmTopActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:finishAnsimiMonitor();");
                            }
                        });
                    }

                } else {

                    // A null areaId leaves bfAreaId unchanged; otherwise bfAreaId ends up equal to
                    // areaId.
                    if (areaId != null && !areaId.equals(bfAreaId)) {

                        bfAreaId = areaId;
                    }

                    // With Bluetooth off, the method only requests enabling and marks isBleOff, so
                    // nothing is advertised this round. On a later reply with Bluetooth on it
                    // re-advertises when isBleOff is set or when no advertiser exists yet, and
                    // otherwise only when ranging changed the id. For example, with now 0x484E and
                    // ranging setting new to 0x4c, the next reply restarts with 0x4c.
                    if (btAdapter != null && !btAdapter.isEnabled()) {
                        isBleOff = true;
                        btAdapter.enable();
                    } else {
                        if (isBleOff) {
                            nowBeaconManufacturerId = newBeaconManufacturerId;
                            sendAdv(areaId, nowBeaconManufacturerId);
                        } else {
                            if (advertiser == null) {
                                nowBeaconManufacturerId = newBeaconManufacturerId;
                                sendAdv(areaId, nowBeaconManufacturerId);
                            } else {
                                if (nowBeaconManufacturerId != newBeaconManufacturerId) {
                                    nowBeaconManufacturerId = newBeaconManufacturerId;
                                    sendAdv(areaId, newBeaconManufacturerId);
                                }
                            }
                        }
                    }
                }


            }
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생", e);
        } catch (JSONException e) {
            ApplicationLog.e(TAG, "예외 발생", e);
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    ApplicationLog.e(TAG, "예외 발생", e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * Scouter-mode variant of sendScoutData that posts the same fields to scouterUrl. On a 200
     * reply with RTN_CD other than "0" it stops, clears KEY_SVC02_SEQ and reloads the page through
     * goReplace instead of goMain.
     */
    private void sendScouterData(Location location) {


        HttpURLConnection conn = null;
        BufferedReader br = null;

        try {
            JSONObject json = new JSONObject();


            svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());
            // As in sendScoutData, only null or empty stops here; locationChanged has already
            // filtered out "0".
            if (svcSeq == null || svcSeq.equals("")) {
                stopSelf();
                Log.d("devlog", "stopself3 ");
                return;
            }

            String takeDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(location.getTime()));
            json.put("USR_UKEY", ukey);
            json.put("MOBILE_NO", pNo);
            json.put("SVC_SEQ", svcSeq);
            json.put("BF_AREA_ID", bfAreaId);
            json.put("AREA_ID", areaId);
            json.put("WGSX_PT", location.getLatitude());
            json.put("WGSY_PT", location.getLongitude());
            json.put("MOVE_SPEED", location.getSpeed());
            json.put("MOVE_DIR", location.getBearing());
            json.put("GPS_GATHER", (location.getProvider().equals(LocationManager.GPS_PROVIDER)) ? "G" : "N");
            json.put("TAKE_DATE", takeDate);



            String param = "USR_UKEY=" + ukey +
                    "&MOBILE_NO=" + pNo +
                    "&SVC_SEQ=" + svcSeq +
                    "&BF_AREA_ID=" + bfAreaId +
                    "&AREA_ID=" + areaId +
                    "&WGSX_PT=" + (location.getLatitude()) +
                    "&WGSY_PT=" + (location.getLongitude()) +
                    "&MOVE_SPEED=" + (location.getSpeed()) +
                    "&MOVE_DIR=" + (location.getBearing()) +
                    "&GPS_GATHER=" + ((location.getProvider().equals(LocationManager.GPS_PROVIDER)) ? "G" : "N") +
                    "&TAKE_DATE=" + takeDate;


            ApplicationLog.d(TAG, "###SVR_URL : " + SVR_URL);

            URL url = new URL(SVR_URL + scouterUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("content_type", "application/text; charset=UTF-8");

            OutputStream os = conn.getOutputStream();

            os.write(param.getBytes("UTF-8"));
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {


                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));


                String line = "";
                StringBuffer sb = new StringBuffer();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                ApplicationLog.d(TAG, "response : " + sb);

                JSONObject resObj = new JSONObject(sb.toString()).getJSONObject("result");

                String returnCode = resObj.getString("RTN_CD");
                String returnRsn = resObj.getString("RTN_RSN");
                ApplicationLog.d(TAG, "RTN_CD : " + returnCode + " , RTN_RSN : " + returnRsn);
                Log.d("devlog", resObj.toString());
                // The key is cleared before goReloadPage, which only posts to the UI thread, so
                // the reload script runs after the key is already empty.
                if (!"0".equals(returnCode)) {

                    stopSelf();
                    stopForeground(true);
                    CommonLibUtil.setUserConfigInfomation("KEY_SVC02_SEQ", "", mContext);


                    goReloadPage();


                }

                // There is no return after the rejection branch, so bfAreaId advances on every 200
                // reply that parses, accepted or not.
                bfAreaId = areaId;

            }
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (JSONException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    ApplicationLog.e(TAG, "예외 발생");
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts one taxi fix with the same body as sendSafeData. Only RTN_CD "-1" ends taxi mode;
     * every other code, including other non-zero codes, continues to the area and BLE steps.
     */
    private void sendTaxiData(Location location) {


        HttpURLConnection conn = null;
        BufferedReader br = null;

        try {
            ApplicationLog.d(TAG, "sendTaxiData start");


            // Same default as sendSafeData: an empty KEY_AUTO_END_TIME is sent as "30".
            String closeTerm = CommonLibUtil.getUserConfigInfomation("KEY_AUTO_END_TIME", getBaseContext());

            if (TextUtils.isEmpty(closeTerm)) {
                closeTerm = "30";
            }

            ApplicationLog.d(TAG, "sendTaxiData closeTerm : " + closeTerm);

            svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC04_SEQ", getBaseContext());
            // Ends the service without sending when the taxi key is gone, cancelling the timer
            // first as sendSafeData does.
            if (svcSeq == null || svcSeq.equals("")) {

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }


                stopSelf();
                return;
            }

            ApplicationLog.d(TAG, "sendTaxiData svcSeq : " + svcSeq);


            String gpsGather = (location.getProvider().equals(LocationManager.GPS_PROVIDER)) ? "G" : "N";

            ApplicationLog.d(TAG, "sendTaxiData gpsGather : " + gpsGather);


            String takeDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(location.getTime()));

            String param = "USR_UKEY=" + ukey +
                    "&MOBILE_NO=" + pNo +
                    "&SVC_SEQ=" + svcSeq +
                    "&BF_AREA_ID=" + bfAreaId +
                    "&AREA_ID=" + areaId +
                    "&WGSX_PT=" + (location.getLatitude()) +
                    "&WGSY_PT=" + (location.getLongitude()) +
                    "&MOVE_SPEED=" + (location.getSpeed()) +
                    "&MOVE_DIR=" + (location.getBearing()) +
                    "&GPS_GATHER=" + gpsGather +
                    "&TAKE_DATE=" + takeDate +
                    "&CLOSE_TERM=" + closeTerm;

            try{
                if(beaconInfoObject != null){
                    param += "&BEACON_INFO=" + beaconInfoObject.toString();
                }else{
                    param += "&BEACON_INFO=";
                }
               }catch(NullPointerException npe){
                ApplicationLog.e(TAG,"NullPointerException", npe);
                param += "&BEACON_INFO=";
            }

            ApplicationLog.d(TAG, "param : " + param);

            // Cleared before the request, as in sendSafeData, so a failed post loses that beacon
            // reading.
            beaconInfoObject = null;

            URL url = new URL(SVR_URL + taxiUrl);
            ApplicationLog.d(TAG, "url : " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("content_type", "application/text; charset=UTF-8");

            OutputStream os = conn.getOutputStream();

            os.write(param.getBytes("UTF-8"));
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line = "";
                StringBuffer sb = new StringBuffer();

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                ApplicationLog.d(TAG, "response : " + sb);

                JSONObject resObj = new JSONObject(sb.toString()).getJSONObject("result");

                String returnCode = resObj.getString("RTN_CD");
                String returnRsn = resObj.getString("RTN_RSN");
                ApplicationLog.d(TAG, "RTN_CD : " + returnCode + " , RTN_RSN : " + returnRsn);

                // goMainPage runs before the key is cleared, so its goMain call carries TYPE
                // "TAXI".
                if ("-1".equals(returnCode)) {

                    goMainPage();

                    stopSelf();
                    stopForeground(true);
                    CommonLibUtil.setUserConfigInfomation("KEY_SVC04_SEQ", "", mContext);

                } else {

                    if (areaId != null && !areaId.equals(bfAreaId)) {
                        bfAreaId = areaId;
                    }


                    // Same advertisement decisions as sendSafeData: enable Bluetooth when off,
                    // re-advertise after a Bluetooth-off round or on first use, and otherwise only
                    // when the manufacturer id changed.
                    if (btAdapter != null && !btAdapter.isEnabled()) {
                        isBleOff = true;
                        btAdapter.enable();
                    } else {
                        if (isBleOff) {
                            nowBeaconManufacturerId = newBeaconManufacturerId;
                            sendAdv(areaId, nowBeaconManufacturerId);
                        } else {
                            if (advertiser == null) {
                                nowBeaconManufacturerId = newBeaconManufacturerId;
                                sendAdv(areaId, nowBeaconManufacturerId);
                            } else {
                                if (nowBeaconManufacturerId != newBeaconManufacturerId) {
                                    nowBeaconManufacturerId = newBeaconManufacturerId;
                                    sendAdv(areaId, newBeaconManufacturerId);
                                }
                            }
                        }
                    }
                }


            }
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생", e);
        } catch (JSONException e) {
            ApplicationLog.e(TAG, "예외 발생", e);
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    ApplicationLog.e(TAG, "예외 발생", e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Runs after stopSelf or a system stop. Location updates are removed first, then ranging and
     * advertising are stopped before the beacon service is unbound, then the timer is cancelled.
     */
    @Override
    public void onDestroy() {


        ApplicationLog.d("11111", "111 onDestroy");

        try {
            // locationClient is null when no location permission was granted at start; the
            // resulting exception is caught and logged so teardown still continues.
            locationClient.removeLocationUpdates(locationCallback);
        } catch (Exception e) {
            ApplicationLog.e(TAG, "locationClient.removeLocationUpdates error", e);

        }

        // Must come before unbind, since stopRangingBeaconsInRegion needs the bound beacon
        // service.
        stopBleScanner();

        if (beaconManager != null) {
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroy();
    }

    /**
     * Calls goMain with the current TYPE on the top activity's UI thread. Callers invoke it while
     * TYPE still names the mode being ended, and nothing happens when no activity is tracked.
     */
    public void goMainPage() {

        Activity topAct = ActivityHistoryManager.getInstance().getTopActivity();
        if (topAct != null) {
            topAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) topAct).getWebView().loadUrl("javascript:goMain('" + TYPE + "');");
                }
            });
        }

    }

    /**
     * Same as goMainPage but calls goReplace; only sendScouterData uses it after a rejected reply.
     */
    public void goReloadPage() {

        Activity topAct = ActivityHistoryManager.getInstance().getTopActivity();
        if (topAct != null) {
            topAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) topAct).getWebView().loadUrl("javascript:goReplace('" + TYPE + "');");
                }
            });
        }

    }
    // 가장 가까운 대상 비콘의 정보를 beaconInfoObject 에 담는다
    private final RangeNotifier rangeNotifier = new RangeNotifier() {
        // Called by AltBeacon after each ranging cycle. The closest candidate overwrites
        // beaconInfoObject, and newBeaconManufacturerId changes only when a lamp beacon with an
        // accepted id was the closest one so far.
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

            // An empty cycle leaves both beaconInfoObject and newBeaconManufacturerId unchanged.
            if (beacons.size() > 0) {

                // Starting at Double.MAX_VALUE makes the first candidate always win;
                // location-service and lamp beacons compete on this one distance.
                double nearDistance = Double.MAX_VALUE;
                double distance = 0.0;
                String beaconInfo = null;
                int manufacturer = 0;

                int nearestManufacturer = 0;
                for (Beacon beacon : beacons) {


                    try {
                        // The text has unquoted keys and values; if JSONObject rejects it, the
                        // error is logged and beaconInfoObject keeps its earlier value.
                        beaconInfo = "{nearBeaconMajor:" + beacon.getId2().toString() + ", nearBeaconMinor:" + beacon.getId3().toString() + ", UUID:" + beacon.getId1().toString() + "}";
                        // Distance is derived from the beacon's tx power and RSSI by
                        // Util.beaconDist, and only the comparison with nearDistance is used; a
                        // smaller value means nearer.
                        distance = Util.beaconDist(beacon.getTxPower(), beacon.getRssi());

                        // compareTo returning 0 means the UUIDs are equal. Beacons of this kind
                        // never change the manufacturer id.
                        if (beacon.getId1().toUuid().compareTo(beaconLocationServiceUUID) == 0) {
                            if (nearDistance > distance) {
                                nearDistance = distance;

                                try {
                                    beaconInfoObject = new JSONObject(beaconInfo);
                                } catch (JSONException e) {
                                    ApplicationLog.e(TAG, "json parse error1", e);
                                }
                            }
                        } else {

                            // Prefix test against beaconCompList. For code "91" the identifier
                            // must start with "12349101-"; any other UUID is ignored.
                            int isComp = 0;
                            for (String compName : beaconCompList) {
                                if (beacon.getId1().toString().startsWith("1234" + compName + "01-")) {
                                    isComp = 1;
                                    break;
                                }
                            }

                            if (isComp > 0) {
                                if (nearDistance > distance) {
                                    nearDistance = distance;

                                    try {
                                        beaconInfoObject = new JSONObject(beaconInfo);
                                    } catch (JSONException e) {
                                        ApplicationLog.e(TAG, "json parse error2", e);
                                    }

                                    manufacturer = beacon.getManufacturer();

                                    ApplicationLog.d(TAG, " ============= smart 가로등 beacon :: " + beaconInfo + ", manufacturer :: " + manufacturer);
                                    // Only these two manufacturer ids are adopted for advertising.
                                    // A nearer beacon with another id still replaces
                                    // beaconInfoObject but does not reset nearestManufacturer.
                                    if (manufacturer == 0x484E || manufacturer == 0x4c) {
                                        nearestManufacturer = manufacturer;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A beacon missing an identifier throws here; it is skipped and the loop
                        // goes on with the next beacon.
                        ApplicationLog.e(TAG, " ============= beacon parse error :: ", e);
                    }
                }

                // Zero means no accepted lamp beacon was the closest in this cycle, so the
                // previous choice is kept.
                if (nearestManufacturer != 0) {
                    newBeaconManufacturerId = nearestManufacturer;
                }
            }

        }
    };


    /**
     * Called once the beacon service is bound. The region is created once and matches any beacon.
     */
    @Override
    public void onBeaconServiceConnect() {
        ApplicationLog.d(TAG, "onBeaconServiceConnect start");

        if (region == null) {
            region = new Region("myRangingUniqueId", null, null, null);
        }

        // The notifier is added only when none is registered, so repeated connects do not deliver
        // each cycle twice.
        if (beaconManager.getRangingNotifiers().size() == 0) {
            beaconManager.addRangeNotifier(rangeNotifier);
        }

        try {
            // A RemoteException is only logged; ranging then stays off until the service connects
            // again.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            ApplicationLog.d(TAG, "onBeaconServiceConnect startRangingBeaconsInRegion 예외 발생");
        }
    }

    /**
     * beaconManager or region can be null here; the resulting exception is caught and logged.
     * Advertising is stopped with the same callback instance it was started with.
     */
    private void stopBleScanner() {

        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (Exception e) {
            ApplicationLog.d(TAG, "예외 발생");
        }
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
    }

    /**
     * Created lazily in sendAdv. The send methods treat null as "never advertised", which forces
     * the first advertisement.
     */
    BluetoothLeAdvertiser advertiser = null;

    /**
     * Starts or restarts a non-connectable BLE advertisement that carries the area code under the
     * given manufacturer id. It returns quietly when there is no adapter, when Bluetooth is off,
     * or when the device provides no advertiser.
     */
    private void sendAdv(String nowAreaId, int nowBeaconManufacturerId) {
        if (btAdapter == null) {
            return;
        }
        if (!btAdapter.isEnabled()) {
            return;
        }

        // Cleared only after the adapter checks pass, so a round that still finds Bluetooth off
        // leaves the flag set.
        isBleOff = false;

        if (advertiser == null) {
            advertiser = btAdapter.getBluetoothLeAdvertiser();
        } else {
            // An advertiser that already exists stops its previous advertisement first, so only
            // one runs at a time with the shared callback.
            advertiser.stopAdvertising(advertiseCallback);
        }
        if (advertiser == null) {
            return;
        }

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();

        // 0215 + UUID + 000B + 지역코드(실패 시 000B) + C1
        ByteBuffer dataBuf = ByteBuffer.allocate(23);
        // 23 bytes in total: 2 prefix + 16 UUID + 2 + 2 area + 1 trailing byte. Every branch below
        // writes exactly 2 area bytes, so the buffer is always full.
        dataBuf.order(ByteOrder.BIG_ENDIAN);
        dataBuf.put(BeaconTestUtil.hexStringToByteArray("0215"));
        dataBuf.putLong(beaconLampSafeServiceUUID.getMostSignificantBits());
        dataBuf.putLong(beaconLampSafeServiceUUID.getLeastSignificantBits());
        dataBuf.put(BeaconTestUtil.hexStringToByteArray("000B"));
        if (nowAreaId != null && !nowAreaId.isEmpty()) {
            try {
                // Short.valueOf parses decimal text in -32768..32767. A value outside that range
                // or with non-digits throws before anything is written, so the fallback bytes go
                // in at the same position; for example "1234" is written as 0x04D2.
                dataBuf.putShort(Short.valueOf(nowAreaId));
            } catch (Exception e) {
                ApplicationLog.e(TAG, "buffer.putShort :: nowAreaId :: " + nowAreaId , e);
                dataBuf.put(BeaconTestUtil.hexStringToByteArray("000B"));

            }
        } else {
            dataBuf.put(BeaconTestUtil.hexStringToByteArray("000B"));
        }
        dataBuf.put(BeaconTestUtil.hexStringToByteArray("C1"));

        // array() returns the whole backing array, which is exactly the 23 bytes written above.
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(nowBeaconManufacturerId, dataBuf.array())
                .build();

        ApplicationLog.d(TAG, "advertise data :: " + data.toString());
        advertiser.startAdvertising(settings, data, advertiseCallback);
        Log.d("devlog","send " + nowBeaconManufacturerId);

    }


    /**
     * Only logs. A failed start is not retried here, and success is not recorded anywhere.
     */
    final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            ApplicationLog.d(TAG, "AdvertiseCallback :: onStartSuccess ");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);

            ApplicationLog.d(TAG, "AdvertiseCallback :: onStartFailure :: " + errorCode);
        }
    };

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
        }
    };

}
