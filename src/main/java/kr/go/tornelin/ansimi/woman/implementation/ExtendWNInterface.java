/*
 * Serves as the native side of a web page shown in a WebView: public methods answer with strings
 * (often "true"/"false" or JSON) or hand the request to the topmost BaseActivity for SOS, phone,
 * camera, location and taxi actions. Fields such as callerObject, webView, commHandle and
 * progressDialog are not declared here, so they come from InterfaceJavascript, and the three
 * indicator methods share progressDialog as their only state. writeFile stores page-supplied text
 * in a private app directory and reports through callJsCallback, which on success reloads area and
 * zone data before calling the named JavaScript function. getHash turns the signing-certificate
 * digest from getKeyHash into an encrypted, URL-encoded string.
 */
package kr.go.tornelin.ansimi.woman.implementation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import kr.go.tornelin.ansimi.woman.BaseActivity;
import kr.go.tornelin.ansimi.woman.util.AES256Cipher;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

public class ExtendWNInterface extends InterfaceJavascript {
    /**
     * getClass() is the runtime class, so a subclass logs under its own simple name.
     */
    final String TAG = getClass().getSimpleName();

    public ExtendWNInterface(AbstractActivity caller, WebView webview) {
        super(caller, webview);
    }

    /**
     * 테스트 함수
     */
    public String exWNTestReturnString(String value) {
        return "I received [" + value + "]";
    }

    /**
     * 가속도 센서를 지원하는지 테스트
     */
    public String exWNIsSupportedSensor() {
        // The sensor service is taken from the hosting activity; the answer is a string rather
        // than a boolean so the page gets "true" or "false" text.
        SensorManager sensorMgr = (SensorManager) getCallerObject().getSystemService(AbstractActivity.SENSOR_SERVICE);
        List<Sensor> sensors =
                sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // An empty list and a null list both end in "false"; only a list with at least one
        // accelerometer gives "true".
        if (sensors == null) {
            return "false";
        }
        ApplicationLog.d(TAG, "sensors.size : " + sensors.size());
        for (Sensor s : sensors) {
            ApplicationLog.d(TAG, "sensor : " + s.getType());
        }
        if (sensors.size() > 0) {
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * 여기서 부터 아래까지는 상속된 부모를 오버라이드 해 놓은 것입니다.
     */
    @Override
    public int extendShouldOverrideUrlLoading(WebView view, String url) {
        Log.d("EWI", url);
        // Only intent: URLs are handled; it returns 1 after it opens an activity or loads a
        // fallback page, and every other case, including non-intent URLs and parse failures, falls
        // through to -1.
        if (url.startsWith("intent:")) {  // 'intent:'로 시작하는 url을 처리하기 위함
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // As a browser does: a page names no component, only what a link may open.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the explicit component and selector leaves only the action, data and
                // categories to choose the target, together with CATEGORY_BROWSABLE added above.
                intent.setComponent(null);
                intent.setSelector(null);
                if (intent.resolveActivity(callerObject.getPackageManager()) != null) {
                    callerObject.startActivity(intent);
                    return 1;
                }
                else {
                    // When no installed app matches, the page's browser_fallback_url extra is
                    // loaded in the same WebView; with no such extra the method returns -1.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        view.loadUrl(fallbackUrl);
                        return 1;
                    }
                }
            } catch (Exception e) {
                Log.d("E", "INVALID INTENT REQUEST", e);
            }
        }
        return -1;
    }

    @Override
    public void onExtendPageStarted(WebView view, String url, Bitmap favicon) {
        ApplicationLog.i("", ">>> 여기는 ExtendWNInterface onPageStarted입니다!!!");
    }

    @Override
    public void onExtendPageFinished(WebView view, String url) {
        ApplicationLog.i("", ">>> 여기는 ExtendWNInterface onPageFinished!!!");
    }

