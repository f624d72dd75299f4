/*
 * Runs as a foreground Android service that turns three triggers into an emergency signal: a burst
 * of phone shakes, a registered iBeacon in range, and a registered NFC tag handed in through a
 * start intent. Each trigger records its source in the user config key KEY_IS_SOS ("SHAKE",
 * "BEACON" or "NFC"). When a screen is open, it then calls JavaScript (goSOS, regBeacon or regNfc)
 * in the top activity's WebView on the UI thread. With no screen open, it only writes config
 * values and launches Startup. onCreate registers the accelerometer listener and, when Bluetooth
 * is on and scanning is enabled, binds the beacon library, whose onBeaconServiceConnect starts
 * ranging. Config keys such as KEY_IS_SOS, KEY_SVC03_SEQ and KEY_USR_UKEY act as shared state that
 * gates every trigger.
 */
package kr.go.tornelin.ansimi.woman;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import kr.go.tornelin.ansimi.woman.implementation.ExtendApplication;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Acts as the beacon library's BeaconConsumer, so bind and unbind pass this service itself.
 */
public class MainService extends Service implements BeaconConsumer {

    final static String TAG = "MainService";
    final static String SHAKE_TAG = "SHAKE_TAG";

    /**
     * Used only to shorten beacon distances for the log, e.g. 3.14159 becomes "3.14".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");

    private BeaconManager beaconManager;
    private Context mContext;
    private Sensor accelerometerSensor;
    /**
     * Holds the beacons from the latest ranging callback whose UUID equals beaconUUID. It is
     * created only in onCreate's scan-enabled branch, before bind, and the callback clears and
     * refills it.
     */
    private ArrayList<Beacon> beaconList;
    /**
     * Compared with id1 of every ranged beacon; only beacons with an equal UUID can register or
     * raise an SOS.
     */
    private UUID beaconUUID = UUID.fromString("773dfba4-ac08-42db-a33d-df95f507a20a");

    private String phoneNumber = null;
    private String callState = null;

    private static final int SHAKE_THRESHOLD = 1000;
    private static final int DATA_X = SensorManager.DATA_X;
    private static final int DATA_Y = SensorManager.DATA_Y;
    private static final int DATA_Z = SensorManager.DATA_Z;


    private float lastX;
    private float lastY;
    private float lastZ;
    private float x, y, z;
    private float speed;
    /**
     * Time in ms of the previous onShake call, 0 until the first one; the burst check below reads
     * and updates it.
     */
    private long lastTime;

    // 흔들기 관련 변수
    int shakeCount = 0;
    long lastShakeTime = 0;

    private SensorManager sensorManager;

    /**
     * The same instance is registered in onCreate and unregistered in onDestroy, so both calls
     * must get this field.
     */
    private ShakeEventListener mSensorListener;

    // Bluetooth
    BluetoothAdapter btAdapter = null;

    /**
     * Stays null until onBeaconServiceConnect assigns the catch-all ranging region.
     */
    Region region = null;

    public MainService() { }

