package kr.go.tornelin.ansimi.woman.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Root check: a su binary on the usual paths, a superuser app, or a test-keys build.
 */
public class UtilSecurity {
    static String[] ROOT_FILES = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"};

    static String[] ROOT_APPS = {"eu.chainfire.supersu", "com.noshufou.android.su", "com.topjohnwu.magisk"};

    private final Context context;

    public UtilSecurity(Context context) {
        this.context = context;
    }

    public boolean devicesRootingCheck() {
        for (String path : ROOT_FILES) {
            if (new File(path).exists()) return true;
        }
        for (String pkg : ROOT_APPS) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (Exception notInstalled) {
                // not installed
            }
        }
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }
}
