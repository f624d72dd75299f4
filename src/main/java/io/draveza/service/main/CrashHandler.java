/*
 * Records an uncaught exception and then passes it on. If any stack frame's class name contains
 * io.draveza.service, one critical-error report is sent. When the EventBus is started and created,
 * an ErrorReport is posted as event type 10, and the bus state is set to 2 whenever the bus is
 * started.
 */
package io.draveza.service.main;

import io.draveza.service.main.model.ErrorReport;
import io.draveza.service.main.util.ErrorReporter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * The handler that was installed before this one; every crash is handed on to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler handler) {
        defaultHandler = handler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for (int i = 0; i < stackTraceElements.length; i++) {
                StackTraceElement traceElement = stackTraceElements[i];
                // One report for the crash, at its first matching stack frame.
                if (traceElement.getClassName().contains("io.draveza.service")) {

                    ErrorReporter.reportCriticalError(e);
                    break;
                }
            }

            if (EventBus.isStarted()) {
                if (EventBus.isCreated()) {
                    ErrorReport errorReport = new ErrorReport(e);
                    EventBus.getInstance().post(10, errorReport);
                }
                EventBus.setState(2);
            }
        } catch (Exception ignore) {
        } finally {
            // This runs in finally, and the catch above swallows any reporting failure, so the
            // crash still reaches the handler given to the constructor.
            defaultHandler.uncaughtException(t, e);
        }
    }
}
