/*
 * Holds one process-wide SessionState, created lazily through a holder class. It keeps session
 * flags, app and device information, timing, user info, excluded activities and secret views that
 * mask touches. init fills device and app fields and the cache script file paths. setScriptRunning
 * reads webScriptFile, so init must have run before it. Timing starts from resetStartTime, which
 * anchors both getElapsedTime and getActionTime. Most methods catch their own exceptions and
 * report them through ErrorReporter instead of throwing.
 */
package io.draveza.service.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import io.draveza.service.UserInfo;
import io.draveza.service.main.debug.DebugManager;
import io.draveza.service.main.event.TouchEvent;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.transfer.Tracker;
import io.draveza.service.main.util.DeviceState;
import io.draveza.service.main.util.ErrorReporter;
import io.draveza.service.main.util.SessionInfoStore;
import io.draveza.service.main.util.ViewTreeWalker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 세션 상태에 관한 정보를 공통적으로 접근할 수 있도록 만든 싱글턴 클래스.
 */
public class SessionState {
    /**
     * These event names label logEvent calls. logEvent compares the event against
     * screenChangeEvent. They are public and not final, so any code can reassign them.
     */
    public static String screenChangeEvent = "SCREEN_CHANGE";
    public static String objectTouchEvent = "OBJECT_TOUCH";
    public static String screenCaptureEvent = "SCREEN_CAPTURE";
    public static String screenImgEvent = "SCREEN_IMG";
    public static String networkEvent = "NETWORK";
    public static String sessionEvent = "SESSION";
    public static String autoTrackerEvent = "AUTO_TRACKER";
    public static String scrollScreenEvent = "SCROLL_SCREEN";
    public static String scriptLogEvent = "SCRIPT_LOG";
    public static String webLogEvent = "WEB_LOG";
    /**
     * logEvent matches quitLabel against the message, not the event name.
     */
    public static String backgroundLabel = "Background";
    public static String quitLabel = "Quit";

    /**
     * Each format takes one integer through %d.
     */
    public static String sessionSendFormat = "Session data send (%d)";
    public static String sessionOpenedMessage = "Session open succeeded";
    public static String startFormat = "Start (%d)";
    public static String sendSucceededMessage = "Succeeded to send";
    public static String sendFailedMessage = "Failed to send";
    public static String findDrawerLayoutMessage = "Find drawer layout";

    /**
     * The base that getElapsedTime and getActionTime subtract from SystemClock.elapsedRealtime, so
     * it must be a value on that clock to give meaningful durations.
     */
    private long startTime;
    /**
     * The last value getActionTime returned, relative to startTime. Each later call returns at
     * least one more than this.
     */
    private long lastActionTime;
    /**
     * 0 means unset: loadDeviceInfo replaces it with 10 but keeps any nonzero level set
     * beforehand.
     */
    public int logLevel = 0;

    private Tracker tracker;

    private boolean recordingEnabled = false;
    private boolean serviceEnabled = false;
    private boolean debugMode = false;
    /**
     * Bits are accumulated by addFlag with bitwise OR; adding the same flag twice changes nothing.
     */
    private int flags = 0;
    private boolean screenCapture = false;
    private boolean scriptRunning = false;
    private boolean backgrounded = false;
    /**
     * While true, getDeviceId creates and stores a new id on every call.
     */
    private boolean refreshDeviceId = false;
    /**
     * Set by markQuit and cleared again by loadDeviceInfo.
     */
    private boolean quit = false;
    public String timeZoneId;
    public String timeZoneOffset;

    private String deviceId;

    public String versionName;
    public Integer versionCode;
    public String osVersion;
    public String packageName;
    public String locale;
    public String deviceModel;
    public String deviceName;
    public String boardName;
    public IDravezaAPI dravezaApi;
    /**
     * 현재 단말 정보
     */
    public int screenWidth; // 화면 폭
    public int screenHeight; // 화면 높이
    public int dpi; // (Major) DPI
    /**
     * -1 marks "not read yet" here and in the battery, memory and CPU fields that follow;
     * loadDeviceInfo and collectBatteryAndMemoryInfo overwrite them.
     */
    public float density = -1;
    public int orientation;
    public long batteryLevel = -1;
    public boolean charging = false;
    public long availableMemory = -1;
    public long totalMemory = -1;
    public int cpuCount = -1;
    public int runningProcessCount = -1;
    public String phoneNumber;
    public String simCountryCode;


    /**
     * True only when loadDeviceInfo reaches its last step. An exception partway leaves it false,
     * although the fields set before the failure keep their values.
     */
    boolean initialized = false;

