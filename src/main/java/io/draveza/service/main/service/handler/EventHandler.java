package io.draveza.service.main.service.handler;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.draveza.service.main.SessionState;
import io.draveza.service.main.debug.MainController;
import io.draveza.service.main.debug.ViewTracker2;
import io.draveza.service.main.debug.WebViewManager;
import io.draveza.service.main.event.ActionEvent;
import io.draveza.service.main.event.LogEvent;
import io.draveza.service.main.event.NetworkEvent;
import io.draveza.service.main.event.TouchEvent;
import io.draveza.service.main.model.ActionBundle;
import io.draveza.service.main.model.ActionFlowModel;
import io.draveza.service.main.model.ActionObject;
import io.draveza.service.main.model.ActionText;
import io.draveza.service.main.model.DialogInfo;
import io.draveza.service.main.model.ErrorReport;
import io.draveza.service.main.model.action.ActionBase;
import io.draveza.service.main.service.queue.EventQueue;
import io.draveza.service.main.util.ErrorReporter;

/**
 * Records the local events (types below 100) on the EventQueueThread. A record's type is the
 * event's, a touch's its TouchEvent's.
 */
public class EventHandler {
    private final Context context;

    public EventHandler(Context context) {
        this.context = context;
    }

    private void record(int type, ActionBase action) {
        ActionFlowModel model = new ActionFlowModel(type, SessionState.getInstance().getActionTime());
        model.setAction(action);
        EventQueue.getInstance().enqueue(model);
    }

    public void onTerminate() {
        EventQueue.getInstance().finish();
    }

    /** A screen shows, unless its activity is excluded: it becomes the screen on show. */
    public void onActivityStart(Activity activity) {
        try {
            if (SessionState.getInstance().isExcludedActivity(activity.getClass())) {
                return;
            }
            String name = activity.getClass().getName();
            SessionState.getInstance().setBackgrounded(false);
            ViewTracker2.getInstance().setContext(name);
            ViewTracker2.getInstance().trackViews((ViewGroup) activity.getWindow().getDecorView());
            ActionBundle screen = new ActionBundle(name, activity.getClass().getSimpleName());
            MainController.getInstance().setActionBundle(screen);
            record(2, screen);
            SessionState.getInstance().logEvent(SessionState.screenChangeEvent, name);
        } catch (Exception e) {
            ErrorReporter.reportException("onActivityStart", e);
        }
    }

    /** The screen on show stops: the app went to the background and the session ends. */
    public void onActivityStop(Activity activity) {
        ActionBundle screen = MainController.getInstance().getActionBundle();
        if (screen != null && screen.getId().equals(activity.getClass().getName())) {
            record(3, null);
            SessionState.getInstance().setBackgrounded(true);
            SessionState.getInstance().logEvent(SessionState.sessionEvent, SessionState.backgroundLabel);
            EventQueue.getInstance().finish();
        }
    }

    public void onTouchDown() {
        record(5, null);
    }

    public void onTouchUp() {
        record(4, null);
    }

    public void onClearFlag() {
        record(9, null);
    }

    public void onSetFlag() {
        record(8, null);
    }

    /** A touch or gesture; one on a secret view is kept as a point at (-1, -1). */
    public void onTouchLog(TouchEvent touchEvent) {
        boolean secret = SessionState.getInstance().isInSecretSpaceEvent(touchEvent);
        EventQueue.getInstance().enqueue(secret ? new ActionFlowModel(touchEvent, true) : new ActionFlowModel(touchEvent));
    }

    /** A touch on the screen, kept as its point. */
    public void onCurrentScreen(TouchEvent touchEvent) {
        EventQueue.getInstance().enqueue(new ActionFlowModel(touchEvent, SessionState.getInstance().isInSecretSpaceEvent(touchEvent)));
    }

    public void onErrorLog(ErrorReport errorReport) {
        EventQueue.getInstance().enqueue(new ActionFlowModel(10, errorReport));
    }

    public void onRegisterAction(ActionObject actionObject) {
        EventQueue.getInstance().enqueue(new ActionFlowModel(11, SessionState.getInstance().getActionTime(), actionObject));
    }

    public void onOrientationChange(Integer orientation) {
        SessionState.getInstance().orientation = orientation;
        record(12, new ActionText(null, String.valueOf(orientation)));
    }

    public void onRegisterTextChange(ActionText actionText) {
        EventQueue.getInstance().enqueue(new ActionFlowModel(13, SessionState.getInstance().getActionTime(), actionText));
    }

    public void onScrollEvent(ActionEvent actionEvent) {
        record(14, actionEvent);
    }

    /** Names the screen's scrolling view. */
    public void onScrollTarget(String scrollTarget) {
        ViewTracker2.getInstance().setScrollTarget(scrollTarget);
    }

    public void onNormalLog(LogEvent logEvent) {
        record(15, logEvent);
    }

    public void onNetworkCall(NetworkEvent networkEvent) {
        WebViewManager.getInstance().addWebView(networkEvent);
    }

    public void onRegisterDialog(DialogInfo dialogInfo) {
        try {
            EventQueue.getInstance().enqueue(new ActionFlowModel(17, SessionState.getInstance().getActionTime(),
                    new ActionBundle(dialogInfo.getTitle(), dialogInfo.getDialog().getClass().getName())));
        } catch (Exception e) {
            ErrorReporter.reportException("onRegisterDialog", e);
        }
    }

    public void onLockScreen() {
        record(18, null);
    }

    public void onShowScreen() {
    }

    public void onDrawerBack() {
    }

    public void onAddSecretView(View view) {
        SessionState.getInstance().addSecretView(view);
    }

    public void onDateEvent(Boolean date) {
        record(20, new ActionText(null, String.valueOf(date)));
    }
}
