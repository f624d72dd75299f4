package io.draveza.service.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.draveza.service.main.EventBus;
import io.draveza.service.main.transfer.QueueEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The SDK's service: the SDK runs while it runs. It takes the commands for the SDK's server
 * (120 and up).
 */
public class DravezaService extends Service {
    private volatile boolean running;
    /** Commands waiting to go to the server. */
    private final BlockingQueue<QueueEvent> commands = new LinkedBlockingQueue<>();

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        EventBus.start(this);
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

    public void addEvent(QueueEvent event) {
        commands.add(event);
    }
}
