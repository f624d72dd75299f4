/*
 * Runs as a foreground service that reports each location fix to a server in one of two modes,
 * chosen from stored sequence values: SCOUT when KEY_SVC02_SEQ is set and not "0", otherwise SAFE
 * when KEY_SVC01_SEQ is, and it stops itself on a fix when neither is set. onCreate loads the area
 * and zone lookup data and binds a BeaconManager, and onStartCommand registers GPS and network
 * updates and posts the foreground notification. Each onLocationChanged pushes the coordinates
 * into the top activity's web view, resolves areaId through AreaSearch, and starts a thread that
 * posts a form body through sendScoutData or sendSafeData. Beacon ranging keeps the nearest
 * matching beacon in beaconInfoObject, which the next SAFE report sends and clears. A successful
 * SAFE report can also start a BLE advertisement that carries areaId, built by sendAdv. TYPE,
 * areaId, bfAreaId, isBleOff and beaconInfoObject are shared by the location callback, the sending
 * threads and the Bluetooth callbacks.
 */
package kr.go.tornelin.ansimi.woman;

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
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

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
 * Implements LocationListener to receive fixes and BeaconConsumer to learn when the beacon service
 * is connected; onBind returns null, so the service is only started, never bound.
 */
public class LocationService extends Service implements LocationListener, BeaconConsumer {
    final String TAG = this.getClass().getSimpleName();
    LocationManager mLocManager;

    /**
     * Wall-clock time of the last GPS fix handed to a send method; network fixes go out only once
     * more than MIN_TIME milliseconds have passed since it, and the initial 0 lets the first
     * network fix through.
     */
    long lastLocTime = 0;
    /**
     * Used both as the minimum interval for location update requests and as the gate for network
     * fixes; onStartCommand replaces it with KEY_DEF_CYC seconds times 1000, so "10" becomes 10000
     * ms.
     */
    long MIN_TIME = 500;
    /**
     * Zero means updates are requested however little the device has moved.
     */
    float MIN_DISTANCE = 0;


    /**
     * Base address set from the start intent in onStartCommand; safeUrl or scoutUrl is appended to
     * it directly, with no separator added.
     */
    String SVR_URL = "";
    String safeUrl = "mapi/ansim/goingHome.do";
    String scoutUrl = "mapi/scout/goingScout.do";
    /**
     * Holds "SCOUT", "SAFE" or stays empty; it picks the send method for each fix and is passed to
     * the page's goMain call.
     */
    String TYPE = "";
    String ukey = "";
    String pNo = "";
    String svcSeq = "";
    /**
     * Area code of the last report the server accepted; sent as BF_AREA_ID next to the current
     * areaId and moved forward only after a successful response.
     */
    String bfAreaId = "";
    /**
     * Area code found for the latest fix by AreaSearch; a lookup that returns null leaves the
     * previous value in place.
     */
    String areaId = "";
    /**
     * Both sequences are reread from stored config in onCreate, onStartCommand and every
     * onLocationChanged, so clearing them elsewhere takes effect on the next fix.
     */
    String safeSvcSeq = "";
    String scoutSvcSeq = "";

    AreaSearch areaSearch = null;
    ZoneSearch zoneSearch = null;

    Context mContext = null;

    /**
     * A fixed list of 24 latitude/longitude points parsed in onCreate into locs; the tabs inside
     * are whitespace to the JSON parser.
     */
    String expLocStr = "{\"LOCS\" : [{\"LAT\" : 37.569227, \"LON\" : 126.891541},{\"LAT\" : 37.569571, \"LON\" : \t126.891153},{\"LAT\" : 37.569971, \"LON\" : \t126.890711},{\"LAT\" : 37.570142, \"LON\" : \t126.890561},{\"LAT\" : 37.570484, \"LON\" : \t126.890215},{\"LAT\" : 37.57073, \"LON\" : \t126.889968},{\"LAT\" : 37.570985, \"LON\" : \t126.889732},{\"LAT\" : 37.571772, \"LON\" : \t126.889153},{\"LAT\" : 37.572295, \"LON\" : \t126.888749},{\"LAT\" : 37.572559, \"LON\" : \t126.888545},{\"LAT\" : 37.57301, \"LON\" : \t126.888158},{\"LAT\" : 37.573402, \"LON\" : \t126.888577},{\"LAT\" : 37.573831, \"LON\" : \t126.889038},{\"LAT\" : 37.574156, \"LON\" : \t126.889389},{\"LAT\" : 37.574447, \"LON\" : \t126.889706},{\"LAT\" : 37.574835, \"LON\" : \t126.89009},{\"LAT\" : 37.57506, \"LON\" : \t126.889838},{\"LAT\" : 37.575214, \"LON\" : \t126.889595},{\"LAT\" : 37.575384, \"LON\" : \t126.889303},{\"LAT\" : 37.575462, \"LON\" : \t126.889179},{\"LAT\" : 37.57559, \"LON\" : \t126.889308},{\"LAT\" : 37.575705, \"LON\" : \t126.889437},{\"LAT\" : 37.575787, \"LON\" : \t126.889532},{\"LAT\" : 37.575857, \"LON\" : \t126.889612}]}";
    JSONObject mExpLoc = null;
    JSONArray locs = null;
    /**
     * 23 is the last index of the 24 points; onCreate and onStartCommand reset it to locs.length()
     * - 1, or to 0 when parsing left locs null.
     */
    int mExpLocIndex = 23;
    Timer timer = null;
    // 블루투스 연결관련.
    BluetoothAdapter btAdapter = null;

