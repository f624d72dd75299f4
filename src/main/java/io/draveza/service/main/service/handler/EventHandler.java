package io.draveza.service.main.service.handler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import io.draveza.service.main.EventBus;
import io.draveza.service.main.SessionState;
import io.draveza.service.main.debug.CurrentScreenTracker;
import io.draveza.service.main.debug.MainController;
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
import io.draveza.service.main.util.DeviceState;
import io.draveza.service.main.util.ErrorReporter;
import io.draveza.service.main.util.ScreenCapture;
import io.draveza.service.main.util.ViewTreeWalker;

import java.io.File;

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
            CurrentScreenTracker.getInstance().setContext(name);
            CurrentScreenTracker.getInstance().trackViews((ViewGroup) activity.getWindow().getDecorView());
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
        CurrentScreenTracker.getInstance().setScrollTarget(scrollTarget);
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

    /**
     * The overlay's screen capture: the screen on show is drawn, its secret views blacked out, into
     * a JPEG that goes to the server as the screen's screenshot (125).
     */
    public void onScreenCapture() {
        final ActionBundle screen = MainController.getInstance().getActionBundle();
        final ViewGroup root = CurrentScreenTracker.getInstance().getRootView();
        if (screen == null || root == null) {
            return;
        }
        root.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);
                    root.draw(canvas);
                    final Paint black = new Paint();
                    black.setColor(Color.BLACK);
                    final int[] rootPlace = new int[2];
                    final int[] place = new int[2];
                    root.getLocationInWindow(rootPlace);
                    ViewTreeWalker.create(new ViewTreeWalker.Visitor() {
                        @Override
                        public void visit(View view, int depth) {
                            if (view.isShown() && SessionState.getInstance().isSecretView(view)) {
                                view.getLocationInWindow(place);
                                int left = place[0] - rootPlace[0];
                                int top = place[1] - rootPlace[1];
                                canvas.drawRect(new Rect(left, top, left + view.getWidth(), top + view.getHeight()), black);
                            }
                        }
                    }).walk(root, 0);
                    String path = DeviceState.saveBitmap(bitmap, MainController.getInstance().getScreenShotDirectory().getPath(),
                            DeviceState.createFileName() + ".JPG", 100);
                    screen.setScreenShotFile(new File(path));
                    EventBus.getInstance().post(125, screen);
                } catch (Exception e) {
                    ErrorReporter.reportException("onShowScreen", e);
                }
            }
        });
    }

    /** Event 22, the overlay's scroll capture: the frames of the screen's scrolling view. */
    public void onScrollCapture() {
        ScreenCapture.getInstance().startScrollCapture();
    }

    public void onAddSecretView(View view) {
        SessionState.getInstance().addSecretView(view);
    }

    public void onDateEvent(Boolean date) {
        record(20, new ActionText(null, String.valueOf(date)));
    }
}
