/*
 * Runs as a foreground Android service that, during an SOS session, reports the device's position
 * to a server and broadcasts a BLE beacon frame carrying the current area code. onCreate loads the
 * area and zone lookup data, binds an AltBeacon manager whose ranging callback keeps the nearest
 * matching beacon, and builds the fused location callback; onStartCommand reads the user settings,
 * requests location updates at the configured interval and posts the foreground notification. Each
 * fix goes through locationChanged, which resolves the area code and hands the fix to sendSOSData
 * on a new thread. sendSOSData posts the fix with the current and previous area codes and the last
 * beacon reading, stops the service when the server returns a non-zero code, and otherwise starts
 * or restarts BLE advertising. areaId, bfAreaId, beaconInfoObject and the two manufacturer ids are
 * shared between the ranging callback, the location path and those worker threads.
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

public class SosLocationService_google extends Service implements BeaconConsumer {

	final String TAG = this.getClass().getSimpleName();
	/**
	 * Wall-clock time in ms of the last send of a "gps" or fused fix; it stays 0 until the first
	 * such send.
	 */
	long lastLocTime = 0;
	/**
	 * Serves both as the fused request interval and as the throttle for other providers;
	 * onStartCommand replaces it with KEY_SOS_CYC seconds times 1000, so "30" gives 30000.
	 */
	long MIN_TIME = 10000; // milli second
	float MIN_DISTANCE = 0; // meter

	/**
	 * Filled from the start intent on each onStartCommand; sosUrl is appended to it with no
	 * separator added.
	 */
	String SVR_URL = "";
	String sosUrl = "mapi/sos/ecalling.do";
	/**
	 * ukey, pNo and svcSeq are read from the user settings in onStartCommand and sent as USR_UKEY,
	 * MOBILE_NO and SVC_SEQ.
	 */
	String ukey = "";
	String pNo = "";
	String svcSeq = "";
	/**
	 * bfAreaId holds the area code of the previous accepted post and areaId the code of the latest
	 * fix; both are sent with every post.
	 */
	String bfAreaId = "";
	String areaId = "";

	/**
	 * areaSearch maps a longitude/latitude pair to a result map whose "code" entry becomes areaId;
	 * both searches are loaded in onCreate.
	 */
	AreaSearch areaSearch = null;
	ZoneSearch zoneSearch = null;

	Context mContext = null;

	// Test location list.
	String expLocStr = "{\"LOCS\" : [{\"LAT\" : 37.569227, \"LON\" : 126.891541},{\"LAT\" : 37.569571, \"LON\" : \t126.891153},{\"LAT\" : 37.569971, \"LON\" : \t126.890711},{\"LAT\" : 37.570142, \"LON\" : \t126.890561},{\"LAT\" : 37.570484, \"LON\" : \t126.890215},{\"LAT\" : 37.57073, \"LON\" : \t126.889968},{\"LAT\" : 37.570985, \"LON\" : \t126.889732},{\"LAT\" : 37.571772, \"LON\" : \t126.889153},{\"LAT\" : 37.572295, \"LON\" : \t126.888749},{\"LAT\" : 37.572559, \"LON\" : \t126.888545},{\"LAT\" : 37.57301, \"LON\" : \t126.888158},{\"LAT\" : 37.573402, \"LON\" : \t126.888577},{\"LAT\" : 37.573831, \"LON\" : \t126.889038},{\"LAT\" : 37.574156, \"LON\" : \t126.889389},{\"LAT\" : 37.574447, \"LON\" : \t126.889706},{\"LAT\" : 37.574835, \"LON\" : \t126.89009},{\"LAT\" : 37.57506, \"LON\" : \t126.889838},{\"LAT\" : 37.575214, \"LON\" : \t126.889595},{\"LAT\" : 37.575384, \"LON\" : \t126.889303},{\"LAT\" : 37.575462, \"LON\" : \t126.889179},{\"LAT\" : 37.57559, \"LON\" : \t126.889308},{\"LAT\" : 37.575705, \"LON\" : \t126.889437},{\"LAT\" : 37.575787, \"LON\" : \t126.889532},{\"LAT\" : 37.575857, \"LON\" : \t126.889612}]}";
	JSONObject mExpLoc = null;
	JSONArray locs = null;
	int mExpLocIndex = 23;

	Timer timer = null;

	/**
	 * Stays null on a device without Bluetooth; then no beacon manager is bound and sendAdv
	 * returns at once.
	 */
	BluetoothAdapter btAdapter = null;
	/**
	 * Written as the 16-byte ID1 of every advertised frame.
	 */
	private final UUID beaconLampSafeServiceUUID = UUID.fromString("12344181-3100-0000-0000-000000000000");
	/**
	 * Ranging keeps only beacons whose ID1 starts with "1234", one of these entries and "01-"; for
	 * "41" the prefix is "12344101-".
	 */
	private final String[] beaconCompList = new String[] { "41", "51", "61", "71", "81", "91" };
	/**
	 * Manufacturer id of the frame currently advertised; it starts equal to
	 * newBeaconManufacturerId.
	 */
	private int nowBeaconManufacturerId = 0x484E;
	/**
	 * Written by the ranging callback with the id of the nearest accepted beacon; sendSOSData
	 * restarts advertising when it differs from nowBeaconManufacturerId.
	 */
	private int newBeaconManufacturerId = 0x484E;
	/**
	 * Set when sendSOSData switches the adapter on, and cleared by sendAdv once advertising is
	 * started again.
	 */
	private boolean isBleOff = false;

	/**
	 * Created in onBeaconServiceConnect and null before that.
	 */
	Region region = null;
	/**
	 * Written by the ranging callback, read and then reset to null by sendSOSData.
	 */
	JSONObject beaconInfoObject = null;

	/**
	 * Obtained on the first sendAdv call; a non-null value is how sendSOSData tells that
	 * advertising was started before.
	 */
	BluetoothLeAdvertiser advertiser = null;
	/**
	 * Both callbacks only log the outcome, so nothing else in the service reacts to an error code.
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
	/**
	 * Called by the beacon manager for each ranging cycle; it stores the JSON text and
	 * manufacturer id of the nearest beacon whose ID1 has an accepted prefix.
	 */
	private final RangeNotifier rangeNotifier = new RangeNotifier() {
		@Override
		public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
			// An empty collection changes no state.
			if (beacons.size() > 0) {
				double beaconDist = Double.MAX_VALUE;
				double nearestDist = Double.MAX_VALUE;
				int nearestManufacturerId = 0;
				for (Beacon oneBeacon : beacons) {
					String beaconInfo;
					try {
						// Any exception from the getters, the distance call or the prefix test is
						// caught below and only skips this beacon.
						beaconInfo = "{nearBeaconMajor:" + oneBeacon.getId2().toString() + ", nearBeaconMinor:"
								+ oneBeacon.getId3().toString() + ", UUID : " + oneBeacon.getId1().toString() + "}";
						// Util.beaconDist turns tx power and RSSI into the value compared below,
						// where a smaller value counts as nearer.
						beaconDist = Util.beaconDist(oneBeacon.getTxPower(), oneBeacon.getRssi());

						boolean isExist = false;
						for (String comp : beaconCompList) {
							String prefix = "1234" + comp + "01-";
							if (oneBeacon.getId1().toString().startsWith(prefix)) {
								isExist = true;
								break;
							}
						}
						if (!isExist) {
							continue;
						}
						// Keeps the nearest matching beacon seen so far. nearestDist is updated even when
						// the JSON parse fails, and in that case beaconInfoObject keeps its
						// previous value.
						if (nearestDist > beaconDist) {
							nearestDist = beaconDist;
							try {
								beaconInfoObject = new JSONObject(beaconInfo);
							} catch (JSONException e) {
								ApplicationLog.e(TAG, "json parse error1", e);
							}

							int manufacturerId = oneBeacon.getManufacturer();
							ApplicationLog.d(TAG, " ============= smart 가로등 beacon :: " + beaconInfo
									+ ", manufacturer :: " + manufacturerId);
							// nearestManufacturerId takes only these two ids, so a nearer beacon with
							// another id leaves the last accepted id in place.
							if (manufacturerId == 0x484E || manufacturerId == 0x004C) {
								nearestManufacturerId = manufacturerId;
							}
						}
					} catch (Exception e) {
						ApplicationLog.d(TAG, " ============= beacon :: " + e.toString());
					}
				}

				// 0 means no beacon with an accepted id was kept this cycle, so the previous
				// newBeaconManufacturerId stays; a cycle whose nearest accepted beacon reports
				// 0x004C switches it to 0x004C.
				if (nearestManufacturerId != 0) {
					newBeaconManufacturerId = nearestManufacturerId;
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is used for the location client, the channel and the settings
		// writes.
		mContext = getApplicationContext();

		ApplicationLog.d(TAG, "onCreate start!!!!!!!!!!!!!!!!!!!!");
		areaSearch = new AreaSearch();
		zoneSearch = new ZoneSearch();

		// Both loads run before any location request exists, so searchByPoint in locationChanged
		// works on loaded data.
		loadAreaData();
		loadZoneData();

		try {
			// The list holds 24 points, so mExpLocIndex becomes 23; on a parse error locs stays
			// null and onStartCommand sets the index to 0.
			mExpLoc = new JSONObject(expLocStr);
			locs = mExpLoc.getJSONArray("LOCS");
			mExpLocIndex = locs.length() - 1;

			ApplicationLog.d(TAG, "mExpLoc : " + mExpLoc.getJSONArray("LOCS").toString());
		} catch (JSONException e) {
		}

		// BLE 관련 BLUETOOTH_ADMIN / BLUETOOTH 권한 추가 필요
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		} else {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Without an adapter beaconManager stays null, which onTaskRemoved and onDestroy check
		// before using it.
		if (btAdapter != null) {
			// Beacon 수신을 위해
			beaconManager = BeaconManager.getInstanceForApplication(this);

			// Clearing first leaves only the three layouts below active.
			beaconManager.getBeaconParsers().clear();

			// The three layouts share ID1 at bytes 4-19, ID2 at 20-21, ID3 at 22-23 and power at
			// 24, and differ in the matching prefix; the third also reads a data field at byte 25.
			beaconManager.getBeaconParsers().add(
					new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(
					"m:0-3=02010609,i:4-19,i:20-21,i:22-23,p:24-24"));

			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(
					"m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

			// Binding is asynchronous; ranging starts later in onBeaconServiceConnect.
			beaconManager.bind(this);
		}

		// Built here but registered in onStartCommand; onDestroy removes it from the client.
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				if (locationResult == null) {
					return;
				}

				// Only one fix per batch is forwarded: the one with the largest getTime(). A null
				// result or an empty batch sends nothing.
				long latestTime = Long.MIN_VALUE;
				Location latestLocation = null;
				for (Location location : locationResult.getLocations()) {
					ApplicationLog.d(TAG,
							"received :: getLatitude :: " + location.getLatitude() + ", getLongitude :: "
									+ location.getLongitude() + ", getAccuracy :: " + location.getAccuracy());

					long time = location.getTime();
					if (latestTime < time) {
						latestTime = time;
						latestLocation = location;
					}
				}
				if (latestLocation != null) {
					locationChanged(latestLocation);
				}
			}

			@Override
			public void onLocationAvailability(LocationAvailability locationAvailability) {
				super.onLocationAvailability(locationAvailability);
			}
		};
	}

	TimerTask task = new TimerTask() {

		@Override
		public void run() {
		}
	};

	/* 바인딩은 사용하지 않음 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ApplicationLog.d("11111", "SOS onStartCommand start!!!!!!!!!!!!!!!!!!!!");

		// GPS 전송간격 : 시간 설정
		String keyStr = CommonLibUtil.getUserConfigInfomation("KEY_SOS_CYC", this.getBaseContext());
		if (!TextUtils.isEmpty(keyStr)) {
			MIN_TIME = Long.parseLong(keyStr) * 1000L;
		}

		// Either permission is enough; with neither, no updates are requested, locationClient
		// stays null and no fixes are ever sent.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationClient = LocationServices.getFusedLocationProviderClient(mContext);

			// The last known location is only logged and is not posted.
			locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					ApplicationLog.d(TAG, "getLastLocation : onSuccess");
				}
			});

			locationRequest = LocationRequest.create();
			// Asks for a fix every MIN_TIME, and never faster.
			locationRequest.setInterval(MIN_TIME);
			locationRequest.setFastestInterval(MIN_TIME); // this number in milliseconds
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// A null looper delivers callbacks on the calling thread's looper, which is why
			// locationChanged moves the HTTP post to a new thread; a later start replaces the
			// request registered for the same callback.
			locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
		}

		// Resets the index to the last point, or 0 when the list failed to parse.
		if (locs != null) {
			mExpLocIndex = locs.length() - 1;
		} else {
			mExpLocIndex = 0;
		}

		// Read from the intent each time, so a restart must bring the same intent to keep the
		// server address.
		SVR_URL = Util.getServerUrl(intent);
		ukey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", this.getBaseContext());
		pNo = CommonLibUtil.getUserConfigInfomation("KEY_MOBILE_NO", this.getBaseContext());

		// Without a user key the method returns before startForeground, so no notification is
		// posted and the service is not restarted.
		if (ukey == null || ukey.equals("")) {
			return Service.START_NOT_STICKY;
		} else {
			// svcSeq decides the return mode below and is sent as SVC_SEQ.
			svcSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC03_SEQ", this.getBaseContext());
			Intent intentNoti = null;
			// No tracked top activity means the app UI is not running, so the notification opens
			// Startup; otherwise it opens BaseActivity.
			if (ActivityHistoryManager.getInstance().getTopActivity() == null) { // Application 종료 상태 : Splash 이미지 들어가도록
				intentNoti = new Intent(this, Startup.class);
			} else { // Application 동작 or BackGround 상태
				intentNoti = new Intent(this, BaseActivity.class);
			}
			// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
			// SINGLE_TOP reuses an existing instance on the stack.
			intentNoti.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// The millisecond clock cut to int gives each start its own request code;
			// FLAG_IMMUTABLE sets the mutability newer Android versions require.
			PendingIntent pi = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intentNoti,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			String channelName = mContext.getString(R.string.app_name);
			Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			String channelId = "kr.go.tornelin.ansimi.woman";

			NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext.getApplicationContext(), channelId).setAutoCancel(true)
					.setContentIntent(pi).setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(largeIcon).setContentTitle(getResources().getString(R.string.location_service_noti_title))
					.setContentText(getResources().getString(R.string.location_service_emergency_reporting_noti_msg))
					.setTicker(getResources().getString(R.string.location_service_emergency_reporting_noti_msg)).setSound(soundUri)
					.setPriority(NotificationCompat.PRIORITY_MAX);

			// The same PendingIntent serves as the full-screen intent.
			notiBuilder.setFullScreenIntent(pi, true);

			// Channels exist only from Android 8.0; the channel must be created before
			// startForeground posts the notification, and its IMPORTANCE_LOW then rules over the
			// builder's PRIORITY_MAX.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // : android 8.0 이상
				NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
				channel.setDescription(getResources().getString(R.string.location_service));
				channel.enableLights(false);
				channel.setLightColor(Color.RED);
				channel.enableVibration(false);
				channel.setVibrationPattern(new long[] { 50, 50 });

				notiBuilder.setChannelId(channelId);
				notificationManager.createNotificationChannel(channel);
			}

			Notification noti = notiBuilder.build();
			// startId is positive and grows with each start command, so it serves as a non-zero
			// notification id.
			startForeground(startId, noti); // Foreground Service로 설정

			// With an active sequence the system restarts the service with the same intent; with
			// an empty or "0" sequence it is not restarted.
			if (TextUtils.isEmpty(svcSeq) || svcSeq.equals("0")) {
				return Service.START_NOT_STICKY;
			} else {
				return Service.START_REDELIVER_INTENT;
			}
		}
	}

	/**
	 * locationClient stays null when no location permission was granted.
	 */
	private FusedLocationProviderClient locationClient;
	private LocationRequest locationRequest;
	private LocationCallback locationCallback;

	/**
	 * Receives the newest fix of each batch, resolves its area code and starts a thread that may
	 * post it.
	 */
	private void locationChanged(Location loc) {
		ApplicationLog.d("11111", "222 onLocationChanged : " + loc);

		if (loc != null) {
			double longi = loc.getLongitude();
			double lati = loc.getLatitude();
			double alti = loc.getAltitude();
			float accu = loc.getAccuracy();
			String provider = loc.getProvider();

			HashMap<String, String> locInfo = new HashMap<String, String>();
			locInfo.put("LONGI", String.valueOf(longi));
			locInfo.put("LATI", String.valueOf(lati));
			locInfo.put("ALTI", String.valueOf(alti));
			locInfo.put("ACCU", String.valueOf(accu));
			locInfo.put("PROVIDER", provider);

			/* 현재 위치에 대한 행정동을 가져옴 */
			Map<String, String> result = areaSearch.searchByPoint(longi, lati);
			ApplicationLog.d(TAG, "result : " + result);
			if (result != null) {
				String resultStr = "Result = " + result.get("code") + " " + result.get("area1") + " "
						+ result.get("area2");
				ApplicationLog.d(TAG, resultStr);

				areaId = result.get("code");
			}

			// Each fix gets a new thread, so the blocking HTTP post never runs on the callback
			// thread.
			new Thread() {
				@Override
				public void run() {
					// "gps" and fused fixes are always posted and reset the throttle clock.
					if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.FUSED_PROVIDER)) {
						lastLocTime = System.currentTimeMillis();
						sendSOSData(loc);
					} else {
						long curTime = System.currentTimeMillis();
						// Example with MIN_TIME 10000: a gps send at time T and a network fix at
						// T+8000 give elapsed 8000 and nothing is sent; at T+12000 the fix is
						// sent.
						long elapsed = curTime - lastLocTime;

						ApplicationLog.d(TAG,
								"lastLocTime : " + lastLocTime + " , curTime : " + curTime + " , elapsed : " + elapsed);

						ApplicationLog.d(TAG, "MIN_TIME : " + MIN_TIME);

						// Only fixes from the "gps" provider or the fused client move lastLocTime,
						// so other providers are measured against the last of those sends.
						// lastLocTime starts at 0, so such a fix that arrives before any of them
						// always passes this check.
						if (elapsed > MIN_TIME) {
							sendSOSData(loc);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Null when the device has no Bluetooth adapter.
	 */
	private BeaconManager beaconManager;

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		ApplicationLog.d(TAG, "onTaskRemoved rootIntent: " + rootIntent);

		// Ranging stops here, and it is set up again only by onCreate.
		if (beaconManager != null) {
			beaconManager.removeAllRangeNotifiers();
			beaconManager.unbind(this);
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		stopSelf();
		Log.d("svclog", "stopself2 ");

		// Asks for a fresh start of this service with an intent that carries no extras.
		startService(new Intent(this, SosLocationService_google.class));
	}

	@Override
	public void onDestroy() {

		ApplicationLog.d("11111", "222 onDestroy");
		try {
			// locationClient is null when no permission was granted; the catch covers that case as
			// well as client errors.
			locationClient.removeLocationUpdates(locationCallback);
		} catch (Exception e) {
			ApplicationLog.e(TAG, "locationClient.removeLocationUpdates error", e);
		}

		// Ranging and advertising are stopped before the manager is unbound below.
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
	 * @brief 행정동 SHP 로드하기
	 */
	public void loadAreaData() {
		InputStream in = null;

		try {
			// getDir returns the app-private directory, creating it if needed.
			File file = new File(getDir("ansim_data", Context.MODE_PRIVATE), "safelib.area");

			// A file downloaded into the private directory takes precedence over the copy under
			// assets.
			if (file.exists()) {
				in = new FileInputStream(file); // 다운로드 받은 파일 Load
			} else {
				in = getResources().getAssets().open("res/safelib.area"); // assets폴더에서 파일 Load
			}

			long pre = System.currentTimeMillis();
			areaSearch.loadFromFile(in);
			long now = System.currentTimeMillis();
			ApplicationLog.d(TAG, "Loaded , Estimated = " + (now - pre));

		} catch (IOException e) {
			ApplicationLog.e(TAG, "예외 발생");
		} finally {
			// The stream is closed on both paths, including after a load error.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					ApplicationLog.e(TAG, "예외 발생");
				}
			}

		}
	}

	/**
	 * @brief 구역(zone) 데이터 로드하기
	 */
	public void loadZoneData() {
		InputStream in = null;

		try {
			File file = new File(getDir("ansim_data", Context.MODE_PRIVATE), "safelib.zone");

			if (file.exists()) {
				ApplicationLog.d(TAG, "loadZoneData : 다운로드 파일");
				in = new FileInputStream(file); // 다운로드 받은 파일 Load
			} else {
				ApplicationLog.d(TAG, "loadZoneData : ASSETS 파일");
				in = getResources().getAssets().open("res/safelib.zone"); // assets폴더에서 파일 Load
			}

			long pre = System.currentTimeMillis();
			zoneSearch.loadFromFile(in);
			long now = System.currentTimeMillis();
			ApplicationLog.d(TAG, "Loaded , Estimated = " + (now - pre));

		} catch (IOException e) {
			ApplicationLog.e(TAG, "예외 발생");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					ApplicationLog.e(TAG, "예외 발생");
				}
			}

		}
	}

	/**
	 * Posts one fix to the server, then, on an HTTP 200 reply with RTN_CD "0", updates bfAreaId
	 * and the BLE advertising; any other RTN_CD in a 200 reply ends the SOS session.
	 */
	private void sendSOSData(Location location) {
		ApplicationLog.d(TAG, "sendSOSData start!!!!!!!!!!");
		HttpURLConnection conn = null;

		JSONObject jsonData = new JSONObject();
		BufferedReader reader = null;
		try {
			// GPS_GATHER is "G" only for the "gps" provider; fused and other fixes send "N".
			String gpsGather = "N";
			String provider = location.getProvider();

			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				gpsGather = "G";
			}
			double lng = location.getLongitude(); // 경도
			double lat = location.getLatitude(); // 위도
			float speed = location.getSpeed(); // 속도
			float bearing = location.getBearing(); // 방향
			long locTime = location.getTime();
			// TAKE_DATE is the fix's own time as 14 digits from year to second, in the device's
			// default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date(locTime);
			String takeDate = dateFormat.format(date);

			// On the first post both area parameters carry the same code.
			if (bfAreaId == null || "".equals(bfAreaId)) {
				bfAreaId = areaId;
			}

			// WGSX_PT carries the latitude and WGSY_PT the longitude, as written.
			String urlParameters = "USR_UKEY=" + ukey + "&MOBILE_NO=" + pNo + "&SVC_SEQ=" + svcSeq;
			urlParameters += "&BF_AREA_ID=" + bfAreaId + "&AREA_ID=" + areaId + "&WGSX_PT=" + lat + "&WGSY_PT=" + lng;

			String moveSpeed = String.valueOf(speed);
			String moveDir = String.valueOf(bearing);
			urlParameters += "&MOVE_SPEED=" + moveSpeed + "&MOVE_DIR=" + moveDir;
			urlParameters += "&GPS_GATHER=" + gpsGather;
			urlParameters += "&TAKE_DATE=" + takeDate;

			try {
				if (beaconInfoObject != null) {
					urlParameters += "&BEACON_INFO=" + beaconInfoObject.toString();
				} else {
					urlParameters += "&BEACON_INFO=";
				}
			} catch (NullPointerException e) {
				ApplicationLog.e(TAG, "NullPointerException", e);
				urlParameters += "&BEACON_INFO=";
			}

			ApplicationLog.d(TAG, "sendData : " + urlParameters);

			// Cleared once copied, so a beacon reading goes out with one post only; later posts
			// send an empty BEACON_INFO until ranging fills it again.
			beaconInfoObject = null;
			URL url = new URL(SVR_URL + sosUrl);
			ApplicationLog.d(TAG, "url : " + SVR_URL + sosUrl);
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Connect and read each time out after 30 seconds, and the IOException is logged
			// below.
			conn.setConnectTimeout(1000 * 30);
			conn.setReadTimeout(1000 * 30);
			conn.setRequestProperty("content_type", "application/text; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			// The body is sent as UTF-8 bytes.
			byte[] sendByte = urlParameters.getBytes("UTF-8");

			os.write(sendByte);
			os.flush();
			os.close();
			int responseCode = conn.getResponseCode();
			ApplicationLog.d(TAG, "responseCode " + responseCode);
			// Any status other than 200 ends the call with no state change beyond the beacon
			// reset.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				ApplicationLog.d(TAG, "response : " + buffer);

				// The reply must hold a "result" object with RTN_CD and RTN_RSN; a missing key
				// throws JSONException, which is only logged.
				JSONObject jso = new JSONObject(buffer.toString());
				jso = jso.getJSONObject("result");

				String RTN_CD = jso.getString("RTN_CD");
				String RTN_RSN = jso.getString("RTN_RSN");
				ApplicationLog.d(TAG, "RTN_CD : " + RTN_CD + " , RTN_RSN : " + RTN_RSN);

				// 서버로부터 실패 값이 오면 서비스를 종료함.
				if (!"0".equals(RTN_CD)) {
					// The UI is sent to the main page, the service and its notification are
					// stopped, and both SOS settings are cleared; the return skips the area and
					// BLE updates.
					goMainPage();
					stopSelf();
					Log.d("svclog", "stopself1 ");

					stopForeground(true);

					CommonLibUtil.setUserConfigInfomation("KEY_SVC03_SEQ", "", mContext);
					CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "", mContext);
					return;
				}

				// 현재와 전 행정동 ID가 다르면 전 행정동 ID를 업데이트
				if (areaId != null && !areaId.equals(bfAreaId)) {
					// Example: posts from area A and then area B send BF_AREA_ID=A and AREA_ID=B
					// on the second post, after which both hold B.
					bfAreaId = areaId;
				}

				// Advertising does not start in this branch; the next successful post sees
				// isBleOff and calls sendAdv.
				if (btAdapter != null && !btAdapter.isEnabled()) {
					isBleOff = true;
					btAdapter.enable();
				} else {
					// Advertising restarts after Bluetooth was switched on, when it was never
					// started, or when the nearest beacon's manufacturer id changed; a new area
					// code alone does not restart it.
					if (isBleOff) {
						nowBeaconManufacturerId = newBeaconManufacturerId;
						sendAdv(areaId, nowBeaconManufacturerId);
					} else if (advertiser == null) {
						nowBeaconManufacturerId = newBeaconManufacturerId;
						sendAdv(areaId, nowBeaconManufacturerId);
					} else if (nowBeaconManufacturerId != newBeaconManufacturerId) {
						nowBeaconManufacturerId = newBeaconManufacturerId;
						sendAdv(areaId, nowBeaconManufacturerId);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} catch (ProtocolException e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} catch (IOException e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} catch (JSONException e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} catch (Exception e) {
			ApplicationLog.e(TAG, "예외 발생", e);
		} finally {

			// The reader and connection are released on every path, including after the early
			// return.
			if (reader != null) {
				try {
					reader.close();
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
	 * Runs goMain('SOS') in the WebView of the top tracked activity; when no activity is tracked
	 * nothing happens.
	 */
	public void goMainPage() {
		final Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();
		if (ahmTopActivity != null) {
			// sendSOSData calls this from a worker thread, and WebView calls must run on the UI
			// thread.
			ahmTopActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:goMain('SOS');");
				}
			});
		}
	}

	private void stopBleScanner() {
		try {
			// Throws when beaconManager or region is still null; the catch only logs it.
			beaconManager.stopRangingBeaconsInRegion(region);
		} catch (Exception e) {
			ApplicationLog.d(TAG, "예외 발생");
		}

		// advertiser is non-null only if sendAdv ran before.
		if (advertiser != null) {
			advertiser.stopAdvertising(advertiseCallback);
		}
	}

	/**
	 * Advertises a non-connectable frame with the given manufacturer id and the area code as ID3,
	 * replacing any frame already being advertised.
	 */
	private void sendAdv(String nowAreaId, int manufacturerId) {
		if (btAdapter == null) {
			return;
		}

		if (!btAdapter.isEnabled()) {
			return;
		}

		// Reset before the advertiser checks, so a later null advertiser still counts as handled.
		isBleOff = false;

		if (advertiser == null) {
			advertiser = btAdapter.getBluetoothLeAdvertiser();
		} else {
			// A running frame is stopped before the new one starts.
			advertiser.stopAdvertising(advertiseCallback);
		}
		// getBluetoothLeAdvertiser returns null when the device cannot advertise.
		if (advertiser == null) {
			return;
		}

		AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(false).build();

		// The allocation matches 2 prefix + 16 UUID + 2 ID2 + 2 ID3 + 1 power = 23 bytes.
		ByteBuffer buf = ByteBuffer.allocate(23);
		buf.order(ByteOrder.BIG_ENDIAN);
		/** iBeacon 식별자 0x0215 **/
		buf.put(BeaconTestUtil.hexStringToByteArray("0215"));
		/** 16byte: 서비스 UUID (ID1) */
		buf.putLong(beaconLampSafeServiceUUID.getMostSignificantBits());
		buf.putLong(beaconLampSafeServiceUUID.getLeastSignificantBits());
		/** 2byte: ID2 안시미서비스는 "000B" */
		buf.put(BeaconTestUtil.hexStringToByteArray("000B"));

		/** 2byte: ID3 값 행정코드 */
		if (nowAreaId != null && !nowAreaId.isEmpty()) {
			try {
				buf.putShort(Short.valueOf(nowAreaId));
			} catch (Exception e) {
				ApplicationLog.e(TAG, "buffer.putShort :: nowAreaId :: " + nowAreaId, e);
				buf.put(BeaconTestUtil.hexStringToByteArray("000B"));
			}
		} else {
			buf.put(BeaconTestUtil.hexStringToByteArray("000B"));
		}

		/** 1byte: RSSI at 1m */
		buf.put(BeaconTestUtil.hexStringToByteArray("C1"));

		// The manufacturer id goes into the AD field header, not into the 23-byte payload.
		AdvertiseData advertiseData = new AdvertiseData.Builder().addManufacturerData(manufacturerId, buf.array())
				.build();

		ApplicationLog.d(TAG, "advertise data :: " + advertiseData.toString());
		advertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);

		Log.d("svclog", "send " + manufacturerId);
	}

	@Override
	public void onBeaconServiceConnect() {
		ApplicationLog.d(TAG, "============= onBeaconServiceConnect start");

		if (region == null) {
			// Null identifiers match every beacon.
			region = new Region("myRangingUniqueId", null, null, null);
		}

		// The notifier is added only when none is registered, so a repeated connect does not add
		// it twice.
		if (beaconManager.getRangingNotifiers().size() == 0) {
			beaconManager.addRangeNotifier(rangeNotifier);
		}

		try {
			beaconManager.startRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			ApplicationLog.d(TAG, "onBeaconServiceConnect startRangingBeaconsInRegion 예외 발생");
		}
	}
}