    @Override
    public void onCreate() {
        super.onCreate();

        // Context 생성..
        mContext = getApplicationContext();

        ApplicationLog.d(TAG, "MainService onCreate");

        // 센서 매니저 생성
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // BluetoothManager exists from API 18, so older devices use the static default adapter
        // instead.
        if(Build.VERSION.SDK_INT > 17) {
            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = btManager.getAdapter();
        } else {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        ApplicationLog.d("BLT_TAG", "btAdapter : " + btAdapter);

        // Bluetooth is checked only here, so a device without an adapter, or with Bluetooth off at
        // creation, gets no beacon scanning until the service is created again.
        if(btAdapter != null) {

            // Bluetooth 사용 중일 경우 실행.
            if(btAdapter.getState() == BluetoothAdapter.STATE_ON) {

                String isUseBeacon = CommonLibUtil.getUserConfigInfomation("KEY_USE_BEACON_SCAN", getBaseContext());
                ApplicationLog.d(TAG ,"isUseBeacon : " + isUseBeacon);
                // Scanning starts only when the stored value is exactly "Y"; null, blank or any
                // other value takes the teardown branch.
                if(isUseBeacon != null && !isUseBeacon.trim().equals("") && isUseBeacon.equals("Y")) {
                    beaconList = new ArrayList<>();
                    // bind connects asynchronously and later calls onBeaconServiceConnect;
                    // beaconList must already exist then, because the range callback clears and
                    // fills it.
                    beaconManager = BeaconManager.getInstanceForApplication(this);
                    // Detect the iBeacon frame:
                    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

                    // 비콘 서비스 연결
                    beaconManager.bind(this);

                } else {

                    // Teardown runs in reverse order of setup: clear the list, stop ranging, drop
                    // scheduled scans, notifiers and parsers, then unbind.
                    if(beaconList != null) {
                        beaconList.clear();
                    }

                    if(beaconManager != null) {

                        try {
                            beaconManager.stopRangingBeaconsInRegion(region);
                        } catch(RemoteException e) {
                            ApplicationLog.d(TAG, "예외발생");
                        }

                        beaconManager.setEnableScheduledScanJobs(false);
                        beaconManager.removeAllRangeNotifiers();
                        beaconManager.getBeaconParsers().clear();
                        beaconManager.unbind(this);
                    }
                }
            }
        }

        // 환경설정에서 설정된 값 가져옴. 설정된 값이 없으면 기본 5로 설정.
        String shakeStrength = "5";
        // The default "5" survives only if the lookup throws; a returned null or "" is replaced by
        // "5" just below.
        try {
            shakeStrength = CommonLibUtil.getUserConfigInfomation("KEY_SHAKE_STRONG", getBaseContext());
        } catch(NullPointerException e){}

        if(shakeStrength == null || shakeStrength.equals("") ) {
            shakeStrength  = "5";
        }

        // A stored value that is not a number makes parseFloat throw NumberFormatException, which
        // aborts onCreate before the sensor listener is registered.
        float shakeThreshold = Float.parseFloat(shakeStrength);
        mSensorListener = new ShakeEventListener(shakeThreshold);
        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            @Override
            public void onShake() {
                ApplicationLog.d(SHAKE_TAG, "onShake!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! : " + shakeCount);

                // 1. 응급 상활인지 판단.
                //      - Y : 처리 X
                //      - N : 처리 O
                String sosKey = CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", getBaseContext());
                ApplicationLog.d(SHAKE_TAG, "sosKey : " + sosKey);
                // Any KEY_IS_SOS value other than null, blank, "N" or "0" means an emergency is
                // already active, so the shake is ignored; e.g. "SHAKE" returns here, while "N"
                // goes on.
                if(sosKey != null && !sosKey.equals("N") && !sosKey.trim().equals("") && !sosKey.equals("0")) {
                    return ;
                }

                String svc03Seq = CommonLibUtil.getUserConfigInfomation("KEY_SVC03_SEQ", getBaseContext());
                ApplicationLog.d(SHAKE_TAG, "sosSeq : " + svc03Seq);
                // A running service sequence blocks shakes the same way: any KEY_SVC03_SEQ value
                // except null, blank, "N" or "0" returns.
                if(svc03Seq != null && !svc03Seq.equals("N") && !svc03Seq.trim().equals("") && !svc03Seq.equals("0")) {
                    return ;
                }

                // 2. 권장 만큼 흔들림이 발생거는지 판단
                long curTime = System.currentTimeMillis();
                // On the first shake since the service started lastTime is 0, so time equals
                // curTime; the check below treats that as part of a burst.
                long time = curTime - lastTime;

                lastTime = curTime;

                // Shakes less than 350 ms apart count toward the burst; a gap of 350 ms or more
                // resets the counter without counting that shake. Example with the default count
                // 3: a shake after a pause sets 0, then shakes 200 ms apart give 1, 2, 3 and fire.
                if(time < 350 || time == curTime) {
                    shakeCount++;
                    // A missing count is written back as "3", so later reads find a value; a
                    // non-numeric stored value makes parseInt throw.
                    String infoConfigValue = CommonLibUtil.getUserConfigInfomation("KEY_SHAKE_COUNT", getBaseContext());
                    if(infoConfigValue == null || infoConfigValue.equals("")) {
                        infoConfigValue = "3";
                        CommonLibUtil.setUserConfigInfomation("KEY_SHAKE_COUNT", "3", getBaseContext());
                    }

                    int iShakeCount = Integer.parseInt(infoConfigValue);
                    // The counter resets before dispatch, so the next alarm needs a fresh burst
                    // even if dispatch returns early below.
                    if(iShakeCount <= shakeCount) {
                        shakeCount = 0;

                        ApplicationLog.d(SHAKE_TAG, "흔들기 긴급신호 발동!!!!!!!!!!!!!!!");

                        // Precondition: the top activity is a MainActivity (each framework screen
                        // is); only a BaseActivity also sounds the alarm.
                        Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();

                        // With a screen open, the SOS goes through its WebView. Otherwise
                        // KEY_IS_SOS is set to "SHAKE" and Startup is launched.
                        if(ahmTopActivity != null) {
                            ApplicationLog.d(SHAKE_TAG, "앱실행중 : " + ahmTopActivity.getPackageName());
                            // Activity를 통해 WebView에 접근할 수 있어야 한다. (ex : ((MainActivity)ahmTopActivity).getWebView(); ...)
                            // 그리고 현재 접속하고 있는 Activity를 체크해야 한다.
                            // 현재 접속하고 있는 Activity가 긴급신호 처리 URL이면 처리하지 않는다... (중복인식 방지용)
                            String curUrl = ((MainActivity)ahmTopActivity).getWebView().getUrl();
                            ApplicationLog.d(SHAKE_TAG, "curUrl : " + curUrl);

                            String isSOS = CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", getBaseContext());
                            String ukey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", getBaseContext());

                            // Without a user key nothing is sent, although the burst counter has
                            // already been reset.
                            if(ukey == null || ukey.equals("")) return;

                            ApplicationLog.d(SHAKE_TAG, "isSOS : " + isSOS);
                            // Given the gate above, this is true here only when KEY_IS_SOS reads
                            // "0" or changed since. In that case, a page already showing
                            // urgencyReport.html suppresses a second trigger.
                            if(isSOS != null && !isSOS.equals("N") && !isSOS.trim().equals("")) {

                                if(curUrl != null && curUrl.indexOf("urgencyReport.html") > -1) return;
                            }

                            // 2.1 Foreground이면 현재 화면에서 처리, Background이면 앞으로 가져와서 처리
                            ahmTopActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {


                                    try {

                                        // Setting the flag first makes later shakes and beacon
                                        // callbacks stop at their KEY_IS_SOS gates while this
                                        // emergency is handled.
                                        CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "SHAKE", getBaseContext());

                                        // mContext is the application context, so this cast
                                        // requires the application class to be ExtendApplication.
                                        ExtendApplication extendApplication = (ExtendApplication)mContext.getApplicationContext();
                                        ApplicationLog.d(SHAKE_TAG, "APP is Foreground : " + extendApplication.isForeground());
                                        if(extendApplication.isForeground()) {


                                            // Only the main screen sounds the alarm (the camera
                                            // screen has none).
                                            if(ahmTopActivity instanceof BaseActivity) ((BaseActivity)ahmTopActivity).sosAlert();

                                            // foreground 처리...
                                            ((MainActivity)ahmTopActivity).getWebView().loadUrl("javascript:goSOS('SHAKE');");
                                        } else {
                                            // background 처리...
                                            moveToFront(ahmTopActivity, getBaseContext());
                                        }
                                    } catch (NullPointerException e) {
                                        ApplicationLog.e(SHAKE_TAG, "예외 발생",e);
                                    }



                                }
                            });
                        } else {

                            // background 처리 고려 X
                            CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "SHAKE", getBaseContext());
                            // NEW_TASK is required when a Service starts an activity. SINGLE_TOP
                            // with CLEAR_TOP reuses an existing Startup and drops the screens
                            // above it.
                            Intent mainIntent = new Intent(MainService.this, Startup.class);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                        }
                    }
                } else {
                    shakeCount = 0;
                }
            }
        });

        // The listener stays registered at the UI rate until onDestroy unregisters it.
        sensorManager.registerListener(mSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The main screen hands on the intent of an NFC tag it discovered.
        readFromIntent(intent);

        // Notification Channel 정보
        String NOTIFICATION_CHANNEL_ID = "kr.go.tornelin.ansimi.woman";
        // The app name becomes the user-visible channel name on API 26 and later.
        String appName = mContext.getString(R.string.app_name);

        // 현재 Activity가 존재하는지 체크
        Activity currentActivity = ActivityHistoryManager.getInstance().getTopActivity();

        // The top activity decides which screen the notification opens.
        ApplicationLog.d(TAG, "###topAct : " + currentActivity);

        Intent notificationIntent;
        // With no screen open, the notification opens Startup and BaseActivity.mainServiceIntent
        // is cleared; otherwise it opens BaseActivity.
        if(currentActivity == null) {
            notificationIntent = new Intent(this, Startup.class);

            BaseActivity.mainServiceIntent = null;
        }
        else{
            notificationIntent = new Intent(this, BaseActivity.class);
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code comes from the current time cast to int, so each start creates its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces a matching one, and FLAG_IMMUTABLE is
        // required on API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

        new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getResources().getString(R.string.location_service_noti_title))
                .setContentText(getResources().getString(R.string.ansimi_service_msg))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        // This builder is the one posted by startForeground below.
        NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // 알림 소리
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)         /*클릭 시 자동 삭제*/
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher) /*알림창에서 보여지는*/
                .setLargeIcon(icon)
                /*알림창 제목*/
                .setContentTitle(getResources().getString(R.string.location_service_noti_title))
                /*알림창 메시지*/
                .setContentText(getResources().getString(R.string.ansimi_service_msg))
                /*알림창 ticker*/
                .setTicker(getResources().getString(R.string.location_service_noti_title))
                // 알림 소리
                .setSound(alarmSound)
                /*알림의 우선순위*/
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // On API 26 and later the channel governs alerting. With LOW importance it plays no sound,
        // so the builder's sound and max priority matter only on older versions. Creating a
        // channel that already exists only updates its name and description.
        if(Build.VERSION.SDK_INT >= 26) {
            // Notification Channel 생성 (Android 8 이상)
            CharSequence name = appName;
            String description = getResources().getString(R.string.ansimi_main_service_title);

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,name,importance);
            channel.setDescription(description);

            channel.enableLights(false);
            channel.setLightColor(Color.BLUE);     // 알림 표시등 색상
            // 알림 진동 X
            channel.enableVibration(false);
            // 알림 진동 패턴
            channel.setVibrationPattern(new long[]{0,0,0,0,0,0,0,0,0});

            // 알림 채널과 NotificationBuilder 연계
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

            manager.createNotificationChannel(channel);


        }

        // 서비스 실행시키기..
        startForeground(startId, notificationBuilder.build());

        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app's task away stops the service, and with it shake and beacon detection.
        ApplicationLog.d(TAG, "onTaskRemoved rootIntent: " + rootIntent);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        ApplicationLog.d(TAG, "MainService onDestroy");

        super.onDestroy();

        // 비콘 Unbind
        if(beaconManager != null) {
            // Unbinding and unregistering here ends ranging callbacks and shake callbacks once the
            // service is gone.
            beaconManager.unbind(this);
        }

        if(sensorManager != null) {
            sensorManager.unregisterListener(mSensorListener);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        ApplicationLog.d(TAG, "MainService onBine");
        // Returning null means clients cannot bind; the service only runs through start commands.
        return null;
    }

    // Beacon Service 초기화
    @Override
    public void onBeaconServiceConnect() {
        // A region with all ids null matches every beacon the iBeacon parser recognises; the UUID
        // filter is applied inside the callback.
        region = new Region("myRangingUniqueId", null, null, null);

        beaconManager.setRangeNotifier(new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                // Config is reread on each callback, so changes made in the app apply without
                // restarting the service.
                final String regBeaconMajor = CommonLibUtil.getUserConfigInfomation("KEY_BEACON_MAJOR", getBaseContext());
                final String regBeaconMinor = CommonLibUtil.getUserConfigInfomation("KEY_BEACON_MINOR", getBaseContext());

                ApplicationLog.d("BEACON_TAG", String.format("reg_MAJOR : %s, reg MINOR : %s", regBeaconMajor, regBeaconMinor));
                ApplicationLog.d("BEACON_TAG", "beacons.size : " + beacons.size());

                // 환경설정의 체크박스 값 처리.. (체크 해제되면 scan중단 / 체크되면 scan진행..)
                String isUseBeacon = CommonLibUtil.getUserConfigInfomation("KEY_USE_BEACON_SCAN", getBaseContext());

                // Turning scanning off in settings only makes callbacks return early here; ranging
                // itself keeps running.
                if(isUseBeacon == null || isUseBeacon.trim().equals("") || isUseBeacon.equals("N")) return ;

                // 1. 사용자 UKEY
                if(!TextUtils.isEmpty(CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", getBaseContext())) == false) {
                    return;

                } else {

                    // 2. 수신된 신호가 있는 경우
                    if(beacons.size() > 0) {

                        // 3. 이미 응급상황 상태?
                        String isSOS = CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", getBaseContext());
                        ApplicationLog.d("BEACON_TAG", "isSOS : " + isSOS);

                        // Unlike the shake gate, "0" counts as an active emergency here; only
                        // null, "" and "N" let the callback go on.
                        if(isSOS != null && !isSOS.equals("N") && !isSOS.equals("")) return;

                        // 3.2 이미 진행중인 서비스가 있는지 체크
                        String sosSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC03_SEQ", getBaseContext());
                        ApplicationLog.d("BEACON_TAG", "sosSeq : " + sosSeq);

                        if(sosSeq != null && !sosSeq.equals("N") && !sosSeq.equals("") && !sosSeq.equals("0")) return;

                        // 4. 등록 중인가?
                        String isRegBeacon = CommonLibUtil.getUserConfigInfomation("KEY_IS_REG_BEACON", getBaseContext());
                        ApplicationLog.d("BEACON_TAG", "isRegBeacon : " + isRegBeacon);

                        // While a registration is pending, beacons are ignored; the branches below
                        // set this flag to "Y" when they start one.
                        if(isRegBeacon != null && isRegBeacon.equals("Y")) return;

                        // The list is rebuilt per callback, so only beacons seen in this round can
                        // match.
                        beaconList.clear();
                        for(Beacon beacon : beacons) {

                            // Beacon UUID.
                            UUID compUuid =  beacon.getId1().toUuid();

                            // compareTo returns 0 exactly when both UUIDs are equal; other beacons
                            // are logged but never added.
                            int uuidCompRet = compUuid.compareTo(beaconUUID);

                            String address = beacon.getBluetoothAddress();
                            double rssi = beacon.getRssi();
                            int txPower = beacon.getTxPower();
                            String distance = decimalFormat.format(beacon.getDistance());
                            // These int forms of major and minor feed only the log line below.
                            int major = beacon.getId2().toInt();
                            int minor = beacon.getId3().toInt();

                            if(uuidCompRet == 0) {

                                beaconList.add(beacon);
                            }

                            ApplicationLog.d("BEACON_TAG", String.format("address[%s] , rssi[%f], txPower[%d], distance[%s], uuid[%s], uuid comp[%d]" +
                                            ", major[%d], minor[%d], ",
                                    address, rssi, txPower, distance, compUuid.toString(), uuidCompRet, major, minor));

                        }

                        ApplicationLog.d("BEACON_TAG", "didRangeBeaconsInRegion : " + beacons.size());
                        // 5. 신호 수신
                        if(beaconList.size() > 0) {

                            // Only the first matching beacon counts. Its major and minor are
                            // compared as strings with the values stored under KEY_BEACON_MAJOR
                            // and KEY_BEACON_MINOR.
                            final String major = beaconList.get(0).getId2().toString();
                            final String minor = beaconList.get(0).getId3().toString();

                            // Activity 인스턴스 가져와보자
                            final Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();
                            ApplicationLog.d("BEACON_TAG", "ahmTopActivity : " + ahmTopActivity);

                            // 6. 앱 백그라운드 처리 고려 X
                            //    앱 실행충에 있으면 화면 상관 X, Foreground 상태엔어야 함.
                            if (ahmTopActivity != null) {

                                ahmTopActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 7. 등록 여부 판단
                                        // 등록 안되어 있으면서 수신이 되면 수신된 major값과 minor값으로 등록 진행
                                        if (regBeaconMajor.equals("") && regBeaconMinor.equals("")) {

                                            CommonLibUtil.setUserConfigInfomation("KEY_IS_REG_BEACON", "Y", getBaseContext());
                                            ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:regBeacon('" + major + "', '" + minor + "');" );

                                        // 7.1 이미 등록 되어있는 경우
                                        } else {

                                            // Only the registered pair raises an SOS; any other
                                            // matching-UUID beacon does nothing here.
                                            if (regBeaconMajor.equals(major) && regBeaconMinor.equals(minor)) {

                                                // 6.1 UKEY가 없다면 동작X
                                                String ukey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", getBaseContext());
                                                // The user key is rechecked on the UI thread, since
                                                // it may have changed after the callback's own
                                                // check.
                                                if(ukey == null || ukey.equals("")) return;


                                                ApplicationLog.d("BEACON_TAG", String.format("등록된 비콘 major(%s) : minor(%s)", major, minor));
                                                try {
                                                    // KEY_IS_SOS is written before the page call, so the
                                                    // next ranging callbacks return at the isSOS gate.
                                                    CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "BEACON", getBaseContext());
                                                    ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:goSOS('BEACON');");
                                                    if(ahmTopActivity instanceof BaseActivity) ((BaseActivity)ahmTopActivity).sosAlert();
                                                } catch (NullPointerException e) {
                                                    ApplicationLog.e("BEACON_TAG", "예외 발생");
                                                }
                                            }
                                        }
                                    }
                                });

                                // 6.2 App이 종료된 경우 or 백그라운드 상태.. Startup을 실행
                            } else {

                                // 7. 등록 여부 판단
                                // 7.1 등록 안됨.. 등록 진행
                                if (regBeaconMajor.equals("") && regBeaconMinor.equals("")) {

                                    // With no screen open, the pending flag is set and the seen
                                    // pair is kept under KEY_IDENT_BEACON_MAJOR and
                                    // KEY_IDENT_BEACON_MINOR, to be registered later.
                                    CommonLibUtil.setUserConfigInfomation("KEY_IS_REG_BEACON", "Y", getBaseContext());
                                    // 등록 전에 수신된 major, minor값 임시 저장
                                    CommonLibUtil.setUserConfigInfomation("KEY_IDENT_BEACON_MAJOR", major, getBaseContext());
                                    CommonLibUtil.setUserConfigInfomation("KEY_IDENT_BEACON_MINOR", minor, getBaseContext());

                                // 7.2 등록되어 있음.. 긴급강황 처리.
                                } else {

                                    // 등록 여부 판단.
                                    if(regBeaconMajor.equals(major) && regBeaconMinor.equals(minor)) {

                                        // Only an exact pair match sets KEY_IS_SOS to "BEACON"
                                        // before Startup runs.
                                        ApplicationLog.d("BEACON_TAG", String.format("등록된 비콘 major(%s) : minor(%s)", beaconList.get(0).getId2().toString(), beaconList.get(0).getId3().toString()));
                                        CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "BEACON", getBaseContext());
                                    }
                                }

                                ApplicationLog.d("BEACON_TAG", "KEY_IS_SOS : " + CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", getBaseContext()));
                                ApplicationLog.d("BEACON_TAG", "앱 시작 BEACON");
                                // Startup is launched whatever the branch above wrote, including
                                // when a different pair is registered and nothing was stored.
                                Intent mainIntent = new Intent(MainService.this, Startup.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainIntent);
                            }
                        }
                    }
                }
            }
        });

        try {
            // Ranging can start only after the connection, which is why it lives in this callback
            // rather than in onCreate.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch(RemoteException e) {
            ApplicationLog.e("BEACON_TAG", "예외 발생");
        }
    }

    /**
     * Requires a top activity that is a BaseActivity; a null or other activity type throws.
     */
    private void callSos() {
        Activity activity = ActivityHistoryManager.getInstance().getTopActivity();
        ((BaseActivity)activity).sosAlert();
    }

    /**
     * Same precondition as callSos: the top activity must be a BaseActivity.
     */
    private void goApple() {
        Activity activity = ActivityHistoryManager.getInstance().getTopActivity();
        ((BaseActivity)activity).goApple();
    }

    private void readFromIntent(Intent intent) {
        // onStartCommand may get a null intent, which is simply skipped.
        if(intent == null) return;

        String action = intent.getAction();
        // Only the three NFC discovery actions are read; any other action leaves the config
        // untouched.
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            // Each raw parcelable is cast to NdefMessage. Without the NDEF extra, msgs stays null
            // and buildTagViews returns at once.
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs = null;
            if(rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for(int i=0; i<rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            buildTagViews(msgs);
        }
    }

    /**
     * Decodes the tag's text and either flags an NFC emergency or stores the tag as a registration
     * candidate, then acts on the open screen or launches Startup.
     */
    private void buildTagViews(NdefMessage[] msgs) {
        if(msgs == null || msgs.length == 0) return;

        // Only the first record of the first message is read; a record without payload (an empty
        // record) is no tag text.
        byte[] payload = msgs[0].getRecords()[0].getPayload();
        if(payload.length == 0) return;

        // Bit 7 of the status byte selects UTF-16 and the low 6 bits give the language code
        // length; e.g. status 0x85 means UTF-16 with a 5-byte code.
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";                //텍스트 인코딩 방식 (ISO/IANA에 정의된 값을 사용)
        int langCodeLen = payload[0] & 0x3F;                            //언어 코드 길이
        String text = null;
        try {

            //NDEF Payload의 내용 ,Text는 (1 + ISO/IANA에 정의된 언어코드 길이) 부터
            text = new String(payload, langCodeLen + 1, payload.length - langCodeLen - 1, textEncoding);
        } catch (IndexOutOfBoundsException | UnsupportedEncodingException e) {
            ApplicationLog.e(TAG, "예외 발생");
            text = new String(payload);
        }

        ApplicationLog.d(TAG, "buildTagViews text : " + text);

        final String tagId = text;
        final String regTagId = CommonLibUtil.getUserConfigInfomation("KEY_NFC_TAG_ID", getBaseContext());
        // A tag equal to the registered id sets the SOS flag. Any other tag, even while a
        // different one is registered, is marked as a pending registration under
        // KEY_IDENT_NFC_TAG_ID.
        if(text.equals(regTagId)) {
            // 등록된 태그가 감지되면 응급 상황으로 처리
            CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "NFC", getBaseContext());

        } else {
            CommonLibUtil.setUserConfigInfomation("KEY_IS_REG_NFC", "Y", getBaseContext());
            CommonLibUtil.setUserConfigInfomation("KEY_IDENT_NFC_TAG_ID", tagId, getBaseContext());
        }

        // 현재 실행중인 Activity가 존재하면 해당 화면에 대해 조작
        final Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();
        if(ahmTopActivity != null) {

            ahmTopActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // A stored id of "0" counts as unregistered, just like null or "".
                    if(regTagId == null || regTagId.equals("") || regTagId.equals("0")) {

                        CommonLibUtil.setUserConfigInfomation("KEY_IS_REG_NFC", "Y", getBaseContext());
                        CommonLibUtil.setUserConfigInfomation("KEY_IDENT_NFC_TAG_ID", tagId, getBaseContext());
                        ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:regNfc('" + tagId + "');" );

                    } else {
                        // A different tag while one is registered leaves the page alone; only the
                        // candidate values written above remain.
                        if(regTagId.equals(tagId)) {

                            // 6.1 UKEY가 없다면 동작X
                            String ukey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", getBaseContext());
                            // Without a user key the page is not told, although KEY_IS_SOS may
                            // already be "NFC" from the write above.
                            if(ukey == null || ukey.equals("")) return;

                            ApplicationLog.d(TAG, "등록된 NFC 태그 : " + tagId);
                            try {
                                CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "NFC", getBaseContext());

                                ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:goSOS('NFC');");
                                ((BaseActivity)ahmTopActivity).sosAlert();

                            } catch (NullPointerException e) {
                                ApplicationLog.e(TAG, "예외 발생");
                            }
                        }
                    }
                }
            });
        } else {

            // 현재 실행중인 Activity가 없으면 설정값만 처리
            if(regTagId == null || regTagId.equals("") || regTagId.equals("0")) {

                CommonLibUtil.setUserConfigInfomation("KEY_IS_REG_NFC", "Y", getBaseContext());
                CommonLibUtil.setUserConfigInfomation("KEY_IDENT_NFC_TAG_ID", tagId, getBaseContext());

            } else {
                if(regTagId.equals(tagId)) {

                    ApplicationLog.d(TAG, "등록된 NFC 태그 : " + tagId);
                    // 등록된 태그가 감지되면 응급 상황으로 처리
                    CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "NFC", getBaseContext());

                }
            }

            // 현재 실행중인 Activity가 없으면 Startup 실행
            Intent mainIntent = new Intent(this, Startup.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);

        }
    }

    /**
     * Builds one toast listing every record. Text records go through byteDecoding, and URI records
     * are shown raw, including their leading prefix byte.
     */
    public void showMsg(NdefMessage mMessage) {

        String stTmp = "";
        String stMsg = "";
        NdefRecord[] mRecords = mMessage.getRecords();

        // record 0,1,2...
        for (int i = 0; i < mRecords.length; i++) {

            NdefRecord record = mRecords[i];

            byte[] payload = record.getPayload();

            // The record id is decoded as if it were a Text payload; an empty id logs "".
            ApplicationLog.d("MainService","id : "+ byteDecoding(record.getId()));

            if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                stTmp = "Text: " + byteDecoding(payload);
            }
            else if (Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                stTmp = "URI: " + new String(payload, 0, payload.length);
            }
            stMsg += "\n\nNdefRecord[" + i +"]:\n" + stTmp;
        }

        // A Toast can be shown from the service context because it needs no activity window.
        Toast.makeText(MainService.this, stMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Parses an NFC Text record. The low 6 bits of byte 0 hold the language code length, and the
     * text starts after it. Example: status 0x02 with "en" gives UTF-8 text from index 3. An empty
     * payload (a record without an id) gives "".
     */
    public String byteDecoding(byte[] payload) {

        String text = "";
        if(payload.length == 0) return text;

        //RTD Text type
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
        int languageCodeLen = payload[0] & 0x3f;
        //메시지 파싱
        try {
            text = new String(payload, languageCodeLen + 1, payload.length - languageCodeLen - 1, textEncoding);

        } catch (IndexOutOfBoundsException | UnsupportedEncodingException e) {
            ApplicationLog.e(TAG, "예외 발생");
            // This fallback uses the platform default charset over the whole payload, status byte
            // included.
            text = new String(payload);
        }

        return text;
    }

    // 백그라운드 실행 중인 App을 강제로 뛰우기 위한 함수
    private void moveToFront(Activity currentActivity, Context context) {

        // Since API 21 getRunningTasks returns only the caller's own tasks, so this lists at most
        // 10 tasks of this app.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ApplicationLog.d(TAG, "새로실행X");
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(10);

        for(int i=0; i<task.size(); i++) {

            // Every listed task whose top activity belongs to this package is brought to front.
            // Each such task fires goSOS and the alert again, so two tasks mean two calls.
            if(task.get(i).topActivity.getPackageName().equals(context.getPackageName())) {
                am.moveTaskToFront(task.get(i).id, 0);
                //메인 WebView를 가진 Activity를 가져와서 처리하도록
                ((MainActivity)currentActivity).getWebView().loadUrl("javascript:goSOS('SHAKE');");
                if(currentActivity instanceof BaseActivity) ((BaseActivity)currentActivity).sosAlert();
            }
        }
    }
}
