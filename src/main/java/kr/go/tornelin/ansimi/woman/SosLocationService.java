/*
 * Runs as a foreground service during an emergency report and sends the device's position to the
 * server. onStartCommand reads the report cycle, user key, phone number and service sequence from
 * user config, then registers this object for GPS and network location updates and posts the
 * notification. Each fix in onLocationChanged looks up an area code through areaSearch and hands
 * the fix to a new thread, which POSTs it in sendSOSData. Meanwhile, beacon ranging keeps
 * beaconInfoObject set to the nearest beacon matching beaconCompList, and sendSOSData attaches it
 * to the report and then clears it. A "0" reply makes sendAdv broadcast the area code over BLE,
 * while any other reply clears the SOS config keys and stops the service.
 */
package kr.go.tornelin.ansimi.woman;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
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

/*
 * 긴급신고(SOS) 중 위치를 서버로 전송하고, 가로등 비컨을 스캔하며 지역 정보를 BLE로 광고하는 서비스
 */
public class SosLocationService extends Service implements LocationListener, BeaconConsumer {
	//서비스 이름
	final String TAG = getClass().getSimpleName();

	LocationManager mLocManager; //지오로케이션 매니져
	/**
	 * Written only on the send thread after a GPS fix, and read there for network fixes. Because
	 * it starts at 0, the first network fix always passes the elapsed-time check.
	 */
	long lastLocTime = 0; //마지막 변경 시간
	/**
	 * Serves both as the location update interval and as the throttle for network fixes.
	 * onStartCommand replaces it with KEY_SOS_CYC seconds × 1000, so "20" gives 20000.
	 */
	long MIN_TIME = 10000; //minTime 밀리초 단위
	/**
	 * Zero means updates are gated only by time, never by distance moved.
	 */
	float MIN_DISTANCE = 0; //minDistance 미터 단위

	/**
	 * Set from the start intent by Util.getServerUrl and joined directly to sosUrl with no
	 * separator, so any slash between them must come from this value.
	 */
	String SVR_URL = "";//서버 URL
	String sosUrl = "mapi/sos/ecalling.do"; //전송할 sos url
	String ukey = "";//사용자의 고유한 키값( USR_UKEY )
	String pNo = ""; //사용자의 전화번호
	String svcSeq = ""; //서비스접수번호 SVC03_SEQ
	/**
	 * Holds the area code that was last advertised. If it is empty when a send starts, it is
	 * seeded with areaId, so the first report carries the same value in BF_AREA_ID and AREA_ID.
	 */
	String bfAreaId = "";
	/**
	 * Written on the main thread by onLocationChanged and read on send threads. A fix outside
	 * every area leaves the previous code in place.
	 */
	String areaId = "";

	/**
	 * Both are filled in onCreate before any location update can arrive; onLocationChanged queries
	 * areaSearch for each fix.
	 */
	AreaSearch areaSearch = null;
	ZoneSearch zoneSearch = null;

	android.content.Context mContext = null;

