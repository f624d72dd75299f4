package com.zenrerix.nlogger.service;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.zenrerix.nlogger.NLogger;

/**
 * The auto logging: while it runs, every screen (activity) the user comes to is sent as an event
 * on the path "/" + the activity's simple class name.
 */
public class LifecycleService extends Service
{
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityResumed(Activity activity)
        {
            NLogger.event("/" + activity.getClass().getSimpleName(), null);
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void onDestroy()
    {
        getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
