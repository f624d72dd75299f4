package io.draveza.service.main;

import android.content.Context;
import android.os.SystemClock;

import io.draveza.service.main.event.QueueEvent;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.service.queue.EventQueue;
import io.draveza.service.main.util.ErrorReporter;

/**
 * The SDK's start and its way in: events posted here go, in order, through the EventQueueThread
 * (recording below 100, the server's commands from 120 to the service). State: 0 stopped,
 * 1 started, 2 stopped by a crash.
 */
public class EventBus {
    private static volatile EventBus instance;
    private static volatile DravezaService service;
    private static volatile int state;

    private final Context context;
    private final EventQueueThread queueThread;

    private EventBus(Context context) {
        this.context = context;
        this.queueThread = new EventQueueThread(context);
    }

    /**
     * Starts the SDK for the service: a new bus and queue thread (the previous start's thread
     * ends), the session state, and the crash handler in front of the app's.
     */
    public static synchronized void start(DravezaService dravezaService) {
        if (instance != null) {
            instance.queueThread.interrupt();
        }
        Context context = dravezaService.getApplicationContext();
        instance = new EventBus(context);
        service = dravezaService;
        // A session the previous start left open is closed; it is sent with the stored ones (122).
        EventQueue.getInstance().finish(false);
        ErrorReporter.resetErrorCounts();
        SessionState.getInstance().init(context);
        SessionState.getInstance().resetStartTime(SystemClock.elapsedRealtime());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
        }
        instance.queueThread.start();
        state = 1;
    }

    /** Ends the session (event 0) and lets the service go. */
    public static synchronized void stop(DravezaService dravezaService) {
        if (service == dravezaService) {
            instance.post(0);
            service = null;
            state = 0;
        }
    }

    public static boolean isStarted() {
        return state == 1;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /** Created, and the session state read the device. */
    public static boolean isInitialized() {
        return instance != null && SessionState.getInstance().initialized;
    }

    public static void setState(int newState) {
        state = newState;
    }

    public static DravezaService getService() {
        return service;
    }

    public static EventBus getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void post(int type, Object data) {
        queueThread.postEvent(new QueueEvent(type, data));
    }

    public void post(int type) {
        post(type, null);
    }
}
