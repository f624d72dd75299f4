/*
 * Startup activity that gates entry to the app. Each time it resumes, it hashes the app's signing
 * certificate, encrypts the hash with a key read from a bundled asset, and posts it to the
 * server's hash-check endpoint. Only a result code of "0" lets the chain continue. The chain then
 * prepares NFC dispatch, reads any tag in the launch intent, runs a rooting check and requests
 * runtime permissions. Granted permissions lead through the overlay and Bluetooth prompts to
 * processAppInit, which starts the common library and push service. The alertDialog field is
 * shared along this chain, so at most one tracked prompt is open and permissionCheck waits while
 * it shows.
 */
package kr.go.tornelin.ansimi.woman;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrerix.android.applogging.WLAppTrackLogging;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.go.tornelin.ansimi.woman.tedpermission.PermissionListener;
import kr.go.tornelin.ansimi.woman.tedpermission.TedPermission;
import kr.go.tornelin.ansimi.woman.util.AES256Cipher;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;
import kr.go.tornelin.ansimi.woman.util.KisaSeed;
import kr.go.tornelin.ansimi.woman.util.Util;
import kr.go.tornelin.ansimi.woman.util.UtilSecurity;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.push.library.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate does no start-up work, so the whole start-up chain runs from onResume and repeats each
 * time the activity comes back to the foreground, for example on returning from a settings screen
 * opened by one of its dialogs.
 */
public class Startup extends Activity {
    private String TAG = "Startup";

    /**
     * Process-wide library handler; its processAppInit is called only at the end of the permission
     * and Bluetooth chain.
     */
    private CommonLibHandler commLibHandle = CommonLibHandler.getInstance();

    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient locationClient;

    /**
     * This field keeps the one tracked AlertDialog.
     */
    AlertDialog alertDialog = null;
    Context context = null;
    /**
     * Set in the hash-check success handler; when it is null there, the device has no NFC and
     * neither the pending intent nor the tag filters are built.
     */
    NfcAdapter nfcAdapter;
    /**
     * Built with the tag filters on each successful hash check, so every resume replaces the
     * previous instance.
     */
    PendingIntent pendingIntent;
    IntentFilter[] writeTagFilters;
    boolean writeMode;
    Tag myTag;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logs only the default locale's country code, for example "KR".
        ApplicationLog.e(TAG, "locale!!!" + Locale.getDefault().getCountry());

        ApplicationLog.d(TAG, "onCreate!!!!");

