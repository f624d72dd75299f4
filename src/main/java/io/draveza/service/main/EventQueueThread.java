/*
 * Runs one consumer loop over a bounded queue of QueueEvent objects that other threads fill
 * through postEvent. run blocks on the queue, then routes each event by its type. Types below 100
 * go to the matching EventHandler method on this thread. A fixed set of types from 120 up is
 * forwarded to the DravezaService looked up from EventBus, and any other type of 100 or more is
 * reported through ErrorReporter. EventHandler and service methods therefore see one event at a
 * time, in queue order.
 */
package io.draveza.service.main;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.draveza.service.main.event.ActionEvent;
import io.draveza.service.main.event.LogEvent;
import io.draveza.service.main.event.NetworkEvent;
import io.draveza.service.main.event.QueueEvent;
import io.draveza.service.main.event.TouchEvent;
import io.draveza.service.main.model.ActionObject;
import io.draveza.service.main.model.ActionText;
import io.draveza.service.main.model.DialogInfo;
import io.draveza.service.main.model.ErrorReport;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.service.handler.EventHandler;
import io.draveza.service.main.util.ErrorReporter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class EventQueueThread extends Thread {

    /**
     * Set again on every isServiceAvailable call, so forwarded events go to whatever service
     * EventBus holds at that moment, not one captured earlier.
     */
    private DravezaService dravezaService;

    /**
     * Holds at most 20 pending events. Fair mode makes blocked threads acquire the queue in FIFO
     * order.
     */
    private BlockingQueue<QueueEvent> eventQueue = new ArrayBlockingQueue<QueueEvent>(20, true);

    private boolean running = true;

    /**
     * Built once from the constructor's context. Every event type below 100 is handled through it,
     * only on this thread.
     */
    private EventHandler handler;

    public EventQueueThread(Context context) {
        handler = new EventHandler(context);
    }


    /**
     * Has a side effect: it stores the looked-up service in dravezaService, which the forwarding
     * branch in run then uses.
     */
    private boolean isServiceAvailable() {
        dravezaService = EventBus.getService();
        return (dravezaService != null) && (dravezaService.isService());
    }


    /**
     * Uses add, which never blocks. When 20 events are already waiting, add throws and the catch
     * drops the new event; a null event is rejected and dropped the same way.
     */
    public void postEvent(QueueEvent queueEvent) {
        try {
            eventQueue.add(queueEvent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void run() {
        // An interrupt while waiting in take (a new start of the bus) ends the thread; any other
        // exception skips only the event it came from.
        while (running) {
            try {
                // Blocks until an event arrives; run never wakes up with an empty queue.
                QueueEvent queueEvent = eventQueue.take();
                int type = queueEvent.getType();
                // 100 미만은 내부 처리, 그 이상은 서비스로 전달
                if (type < 100) {
                    // A type below 100 with no case here, for example 1, is silently ignored. Each
                    // payload is checked with instanceof first, so a null or wrongly typed payload
                    // skips the handler call without an error.
                    switch (type) {
                        case 0:
                            if (handler != null) {
                                handler.onTerminate();
                            }
                            break;
                        case 2:
                            if (queueEvent.getData() instanceof Activity) {
                                this.handler.onActivityStart((Activity) queueEvent.getData());
                            }
                            break;
                        case 3:
                            if (queueEvent.getData() instanceof Activity) {
                                this.handler.onActivityStop((Activity) queueEvent.getData());
                            }
                            break;
                        case 5:
                            this.handler.onTouchDown();
                            break;
                        case 4:
                            this.handler.onTouchUp();
                            break;
                        case 9:
                            this.handler.onClearFlag();
                            break;
                        case 8:
                            this.handler.onSetFlag();
                            break;
                        case 7:
                            if (queueEvent.getData() instanceof TouchEvent) {
                                this.handler.onTouchLog((TouchEvent) queueEvent.getData());
                            }
                            break;
                        case 6:
                            if (queueEvent.getData() instanceof TouchEvent) {
                                TouchEvent touchEvent = (TouchEvent) queueEvent.getData();
                                if (touchEvent != null) {
                                    this.handler.onCurrentScreen(touchEvent);
                                }
                            }
                            break;
                        // CrashHandler posts its ErrorReport with this type.
                        case 10:
                            if (queueEvent.getData() instanceof ErrorReport) {
                                this.handler.onErrorLog((ErrorReport) queueEvent.getData());
                            }
                            break;
                        case 11:
                            if (queueEvent.getData() instanceof ActionObject) {
                                this.handler.onRegisterAction((ActionObject) queueEvent.getData());
                            }
                            break;
                        case 12:
                            if (queueEvent.getData() instanceof Integer) {
                                this.handler.onOrientationChange((Integer) queueEvent.getData());
                            }
                            break;
                        case 13:
                            if (queueEvent.getData() instanceof ActionText) {
                                this.handler.onRegisterTextChange((ActionText) queueEvent.getData());
                            }
                            break;
                        case 14:
                            if (queueEvent.getData() instanceof ActionEvent) {
                                this.handler.onScrollEvent((ActionEvent) queueEvent.getData());
                            } else if (queueEvent.getData() instanceof String) {
                                this.handler.onScrollTarget((String) queueEvent.getData());
                            }
                            break;
                        case 15:
                            if (queueEvent.getData() instanceof LogEvent) {
                                this.handler.onNormalLog((LogEvent) queueEvent.getData());
                            }
                            break;
                        case 16:
                            if (queueEvent.getData() instanceof NetworkEvent) {
                                this.handler.onNetworkCall((NetworkEvent) queueEvent.getData());
                            }
                            break;
                        case 17:
                            if (queueEvent.getData() instanceof DialogInfo) {
                                this.handler.onRegisterDialog((DialogInfo) queueEvent.getData());
                            }
                            break;
                        case 18:
                            this.handler.onLockScreen();
                            break;
                        case 21:
                            this.handler.onScreenCapture();
                            break;
                        case 22:
                            this.handler.onScrollCapture();
                            break;
                        case 19:
                            if (queueEvent.getData() instanceof View) {
                                this.handler.onAddSecretView((View) queueEvent.getData());
                            }
                            break;
                        case 20:
                            if (queueEvent.getData() instanceof Boolean) {
                                this.handler.onDateEvent((Boolean) queueEvent.getData());
                            }
                            break;
                    }
                } else {
                    // Only these nine types are forwarded. Others, such as 124 or 126, fall to
                    // default and are reported like unknown types. SessionState.setScriptRunning
                    // posts type 130.
                    switch (type) {
                        case 120:
                        case 121:
                        case 122:
                        case 123:
                        case 125:
                        case 127:
                        case 128:
                        case 129:
                        case 130:
                            // With no running service the event is dropped; it is logged only in
                            // debug mode.
                            if (isServiceAvailable()) {
                                dravezaService.addEvent(queueEvent);
                            } else {
                                if (SessionState.getInstance().isDebugMode()) {
                                    SessionState.getInstance().logEvent("SERVICE", "Service is not available type :" + type);
                                }
                            }
                            break;
                        default:
                            // The report label is the prefix joined with the type, for example
                            // "handleMessage124", and no throwable is attached.
                            ErrorReporter.reportException("handleMessage" + queueEvent.getType(), null);
                    }
                }
            } catch (Exception e) {
                if (SessionState.getInstance().isDebugMode()) {
                    SessionState.getInstance().logEvent("JobManager", e.getMessage());
                }
                // The check comes after logging, so in debug mode the interrupt that ends the loop
                // is still logged.
                if (e instanceof InterruptedException) {
                    return;
                }
            }
        }
    }
}