	/**
	 * Parsed once in onCreate into mExpLoc and locs. If parsing fails, both stay null.
	 */
	String expLocStr = "{\"LOCS\" : [{\"LAT\" : 37.569227, \"LON\" : 126.891541},{\"LAT\" : 37.569571, \"LON\" : \t126.891153},{\"LAT\" : 37.569971, \"LON\" : \t126.890711},{\"LAT\" : 37.570142, \"LON\" : \t126.890561},{\"LAT\" : 37.570484, \"LON\" : \t126.890215},{\"LAT\" : 37.57073, \"LON\" : \t126.889968},{\"LAT\" : 37.570985, \"LON\" : \t126.889732},{\"LAT\" : 37.571772, \"LON\" : \t126.889153},{\"LAT\" : 37.572295, \"LON\" : \t126.888749},{\"LAT\" : 37.572559, \"LON\" : \t126.888545},{\"LAT\" : 37.57301, \"LON\" : \t126.888158},{\"LAT\" : 37.573402, \"LON\" : \t126.888577},{\"LAT\" : 37.573831, \"LON\" : \t126.889038},{\"LAT\" : 37.574156, \"LON\" : \t126.889389},{\"LAT\" : 37.574447, \"LON\" : \t126.889706},{\"LAT\" : 37.574835, \"LON\" : \t126.89009},{\"LAT\" : 37.57506, \"LON\" : \t126.889838},{\"LAT\" : 37.575214, \"LON\" : \t126.889595},{\"LAT\" : 37.575384, \"LON\" : \t126.889303},{\"LAT\" : 37.575462, \"LON\" : \t126.889179},{\"LAT\" : 37.57559, \"LON\" : \t126.889308},{\"LAT\" : 37.575705, \"LON\" : \t126.889437},{\"LAT\" : 37.575787, \"LON\" : \t126.889532},{\"LAT\" : 37.575857, \"LON\" : \t126.889612}]}";
	JSONObject mExpLoc = null;
	JSONArray locs = null;
	/**
	 * Reset to the last index of locs (24 entries gives 23) in onCreate and on every start
	 * command, or to 0 when locs is null.
	 */
	int mExpLocIndex = 23;

