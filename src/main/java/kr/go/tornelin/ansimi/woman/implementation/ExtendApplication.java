package kr.go.tornelin.ansimi.woman.implementation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kr.go.tornelin.ansimi.woman.notification.UpnsNotifyHelper;

/**
 * The app's Application: knows from the activity lifecycle whether one of its activities is in
 * the foreground.
 */
public class ExtendApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private int resumed;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        UpnsNotifyHelper.createChannel(this);
    }

    public boolean isForeground() {
        return resumed > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed = Math.max(0, resumed - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
