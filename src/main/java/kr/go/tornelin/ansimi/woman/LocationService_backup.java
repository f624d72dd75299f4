/*
 * Runs as a foreground Android service that takes GPS and network location fixes, finds the area
 * code for each fix in locally loaded area data, and posts the position to one of two server
 * endpoints. Which endpoint is used depends on which service sequence stored in user config is
 * active. onCreate picks the mode and loads the search data. onStartCommand reads the reporting
 * interval, registers for location updates and shows the foreground notification. Each fix in
 * onLocationChanged re-reads the mode, pushes the coordinates to the top web view, updates areaId
 * and sends on a new thread, while the fields bfAreaId, areaId and lastLocTime carry state from
 * one fix to the next.
 */
package kr.go.tornelin.ansimi.woman;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import android.text.TextUtils;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.gcen.safelib.AreaSearch;
import kr.gcen.safelib.ZoneSearch;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;
import kr.go.tornelin.ansimi.woman.util.Util;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the started service and as the LocationListener registered in onStartCommand, so
 * framework callbacks and the per-fix sender threads read and write the same instance fields.
 */
public class LocationService_backup extends Service implements LocationListener {
    final String TAG = getClass().getSimpleName();

    /**
     * Assigned only in onStartCommand; onDestroy dereferences it to unregister this listener, so a
     * start command must have run before the service is destroyed.
     */
    LocationManager mLocManager;
    /**
     * Wall-clock milliseconds of the last GPS fix handed to a sender. It starts at 0, so the first
     * network fix always passes the throttle in onLocationChanged, because elapsed is then the
     * full epoch time.
     */
    long lastLocTime = 0;
    /**
     * Milliseconds. Defaults to 10 seconds and is replaced in onStartCommand by KEY_DEF_CYC
     * seconds times 1000, e.g. "30" gives 30000. It serves both as the requested update interval
     * and as the throttle for network fixes.
     */
    long MIN_TIME = 10000;
    /**
     * Zero means updates are requested on time alone, with no minimum movement between fixes.
     */
    float MIN_DISTANCE = 0;

    /**
     * Base address filled in onStartCommand; safeUrl and scoutUrl are appended to it directly with
     * no separator added here.
     */
    String SVR_URL = "";

    String safeUrl = "mapi/ansim/goingHome.do"; //귀가안심 정보전송 URL
    String scoutUrl = "mapi/scout/goingScout.do"; //스카우트 정보전송 URL

    /**
     * Holds "SCOUT", "SAFE" or stays empty. It selects the notification text and the endpoint, and
     * goMainPage passes it to the page; the scout sequence wins when both are set.
     */
    String TYPE = ""; //타입구분 스카우트/안전귀가

    String ukey = "";
    String pNo = "";
    String svcSeq = "";
    /**
     * bfAreaId is copied from areaId only after the server accepts a send, so each request carries
     * the last accepted area next to the current one. After accepted sends in areas A then B, the
     * next request has BF_AREA_ID=B.
     */
    String bfAreaId = "";
    String areaId = "";

    /**
     * Config values for KEY_SVC01_SEQ and KEY_SVC02_SEQ; an empty value or "0" marks that service
     * as inactive throughout this class.
     */
    String safeSvcSeq = "";
    String scoutSvcSeq =  "";

    /**
     * Both are filled by the load methods in onCreate; areaSearch is queried for every fix in
     * onLocationChanged.
     */
    AreaSearch areaSearch = null;
    ZoneSearch zoneSearch = null;

    Context mContext = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Application context kept for the resource, notification-manager and bitmap lookups in
        // onStartCommand.
        this.mContext = this.getApplicationContext();

        ApplicationLog.d(TAG, "onCreate start!!!!!!!!!!!!!!!!!!!!");

        safeSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
        scoutSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());

        ApplicationLog.d(TAG, "safeSvcSeq : " + safeSvcSeq);
        ApplicationLog.d(TAG, "scoutSvcSeq : " + scoutSvcSeq);

        // Scout mode takes priority. If neither sequence is set, the service leaves the foreground
        // and TYPE stays empty, but the search data is still loaded below.
        if (TextUtils.isEmpty(scoutSvcSeq) || scoutSvcSeq.equals("0")) {
            if (TextUtils.isEmpty(safeSvcSeq) || safeSvcSeq.equals("0")) {
                stopForeground(true);
            } else {
                TYPE = "SAFE";
            }
        } else {
            TYPE = "SCOUT";
        }

        //검색엔진 초기화
        areaSearch = new AreaSearch();
        zoneSearch = new ZoneSearch();

        loadAreaData();
        loadZoneData();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ApplicationLog.d("11111", "SAFE onStartCommand start!!!!!!!!!!!!!!!!!!!!");

        // Read in seconds; a non-numeric value makes Long.parseLong throw a NumberFormatException
        // here.
        String defCyc = CommonLibUtil.getUserConfigInfomation("KEY_DEF_CYC", getBaseContext());

        if (!TextUtils.isEmpty(defCyc)) {
            MIN_TIME = Long.parseLong(defCyc) * 1000;
        }

        // Each enabled provider is registered with the same interval. Fixes from both arrive at
        // onLocationChanged, which treats GPS and network fixes differently. If neither provider
        // is enabled, no updates are requested at all.
        mLocManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGpsEnabled) {
            mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE , this);
        }

        if (isNetworkEnabled) {
            mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        }

        //컨피그값 가져오기
        SVR_URL = Util.getServerUrl(null);

        ukey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", getBaseContext());
        pNo = CommonLibUtil.getUserConfigInfomation("KEY_MOBILE_NO", getBaseContext());

        // The text is chosen from the TYPE that onCreate set.
        String message = getResources().getString(R.string.location_service_monitoring_noti_msg);
        if (TYPE.equals("SCOUT")){
            message = getResources().getString(R.string.location_service_scout_noti_msg);
        }

        ///////////////////////////

        //포그라운드
        Activity topActivity = ActivityHistoryManager.getInstance().getTopActivity();
        ApplicationLog.d(TAG, "###topAct : " + topActivity);
        Intent notificationIntent = null;
        if(topActivity == null) {
            notificationIntent = new Intent(this, Startup.class);
        } else {
            notificationIntent = new Intent(this, BaseActivity.class);
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is the current time cast to int, so each start gets its own
        // PendingIntent slot. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
        // later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        new NotificationCompat.Builder(this, "kr.go.tornelin.ansimi.woman")
                .setContentTitle(getResources().getString(R.string.location_service_noti_title))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        String appName = mContext.getString(R.string.app_name);
        String notiTitle = getResources().getString(R.string.location_service_noti_title);
        String packageName = getPackageName();
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.ic_launcher);

        NotificationManager mNotificationManager =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // This builder produces the notification that startForeground shows.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext(), "kr.go.tornelin.ansimi.woman")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(notiTitle)
                .setContentText( message )
                .setTicker(notiTitle)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // The full-screen intent reuses the same tap intent.
        builder.setFullScreenIntent(pendingIntent, true);

        // On API 26 and later, the display is governed by the channel's IMPORTANCE_LOW rather than
        // by the builder's PRIORITY_MAX.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //OREO API 26 이상에서는 채널 필요
            NotificationChannel channel = new NotificationChannel(packageName,appName,NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("위치정보 서비스");
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{50, 50});

            // This channel id overrides the one given to the builder constructor, so the
            // notification lands in the channel created here.
            builder.setChannelId(packageName);

            // Creating a channel whose id already exists does not recreate it, so repeated start
            // commands are harmless here.
            mNotificationManager.createNotificationChannel(channel);
        }

        // startId doubles as the notification id; the framework numbers start ids from 1, which
        // satisfies startForeground's nonzero requirement.
        startForeground(startId, builder.build());

        ///////////////////////////

        safeSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
        scoutSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());

        if(!TextUtils.isEmpty(scoutSvcSeq) && !scoutSvcSeq.equals("0")){
            //스카우트 서비스가 먼저 명분은 있찌
            return Service.START_REDELIVER_INTENT;
        }else{
            if(!TextUtils.isEmpty(safeSvcSeq) && !safeSvcSeq.equals("0")){
                return Service.START_REDELIVER_INTENT;
            }else{
                return Service.START_NOT_STICKY;
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ApplicationLog.d(TAG, "onTaskRemoved rootIntent: " + rootIntent);

        // Requests a stop and then a new start of this same service, so a fresh start command is
        // issued after the app's task is removed.
        stopSelf();

        Intent restartServiceIntent = new Intent(this, LocationService_backup.class);
        startService(restartServiceIntent);
    }

    /**
     * 읍면동 검색 엔진 초기화(안전공간 위치정보 데이터 로딩)
     */
    public void loadAreaData(){

        // Prefers a file already placed in the app-private "ansim_data" directory and falls back
        // to the bundled asset. On IOException only a log line is written and onCreate carries on.
        File data_path;
        InputStream input = null;

        try {
            // getDir creates the directory if it does not exist yet.
            data_path = getDir("ansim_data", MODE_PRIVATE);
            File afile = new File(data_path, "safelib.area");

            if(afile.exists()){
                input = new FileInputStream(afile);
            }else{
                input = this.getResources().getAssets().open("res/safelib.area");
            }

            // The load time is measured in milliseconds for the log only.
            long time = System.currentTimeMillis();
            areaSearch.loadFromFile(input);
            long estimated = System.currentTimeMillis()-time;

            ApplicationLog.d(TAG, "Loaded " + ", Estimated = "  + estimated);
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            // The stream is closed on both the file path and the asset path, including after a
            // failed load.
            if(input != null){
                try {
                    input.close();
                } catch (IOException e) {
                    ApplicationLog.e(TAG, "예외 발생");
                }
            }
        }
    }

    /**
     * 행정구역 검색 엔진 초기화(안전공간 행정구역 데이터 로딩)
     */
    public void loadZoneData(){

        File data_path;
        InputStream input = null;

        try {
            data_path = getDir("ansim_data", MODE_PRIVATE);
            File afile = new File(data_path, "safelib.zone");

            // Same source choice as loadAreaData: the downloaded zone file if present, otherwise
            // the asset copy.
            if(afile.exists()){
                ApplicationLog.d(TAG, "loadZoneData : 다운로드 파일");
                input = new FileInputStream(afile);
            }else{
                ApplicationLog.d(TAG, "loadZoneData : ASSETS 파일");
                input =  this.getResources().getAssets().open("res/safelib.zone");
            }

            long time = System.currentTimeMillis();

            zoneSearch.loadFromFile(input);
            long estimated = System.currentTimeMillis() - time;
            ApplicationLog.d(TAG, "Loaded " + ", Estimated = "  + estimated);
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    ApplicationLog.e(TAG, "예외 발생");
                }
            }
        }
    }

    /**
     * 스카우트 위치 전송
     * @param location
     */
    private void sendScoutData(Location location) {

        // Runs on the worker thread started in onLocationChanged, so network I/O stays off the
        // main thread.
        BufferedReader bufferedReader = null;
        HttpURLConnection conn = null;

        // JSON 데이터에 담을 객체
        JSONObject locationInfoObj = new JSONObject();

        try {

            // Re-read on each send; a null or empty sequence stops the service without sending
            // anything.
            svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());

            if( svcSeq == null || svcSeq.equals("")){
                stopSelf();
                return;
            }

            // GPS_GATHER is "G" for a fix from the GPS provider and "N" for any other provider.
            String gpsGather = "N";

            if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                gpsGather = "G";
            }

            // TAKE_DATE comes from the fix's own timestamp, not the send time, formatted as 14
            // digits from year to seconds in the device time zone.
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String takeDate = dtFormat.format(new Date(location.getTime()));

            //Object.put()으로 key값과 value값을 컬렉션에 저장
            locationInfoObj.put("USR_UKEY", ukey);
            locationInfoObj.put("MOBILE_NO", pNo);
            locationInfoObj.put("SVC_SEQ", svcSeq);
            locationInfoObj.put("BF_AREA_ID", bfAreaId);
            locationInfoObj.put("AREA_ID", areaId);
            locationInfoObj.put("WGSX_PT", location.getLatitude());
            locationInfoObj.put("WGSY_PT", location.getLongitude());
            locationInfoObj.put("MOVE_SPEED", location.getSpeed());
            locationInfoObj.put("MOVE_DIR", location.getBearing());
            locationInfoObj.put("GPS_GATHER", gpsGather);
            locationInfoObj.put("TAKE_DATE", takeDate);

            // The request body is key=value pairs joined by "&" and sent as UTF-8. Latitude goes
            // into WGSX_PT and longitude into WGSY_PT.
            String params = "USR_UKEY=" + ukey + "&MOBILE_NO=" + pNo + "&SVC_SEQ=" + svcSeq + "&BF_AREA_ID=" + bfAreaId; // full parameter
            params += "&AREA_ID=" + areaId + "&WGSX_PT=" + location.getLatitude() + "&WGSY_PT=" + location.getLongitude();
            params += "&MOVE_SPEED=" + location.getSpeed() + "&MOVE_DIR=" + location.getBearing() + "&GPS_GATHER=" + gpsGather + "&TAKE_DATE=" + takeDate;

            URL url = new URL(SVR_URL + scoutUrl);

            //URLConnection의 openConnection( ) 메소드로 부터 HttpURLConnection 클래스를 얻어 오는 것입니다.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Connect and read each get 30 seconds; a timeout surfaces as an IOException below and
            // that fix is dropped.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("content_type", "application/text; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(params.getBytes("UTF-8"));
            os.flush();
            os.close();

            // A non-200 status returns without touching bfAreaId; the finally block still runs. On
            // 200, the body lines are joined without newlines and parsed as an object whose
            // "result" holds RTN_CD and RTN_RSN, and a missing key throws JSONException.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer jsonHtml = new StringBuffer();

                String line = null;

                while ((line = bufferedReader.readLine()) != null) {
                    jsonHtml.append(line);
                }

                ApplicationLog.d(TAG, "response : " + jsonHtml);

                JSONObject json = new JSONObject(jsonHtml.toString());
                JSONObject result = json.getJSONObject("result");

                String rtnCd = result.getString("RTN_CD");
                String rtnRsn = result.getString("RTN_RSN");

                ApplicationLog.d(TAG, "RTN_CD : " + rtnCd + " , RTN_RSN : " + rtnRsn);

                // For scout, any code other than "0" ends tracking: the page returns to main and
                // the service stops.
                if (!"0".equals(rtnCd)) {
                    //SVCSEQ 가 없거나 유효하지 않을때
                    goMainPage();
                    stopSelf();
                    stopForeground(true);
                    return;
                }

                // Reached only on code "0", so the area just reported becomes the previous area
                // for the next request.
                bfAreaId = areaId;
            } else {
                return;
            }
        } catch (IOException e) {
            // Failures are logged with no retry; the next fix simply tries again.
            ApplicationLog.e(TAG, "예외 발생");
        } catch (JSONException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            // Stream 닫기
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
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
     * 안심귀가 위치 전송
     * @param location
     */
    private void sendSafeData(Location location) {

        BufferedReader bufferedReader = null;
        HttpURLConnection conn = null;

        // JSON 데이터에 담을 객체
        JSONObject locationInfoObj = new JSONObject();

        ApplicationLog.d(TAG, "sendSafeData start");

        try {
            // Falls back to "30" when the config value is unset.
            String closeTerm = CommonLibUtil.getUserConfigInfomation("KEY_AUTO_END_TIME", getBaseContext());

            if (TextUtils.isEmpty(closeTerm)) {
                closeTerm = "30";
            }

            ApplicationLog.d(TAG, "sendSafeData closeTerm : " + closeTerm);

            // Uses the safe-return sequence; a null or empty value stops the service before any
            // request.
            svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());

            if (svcSeq == null || svcSeq.equals("")) {
                stopSelf();
                return;
            }

            ApplicationLog.d(TAG, "sendSafeData svcSeq : " + svcSeq);

            String gpsGather = "N";

            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                gpsGather = "G";
            }

            ApplicationLog.d(TAG, "sendSafeData gpsGather : " + gpsGather);

            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String takeDate = dtFormat.format(new Date(location.getTime()));

            locationInfoObj.put("USR_UKEY", ukey); //USR_UKEY
            locationInfoObj.put("MOBILE_NO", pNo); //단말고유번호
            locationInfoObj.put("SVC_SEQ", svcSeq); //실행할 서비스번호(1.귀가안심, 2.스카우트) = SVC_SEQ
            locationInfoObj.put("BF_AREA_ID", bfAreaId); //이전 영역ID
            locationInfoObj.put("AREA_ID", areaId); //현재 영역ID
            locationInfoObj.put("WGSX_PT", location.getLatitude()); //GPS X좌표
            locationInfoObj.put("WGSY_PT", location.getLongitude()); //GPS Y좌표
            locationInfoObj.put("MOVE_SPEED", location.getSpeed()); //이동속도
            locationInfoObj.put("MOVE_DIR", location.getBearing()); //방향(방향각-0 : 북, 90 : 동, 180 : 남, 270 : 서)
            locationInfoObj.put("GPS_GATHER", gpsGather); //GPS 기종(G : GPS , N : 네트워크(Wifi, 기지국)
            locationInfoObj.put("TAKE_DATE", takeDate); //촬영일시(yyyymmddhh24miss)

            locationInfoObj.put("CLOSE_TERM", closeTerm); //Backend 귀가안심 자동종료 시간
            String params = "USR_UKEY=" + ukey + "&MOBILE_NO=" + pNo + "&SVC_SEQ=" + svcSeq + "&BF_AREA_ID=" + bfAreaId; // full parameter
            params += "&AREA_ID=" + areaId + "&WGSX_PT=" + location.getLatitude() + "&WGSY_PT=" + location.getLongitude();
            // Same fields as the scout request plus CLOSE_TERM.
            params += "&MOVE_SPEED=" + location.getSpeed() + "&MOVE_DIR=" + location.getBearing() + "&GPS_GATHER=" + gpsGather + "&TAKE_DATE=" + takeDate+ "&CLOSE_TERM=" + closeTerm;

            URL url = new URL(SVR_URL + safeUrl);
            ApplicationLog.d(TAG, "url : " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("content_type", "application/text; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(params.getBytes("UTF-8"));
            os.flush();
            os.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer jsonHtml = new StringBuffer();

                String line = null;

                while ((line = bufferedReader.readLine()) != null) {
                    jsonHtml.append(line);
                }

                ApplicationLog.d(TAG, "response : " + jsonHtml);

                JSONObject json = new JSONObject(jsonHtml.toString());
                JSONObject result = json.getJSONObject("result");

                String rtnCd = result.getString("RTN_CD");
                String rtnRsn = result.getString("RTN_RSN");

                ApplicationLog.d(TAG, "RTN_CD : " + rtnCd + " , RTN_RSN : " + rtnRsn);

                // Only "-1" ends the safe session. Other non-zero codes fall through and still
                // advance bfAreaId; for example, RTN_CD "1" updates it just as "0" does.
                if ("-1".equals(rtnCd)) {
                    goMainPage();
                    stopSelf();
                    stopForeground(true);
                    return;
                }

                bfAreaId = areaId;
            } else {
                return;
            }
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (JSONException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생");
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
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
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        ApplicationLog.d("11111", "111 onDestroy");
        // One removeUpdates call unregisters this listener from both providers.
        mLocManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {

        ApplicationLog.d("11111", "111 onLocationChanged : " + location);

        // The mode is derived again on every fix, so a sequence cleared elsewhere stops the
        // service at the next fix, and that fix is discarded.
        safeSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC01_SEQ", getBaseContext());
        scoutSvcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC02_SEQ", getBaseContext());

        if(!TextUtils.isEmpty(scoutSvcSeq) && !scoutSvcSeq.equals("0")){
            //스카우트 서비스가 먼저 명분은 있찌
            TYPE = "SCOUT";
        }else{
            if(!TextUtils.isEmpty(safeSvcSeq) && !safeSvcSeq.equals("0")){
                TYPE = "SAFE";
            }else{
                ApplicationLog.d("11111", "SCOUT or SAFE LocationService StopSelf!!!!!!");
                stopForeground(true);
                stopSelf();
                return;
            }
        }

        //현재 location null값인 이슈 있음
        if(location != null) {
            final double lon = location.getLongitude();
            final double lat = location.getLatitude();
            final double alt = location.getAltitude();
            final float ac = location.getAccuracy();
            final String provider = location.getProvider();

            HashMap<String, String> posMap = new HashMap<String, String>();
            posMap.put("LONGI", String.valueOf(lon));
            posMap.put("LATI", String.valueOf(lat));
            posMap.put("ALTI", String.valueOf(alt));
            posMap.put("ACCU", String.valueOf(ac));
            posMap.put("PROVIDER", provider);

            // Passes latitude first and longitude second to the page's fn_tracking on the UI
            // thread. The cast requires the top activity to be a MainActivity.
            Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();
            if (ahmTopActivity != null) {
                ahmTopActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:fn_tracking('" + lat + "', '" + lon + "');");
                    }
                });
            }

            // Arguments are longitude first, then latitude. A null result leaves areaId at its
            // previous value, so a point outside the loaded areas is reported with the last known
            // code.
            Map<String, String> result = areaSearch.searchByPoint(lon, lat);

            ApplicationLog.d(TAG, "result : " + result);

            if(result != null) {
                String msg = "Result = " + result.get("code") + " " + result.get("area1") + " " + result.get("area2");
                ApplicationLog.d(TAG, msg);

                areaId = result.get("code");
            }

            // Each fix gets its own thread because HTTP calls cannot run on the main thread, where
            // these callbacks arrive.
            new Thread() {
                public void run() {
                    // GPS fixes are always sent and reset lastLocTime. A network fix is sent only
                    // when more than MIN_TIME has passed since the last GPS send. With MIN_TIME
                    // 10000 and a GPS fix at t, a network fix at t+4000 is skipped and one at
                    // t+12000 is sent. Network sends leave lastLocTime unchanged, so while GPS is
                    // silent every network fix goes out.
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        lastLocTime = System.currentTimeMillis();

                        if (TYPE.equals("SCOUT")) {
                            //스카우트 전송
                            sendScoutData(location);
                        } else {
                            //안전귀가 전송
                            sendSafeData(location);
                        }
                    } else {
                        long curTime = System.currentTimeMillis();
                        long elapsed = curTime - lastLocTime;

                        ApplicationLog.d(TAG, "lastLocTime : " + lastLocTime + " , curTime : " + curTime + " , elapsed : " + elapsed);
                        ApplicationLog.d(TAG, "MIN_TIME : " + MIN_TIME);

                        if (elapsed > MIN_TIME) {
                            ApplicationLog.d(TAG, "TYPE : " + TYPE);
                            if (TYPE.equals("SCOUT")) {
                                //스카우트 전송
                                sendScoutData(location);
                            } else {
                                //안전귀가 전송
                                sendSafeData(location);
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * The provider callbacks do nothing, so providers that become enabled later are not registered
     * until the next start command.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Calls the page's goMain with the current TYPE on the UI thread. It does nothing when there
     * is no activity, and the cast requires a MainActivity on top.
     */
    public void goMainPage() {
        //main 호출
        Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();
        if (ahmTopActivity != null) {
            ahmTopActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:goMain('"+ TYPE +"');");
                }
            });
        }
    }
}