    /**
     * Membership is by object identity, both in addSecretView and isSecretView.
     */
    private List<View> secretViews;
    /**
     * Looked up by exact Class equality, so a subclass of an excluded activity is not excluded.
     */
    private HashSet<Class> excludedActivities;
    public DisplayMetrics displayMetrics;

    private UserInfo userInfo;

    private File htmlScriptFile;

    private File webScriptFile;

    private File appIconFile;

    private SessionState() {

    }

    /**
     * Runs in one try, so the first failure stops all later assignments and is reported as
     * "fetchInfo2". loadPhoneNumber goes through getInstance, which returns this same singleton.
     */
    private void loadDeviceInfo(Context context) {


        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.versionName = packageInfo.versionName;
            this.versionCode = packageInfo.versionCode;
            this.packageName = context.getPackageName();
            this.osVersion = Build.VERSION.RELEASE;
            this.deviceId = DeviceState.getDeviceId(context);
            this.locale = Locale.getDefault().toString();
            this.deviceModel = Build.BRAND + " " + Build.MODEL;
            this.deviceName = Build.DEVICE;
            this.boardName = Build.BOARD;
            getInstance().loadPhoneNumber(context);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            TimeZone tz = Calendar.getInstance().getTimeZone();
            this.timeZoneId = tz.getID();
            this.timeZoneOffset = DeviceState.formatTimeZoneOffset(tz.getRawOffset());
            if (this.logLevel == 0) {
                this.logLevel = 10;
            }

            this.density = context.getResources().getDisplayMetrics().density;

            this.displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            // If the size lookup throws or returns null, the size falls back to 0x0, which makes
            // isTablet return false.
            Point screenSize;
            try {
                if (Build.VERSION.SDK_INT >= 13) {
                    screenSize = DeviceState.getDisplaySize(display);
                } else {
                    screenSize = DeviceState.getLegacyDisplaySize(display);
                }
            } catch (Exception e) {
                ErrorReporter.reportException("fetchInfo", e);
                screenSize = new Point();
            }
            if (screenSize == null) {
                screenSize = new Point();
            }
            this.screenWidth = screenSize.x;
            this.screenHeight = screenSize.y;
            // DPI derived from density on a 160 baseline, for example density 2.75 gives (int)(160
            // × 2.75) = 440.
            this.dpi = (int) (160 * displayMetrics.density);

            this.orientation = context.getResources().getConfiguration().orientation;
            this.tracker = SessionInfoStore.getInstance().getTracker();
            // The cache script files are only given paths here; setScriptRunning later checks
            // whether webScriptFile exists.
            htmlScriptFile = new File(context.getCacheDir(), "/io.draveza.cache/v1160/html2canvas.js");
            webScriptFile = new File(context.getCacheDir(), "/io.draveza.cache/v1160/webview_script.js");
            quit = false;
            initialized = true;
        } catch (Exception e) {
            ErrorReporter.reportException("fetchInfo2", e);
        }
    }


    public void addFlag(int flag) {
        this.flags = this.flags | flag;
    }

    /**
     * Clearing lastActionTime makes the next getActionTime return at least 1 measured from the new
     * start.
     */
    public void resetStartTime(long offset) {
        startTime = offset;
        lastActionTime = 0;
    }

    /**
     * 어플리케이션 정보를 읽어 채우는 함수.
     */
    public void init(Context context) {
        loadDeviceInfo(context);
    }

    public static SessionState getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * After writing, the bitmap is recycled, so the caller must not use it afterwards. If compress
     * throws, the recycle step is skipped. The path kept in appIconFile is what getAppIconFile and
     * deleteAppIcon use.
     */
    public void saveAppIcon(Bitmap appIcon) {
        try {
            appIconFile = new File(io.draveza.service.main.debug.FileStorage.getInstance().getDirectory(), "AppIcon.JPG");
            try (OutputStream out = new FileOutputStream(appIconFile)) {
                appIcon.compress(Bitmap.CompressFormat.PNG, 20, out);
            }
            appIcon.recycle();
        } catch (Exception e) {
            ErrorReporter.reportException("saveAppIcon", e);
        }
    }

    /**
     * Creates the list on first use and ignores a view that is already stored (same instance).
     */
    public void addSecretView(View v) {
        try {
            if (secretViews == null) {
                secretViews = new ArrayList<>();
            }
            if (!secretViews.isEmpty()) {
                for (int i = 0; i < secretViews.size(); i++) {
                    if (secretViews.get(i) == v) {
                        return;
                    }
                }
            }
            secretViews.add(v);
        } catch (Exception e) {
            ErrorReporter.reportException("addSecretView", e);
        }
    }

    /**
     * Normalizes before storing: a negative age becomes -1, and any gender other than 1 or 2
     * becomes -1, so gender 0 or 3 is stored as -1. A null argument fails at getAge and is
     * reported, and nothing is stored.
     */
    public void saveUserInfo(UserInfo userInfo) {

        try {
            if (userInfo.getAge() < 0) {
                userInfo.setAge(-1);
            }
            final int gender = userInfo.getGender();
            if (gender < 1 || gender > 2) {
                userInfo.setGender(-1);
            }
            this.userInfo = userInfo;
            SessionInfoStore.getInstance().saveUserInfo(this.userInfo);
        } catch (Exception e) {
            ErrorReporter.reportException("saveUserInfo", e);
        }
    }

    /**
     * Does nothing unless debug mode is on. With a dev API key, a screen-change event also
     * refreshes the debug status, and a message equal to quitLabel hides the debug screen.
     */
    public void logEvent(String event, String message) {
        if (debugMode) {
            Log.d("DravezaLog", event + " => " + message);
            if (isDevKey()) {
                if (event.equals(screenChangeEvent)) {
                    DebugManager.getInstance().updateDebugStatus();
                } else if (quitLabel.equals(message)) {
                    DebugManager.getInstance().hideDebugScreen();
                }
            }
        }
    }

    /**
     * Replaces the whole set with a copy of the argument. Null leaves the previous set in place.
     */
    public void setExcludeActivities(Collection<Class<? extends Activity>> excludeActivities) {
        if (excludeActivities != null) {
            try {
                this.excludedActivities = new HashSet<>(excludeActivities.size());
                this.excludedActivities.addAll(excludeActivities);
            } catch (Exception e) {
                ErrorReporter.reportException("setExcludeActivities", e);
            }
        }
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Tests the touch point against each secret view in insertion order and returns true on the
     * first hit. No secret views, or any failure, gives false.
     */
    public boolean isInSecretSpaceEvent(TouchEvent touchEvent) {
        //만일 특정 좌표가 내부에 해당될 때
        try {
            if (this.secretViews != null && !this.secretViews.isEmpty()) {
                for (int i = 0; i < this.secretViews.size(); i++) {
                    boolean secretFlag = DeviceState.isInsideView(
                            touchEvent.getX(), touchEvent.getY(), this.secretViews.get(i)
                    );
                    if (secretFlag) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("isSecretSpace2", e);
        }
        return false;
    }

    public boolean isExcludedActivity(Class activityClass) {
        try {
            if (this.excludedActivities != null) {
                return this.excludedActivities.contains(activityClass);
            }
        } catch (Exception e) {
            ErrorReporter.reportException("isExceptActivity", e);
        }
        return false;
    }

    /**
     * Reads the number only when the manifest meta-data flag dravezaWithPhonenumber is true. An
     * empty or missing number leaves both fields unchanged, and any failure sets phoneNumber to an
     * empty string.
     */
    public void loadPhoneNumber(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // The cast throws if the meta-data value is not a Boolean, and a missing metaData
            // bundle throws too. Either way the catch sets phoneNumber to an empty string.
            Boolean dravezaWithPhonenumber = (Boolean) bundle.get("dravezaWithPhonenumber");
            if (dravezaWithPhonenumber != null && dravezaWithPhonenumber == true) {
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String number = telManager.getLine1Number();
                if (number == null || number.equals("")) {
                    return;
                }
                String countryCode = telManager.getSimCountryIso();
                // Any ISO code that is not exactly two letters long becomes "__"; a valid one is
                // upper-cased, so "us" becomes "US".
                if (countryCode == null || countryCode.length() != 2) {
                    countryCode = "__";
                } else {
                    countryCode = countryCode.toUpperCase();
                }
                this.phoneNumber = number;
                this.simCountryCode = countryCode;
            }
        } catch (Exception e) {
            this.phoneNumber = "";
        }
    }

    public void setRecording(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public boolean isQuit() {
        return quit;
    }

    /**
     * The target counts as secret if it is a secret view itself, or if the walker reaches it
     * inside a secret ViewGroup. The list only marks a match, since the anonymous visitor cannot
     * assign a local variable, and the loop condition stops at the first match.
     */
    public boolean isSecretView(View target) {
        try {
            final List<String> names = new ArrayList<>();
            if (secretViews != null && !secretViews.isEmpty()) {
                for (int i = 0; i < secretViews.size() && names.isEmpty(); i++) {
                    View v = secretViews.get(i);
                    if (v == target) {
                        names.add(String.valueOf(target.getId()));
                    } else if (v instanceof ViewGroup) {
                        ViewTreeWalker.create(new ViewTreeWalker.Visitor() {
                            @Override
                            public void visit(View childView, int level) {
                                if (target == childView) {
                                    names.add(String.valueOf(target.getId()));
                                }
                            }
                        }).walk((ViewGroup) v, 0);
                    }
                }
                return names.size() > 0;
            }
        } catch (Exception e) {
            ErrorReporter.reportException("isSecretSpace", e);
        }
        return false;
    }

    public void markQuit() {
        this.quit = true;
    }

    public void setScreenCapture(boolean screenCapture) {
        this.screenCapture = screenCapture;
    }

    public Tracker getTracker() {
        return this.tracker;
    }

    /**
     * Needs init to have run first, because webScriptFile is set only in loadDeviceInfo. A missing
     * script file posts event type 130, which EventQueueThread forwards to the service.
     */
    public void setScriptRunning(boolean scriptRunning) {
        this.scriptRunning = scriptRunning;
        if (!webScriptFile.exists() && EventBus.isCreated()) {
            logEvent(SessionState.webLogEvent, "No script file");
            EventBus.getInstance().post(130);
        }
    }

    public void collectBatteryAndMemoryInfo() {
        try {
            Context context = EventBus.getInstance().getContext();
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer percentage: level 57 with scale 100 gives 57, and level 1 with scale 3 gives
            // 33. A scale of 0 throws, and that is caught below.
            this.batteryLevel = level * 100 / scale;
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                charging = true;
            } else {
                charging = false;
            }

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            this.availableMemory = memoryInfo.availMem;
            // totalMem is only read from JELLY_BEAN on; older versions store -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.totalMemory = memoryInfo.totalMem;
            } else {
                this.totalMemory = -1;
            }
            this.cpuCount = DeviceState.getCpuCount(context);

            List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
            // A null process list leaves the previous count unchanged. A failure earlier in the
            // method keeps the values already assigned and reports "getCrashingInfo".
            if (list != null) {
                this.runningProcessCount = list.size();
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getCrashingInfo", e);
        }


    }

    public void setRefreshDeviceId(boolean refreshDeviceId) {
        this.refreshDeviceId = refreshDeviceId;
    }

    public File getAppIconFile() {
        return appIconFile;
    }

    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
    }

    public void deleteAppIcon() {
        if (appIconFile != null) {
            appIconFile.delete();
        }
    }

    public long getElapsedTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    /**
     * Returns the larger of lastActionTime + 1 and the real elapsed time, so results strictly
     * increase even if startTime is reset forward. For example, with last 1000 and elapsed 900 it
     * returns 1001. A jump of more than 18,000,000 ms over the last value is reported as "time
     * over", but it is still returned and stored.
     */
    public long getActionTime() {
        long elapsedRealTime = lastActionTime + 1;
        try {
            long realtime = SystemClock.elapsedRealtime();
            elapsedRealTime = realtime - startTime;
            elapsedRealTime = Math.max(lastActionTime + 1, elapsedRealTime);
            if (elapsedRealTime - lastActionTime > 18000000) {
                lastActionTime = elapsedRealTime;
                ErrorReporter.reportException("time over", new Exception("realtime : " + realtime));
            } else {
                lastActionTime = elapsedRealTime;
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getActionTime", e);
        }
        return elapsedRealTime;
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Loads lazily from SessionInfoStore. If the store returns null, the next call tries again.
     */
    public UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = SessionInfoStore.getInstance().loadUserInfo();
        }
        return userInfo;
    }

    public boolean isDebugAndEnabled() {
        return isDevKey() && isDebugMode();
    }

    public boolean isDevKey() {
        // A dev key is any API key starting with "dev". It also enables the debug-screen actions
        // in logEvent.
        if (dravezaApi != null && dravezaApi.getAPIKey().startsWith("dev")) {
            return true;
        }
        return false;
    }

    public boolean isRecording() {
        return recordingEnabled;
    }

    /**
     * Compares the short side to the long side regardless of orientation; ratios from 0.625 (16:10)
     * up count. For example, 1536x2048 gives 0.75 (true), and 1080x1920 gives 0.5625 (false).
     */
    public boolean isTablet() {
        if (screenWidth > 0 && screenHeight > 0) {
            float ratio;
            if (screenWidth > screenHeight) {
                ratio = (float) screenHeight / screenWidth;
            } else {
                ratio = (float) screenWidth / screenHeight;
            }
            if (ratio >= 0.625F) {
                return true;
            }
        }
        return false;
    }


    public boolean isScreenCapture() {
        return screenCapture;
    }

    public boolean isScriptRunning() {
        return scriptRunning;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * With refreshDeviceId set, each call replaces the stored id with a freshly created one.
     */
    public String getDeviceId() {
        if (refreshDeviceId) {
            deviceId = DeviceState.createDeviceId();
        }
        return deviceId;
    }

    public File getWebScriptFile() {
        return webScriptFile;
    }

    public boolean isBackgrounded() {
        return backgrounded;
    }

    /**
     * The holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final SessionState INSTANCE = new SessionState();
    }
}