    /**
     * Created only when a Bluetooth adapter exists, so it stays null on devices without one;
     * onTaskRemoved and onDestroy check for that before unbinding.
     */
    private BeaconManager beaconManager;
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");
    private final UUID beaconLocationServiceUUID = UUID.fromString("2aca4240-13ee-11e4-9416-0002a5d5c51b");
    /**
     * Its 16 bytes, most significant half first, fill the identifier section of the payload that
     * sendAdv advertises.
     */
    private final UUID beaconLampSafeServiceUUID = UUID.fromString("12344181-3000-0000-0000-000000000000");
    /**
     * Codes tested in the ranging callback: a beacon matches when its first identifier starts with
     * "1234" + code + "01-", so "41" matches identifiers beginning "12344101-".
     */
    private final String[] beaconCompList = {"41", "51", "61", "71", "81", "91"};
    /**
     * Set when a SAFE response finds Bluetooth off and asks to enable it; the next accepted report
     * then calls sendAdv even if an advertiser exists, and sendAdv clears the flag.
     */
    private boolean isBleOff = false;

    /**
     * Built once on the first beacon service connection with all identifiers null, so ranging
     * covers every beacon the registered parsers accept.
     */
    Region region = null;

    /**
     * Nearest matching beacon from ranging; written on the beacon callback thread and read, then
     * set to null, by sendSafeData on its worker thread.
     */
    JSONObject beaconInfoObject = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Decides TYPE from the stored sequences, loads both lookup files, parses the fixed point
     * list, and when a Bluetooth adapter exists registers three beacon layouts and binds, after
     * which onBeaconServiceConnect starts ranging.
     */
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        ApplicationLog.d(TAG, "onCreate start!!!!!!!!!!!!!!!!!!!!");
        safeSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
        scoutSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());
        ApplicationLog.d(TAG, "safeSvcSeq : " + safeSvcSeq);
        ApplicationLog.d(TAG, "scoutSvcSeq : " + scoutSvcSeq);

        // SCOUT takes precedence: when both sequences are set, TYPE becomes SCOUT.
        if (!TextUtils.isEmpty(scoutSvcSeq) && !scoutSvcSeq.equals("0")) {
            TYPE = "SCOUT";
        } else if (!TextUtils.isEmpty(safeSvcSeq) && !safeSvcSeq.equals("0")) {
            TYPE = "SAFE";
        } else {
            // With neither sequence set TYPE stays empty and the service keeps running here;
            // onLocationChanged stops it on the first fix that arrives.
            stopForeground(true);
        }
        // Both searches are loaded before any fix can arrive, because onLocationChanged queries
        // areaSearch for every location.
        areaSearch = new AreaSearch();
        zoneSearch = new ZoneSearch();
        loadAreaData();
        loadZoneData();

        try {

            // A parse failure is swallowed and leaves locs null, which onStartCommand handles by
            // setting the index to 0.
            mExpLoc = new JSONObject(expLocStr);
            locs = mExpLoc.getJSONArray("LOCS");
            mExpLocIndex = locs.length() - 1;
            ApplicationLog.d(TAG, "mExpLoc : " + mExpLoc.getJSONArray("LOCS").toString());

        } catch (JSONException e) {

        }

        //블루투스
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 18 and above the adapter comes from BluetoothManager, on earlier versions
            // from the static default; a null adapter means no Bluetooth, and all beacon setup
            // below is skipped.
            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();
        } else {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (btAdapter != null) {
            // The setting is only logged; the beacon setup that follows runs whatever its value.
            String isUseBeacon = CommonLibUtil.getUserConfigInfomation("KEY_USE_BEACON_SCAN", getBaseContext());
            ApplicationLog.d(TAG, "isUseBeacon : " + isUseBeacon);

            beaconManager = BeaconManager.getInstanceForApplication(this);
            // Clearing first leaves only the three layouts below; each reads a 16-byte first
            // identifier at bytes 4-19, two 2-byte identifiers at 20-23 and a power byte at 24,
            // differing in their matcher bytes, and the third also reads one data byte at 25.
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=02010609,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            // Binding is asynchronous; ranging starts only when the library calls
            // onBeaconServiceConnect.
            beaconManager.bind(this);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ApplicationLog.d(TAG, "SAFE onStartCommand start!!!!!!!!!!!!!!!!!!!!");
        String defCyc = CommonLibUtil.getUserConfigInfomation("KEY_DEF_CYC", getBaseContext());
        if (!TextUtils.isEmpty(defCyc)) {
            // The stored value is in seconds; "5" gives 5000 ms, used for the update requests
            // below and for the network-fix gate in onLocationChanged.
            MIN_TIME = Long.parseLong(defCyc) * 1000;
        }
        // No looper is passed to requestLocationUpdates, so callbacks arrive on this thread's
        // looper, the main thread, which is why onLocationChanged moves network work to a new
        // thread.
        mLocManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        boolean isGPSEnabled = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Updates are only requested while GPS is on and a location permission is granted
        if (isGPSEnabled && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mLocManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME,
                    MIN_DISTANCE, this);
            // Network provider in addition to GPS
            if (isNetworkEnabled) {
                // The network provider is requested only inside the GPS branch, so with GPS off no
                // updates are registered at all.
                mLocManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME,
                        MIN_DISTANCE, this);
            }
        }
        // The index is reset on each start, to 23 with the 24 parsed points or to 0 when parsing
        // failed.
        if (locs != null) {
            mExpLocIndex = locs.length() - 1;
        } else {
            mExpLocIndex = 0;
        }
        ApplicationLog.d(TAG, "SAFE onStartCommand start MIN_TIME : " + MIN_TIME);
        // While a sequence is active this method returns START_REDELIVER_INTENT, so a restart
        // after the process is killed hands the same intent back here to derive SVR_URL again.
        SVR_URL = Util.getServerUrl(intent);
        ukey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", getBaseContext());
        pNo = CommonLibUtil.getUserConfigInfomation("KEY_MOBILE_NO", getBaseContext());

        String msg = getResources().getString(R.string.location_service_monitoring_noti_msg);

        // The notification text differs only for SCOUT; SAFE and an empty TYPE both use the
        // monitoring message.
        if ("SCOUT".equals(TYPE)) {
            msg = getResources().getString(R.string.location_service_scout_noti_msg);
        }
        Activity topAct = ActivityHistoryManager.getInstance().getTopActivity();
        ApplicationLog.d(TAG, "###topAct : " + topAct);
        Intent notificationIntent = null;
        // Taps open Startup when no activity is tracked and BaseActivity otherwise; CLEAR_TOP with
        // SINGLE_TOP brings an existing instance forward instead of stacking another.
        if (topAct == null) {
            notificationIntent = new Intent(this, Startup.class);
        } else {
            notificationIntent = new Intent(this, BaseActivity.class);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The current time cast to int serves as the request code, so each start gets its own
        // PendingIntent; Android 12 and later require an explicit mutability flag such as
        // FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String sNotiTitle = mContext.getString(R.string.app_name);
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The same id names the builder's channel and the channel created below; they must match
        // for the notification to be shown on Oreo and later.
        String CHANNEL_ID = "kr.go.tornelin.ansimi.woman";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext(), CHANNEL_ID);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(bm);
        builder.setContentTitle(getResources().getString(R.string.location_service_noti_title));
        builder.setContentText(msg);
        builder.setTicker(getResources().getString(R.string.location_service_noti_title));
        builder.setSound(defaultSoundUri);
        // Maximum priority, sound and the full-screen intent govern only below Oreo; from Oreo on,
        // the LOW importance of the channel decides how the notification appears.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setFullScreenIntent(pendingIntent, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 오레오 이상은 반드시 채널을 설정해줘야 Notification이 생성되도록
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, sNotiTitle,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getResources().getString(R.string.location_service));

            // 채널 기본 설정
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{50, 50});

            // 채널을 NotificationManager에 등록
            builder.setChannelId(CHANNEL_ID);
            // Creating a channel whose id already exists does not change its importance, so
            // repeated starts keep the first settings.
            nm.createNotificationChannel(notificationChannel);
        }

        // startId doubles as the notification id; the system numbers starts from 1, and a
        // foreground notification id may not be 0.
        startForeground(startId, builder.build());

        // The return value follows the current sequences: SCOUT active or SAFE active gives
        // redelivery, neither gives START_NOT_STICKY so the system does not recreate the service.
        safeSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
        scoutSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());
        if (!TextUtils.isEmpty(scoutSvcSeq) && !scoutSvcSeq.equals("0")) {
            return START_REDELIVER_INTENT;
        }
        if (TextUtils.isEmpty(safeSvcSeq) || safeSvcSeq.equals("0")) {
            return START_NOT_STICKY;
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        ApplicationLog.d(TAG, "onTaskRemoved rootIntent: " + rootIntent);

        if (beaconManager != null) {
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        this.stopSelf();
        Intent i = new Intent(this, LocationService.class);
        startService(i);

    }

    /**
     * Prefers a downloaded safelib.area in the private "ansim_data" directory and falls back to
     * the bundled asset; an IOException is only logged and startup continues.
     */
    public void loadAreaData() {
        InputStream in = null;
        try {

            File dir = getDir("ansim_data", Context.MODE_PRIVATE);
            File matchingFile = new File(dir, "safelib.area");

            if (matchingFile.exists()) {
                in = new FileInputStream(matchingFile);
            } else {
                in = getResources().getAssets().open("res/safelib.area");
            }

            // Load time in milliseconds is logged for diagnostics only.
            long bgn = System.currentTimeMillis();
            areaSearch.loadFromFile(in);
            long end = System.currentTimeMillis();
            ApplicationLog.d(TAG, "Loaded , Estimated = " + (end - bgn));
        } catch (IOException ioe) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            // The stream is closed in finally whether loading succeeded or threw.
            if (in != null) try {
                in.close();
            } catch (IOException eio) {
                ApplicationLog.e(TAG, "예외 발생");
            }
        }
    }

    /**
     * Same pattern as loadAreaData for safelib.zone: a downloaded file wins over the bundled
     * asset, and failures are only logged.
     */
    public void loadZoneData() {
        InputStream in = null;
        try {
            File dir = getDir("ansim_data", Context.MODE_PRIVATE);
            File matchingFile = new File(dir, "safelib.zone");
            if (matchingFile.exists()) {
                ApplicationLog.d(TAG, "loadZoneData : 다운로드 파일");
                in = new FileInputStream(matchingFile);
            } else {
                ApplicationLog.d(TAG, "loadZoneData : ASSETS 파일");
                in = getResources().getAssets().open("res/safelib.zone");
            }
            long bgn = System.currentTimeMillis();
            zoneSearch.loadFromFile(in);
            long end = System.currentTimeMillis();
            ApplicationLog.d(TAG, "Loaded , Estimated = " + (end - bgn));
        } catch (IOException ioe) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException eio) {
                ApplicationLog.e(TAG, "예외 발생");
            }
        }
    }

    /**
     * Runs on a worker thread: rereads KEY_SVC02_SEQ, posts the fix to SVR_URL + scoutUrl, and on
     * RTN_CD "0" records areaId as bfAreaId; any other code clears the sequence, stops the service
     * and sends the page to main.
     */
    private void sendScoutData(Location location) {

        // JSONObject 객체를 생성한다.
        JSONObject jsonObject = new JSONObject();
        BufferedReader br = null;
        HttpURLConnection conn = null;
        // 서버로 전송하기 위해 HttpURLConnection 을 생성한다.
        try {
            svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());
            // An empty or missing sequence stops the service without sending anything.
            if (svcSeq == null || svcSeq.equals("")) {
                stopSelf();
                return;
            }
            // "G" marks a GPS fix and "N" any other provider.
            String gpsGather = "N";
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                gpsGather = "G";
            }
            // jsonObject에 값들을 key : value 형태로 put 해준다.
            Date d = new Date(location.getTime());
            // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of
            // the overlapping worker threads; it uses the device time zone and yields 14 digits.
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            String takeDate = f.format(d);
            jsonObject.put("USR_UKEY", ukey);
            jsonObject.put("MOBILE_NO", pNo);
            jsonObject.put("SVC_SEQ", svcSeq);
            jsonObject.put("BF_AREA_ID", bfAreaId);
            jsonObject.put("AREA_ID", areaId);
            jsonObject.put("WGSX_PT", location.getLatitude());
            jsonObject.put("WGSY_PT", location.getLongitude());
            jsonObject.put("MOVE_SPEED", location.getSpeed());
            jsonObject.put("MOVE_DIR", location.getBearing());
            jsonObject.put("GPS_GATHER", gpsGather);
            jsonObject.put("TAKE_DATE", takeDate);

            // The body is key=value pairs joined by "&" with values appended as they are; latitude
            // goes in WGSX_PT and longitude in WGSY_PT.
            String strBuff = "";
            strBuff += "USR_UKEY=" + ukey;
            strBuff += "&MOBILE_NO=" + pNo;
            strBuff += "&SVC_SEQ=" + svcSeq;
            strBuff += "&BF_AREA_ID=" + bfAreaId;
            strBuff += "&AREA_ID=" + areaId;
            strBuff += "&WGSX_PT=" + location.getLatitude();
            strBuff += "&WGSY_PT=" + location.getLongitude();
            strBuff += "&MOVE_SPEED=" + location.getSpeed();
            strBuff += "&MOVE_DIR=" + location.getBearing();
            strBuff += "&GPS_GATHER=" + gpsGather;
            strBuff += "&TAKE_DATE=" + takeDate;
            ApplicationLog.d(TAG, "###SVR_URL : " + SVR_URL);
            URL url = new URL(SVR_URL + scoutUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // With 30-second connect and read timeouts a stalled server can hold this worker
            // thread for a minute or more.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestProperty("content_type", "application/text; charset=UTF-8");

            // The body is written and the stream closed before getResponseCode, which sends the
            // request and waits for the reply.
            OutputStream os = conn.getOutputStream();
            // 서버로 보내기위해서 스트림 만듬.
            os.write(strBuff.getBytes("UTF-8"));
            os.flush();
            os.close();

            // A non-200 status skips the body entirely, leaving bfAreaId and the sequence
            // unchanged.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 서버 연결 성공시 웹에서 처리한 다음 다시 내장 메소드인 getInputStream을 이용해서 데이터를 읽음
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // Lines are joined without newlines, which JSON parsing does not need.
                StringBuffer buffer = new StringBuffer();
                String line;

                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }
                ApplicationLog.d(TAG, "response : " + buffer);

                //Json 값을 꺼내오려면 get호출을 해야함.
                JSONObject jsonResp = null;
                try {
                    jsonResp = new JSONObject(buffer.toString());
                    // The reply must look like {"result":{"RTN_CD":...,"RTN_RSN":...}}; a missing
                    // key throws JSONException, which is logged and changes nothing.
                    JSONObject resultObj = jsonResp.getJSONObject("result");
                    String RTN_CD = resultObj.getString("RTN_CD");
                    String RTN_RSN = resultObj.getString("RTN_RSN");

                    ApplicationLog.d(TAG, "RTN_CD : " + RTN_CD + " , RTN_RSN : " + RTN_RSN);
                    if ("0".equals(RTN_CD)) {
                        bfAreaId = areaId;
                    } else {
                        // Clearing KEY_SVC02_SEQ means later fixes no longer select SCOUT;
                        // stopping and the goMain call end the session on both the service and
                        // page side.
                        CommonLibUtil.setUserConfigInfomation("KEY_SVC02_SEQ", "", mContext);
                        stopSelf();
                        stopForeground(true);
                        goMainPage();
                    }
                } catch (JSONException e) {
                    ApplicationLog.e(TAG, "예외 발생");
                }
            }
        } catch (IOException ioe) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (JSONException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException ioe) {
                ApplicationLog.e(TAG, "예외 발생");
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Runs on a worker thread: rereads KEY_SVC01_SEQ, posts the fix plus close term and beacon
     * info to SVR_URL + safeUrl, and on any code but "-1" advances bfAreaId and may start or
     * refresh the BLE advertisement.
     */
    private void sendSafeData(final Location location) {

        BufferedReader br = null;
        HttpURLConnection conn = null;
        ApplicationLog.d(TAG, "sendSafeData start");
        // 서버로 전송하기 위해 HttpURLConnection 을 생성한다.
        try {
            String closeTerm = CommonLibUtil.getUserConfigInfomation("KEY_AUTO_END_TIME", getBaseContext());
            // A missing KEY_AUTO_END_TIME falls back to "30", sent as CLOSE_TERM.
            if (TextUtils.isEmpty(closeTerm)) {
                closeTerm = "30";
            }
            ApplicationLog.d(TAG, "sendSafeData closeTerm : " + closeTerm);
            svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
            // An empty sequence cancels the timer, if any, and stops the service without sending.
            if (svcSeq == null || svcSeq.equals("")) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                stopSelf();
                return;
            }
            ApplicationLog.d(TAG, "sendSafeData svcSeq : " + svcSeq);
            String gpsGather = "N";
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                gpsGather = "G";
            }
            ApplicationLog.d(TAG, "sendSafeData gpsGather : " + gpsGather);
            Date d = new Date(location.getTime());
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            String takeDate = f.format(d);

            String strBuff = "";
            strBuff += "USR_UKEY=" + ukey;
            strBuff += "&MOBILE_NO=" + pNo;
            strBuff += "&SVC_SEQ=" + svcSeq;
            strBuff += "&BF_AREA_ID=" + bfAreaId;
            strBuff += "&AREA_ID=" + areaId;
            strBuff += "&WGSX_PT=" + location.getLatitude();
            strBuff += "&WGSY_PT=" + location.getLongitude();
            strBuff += "&MOVE_SPEED=" + location.getSpeed();
            strBuff += "&MOVE_DIR=" + location.getBearing();
            strBuff += "&GPS_GATHER=" + gpsGather;
            strBuff += "&TAKE_DATE=" + takeDate;
            strBuff += "&CLOSE_TERM=" + closeTerm;

            try {
                // The nearest beacon found since the last report is sent as JSON text; with none
                // found the key is still sent, empty.
                if (beaconInfoObject != null) {
                    strBuff += "&BEACON_INFO=" + beaconInfoObject.toString();
                } else {
                    strBuff += "&BEACON_INFO=";
                }
            } catch (NullPointerException npe) {
                ApplicationLog.e(TAG, "NullPointerException", npe);
                strBuff += "&BEACON_INFO=";
            }
            ApplicationLog.d(TAG, "param : " + strBuff);
            // Cleared before the request goes out, so each beacon reading is sent once even if
            // this request fails; readings arriving during the request wait for the next report.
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
            // 서버로 보내기위해서 스트림 만듬.
            os.write(strBuff.getBytes("UTF-8"));
            os.flush();
            os.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 서버 연결 성공시 웹에서 처리한 다음 다시 내장 메소드인 getInputStream을 이용해서 데이터를 읽음
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuffer buffer = new StringBuffer();
                String line;

                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }
                ApplicationLog.d(TAG, "response : " + buffer);

                //Json 값을 꺼내오려면 get호출을 해야함.
                JSONObject jsonResp = null;
                try {
                    jsonResp = new JSONObject(buffer.toString());
                    JSONObject resultObj = jsonResp.getJSONObject("result");
                    String RTN_CD = resultObj.getString("RTN_CD");
                    String RTN_RSN = resultObj.getString("RTN_RSN");

                    ApplicationLog.d(TAG, "RTN_CD : " + RTN_CD + " , RTN_RSN : " + RTN_RSN);
                    // Only "-1" ends the session: the sequence is cleared, the service stops and
                    // the page returns to main; every other code, "0" included, counts as success.
                    if ("-1".equals(RTN_CD)) {
                        CommonLibUtil.setUserConfigInfomation("KEY_SVC01_SEQ", "", mContext);
                        stopSelf();
                        stopForeground(true);

                        goMainPage();
                    } else {
                        // bfAreaId follows areaId only when areaId is non-null and has changed.
                        if (null != areaId && !areaId.equals(bfAreaId)) {
                            bfAreaId = areaId;
                        }

                        // With Bluetooth off, enable() only starts switching it on, so no
                        // advertising is tried now; isBleOff makes the next accepted report call
                        // sendAdv.
                        if (btAdapter != null && !btAdapter.isEnabled()) {
                            isBleOff = true;
                            btAdapter.enable();
                        } else {
                            // sendAdv runs after Bluetooth was re-enabled or when no advertiser
                            // exists yet; otherwise the running advertisement is left as it is,
                            // with the area code it started with.
                            if (isBleOff) {
                                sendAdv(areaId);
                            } else if (advertiser == null) {
                                sendAdv(areaId);
                            }

                        }
                    }
                } catch (JSONException e) {
                    ApplicationLog.e(TAG, "예외 발생", e);
                }
            }
        } catch (IOException ioe) {
            ApplicationLog.e(TAG, "예외 발생", ioe);
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생", e);
        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException ioe) {
                ApplicationLog.e(TAG, "예외 발생", ioe);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

    }


    @Override
    public void onDestroy() {
        ApplicationLog.d("11111", "111 onDestroy");
        stopBleScanner();
        if (beaconManager != null) {
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }
        mLocManager.removeUpdates(this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(final Location location) {
        ApplicationLog.d(TAG, "111 onLocationChanged : " + location);
        // Rereading both sequences on every fix lets a session cleared elsewhere stop the service
        // here at the next fix.
        safeSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
        scoutSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());
        if (!TextUtils.isEmpty(scoutSvcSeq) && !scoutSvcSeq.equals("0")) {
            TYPE = "SCOUT";
        } else if (!TextUtils.isEmpty(safeSvcSeq) && !safeSvcSeq.equals("0")) {
            TYPE = "SAFE";
        } else {
            ApplicationLog.d(TAG, "SCOUT or SAFE LocationService StopSelf!!!!!!");
            stopForeground(true);
            stopSelf();
            return;
        }
        if (location != null) {
            /*
            WebView 와 JavaScript 간 상호작용 코드
             */
            final double longitude = location.getLongitude();
            final double latitude = location.getLatitude();
            final String provider = location.getProvider();
            // The cast inside run() requires the top activity to be a MainActivity with a web
            // view.
            final Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();

            if (null != ahmTopActivity) {
                ahmTopActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:fn_tracking('" + latitude + "', '" + longitude + "');");
                    }
                });
            }

            // searchByPoint takes longitude first, then latitude.
            Map<String, String> result = areaSearch.searchByPoint(longitude, latitude);
            ApplicationLog.d(TAG, "result : " + result);
            if (result != null) {
                StringBuilder sb = new StringBuilder();

                sb.append("Result = ");
                sb.append(result.get("code"));
                sb.append(" ");
                sb.append(result.get("area1"));
                sb.append(" ");
                sb.append(result.get("area2"));

                ApplicationLog.d(TAG, sb.toString());
                areaId = result.get("code");
            }
            // Each fix gets its own thread, since network access on the main thread is not
            // allowed; when the server is slow, sends can overlap and share areaId, bfAreaId and
            // beaconInfoObject.
            new Thread() {
                public void run() {
                    // GPS fixes are always sent and restart the window; a network fix is sent only
                    // when more than MIN_TIME has passed since the last GPS fix, so with MIN_TIME
                    // 10000 a network fix 4 s after GPS is dropped and one 12 s after is sent.
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        lastLocTime = System.currentTimeMillis();
                        if ("SCOUT".equals(TYPE)) {
                            sendScoutData(location);
                        } else {
                            sendSafeData(location);
                        }

                    } else {
                        long curTime = System.currentTimeMillis();
                        long elapsed = (curTime - lastLocTime);
                        ApplicationLog.d(TAG, "lastLocTime : " + lastLocTime + " , curTime : " + curTime + " , elapsed : " + elapsed);
                        ApplicationLog.d(TAG, "MIN_TIME : " + MIN_TIME);
                        if (elapsed > MIN_TIME) {
                            ApplicationLog.d(TAG, "TYPE : " + TYPE);
                            if ("SCOUT".equals(TYPE)) {
                                sendScoutData(location);
                            } else {
                                sendSafeData(location);
                            }

                        }
                    }
                }
            }.start();

        }


    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {

    }

    /**
     * Posts goMain with the current TYPE to the top activity's page on its UI thread; it does
     * nothing when no activity is tracked.
     */
    public void goMainPage() {
        Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();

        if (null != ahmTopActivity) {
            ahmTopActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:goMain('" + TYPE + "');");
                }
            });
        }
    }

    @Override
    public void onBeaconServiceConnect() {

        ApplicationLog.d(TAG, "onBeaconServiceConnect start");
        if (region == null) {
            region = new Region("myRangingUniqueId", null, null, null);
        }
        try {
            // Adding the notifier only when none is registered keeps a repeated connection from
            // registering it twice.
            if (beaconManager.getRangingNotifiers().size() == 0) {
                beaconManager.addRangeNotifier(rangeNotifier);
            }
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            ApplicationLog.d(TAG, "onBeaconServiceConnect startRangingBeaconsInRegion 예외 발생");
        }
    }

    /**
     * Receives each ranging pass and keeps, in beaconInfoObject, the nearest beacon whose first
     * identifier matches a beaconCompList code.
     */
    private final RangeNotifier rangeNotifier = new RangeNotifier() {

        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

            // An empty pass leaves the previous beaconInfoObject in place.
            if (beacons.size() > 0) {
                // The nearest distance restarts for every pass, so a pass with any matching beacon
                // replaces beaconInfoObject.
                double nearestDist = Double.MAX_VALUE;
                for (Beacon beacon : beacons) {
                    try {
                        // Major, minor and first identifier are written as text and parsed by
                        // JSONObject below; a parse failure is logged and that beacon is skipped.
                        String sBeaconInfo = "{" +
                                "nearBeaconMajor:" + beacon.getId2().toString() +
                                ", nearBeaconMinor:" + beacon.getId3().toString() +
                                ", UUID:" + beacon.getId1().toString() +
                                '}';

                        // The distance is derived from transmit power and RSSI and used only to
                        // compare beacons, smaller meaning nearer.
                        double dBeaconDist = Util.beaconDist(beacon.getTxPower(), beacon.getRssi());

                        boolean matchFlag = false;
                        // The first code that matches ends the loop; a beacon matching no code is
                        // ignored however near it is.
                        for (String comp : beaconCompList) {
                            String bCompName = "1234" + comp + "01-";
                            if (beacon.getId1().toString().startsWith(bCompName)) {
                                matchFlag = true;
                                break;
                            }
                        }

                        // Keep only the nearest matching beacon
                        if (matchFlag && (nearestDist > dBeaconDist)) {
                            try {
                                beaconInfoObject = new JSONObject(sBeaconInfo);
                            } catch (JSONException e) {
                                ApplicationLog.d(TAG, e.toString());
                            }
                            nearestDist = dBeaconDist;
                        }
                    } catch (Exception error) {
                        ApplicationLog.e(TAG, " ============= beacon parse error :: ", error);
                    }
                }
            }
        }
    };

    /**
     * Stops ranging and advertising; any exception from ranging, including one from a null
     * beaconManager or region, is only logged.
     */
    private void stopBleScanner() {
        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (Exception error) {
            ApplicationLog.d(TAG, "예외 발생");
        }
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
    }

    /**
     * Null until the first sendAdv, and reset to null by onStartFailure so the next sendAdv
     * fetches a new one.
     */
    BluetoothLeAdvertiser advertiser = null;

    /**
     * Starts or restarts the BLE advertisement with the given area code, provided Bluetooth is
     * present, enabled and able to advertise.
     */
    private void sendAdv(String nowAreaId) {

        if (btAdapter == null) {
            return;
        }

        if (!btAdapter.isEnabled()) {
            return;
        }

        // Cleared as soon as Bluetooth is known to be on, so the next report does not force
        // another restart.
        isBleOff = false;

        // An existing advertiser has its current advertisement stopped first, because starting
        // again with a callback already in use fails with ADVERTISE_FAILED_ALREADY_STARTED.
        if (advertiser == null) {
            advertiser = btAdapter.getBluetoothLeAdvertiser();
        } else {
            advertiser.stopAdvertising(advertiseCallback);
        }
        // getBluetoothLeAdvertiser returns null when the device cannot advertise, in which case
        // nothing is sent.
        if (advertiser == null) {
            return;
        }

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();

        // The 23 bytes are filled as 2 fixed bytes, 16 UUID bytes, 2 fixed bytes, 2 area-code
        // bytes and 1 final byte, leaving the buffer exactly full.
        ByteBuffer manufactureData = ByteBuffer.allocate(23);
        // ByteBuffer is big-endian by default; stating it keeps the UUID halves and the area short
        // most significant byte first.
        manufactureData.order(ByteOrder.BIG_ENDIAN);
        manufactureData.put(BeaconTestUtil.hexStringToByteArray("0215"));
        manufactureData.putLong(beaconLampSafeServiceUUID.getMostSignificantBits());
        manufactureData.putLong(beaconLampSafeServiceUUID.getLeastSignificantBits());

        // Area code goes into the payload; "000B" is used when it is missing or not a short
        manufactureData.put(BeaconTestUtil.hexStringToByteArray("000B"));
        if (nowAreaId != null && !nowAreaId.isEmpty()) {
            try {
                // Short.valueOf accepts decimal text from -32768 to 32767, so "1234" is written as
                // bytes 04 D2; "40000" or non-numeric text throws before anything is written, and
                // the fallback keeps the length at 23.
                short nowAreaIdShort = Short.valueOf(nowAreaId);
                manufactureData.putShort(nowAreaIdShort);
            } catch (Exception e) {
                ApplicationLog.e(TAG, "buffer.putShort :: nowAreaId :: " + nowAreaId, e);
                manufactureData.put(BeaconTestUtil.hexStringToByteArray("000B"));
            }
        } else {
            manufactureData.put(BeaconTestUtil.hexStringToByteArray("000B"));
        }

        manufactureData.put(BeaconTestUtil.hexStringToByteArray("C1"));

        // The whole 23-byte array is sent as manufacturer-specific data under id 0x484E.
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(0x484E, manufactureData.array())
                .build();
        ApplicationLog.d(TAG, "advertise data :: " + data.toString());
        // Success or failure is reported later through advertiseCallback, not by this call.
        advertiser.startAdvertising(settings, data, advertiseCallback);

    }

    /**
     * One callback instance is used for every start and stop, because stopAdvertising identifies
     * the advertisement by its callback.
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
            try {
                // The advertiser is dropped so that sendAdv fetches a fresh one with the current
                // areaId: at once when the callback was still advertising (this stop ended it),
                // else at the next accepted report.
                advertiser.stopAdvertising(advertiseCallback);
                advertiser = null;
            } catch (Exception error) {
                ApplicationLog.e(TAG, "AdvertiseCallback :: onStartFailure :: stopAdvertising error", error);
            }
            // Only this error code retries at once; other failures leave advertiser null until the
            // next accepted SAFE report calls sendAdv.
            if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                sendAdv(areaId);
            }
        }
    };

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
        }
    };

}
