package io.draveza.service.main.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import io.draveza.service.main.EventBus;
import io.draveza.service.main.SessionState;
import io.draveza.service.main.event.QueueEvent;
import io.draveza.service.main.service.network.TransferThread;

/**
 * The SDK's service: the SDK runs while it runs. The application's one TransferThread sends the
 * commands for the SDK's server (120 and up) to the server of the app's API; each start of the
 * service sets it up anew.
 */
public class DravezaService extends Service {
    private static TransferThread transferThread;
    private static Context transferContext;
    private volatile boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Context application = getApplicationContext();
        if (transferContext != application) {
            transferContext = application;
            transferThread = new TransferThread(application);
            transferThread.start();
        }
        EventBus.start(this);
        transferThread.initSetting(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        EventBus.stop(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isService() {
        return running;
    }

    /** Without the app's API (SessionState.dravezaApi) there is no server: the command is dropped. */
    public void addEvent(QueueEvent event) {
        if (SessionState.getInstance().dravezaApi != null) {
            transferThread.enqueue(event);
        }
    }
}
