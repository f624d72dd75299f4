package io.draveza.service.main.service.queue;

import io.draveza.service.main.EventBus;
import io.draveza.service.main.SessionState;
import io.draveza.service.main.debug.FileStorage;
import io.draveza.service.main.debug.LogFileWriter;
import io.draveza.service.main.debug.MainController;
import io.draveza.service.main.model.ActionBundle;
import io.draveza.service.main.model.ActionFlowModel;
import io.draveza.service.main.model.ActionText;
import io.draveza.service.main.util.ErrorReporter;

/**
 * The session's records. The first record opens a session: a new file, one JSON record a line,
 * and the server's session open (120). finish() ends it with record 4097 and sends its data (121).
 */
public class EventQueue {
    private static final EventQueue instance = new EventQueue();

    private LogFileWriter writer;

    public static EventQueue getInstance() {
        return instance;
    }

    public synchronized void enqueue(ActionFlowModel model) {
        try {
            if (writer == null) {
                writer = new LogFileWriter(FileStorage.getInstance().newSessionFile());
                EventBus.getInstance().post(120);
            }
            ActionBundle screen = MainController.getInstance().getActionBundle();
            if (screen != null) {
                screen.getFlow().add(model);
            }
            writer.write(model);
        } catch (Exception e) {
            ErrorReporter.reportException("enqueue", e);
        }
    }

    /** A touch lifted on a recorded view. */
    public void addTouchUp(long downTime, boolean skipped) {
        enqueue(new ActionFlowModel(4, SessionState.getInstance().getActionTime()));
    }

    /** Ends the open session, if any: its error table, record 4097, then the send (121). */
    public synchronized void finish() {
        finish(true);
    }

    /**
     * Ends the open session, if any; without send its file waits for the stored sessions' resend
     * (122), as the 121 would send whichever session is recorded by then.
     */
    public synchronized void finish(boolean send) {
        if (writer == null) {
            return;
        }
        ActionText table = ErrorReporter.drainErrorTable();
        if (table != null) {
            enqueue(new ActionFlowModel(13, SessionState.getInstance().getActionTime(), table));
        }
        enqueue(new ActionFlowModel(4097, SessionState.getInstance().getActionTime()));
        writer = null;
        if (send) EventBus.getInstance().post(121);
    }
}