        super.onCreate(savedInstanceState); // 부모 클래스의 onCreate 메소드를 호출한다.

    }

    /**
     * Picks the adapter through BluetoothManager on API 18 and later and through the static
     * default adapter before that. A device without Bluetooth and one with Bluetooth on both go
     * straight to processAppInit. With Bluetooth off, a prompt appears only when the stored
     * KEY_USE_BEACON_SCAN value is exactly "Y"; any other value also goes straight on.
     */
    private void chkBluetooth() {

        BluetoothAdapter btAdapter = null;
        if (Build.VERSION.SDK_INT > 17) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            btAdapter = bluetoothManager.getAdapter();
        } else {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        ApplicationLog.d("BLT_TAG", "btAdapter : " + btAdapter);
        if (btAdapter == null) {       //블루투스 미지원기기
            processAppInit();
            return;
        }
        if (btAdapter.getState() == BluetoothAdapter.STATE_ON) {       //블루투스 on 이면.
            // 초기실행
            processAppInit();
        } else {
            String useBeacon = CommonLibUtil.getUserConfigInfomation("KEY_USE_BEACON_SCAN", getBaseContext());
            // The null and blank tests keep a missing setting from reaching equals; equals("Y")
            // alone decides the branch.
            if (useBeacon != null && !useBeacon.trim().equals("") && useBeacon.equals("Y")) {

                // Dismisses and drops any earlier tracked dialog first, so the alertDialog field
                // never points at a hidden prompt that permissionCheck would wait on.
                if (alertDialog != null) {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    alertDialog = null;
                }

                // 블루투스가 오프상태
                AlertDialog.Builder builder = new AlertDialog.Builder(Startup.this, R.style.Base_Theme_AppCompat_Dialog_Alert);
                // Not cancelable, so the only ways out are the two buttons. Confirm opens
                // Bluetooth settings without initialising; the chain runs again when the activity
                // resumes. Close initialises at once with Bluetooth still off.
                builder.setCancelable(false);
                builder.setTitle(getResources().getString(R.string.tedpermission_bluetooth_setting_title));
                builder.setMessage(getResources().getString(R.string.tedpermission_bluetooth_setting_msg2));
                builder.setPositiveButton(getResources().getString(R.string.tedpermission_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    }
                })
                        .setNegativeButton(getResources().getString(R.string.tedpermission_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 초기실행
                                processAppInit();
                            }
                        });
                alertDialog = builder.create();
                // 다이얼로그 보여주기
                alertDialog.show();
            } else {
                // 초기실행
                processAppInit();
            }
        }
    }

    // 초기실행
    public void processAppInit() {
        ApplicationLog.d(TAG, "processAppInit");
        // Stores the flag before the library's own init runs, so that init can already read it.
        CommonLibUtil.setVariableToStorage("KEY_IGNORE_PERMISSION_DEVICE", "true", this);

        commLibHandle.processAppInit(this);

        ApplicationLog.d(TAG, "initPushSErver");
        // 푸시 인증.
        PushManager.getInstance().initPushServer(getApplicationContext());
        PushManager.getInstance().initBadgeNo(getApplicationContext(), "0");
        PushManager.getInstance().setDeviceBadgeCount(getApplicationContext(), "0");

        // IS_DEV follows the build's debug flag, so a debug build reports "Y" and a release build
        // reports "N".
        CommonLibUtil.setVariable("IS_EXP", "N");
        if (ApplicationLog.DEBUG) {
            CommonLibUtil.setVariable("IS_DEV", "Y");
        } else {
            CommonLibUtil.setVariable("IS_DEV", "N");
        }

    }

    /**
     * Cancels every notification this app has posted; permissionCheck calls it first on each run.
     */
    public void clearNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * <pre>
     * 단말의 루팅 체크를 수행한다.
     * </pre>
     */
    private boolean devicesRootingCheck() {

        // A new UtilSecurity is made on each call with this activity as its context. A true result
        // makes the hash-check success handler show the blocking rooted-device dialog in place of
        // the permission request.
        UtilSecurity utilSecurity = new UtilSecurity(this);

        // 단말 루팅 체크
        return utilSecurity.devicesRootingCheck();
    }

    @Override
    protected void onResume() {
        ApplicationLog.d(TAG, "onResume!!!!");

        super.onResume();

        // The endpoint path is appended to the base URL as-is, so the base must end with a slash;
        // a base of "X/" gives "X/mapi/hash/check.do".
        String serverUrl = Util.getServerUrl(getIntent());

        // May be null when the package info or the digest cannot be obtained.
        String hkey = getKeyHash(this);

        // post전송 URL
        String postUrl = serverUrl + "mapi/hash/check.do";

        ApplicationLog.d(TAG, "postUrl : " + postUrl);
        ApplicationLog.d(TAG, "hashKey : " + hkey);

        StringBuffer sb = new StringBuffer();
        String secRandomKey = "";

        // Reads the key file from assets line by line. An IOException is only logged, and the
        // cipher below is still initialised with whatever key value remains.
        try {
            // assets의 암호화된 키 파일을 읽는다.
            InputStream in = getAssets().open("sec.in");
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader bufreader = new BufferedReader(isr);
            String line = "";
            while ((line = bufreader.readLine()) != null) {
                sb.append(line);
            }
            bufreader.close();
            // Lines are joined without separators, so the decrypted input is the file content with
            // its line breaks removed.
            byte[] enrypt_sec = sb.toString().getBytes();

            secRandomKey = KisaSeed.decrypt(enrypt_sec);
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생");
        }

        AES256Cipher.getInstance(secRandomKey);

        String hashCd = "";
        try {
            if (hkey == null) throw new NullPointerException("에러");
            // The encrypted hash is URL-encoded as UTF-8 before it is sent. On any listed cipher
            // exception only a log line is written, and the request is still sent with hashCd
            // unchanged.
            hashCd = URLEncoder.encode(AES256Cipher.AES_Encode(hkey), "UTF-8");
        } catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException exception) {
            ApplicationLog.e(TAG, "오류발생");
        }
        ApplicationLog.d(TAG, "onResume!!!!--2");
        // A new client is made on each resume, so every return to the foreground sends a new check
        // request.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("HASH_CD", hashCd);

        ApplicationLog.d(TAG, "###HASH_CD : " + hashCd);

        // The request is asynchronous: onResume returns at once, and everything after this point
        // runs in one of the two callbacks once the server answers.
        client.post(postUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String rtnMsg = new String(responseBody);
                // These defaults remain when the body is not the expected JSON, so a malformed
                // reply ends in the blocking dialog with the network error text.
                String rtnCd = "-1";
                String errMsg = getResources().getString(R.string.network_error);

                ApplicationLog.d(TAG, "onResume!!!!--3 : onSuccess : " + statusCode);

                try {
                    JSONObject rtnMap = new JSONObject(rtnMsg);

                    JSONObject result = rtnMap.getJSONObject("result");

                    // RTN_CD is read before RTN_RSN, so for a body of {"result":{"RTN_CD":"0"}}
                    // the missing reason throws only after rtnCd is already "0", and start-up
                    // continues.
                    rtnCd = result.getString("RTN_CD");
                    errMsg = result.getString("RTN_RSN");
                } catch (JSONException e) {
                    ApplicationLog.e(TAG, "err", e);
                }

                ApplicationLog.d(TAG, "onResume!!!!--4 : rtnCd : " + rtnCd);

                // Any code but "0" (the hash is the app's) stops the start: the reason is shown and
                // confirming closes the activity.
                if (!"0".equals(rtnCd)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Startup.this, R.style.Base_Theme_AppCompat_Dialog_Alert);
                    builder.setTitle(getResources().getString(R.string.noti_title2));
                    builder.setMessage(errMsg);
                    builder.setPositiveButton(getResources().getString(R.string.tedpermission_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                    return;
                }

                // A failure to start web logging, including a missing class, is only logged, and
                // start-up goes on.
                try {
                    stopService(new Intent(getApplicationContext(), Startup.class));
                    WLAppTrackLogging.startLogging(getApplicationContext(), "YOUR_WEBLOG_APP_ID", "http://weblog.example/wlo/Logging");
                } catch (java.lang.ClassNotFoundException cnf) {
                    ApplicationLog.e(TAG, "예외 발생");
                } catch (Exception e) {
                    ApplicationLog.e(TAG, "weblog err : ", e);
                    ApplicationLog.e(TAG, "예외 발생");
                }
                ApplicationLog.d(TAG, "###kgetKeyHash : " + getKeyHash(getApplicationContext()));

                String usrKey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", getBaseContext());
                // When the device has NFC, the current intent is read first, so a tag in the
                // launching intent is handled before any permission prompt.
                nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

                if (nfcAdapter == null) {
                    Toast.makeText(getApplicationContext(),
                            "This device doesn't support NFC.", Toast.LENGTH_LONG).show();
                } else {
                    readFromIntent(getIntent());

                    // The request code comes from the current time cast to int, and CLEAR_TOP with
                    // SINGLE_TOP sends a tag dispatched through this intent back to the running
                    // activity via onNewIntent rather than to a new instance. FLAG_IMMUTABLE is
                    // required for pending intents on API 31 and later.
                    pendingIntent = PendingIntent.getActivity(
                            getApplicationContext(), (int) System.currentTimeMillis(), new Intent(getApplicationContext(), getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);

                    // The only filter accepts the generic tag-discovered action in the default
                    // category.
                    IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                    tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
                    writeTagFilters = new IntentFilter[]{tagDetected};
                }

                // 단말의 루팅 체크
                if (devicesRootingCheck()) {
                    // A rooted device gets a non-cancelable dialog whose only button closes the
                    // activity, so no permission request is made.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Startup.this, R.style.Base_Theme_AppCompat_Dialog_Alert);
                    builder.setTitle(getResources().getString(R.string.noti_title2));

                    builder.setMessage(getResources().getString(R.string.rooted_device));
                    builder.setPositiveButton(getResources().getString(R.string.tedpermission_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setCancelable(false);

                    builder.create();

                    builder.show();
                } else {
                    ApplicationLog.d(TAG, "CheckMarketVersion start");

                    // A private preference file marks the first launch. The flag defaults to
                    // false, and apply writes true in the background, so every later launch takes
                    // the else branch.
                    final String pref_name = "isFirst";
                    final String pref_field = "isFirst";

                    final SharedPreferences pref;
                    pref = getSharedPreferences(pref_name, Activity.MODE_PRIVATE);
                    boolean first = pref.getBoolean(pref_field, false);
                    if (!first) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(pref_field, true);
                        editor.apply();
                        // Both branches call permissionCheck. Only the first launch also shows
                        // this untitled, transparent, full-screen dialog holding an ImageView.
                        final Dialog dialog = new Dialog(Startup.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ImageView imageView = new ImageView(Startup.this);
                        permissionCheck();
                        dialog.addContentView(imageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        dialog.show();
                    } else {
                        permissionCheck();
                    }
                }
                // A launch from NDEF discovery is routed through onNewIntent, which reads the same
                // launch intent again.
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
                    onNewIntent(getIntent());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Startup.this, R.style.Base_Theme_AppCompat_Dialog_Alert);
                builder.setTitle(getResources().getString(R.string.noti_title2));
                builder.setMessage(getResources().getString(R.string.network_error));
                builder.setPositiveButton(getResources().getString(R.string.tedpermission_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setCancelable(false);
                builder.create();

                builder.show();
            }
        });

    }

    //============= 위험권한 체크.
    public void permissionCheck() {

        clearNotification();

        // While a tracked prompt is showing, such as the overlay or Bluetooth dialog, no
        // permission request is started, so two prompts are never stacked.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                return;
            }
        }

        // Built on the application context; the result arrives later in permissionlistener, not as
        // a return value.
        TedPermission.Builder builder = TedPermission.with(getApplicationContext())
                .setPermissionListener(permissionlistener);

        // Camera
        // Mic
        // Storage
        // Location
        // Bluetooth
        if (Build.VERSION.SDK_INT >= 29) {     // 10.0 이상.
            // Only API 33 and up asks for media and notification permissions instead of external
            // storage. API 31–32 asks for storage and the three split Bluetooth permissions. API
            // 30, 29 and anything older ask for the same list with the legacy BLUETOOTH
            // permission. For example, API 32 passes the first three tests, fails the TIRAMISU
            // test and gets the second list.
            if (Build.VERSION.SDK_INT > 29) {  // 11.0 이상
                if (Build.VERSION.SDK_INT > 30) {   // 12.0 이상
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        builder.setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN);
                    } else {
                        builder.setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN
                        );
                    }
                } else {
                    builder.setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH
                    );
                }
            } else {
                builder.setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH
                );
            }
        } else { // 9.0 이하
            builder.setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH
            );
        }

        // Starts the request; the grant or denial arrives later in permissionlistener.
        builder.check();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Receives the permission result. Any denied permission closes the activity. A full grant
     * continues to the overlay check and then to chkBluetooth.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (Build.VERSION.SDK_INT >= 29) {     // 10.0 이상.
                // On API 29 and up, a missing overlay permission stops the chain at a dialog with
                // no way out except the settings button. The chain resumes only when onResume runs
                // again after the user returns from settings.
                if (Settings.canDrawOverlays(Startup.this) == false) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Startup.this, R.style.Base_Theme_AppCompat_Dialog_Alert);
                    builder.setTitle(getResources().getString(R.string.tedpermission_setting_title));
                    builder.setMessage(getResources().getString(R.string.tedpermission_draw_over));
                    builder.setCancelable(false);

                    builder.setPositiveButton(getResources().getString(R.string.tedpermission_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION).setData(Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    });
                    // Stored in the shared field, so a permissionCheck started while this dialog
                    // is open returns without requesting anything.
                    alertDialog = builder.create();
                    alertDialog.show();

                } else {
                    chkBluetooth();
                }

            } else {
                chkBluetooth();
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {
            finish();
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent is not replaced here, so later getIntent calls in this activity still return
        // the launching intent.
        readFromIntent(intent);
    }

    private void readFromIntent(Intent intent) {
        // Acts only on the three NFC discovery actions. A tag or tech intent that carries no NDEF
        // messages leaves msgs null, and buildTagViews then returns at once.
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            buildTagViews(msgs);
        }
    }

    private void buildTagViews(NdefMessage[] msgs) {
        // The first payload byte is the NFC Text record status byte: bit 7 chooses UTF-16 over
        // UTF-8, and the low six bits give the language code length, which is skipped along with
        // the status byte. For payload 0x02 'e' 'n' 'H' 'i', the encoding is UTF-8, the length is
        // 2, and the text is read from offset 3 for 5−2−1=2 bytes, giving "Hi".
        if (msgs == null || msgs.length == 0) return;
        String text = "";
        // Only the first record of the first message is read; a record without payload (an empty
        // record) is no tag text.
        byte[] payload = msgs[0].getRecords()[0].getPayload();
        if (payload.length == 0) return;
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
        int languageCodeLength = payload[0] & 0x3F; // Get the Language Code length

        try {
            text = new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
        } catch (UnsupportedEncodingException e) {
            ApplicationLog.e("NFC_TAG", "예외 발생");
        } catch (Exception e) {
            ApplicationLog.e("NFC_TAG", "예외 발생");
            // A status byte claiming more language bytes than the payload holds makes the range
            // invalid. For [0x05,'a'] the offset is 6 and the length −4, so the whole payload,
            // status byte included, is decoded with the default charset instead.
            text = new String(payload);
        }

        ApplicationLog.d("NFC_TAG", "Startup buildTagViews text : " + text);

        // A tag is acted on only when no SOS is active. That requires KEY_IS_SOS to be null, "N"
        // or empty, and KEY_SVC03_SEQ to be null, "N", empty or "0".
        String isSOS = CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", getBaseContext());
        ApplicationLog.d("NFC_TAG", "isSOS : " + isSOS);
        if (isSOS == null || isSOS.equals("N") || isSOS.equals("")) {

            String sosSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC03_SEQ", getBaseContext());
            ApplicationLog.d("NFC_TAG", "sosSeq : " + sosSeq);
            if (sosSeq == null || sosSeq.equals("N") || sosSeq.equals("") || sosSeq.equals("0")) {

                String isRegNfc = CommonLibUtil.getUserConfigInfomation("KEY_IS_REG_NFC", getBaseContext());
                ApplicationLog.d("NFC_TAG", "isRegNfc : " + isRegNfc);

                // The test reduces to "stored value is not Y". Once KEY_IS_REG_NFC is "Y", later
                // tags change nothing here.
                if (isRegNfc == null || (isRegNfc != null && !isRegNfc.equals("Y"))) {
                    String nfcTagId = CommonLibUtil.getUserConfigInfomation("KEY_NFC_TAG_ID", getBaseContext());

                    // A tag whose text matches the stored tag id raises an SOS flagged "NFC". Any
                    // other text marks a tag as registered and stores that text as the identified
                    // tag id.
                    if (text.equals(nfcTagId)) {
                        //sos
                        CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "NFC", getBaseContext());
                    } else {
                        CommonLibUtil.setUserConfigInfomation("KEY_IS_REG_NFC", "Y", getBaseContext());
                        CommonLibUtil.setUserConfigInfomation("KEY_IDENT_NFC_TAG_ID", text, getBaseContext());
                    }
                }
            }
        }
    }

    public void showMsg(NdefMessage mMessage) {
        // Builds one string with a numbered header for each record and shows it in a single long
        // toast after the loop.
        NdefRecord[] recs = mMessage.getRecords();
        String result = "";
        String text = "";
        for (int i = 0; i < recs.length; i++) {
            NdefRecord record = recs[i];
            byte[] payload = record.getPayload();
            final String strId = byteDecoding(record.getId());

            ApplicationLog.d(TAG, "id : " + strId);

            if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                text = "Text: " + byteDecoding(payload);
            } else if (Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                text = "URI: " + new String(payload, 0, payload.length);
            }

            result = result + "\n\nNdefRecord[" + i + "]:\n" + text;
        }
        Toast.makeText(Startup.this, result, Toast.LENGTH_LONG).show();
    }

    /**
     * Decodes an NFC Text record payload. Returns "" for an empty payload (a record without an id)
     * or when decoding fails inside the try.
     */
    public String byteDecoding(byte[] payload) {
        String text = "";
        if (payload.length == 0) return text;
        // Same status-byte decoding as buildTagViews but without the raw fallback. For a status
        // byte of 0x82, bit 7 is set, so the remainder after two language bytes is read as UTF-16.
        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
        int languageCodeLength = payload[0] & 0x3F; // Get the Language Code length

        try {
            text = new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
        } catch (UnsupportedEncodingException e) {
            ApplicationLog.e(TAG, "예외 발생");
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생");
        }

        return text;
    }

    //=================== GPS 정보 ====================================================================

    private boolean chkGpsService() {
        // Reads the location service through the context field rather than through the activity
        // itself.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Both the GPS and the network provider must be on. If either one is off, the prompt is
        // shown, and its "NO" button closes the activity.
        if (gps_enabled == false || network_enabled == false) {

            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }

            // GPS 설정화면으로 이동
            AlertDialog.Builder builder = new AlertDialog.Builder(Startup.this, R.style.Base_Theme_AppCompat_Dialog_Alert);
            builder.setTitle(getResources().getString(R.string.tedpermission_location_service_setting_title));
            builder.setMessage(getResources().getString(R.string.tedpermission_location_service_setting_msg));
            builder.setPositiveButton(getResources().getString(R.string.tedpermission_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                }
            })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alertDialog = builder.create();

            // 다이얼로그 보여주기
            alertDialog.show();

            // False means the prompt is showing; the method itself never waits for the user's
            // choice.
            return false;
        }

        return true;
    }

    //=================== DEVICE 정보 ====================================================================
    public String getKeyHash(final Context context) {
        // The package name is always this activity's own; the context argument only supplies the
        // PackageManager.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            ApplicationLog.e(TAG, "예외 발생");
        }
        if (packageInfo == null)
            return null;

        // Returns on the first signature whose digest succeeds, so with several signers only the
        // first one counts; a later signer is used only when the digest algorithm is missing.
        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // SHA gives a 20-byte digest, and Base64 without wrapping turns it into one
                // 28-character line (7 groups of 4, with one padding '=').
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                ApplicationLog.e(TAG, "Unable to get MessageDigest. signature=" + signature, e);
            }
        }
        return null;
    }
}