	Timer timer = null;
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
		}
	};

	/**
	 * Null on a device without Bluetooth. Beacon ranging is then never set up, and sendAdv returns
	 * at once.
	 */
	BluetoothAdapter btAdapter = null;

	/**
	 * sendAdv writes this UUID into the advertised payload as two 64-bit halves, most significant
	 * half first.
	 */
	private final UUID beaconLampSafeServiceUUID = UUID.fromString("12344181-3100-0000-0000-000000000000");
	/**
	 * Each entry forms the prefix "1234" + entry + "01-", so "41" gives "12344101-". Only a beacon
	 * whose ID1 string starts with one of these prefixes counts in ranging.
	 */
	private final String[] beaconCompList = {"41", "51", "61", "71", "81", "91"};
	private BeaconManager beaconManager;
	/**
	 * Set when sendSOSData has to switch the adapter on. The next accepted send that finds the
	 * adapter enabled advertises again, and sendAdv clears the flag.
	 */
	private boolean isBleOff = false;
	/**
	 * Created once with all-null identifiers, so ranging reports every beacon the parsers accept.
	 * It is reused on reconnect and by stopBleScanner.
	 */
	Region region = null;
	/**
	 * Written by the ranging callback and consumed by sendSOSData, which appends it to the request
	 * and then nulls it. It stays set until a send clears it, even across callbacks that see no
	 * matching beacon.
	 */
	JSONObject beaconInfoObject = null;

	@Override
	public void onCreate() {
		// The area and zone data must be loaded here, before onStartCommand registers for updates,
		// because onLocationChanged calls areaSearch.searchByPoint on every fix.
		super.onCreate();

		mContext = getApplicationContext();
		ApplicationLog.d(TAG, "onCreate start!!!!!!!!!!!!!!!!!!!!");

		//safelib 데이터 load
		areaSearch = new AreaSearch();
		zoneSearch = new ZoneSearch();
		loadAreaData();
		loadZoneData();

		// A JSONException is swallowed, which leaves mExpLoc and locs null for onStartCommand to
		// handle.
		try {
			mExpLoc = new JSONObject(expLocStr);
			locs = mExpLoc.getJSONArray("LOCS"); //로케이션 이상위치 가져오기
			mExpLocIndex = locs.length() -1;

			ApplicationLog.d(TAG, "mExpLoc : "+mExpLoc.getJSONArray("LOCS").toString());
		} catch (JSONException e) {
		}

		// Above API 17 the adapter comes from BluetoothManager; older devices use the default
		// adapter.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			btAdapter = bluetoothManager.getAdapter();
		} else {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// The parser list is cleared first, so only the three layouts below are used. bind starts
		// the beacon service asynchronously, and ranging begins only once onBeaconServiceConnect
		// is called.
		if (null != btAdapter) {
			beaconManager = BeaconManager.getInstanceForApplication(this);
			beaconManager.getBeaconParsers().clear();

			//setBeaconLayout iBeacon
			beaconManager.getBeaconParsers().add(new BeaconParser().
					setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
			beaconManager.getBeaconParsers().add(new BeaconParser().
					setBeaconLayout("m:0-3=02010609,i:4-19,i:20-21,i:22-23,p:24-24"));
			beaconManager.getBeaconParsers().add(new BeaconParser().
					setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
			beaconManager.bind(this);
		}
	}

	/**
	 * The same callback instance is passed to every startAdvertising and stopAdvertising call, so
	 * a stop always matches the advertisement that is running.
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
			// Retries at once when the callback was still advertising (this stop ended it), else
			// at the next accepted send. sendAdv gets a new advertiser because this one was
			// nulled. If stopAdvertising throws, the old reference is kept and reused.
			try {
				advertiser.stopAdvertising(advertiseCallback);
				advertiser = null;
			} catch (Exception ex) {
				ApplicationLog.e(TAG, "AdvertiseCallback :: onStartFailure :: stopAdvertising error", ex);
			}
			if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
				sendAdv(areaId);
			}
		}
	};

	/**
	 * Null means no advertiser is held. sendAdv fetches one lazily, and onStartFailure nulls it so
	 * the next sendAdv fetches a fresh one.
	 */
	BluetoothLeAdvertiser advertiser = null;

	private final RangeNotifier rangeNotifier = new RangeNotifier() {
		@Override
		public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
			// nearestDist resets for each callback, so beaconInfoObject ends up holding the
			// nearest matching beacon from this batch only. Beacons that fail the prefix check
			// never replace it.
			if (beacons.size() > 0) {
				double nearestDist = Double.MAX_VALUE;
				for (Beacon beacon : beacons) {
					try {
						// The text has unquoted keys and values and is parsed by JSONObject below.
						// A parse failure is logged and leaves the previous beaconInfoObject in
						// place.
						String nearBeacon = "{nearBeaconMajor:" + beacon.getId2().toString() + ", " + "nearBeaconMinor:" + beacon.getId3().toString() + ", UUID : " + beacon.getId1().toString() + "}";
						// Distance is estimated from the beacon's transmit power and RSSI. Only a
						// strictly smaller distance replaces the current choice, so on a tie the
						// first beacon seen is kept.
						double dist = Util.beaconDist(beacon.getTxPower(), beacon.getRssi());
						boolean isValidBeacon = false;
						for (String comp : beaconCompList) {
							String beaconId = "1234" + comp + "01-";
							if (beacon.getId1().toString().startsWith(beaconId)) {
								isValidBeacon = true;
								break;
							}
						}

						// 가장 가까운 스마트 가로등 비컨을 선택
						if (isValidBeacon && (nearestDist > dist)) {
							nearestDist = dist;
							try {
								beaconInfoObject = new JSONObject(nearBeacon);
							} catch (JSONException e) {
								ApplicationLog.d(TAG, e.toString());
							}
							int manufacturer = beacon.getManufacturer();
							ApplicationLog.d(TAG, " ============= smart 가로등 beacon :: " + nearBeacon + ", manufacturer :: " + manufacturer);
						}

					} catch (Exception ex) {
						// The catch sits inside the loop, so an exception from one beacon skips
						// only that beacon.
						ApplicationLog.d(TAG, " ============= beacon :: " + ex.toString());
					}
				}
			}
		}
	};

	@Override
	public void onBeaconServiceConnect() {
		ApplicationLog.d(TAG, "============= onBeaconServiceConnect start");
		// The region and notifier are reused, and the notifier is added only when none is
		// registered, so a reconnect does not double the callbacks.
		if (null == region) {
			region = new Region("myRangingUniqueId", null, null, null);
		}
		if (beaconManager.getRangingNotifiers().size() == 0) {
			beaconManager.addRangeNotifier(rangeNotifier);
		}
		try {
			beaconManager.startRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			ApplicationLog.d(TAG, "onBeaconServiceConnect startRangingBeaconsInRegion 예외 발생");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ApplicationLog.d("11111", "SOS onStartCommand start!!!!!!!!!!!!!!!!!!!!");

		// The value is in seconds. When it is empty or missing, MIN_TIME keeps its current value.
		String time = CommonLibUtil.getUserConfigInfomation("KEY_SOS_CYC", getBaseContext());
		if (!TextUtils.isEmpty(time)) {
			MIN_TIME = Long.parseLong(time) * 1000;
		}

		mLocManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER); //GPS정보 가져옴
		boolean isNetWorkEnabled = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); //네트워크 정보 가져옴
		// Network updates are requested only inside the GPS-enabled, permission-granted branch.
		// With GPS off, no updates are registered at all.
		if (isGPSEnabled) { // 사용자 위치 정보를 얻어옴
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Both providers feed the same listener, and onLocationChanged tells them apart by
				// provider name.
				mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
				if (isNetWorkEnabled) {
					mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
				}
			}
		}

		if (null != locs)
			mExpLocIndex = locs.length() - 1;
		else
			mExpLocIndex = 0;

		// With START_REDELIVER_INTENT the system redelivers this intent on restart, so the URL can
		// be read from it again.
		SVR_URL = Util.getServerUrl(intent);

		ukey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", getBaseContext()); //사용자의 고유 키값을 세팅함
		pNo = CommonLibUtil.getUserConfigInfomation("KEY_MOBILE_NO", getBaseContext()); //사용자의 전화번호 가져옴

		// The notification and foreground state apply only when a user key exists. Otherwise the
		// service runs in the background and returns START_NOT_STICKY.
		if (null != ukey && !ukey.equals("")) {
			svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC03_SEQ", getBaseContext()); //사용자의 서비스접수번호 가져옴

			showNotice(startId);

			// Redelivery is requested only when there is both a key and an active service sequence
			// that is neither empty nor "0"; otherwise the system is not asked to restart the
			// service.
			if (!TextUtils.isEmpty(ukey) && !TextUtils.isEmpty(svcSeq) && !svcSeq.equals("0")) {
				return START_REDELIVER_INTENT;
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Builds the emergency notification and puts the service in the foreground, using the start
	 * command's startId as the notification id.
	 */
	private void showNotice(int startId) {
		Intent intent;
		// With no activity on the history stack, the tap opens Startup; otherwise it opens
		// BaseActivity.
		if (ActivityHistoryManager.getInstance().getTopActivity() == null) {
			//sos에 의해 service 시작시 topActivity가 없을경우
			intent = new Intent(this, Startup.class);
		} else {
			intent = new Intent(this, BaseActivity.class);
		}
		intent.addFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The request code is the current time truncated to an int, so each call normally creates
		// a distinct PendingIntent rather than updating an earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String channelId = "kr.go.tornelin.ansimi.woman";
		CharSequence channelName = mContext.getString(R.string.app_name);

		Bitmap bigIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext(), channelId)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(bigIcon)
				.setContentTitle(getResources().getString(R.string.location_service_noti_title))
				.setContentText(getResources().getString(R.string.location_service_emergency_reporting_noti_msg)) //하단 상세보기가 가능한 상태
				.setTicker(getResources().getString(R.string.location_service_emergency_reporting_noti_msg)) //노티 최초 등장시 상태줄에 보이는 문구
				.setSound(sound)
				.setPriority(NotificationCompat.PRIORITY_MAX);

		builder.setFullScreenIntent(pendingIntent, true);

		// On API 26 and above the channel's IMPORTANCE_LOW applies and the builder's PRIORITY_MAX
		// does not. Below API 26 only the builder settings are used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel noticeChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			noticeChannel.setDescription(getResources().getString(R.string.location_service));
			noticeChannel.enableLights(false);//경광등 여부
			noticeChannel.setLightColor(Color.RED);//경광등 사용시 경광등 색상 사용
			noticeChannel.enableVibration(false);//진동 여부
			noticeChannel.setVibrationPattern(new long[]{50, 50});//진동 길이 설정

			builder.setChannelId(channelId);//채널 설정
			nm.createNotificationChannel(noticeChannel);
		}

		Notification notification = builder.build();
		// Each start command with a user key calls this with its own startId, so the foreground
		// notification is reposted under a new id.
		startForeground(startId, notification);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		ApplicationLog.d(TAG, "onTaskRemoved rootIntent: " + rootIntent);
		// Beacon ranging and the timer are torn down before the restart. The new intent carries no
		// extras, so the restarted service reads the server URL from an intent with no extras.
		if (null != beaconManager) {
			beaconManager.removeAllRangeNotifiers();
			beaconManager.unbind(this);
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		Intent intent = new Intent(this, SosLocationService.class);
		stopSelf();                                 // Service 종료 처리
		startService(intent);
	}


	/**
	 * A downloaded file in the private ansim_data directory takes precedence over the bundled
	 * asset. On IOException the error is only logged and areaSearch is left as loaded.
	 */
	public void loadAreaData() {
		java.io.InputStream areaIn = null;
		try {
			java.io.File dir = getDir("ansim_data", android.content.Context.MODE_PRIVATE);
			java.io.File file = new java.io.File(dir, "safelib.area");
			if (file.exists()) {
				areaIn = new java.io.FileInputStream(file);
			} else {
				areaIn = getResources().getAssets().open("res/safelib.area");
			}

			long lastLoaded = System.currentTimeMillis();
			areaSearch.loadFromFile(areaIn);

			long thisLoaded = System.currentTimeMillis();
			ApplicationLog.d(TAG, "Loaded , Estimated = " + (thisLoaded - lastLoaded));
		} catch (IOException e) {
			ApplicationLog.e(TAG, "예외 발생");
		} finally {
			if (areaIn != null) {
				try {
					areaIn.close();
				} catch (IOException e) {
					ApplicationLog.e(TAG, "예외 발생");
				}
			}
		}
	}

	/**
	 * Follows the same order as loadAreaData: a downloaded safelib.zone in the private ansim_data
	 * directory is used in preference to the bundled asset, and an IOException is only logged.
	 */
	public void loadZoneData() {
		java.io.InputStream zoneIn = null;
		try {
			java.io.File dir = getDir("ansim_data", android.content.Context.MODE_PRIVATE);
			java.io.File file = new java.io.File(dir, "safelib.zone");
			if (file.exists()) {
				ApplicationLog.d(TAG, "loadZoneData : 다운로드 파일");
				zoneIn = new java.io.FileInputStream(file);
			} else {
				ApplicationLog.d(TAG, "loadZoneData : ASSETS 파일");
				zoneIn = getResources().getAssets().open("res/safelib.zone");
			}

			long lastLoaded = System.currentTimeMillis();
			zoneSearch.loadFromFile(zoneIn);

			long thisLoaded = System.currentTimeMillis();
			ApplicationLog.d(TAG, "Loaded , Estimated = " + (thisLoaded - lastLoaded));
		} catch (IOException e) {
			ApplicationLog.e(TAG, "예외 발생");
		} finally {
			if (zoneIn != null) {
				try {
					zoneIn.close();
				} catch (IOException e) {
					ApplicationLog.e(TAG, "예외 발생");
				}
			}
		}
	}

	/**
	 * Runs on the thread started by onLocationChanged and blocks for up to 30 s to connect plus 30
	 * s to read. Results reach the rest of the class only through bfAreaId, the advertiser and the
	 * user config keys.
	 */
	private void sendSOSData(Location location) {
		ApplicationLog.d(TAG, "sendSOSData start!!!!!!!!!!");
		JSONObject response = new JSONObject();
		BufferedReader br = null;
		StringBuffer sb = null;
		HttpURLConnection conn = null;
		try {
			String sendData = "";
			String gpsGather = "";
			// "G" marks a GPS fix and "N" marks anything else, including network fixes.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				gpsGather = "G";
			} else {
				gpsGather = "N";
			}

			//서버로 보내는 REQ 시간값은 위치정보가 갱신된 시간으로 구성한다.
			SimpleDateFormat sdfCurrent = new SimpleDateFormat("yyyyMMddHHmmss");
			// The fix time is formatted in the device's default time zone using the pattern
			// yyyyMMddHHmmss.
			String takeDate = sdfCurrent.format(new Date(location.getTime()));

			if (bfAreaId == null || "".equals(bfAreaId)) {
				bfAreaId = areaId;
			}

			// Values are joined into key=value pairs as they are, with no URL encoding.
			sendData = "USR_UKEY=" + ukey + "&MOBILE_NO=" + pNo + "&SVC_SEQ=" + svcSeq + "&BF_AREA_ID=" + bfAreaId
					+ "&AREA_ID=" + areaId + "&WGSX_PT=" + location.getLatitude() + "&WGSY_PT=" + location.getLongitude()
					+ "&MOVE_SPEED=" + location.getSpeed() + "&MOVE_DIR=" + location.getBearing() + "&GPS_GATHER=" + gpsGather
					+ "&TAKE_DATE=" + takeDate;

			// smart 가로등 beacon 정보 추가
			try {
				if (null != beaconInfoObject) {
					sendData += "&BEACON_INFO=" + beaconInfoObject.toString();
				} else {
					sendData += "&BEACON_INFO=";
				}
			} catch (NullPointerException e) {
				ApplicationLog.e(TAG, "NullPointerException", e);
				sendData += "&BEACON_INFO=";
			}

			ApplicationLog.d(TAG, "sendData : " + sendData);
			// Cleared right after being appended, so one beacon reading is reported at most once.
			beaconInfoObject = null;

			//URL 설정하고 접속하기
			URL url = new URL(SVR_URL + sosUrl);

			ApplicationLog.d(TAG, "url : " + SVR_URL + sosUrl);

			conn = (HttpURLConnection) url.openConnection(); //접속

			conn.setRequestMethod("POST");    // 전송 방식은 POST
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);

			conn.setRequestProperty("content_type", "application/text; charset=UTF-8"); //requertProperty의 Key값과 내용을 지정

			//데이터를 쓰고 보낸다.
			OutputStream os = conn.getOutputStream();
			os.write(sendData.getBytes("UTF-8"));
			os.flush();
			os.close();

			//연결 완료되었는지 확인
			int responseCode = conn.getResponseCode();
			ApplicationLog.d(TAG, "responseCode " + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				//연결되었다면 데이터를 받는다.
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				sb = new StringBuffer();

				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				ApplicationLog.d(TAG, "response : " + sb);

				JSONObject jobj = new JSONObject(sb.toString());
				jobj = jobj.getJSONObject("result");

				String rsCode = jobj.getString("RTN_CD");
				String rsReason = jobj.getString("RTN_RSN");

				ApplicationLog.d(TAG, "RTN_CD : " + rsCode + " , RTN_RSN : " + rsReason);

				if ("0".equals(rsCode)) { //정상적으로 접수된경우

					// When the area changes, the new code is advertised and recorded, so a later
					// send with the same area does not advertise it again through this branch.
					if (areaId != null && !areaId.equals(bfAreaId)) {//지역이 변경되었을때
						sendAdv(areaId);
						bfAreaId = areaId;
					}

					// If the adapter is off, it is switched on and isBleOff is set, but
					// advertising waits until a later accepted send finds the adapter enabled.
					if (null != btAdapter && !btAdapter.isEnabled()) {
						isBleOff = true;
						btAdapter.enable();
					} else {
						if (isBleOff) {
							sendAdv(areaId);
						} else {
							// With Bluetooth on and no prior off state, advertising starts only
							// when no advertiser is held yet, for example after onStartFailure.
							if(advertiser == null){
								sendAdv(areaId);
							}
						}
					}

				} else { //접수 에러 처리
					//긴급신고 해제
					CommonLibUtil.setUserConfigInfomation("KEY_SVC03_SEQ", "", mContext); //접수번호 삭제
					// Any return code other than "0" ends the report: the sequence and SOS flag
					// are cleared, the service stops and leaves the foreground, and the web view
					// is sent to its main page.
					CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "", mContext); //sos 해제
					stopSelf(); //서비스 종료
					stopForeground(true);
					goMainPage();//메인페이지 이동
				}
			}
		} catch (JSONException e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} catch (UnsupportedEncodingException e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} catch (ProtocolException e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} catch (IOException e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} catch (Exception e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} finally {
			try {
				if (br != null) br.close(); // 스트림 해제
			} catch (IOException e) {
				ApplicationLog.e(TAG, "예외 발생", e);
			}
			if (conn != null) conn.disconnect();
		}
	}


	@Override
	public void onDestroy() {
		ApplicationLog.d("11111", "222 onDestroy");
		// stopBleScanner runs first, while the advertiser and region are still held, so the
		// advertisement is stopped before the beacon manager unbinds.
		stopBleScanner();
		if (null != beaconManager) {
			beaconManager.removeAllRangeNotifiers();
			beaconManager.unbind(this);
		}

		// mLocManager is assigned only in onStartCommand.
		mLocManager.removeUpdates(this);

		if (null != timer) {
			timer.cancel();
			timer = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		ApplicationLog.d("11111", "222 onLocationChanged : " + location);

		// The flag is computed from config but the rest of this method does not read it.
		boolean isStreetLampBeaconScan = false;
		String chkStreetLampBeaconScan = CommonLibUtil.getUserConfigInfomation("USE_STREETLAMP_BEACON_SCAN", getBaseContext());
		ApplicationLog.d(TAG, "isStreetLampBeaconScan : " + chkStreetLampBeaconScan);
		if (null == chkStreetLampBeaconScan || chkStreetLampBeaconScan.equals("true")) {
			isStreetLampBeaconScan = true;
		} else if (chkStreetLampBeaconScan.equals(true)) {
			isStreetLampBeaconScan = false;
		}

		if (location != null) {
			double longi = location.getLongitude();
			double lati = location.getLatitude();
			double alti = location.getAltitude();
			float accu = location.getAccuracy();
			final String provider = location.getProvider();

			final HashMap<String,String> resultMap = new HashMap<>();
			resultMap.put("LONGI", String.valueOf(longi));
			resultMap.put("LATI", String.valueOf(lati));
			resultMap.put("ALTI", String.valueOf(alti));
			resultMap.put("ACCU", String.valueOf(accu));
			resultMap.put("PROVIDER", provider);


			// searchByPoint takes longitude first. A null result leaves areaId unchanged.
			Map<String,String> result = this.areaSearch.searchByPoint(longi, lati);
			ApplicationLog.d(TAG, "result : " + result);

			if (result != null) {
				String msg = "Result = " + result.get("code") + " " + result.get("area1") + " " + result.get("area2");

				ApplicationLog.d(TAG, msg);

				areaId = result.get("code");

			}

			// A new thread is started for each fix, so network I/O stays off the main thread. Two
			// sends can overlap when fixes arrive faster than a request completes.
			Thread sendThread = new Thread() {
				@Override
				public void run() {
					if (provider.equals(LocationManager.GPS_PROVIDER)) {
						lastLocTime = System.currentTimeMillis();
						sendSOSData(location);
					} else {
						long curTime = System.currentTimeMillis();
						long elapsed = curTime - lastLocTime;
						ApplicationLog.d(TAG, "lastLocTime : " + lastLocTime + " , curTime : " + curTime + " , elapsed : " + elapsed);
						ApplicationLog.d(TAG, "MIN_TIME : " + MIN_TIME);

						boolean isTime = false;
						// A GPS fix always sends and resets lastLocTime; a network fix sends only
						// when more than MIN_TIME (ms) has passed since the last GPS fix.
						if (elapsed > MIN_TIME) {
							isTime = true;
						}

						if (isTime) {
							sendSOSData(location);
						}
					}
				}
			};
			sendThread.start();
		}
	}

	// 웹뷰를 메인 페이지로 이동
	public void goMainPage() {
		// The top activity is cast to MainActivity, and the JavaScript runs on its UI thread. With
		// no top activity, nothing happens.
		Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();
		if (ahmTopActivity != null) {
			ahmTopActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:goMain('SOS');");
				}
			});
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void stopBleScanner() {

		try {
			// Any exception here, including one from a null beaconManager when there is no
			// adapter, is logged so that advertising can still be stopped.
			beaconManager.stopRangingBeaconsInRegion(region);
		} catch (Exception e) {
			ApplicationLog.d(TAG, "예외 발생");
		}
		if (null != advertiser)
			advertiser.stopAdvertising(advertiseCallback);
	}

	/**
	 * Returns without doing anything when there is no adapter or the adapter is off. isBleOff
	 * stays set in that case, so a later accepted send tries again.
	 */
	private void sendAdv(String nowAreaId) {
		if ((btAdapter == null)) {
			return;
		}

		if (!btAdapter.isEnabled())
			return;

		isBleOff = false;

		// A held advertiser is stopped before restarting, so only one advertisement runs at a
		// time. getBluetoothLeAdvertiser can return null, and the method then exits.
		if (null == advertiser) {
			advertiser = btAdapter.getBluetoothLeAdvertiser();
		} else {
			advertiser.stopAdvertising(advertiseCallback);
		}
		if (null == advertiser)
			return;

		AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
				.setConnectable(false)
				.build();

		// The 23 bytes hold a 2-byte prefix, the 16-byte UUID, a 2-byte marker, a 2-byte area
		// field and 1 trailing byte.
		ByteBuffer manufacturerData = ByteBuffer.allocate(23);
		manufacturerData.order(ByteOrder.BIG_ENDIAN);
		manufacturerData.put(BeaconTestUtil.hexStringToByteArray("0215"));
		manufacturerData.putLong(beaconLampSafeServiceUUID.getMostSignificantBits());
		manufacturerData.putLong(beaconLampSafeServiceUUID.getLeastSignificantBits());
		//areaID 저장
		manufacturerData.put(BeaconTestUtil.hexStringToByteArray("000B"));
		if (null != nowAreaId && !nowAreaId.isEmpty()) {
			try {
				// Short.valueOf parses the code as decimal, so "1100" is written as 0x044C. A
				// non-numeric value, or one outside -32768..32767, throws and the fallback bytes
				// are written instead.
				manufacturerData.putShort(Short.valueOf(nowAreaId));
			} catch (Exception e) {
				ApplicationLog.e(TAG, "buffer.putShort :: nowAreaId :: " + nowAreaId, e);
				manufacturerData.put(BeaconTestUtil.hexStringToByteArray("000B"));
			}
		} else {
			manufacturerData.put(BeaconTestUtil.hexStringToByteArray("000B"));
		}
		manufacturerData.put(BeaconTestUtil.hexStringToByteArray("C1"));

		AdvertiseData advertiseData = new AdvertiseData.Builder()
				.addManufacturerData(0x484E, manufacturerData.array())
				.build();

		ApplicationLog.d(TAG, "advertise data :: " + advertiseData.toString());
		// The result arrives in advertiseCallback. A failure there nulls the advertiser and may
		// retry.
		advertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
	}
}