    @Override
    public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent data) {
        ApplicationLog.i("", ">>> 여기는 ExtendWNInterface onExtendActivityResult!!!" +
                "  requestCode => [ " + requestCode + " ], resultCode => [ " + resultCode + " ]");
    }

    /**
     * 프로그래스바를 걸어주는 함수
     *
     * @param msg 보여줄 메시지
     */
    @Override
    public void exShowIndicator(String msg) {
        // The literal text "null" is treated like a missing message, since a page can pass it when
        // its value is null.
        if (msg == null || "null".equals(msg)) {
            msg = "";
        }

        // A dialog is built only when none is live, so a second call keeps the first dialog and
        // its message until exHideIndicator clears the field.
        if (progressDialog == null) {

            ApplicationLog.d("exShowIndicator", progressDialog == null ? "null is true" : "null is false");

            // The last two arguments make the dialog indeterminate and not cancelable, so only
            // exHideIndicator removes it.
            progressDialog = ProgressDialog.show(getCallerObject(), "", msg, true, false);

            // A blank message swaps the whole content for a layout found by resource name, in
            // place of the standard spinner-and-text view.
            if (msg.trim().equals("")) {
                progressDialog.setContentView(
                        Utils
                                .getDynamicID(commHandle.getApplicationContext(), "layout", "addon_net_progressnetworkdialoglayout"));
            }

            // A transparent background without FLAG_DIM_BEHIND leaves the page visible around the
            // indicator.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.getWindow()
                    .clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            progressDialog.show();

        }
    }


    // 프로그래스바가 떠있는지 확인
    @Override
    public String exIsLiveIndicator() {
        // Liveness is judged only by the field being set, which exShowIndicator sets and
        // exHideIndicator clears.
        if (progressDialog != null) {
            return "true";
        } else {
            return "false";
        }
    }

    // 프로그래스바 해제
    @Override
    public void exHideIndicator() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field is what lets the next exShowIndicator call build a new dialog.
            progressDialog = null;
        }
    }

    /**
     * SOS 호출
     */
    public void callSOS() {
        // The topmost activity from ActivityHistoryManager is cast to BaseActivity; this and the
        // other delegating methods throw ClassCastException if the top activity is another type.
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.sosAlert();
    }

    /**
     * Call
     */
    public void Call(String call) {
        ApplicationLog.d("ExtendWNInterface", "Call : " + call);
        // Only when the stored auto-call setting is null, empty or "0" is the dialer opened; any
        // other value makes this method do nothing beyond logging.
        String autoCall = CommonLibUtil.getUserConfigInfomation("KEY_SOS_AUTO_CALL", callerObject);

        ApplicationLog.d(TAG, "autoCall : " + autoCall);
        if (autoCall == null || autoCall.equals("") || autoCall.equals("0")) {
            // ACTION_DIAL opens the dialer with the number filled in and places no call;
            // Uri.fromParts encodes the number, so "112" becomes the URI tel:112.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", call, null));
            callerObject.startActivity(intent);
        }
    }

    /**
     * 통화 , 긴급신고112 호출
     */
    public void callPhone(String phoneNum) {
        ApplicationLog.d("ExtendWNInterface", "callPhone : " + phoneNum);
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.callPhone(phoneNum);
    }

    /**
     * Call Camera
     */
    public void callCamera() {
        ApplicationLog.d("ExtendWNInterface", "callCamera!!!!");
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.callCamera();
    }

    /**
     * delete safelib Files
     */
    public void deleteSafelibFile() {
        ApplicationLog.d("ExtendWNInterface", "deleteSafelibFile!!!!");
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.deleteSafelibFile();
    }

    /**
     * clear all User Notification
     */
    public void clearAllNotification() {
        ApplicationLog.d("ExtendWNInterface", "clearAllNotification!!!!");
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.clearNotification();
    }


    /**
     * Location Search
     */
    public String searchArea(String longiText, String latiText) {
        ApplicationLog.d(TAG, "searchArea longi : " + longiText + ", lati : " + latiText);
        String result = "";

        // Coordinates come as text; Double.parseDouble throws NumberFormatException for text like
        // "abc" and NullPointerException for null, and neither is caught here.
        double longi = Double.parseDouble(longiText);
        double lati = Double.parseDouble(latiText);

        // Unlike the delegating methods, this uses the activity that owns this interface, not the
        // topmost one.
        BaseActivity baseActivity = (BaseActivity) callerObject;
        Map areaResult = baseActivity.getAreaSearch().searchByPoint(longi, lati);
        ApplicationLog.d(TAG, "result : " + areaResult);

        // A null result returns an empty string; otherwise the whole map is serialized by Gson,
        // e.g. a map with code, area1 and area2 becomes {"code":...,"area1":...,"area2":...}.
        if (areaResult != null) {
            String strResult = "Result = " + (String) areaResult.get("code") + " " + (String) areaResult.get("area1") + " " + (String) areaResult.get("area2");
            ApplicationLog.d(TAG, strResult);

            Gson gson = new Gson();
            result = gson.toJson(areaResult);
        }

        ApplicationLog.d(TAG, "json : " + result);
        return result;
    }

    /**
     * Location Zone
     */
    public String searchZone(String longiText, String latiText) {
        String result = "";

        double longi = Double.parseDouble(longiText);
        double lati = Double.parseDouble(latiText);

        BaseActivity baseActivity = (BaseActivity) callerObject;
        // Same flow as searchArea, but against the zone index, whose map carries id, grade and
        // area keys.
        Map areaResult = baseActivity.getZoneSearch().searchByPoint(longi, lati);

        if (areaResult != null) {
            String strResult = "Result = " + (String) areaResult.get("id") + " " + (String) areaResult.get("grade") + " " + (String) areaResult.get("area");
            ApplicationLog.d(TAG, strResult);

            Gson gson = new Gson();
            result = gson.toJson(areaResult);
        }

        return result;
    }


    /**
     * Start Location Service
     *
     * @param sosKey
     */
    public void startLocService(String sosKey) {
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.startLocService(sosKey);
    }

    /**
     * Stop SOS Alert
     */
    public void stopSosAlert() {
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.stopSosAlert();
    }


    /**
     * Stop SOS Service
     */
    public void stopSosService() {
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.stopSosService();
    }

    /**
     * Stop Service
     */
    public void stopLocationService() {
        ApplicationLog.d("ExtendWNInterface", "stopLocationService!!!!");
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.stopLocationService();
    }


    /**
     * Stop Effect
     */
    public void stopEffect() {
        ApplicationLog.d(TAG, "stopEffect");
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        // Calls the same stopSosAlert as stopSosAlert, so both bridge names stop the alert.
        baseActivity.stopSosAlert();
    }


    /**
     * 웹에서 받은 내용을 앱 내부 파일로 저장하고 결과를 콜백으로 알림
     *
     * @param content 저장할 내용
     */
    public void writeFile(String content, String createFileName, String callBack) {
        ApplicationLog.d(TAG, "writeFile : " + content);

        Writer writer = null;
        try {
            // getDir creates the directory if needed, and MODE_PRIVATE keeps it readable only by
            // this app.
            File folder = callerObject.getDir("ansim_data", AbstractActivity.MODE_PRIVATE);

            File file = new File(folder, createFileName);
            // Comparing canonical paths stops names that resolve outside the folder; for example
            // "../x" resolves to a sibling of ansim_data, fails the prefix test and reaches the
            // callback as a save failure.
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + createFileName);
            }
            // 같은 파일명의 파일이 있을 때
            if (file.exists()) {
                ApplicationLog.d(TAG, "파일존재 : " + file.getAbsolutePath());
                // The existing file is removed so the new content replaces it entirely rather than
                // being appended or overlaid.
                file.delete();
                file = new File(folder, createFileName);
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            writer = new OutputStreamWriter(fos, "UTF-8");
            writer.write(content);
            // The file is complete before the callback reloads it.
            writer.flush();
            // 콜백
            callJsCallback(callBack, "OK");

        } catch (FileNotFoundException e) {
            ApplicationLog.e(TAG, "예외 발생", e);
            callJsCallback(callBack, "파일저장 실패");
        } catch (UnsupportedEncodingException e) {
            ApplicationLog.e(TAG, "예외 발생", e);
            callJsCallback(callBack, "파일저장 실패");
        } catch (IOException e) {
            // Every failure path sends the same failure text, so the page cannot tell which step
            // failed.
            ApplicationLog.e(TAG, "예외 발생");
            callJsCallback(callBack, "파일저장 실패");
        } catch (Exception e) {
            ApplicationLog.e(TAG, "예외 발생");
            callJsCallback(callBack, "파일저장 실패");
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException ie) {
                ApplicationLog.e(TAG, "예외 발생");
            }
        }

    }

    public void callJsCallback(final String callBack, final String result) {
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only "OK" triggers reloading area and zone data, since the saved file may be
                // what those loaders read.
                if ("OK".equals(result)) {
                    BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
                    baseActivity.loadAreaData();
                    baseActivity.loadZoneData();
                }

                // With callBack "onSaved" and result "OK" this loads javascript:onSaved('OK'); on
                // the WebView, run on the UI thread as WebView calls require.
                webView.loadUrl(String.format("javascript:%s('%s');", callBack, result));
            }
        });
    }

    public String getHash() throws Exception {
        String hashKey = getKeyHash(getCallerObject());
        // Without a signing digest there is nothing to encrypt, so it fails at once instead of
        // passing null to the cipher.
        if (hashKey == null)
            throw new NullPointerException("에러");

        InputStream inputStream = null;
        InputStreamReader inputStrmReader = null;
        BufferedReader buffredReader = null;
        StringBuffer key = new StringBuffer();
        String sKey;
        try {
            inputStream = getCallerObject().getAssets().open("sec.in");
            inputStrmReader = new InputStreamReader(inputStream);
            buffredReader = new BufferedReader(inputStrmReader);

            String responseLine;
            // Lines are joined with no separator, so a key split over several lines is read as one
            // string.
            while ((responseLine = buffredReader.readLine()) != null) {
                key.append(responseLine);
            }
            sKey = key.toString();
        } catch (IOException e) {
            ApplicationLog.e(TAG, "예외 발생");
            sKey = "";
        } finally {
            // Closing the BufferedReader also closes the reader and stream it wraps.
            if (buffredReader != null) buffredReader.close();
        }

        // KEY Instance
        AES256Cipher.getInstance(sKey);
        String enhash = AES256Cipher.AES_Encode(hashKey);
        // URL encoding makes the encrypted text safe to place in a query string, e.g. '+' becomes
        // %2B.
        String rtnUild = URLEncoder.encode(enhash, "UTF-8");
        return rtnUild;
    }

    public String getKeyHash(final Context context) {
        PackageInfo packageInfo;
        try {
            // GET_SIGNATURES asks the package manager to include the app's signing certificates in
            // the PackageInfo.
            packageInfo = context.getPackageManager().getPackageInfo(getCallerObject().getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            ApplicationLog.e(TAG, "예외 발생");
            packageInfo = null;
        }
        if (packageInfo == null)
            return null;
        // Returns on the first signature it can digest; later signatures are tried only if the
        // digest algorithm is unavailable.
        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // A SHA-1 digest is 20 bytes, which Base64 encodes as 28 characters; NO_WRAP keeps
                // a line break out of the result.
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG, "Unable to get MessageDigest. signature=" + signature, e);
            }
        }
        return null;

    }

    public void callTaxi() {
        ApplicationLog.d("ExtendWNInterface", "Call Taxi");
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.callTaxi();
    }

    public void exitTaxi() {
        ApplicationLog.d("ExtendWNInterface", "Call Taxi");
        BaseActivity baseActivity = (BaseActivity) ActivityHistoryManager.getInstance().getTopActivity();
        baseActivity.exitTaxi();
    }

    /**
     * 키패드 컨트롤
     *
     * @param view  webview
     * @param event event
     */
    @Override
    public boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Returning false leaves every key event to the default handling.
        return false;
    }

    public void wnCBSecurityKeyboard(Intent data) {
    }
}
