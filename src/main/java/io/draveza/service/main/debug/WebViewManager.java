/*
 * Keeps a registry of the host app's JavaScript-enabled WebViews and wraps each one's client and
 * touch listener, so that a script is injected on page load and taps reported by the page become
 * queued touch events. addWebView waits until the view is attached, then initWebView registers the
 * page and hooks focus and layout callbacks into checkInWebView, which makes a page the
 * currentPage and records its screen offset. clickNoObject and clickObject turn the page's dp
 * coordinates into screen pixels using that offset. requestGetObjectImage asks the injected script
 * for object rectangles, and getObjectList then draws the WebView to a JPG and crops one image per
 * rectangle. currentPage is shared mutable state that several of these methods read and replace.
 */
package io.draveza.service.main.debug;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.ViewCompat;

import io.draveza.common.JsonUtil;
import io.draveza.service.DravezaWebInterface;
import io.draveza.service.main.SessionState;
import io.draveza.service.main.EventBus;
import io.draveza.service.main.util.DeviceState;
import io.draveza.service.main.util.ErrorReporter;
import io.draveza.service.main.util.ListenerReflector;
import io.draveza.service.main.util.ScriptConstants;
import io.draveza.service.main.util.ViewTreeWalker;
import io.draveza.service.main.listener.ForwardingTouchListener;
import io.draveza.service.main.hook.InjectingWebViewClient;
import io.draveza.service.main.event.NetworkEvent;
import io.draveza.service.main.event.TouchEvent;
import io.draveza.service.main.model.ActionFlowModel;
import io.draveza.service.main.model.ObjectRect;
import io.draveza.service.main.model.ScreenshotObject;
import io.draveza.service.main.model.WebViewInfo;
import io.draveza.service.main.service.queue.EventQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewManager {
    /**
     * The page most recently checked in, selected or looked up; it is null until one is found, and
     * findTouchedWebView resets it to null before it searches.
     */
    private WebViewInfo currentPage;
    // Set by selectWebView: the next object image request goes to that page, not the touched one.
    private boolean pageSelected;
    /**
     * While true, the next initWebView attaches focusChangeListener to that view's tree observer
     * and clears the flag, so one WebView gets the listener per arming; enableFocusListener arms
     * it again.
     */
    private boolean focusListenerPending = true;

    /**
     * Filled by getLocationOnScreen in checkInWebView and handed to the page through setLocation,
     * which is where the page's click offsets come from.
     */
    private int pageOffset[] = new int[2];
    /**
     * Scratch buffer reused by the layout listener and by the tree walk in findTouchedWebView;
     * only its x value is checked against the screen width.
     */
    private int[] viewLocation = new int[2];

    /**
     * Checks in any WebView that gains focus in the observed window; a WebView that was never
     * registered is ignored because checkInWebView finds no entry for its key.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (newFocus != null && newFocus instanceof WebView) {
                checkInWebView(String.valueOf(System.identityHashCode(newFocus)));
            }
        }
    };

    // WebViews are keyed by their identity hash code
    private Map<String, WebViewInfo> webViewPages = new ConcurrentHashMap<>();
    /**
     * Tap threshold in pixels, 10dp converted for the device density; at density 3 this is 30px.
     */
    private int clickSlop = DeviceState.dpToPx(10.0F);

    /**
     * Holder idiom: the JVM creates the single instance on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final WebViewManager instance = new WebViewManager();
    }

    public static WebViewManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Sets up a WebView only when JavaScript is enabled; otherwise it just logs. Each step checks
     * first whether it was already done (map entry, wrapped client, forwarding listener), so a
     * second call on the same view does not wrap it twice.
     */
    private void initWebView(final WebView webView, WebViewClient webViewClient) {
        try {
            // Same identity-hash string as the focus listener and findTouchedWebView build, so
            // every lookup in webViewPages hits the same entry.
            final String key = String.valueOf(System.identityHashCode(webView));
            if (webView.getSettings().getJavaScriptEnabled()) {
                if (!webViewPages.containsKey(key)) {
                    WebViewInfo webViewInfo = new WebViewInfo(webView);
                    webViewPages.put(key, webViewInfo);
                }
                if (focusListenerPending) {
                    // Removing before adding keeps the same listener from being registered twice
                    // on one observer.
                    webView.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
                    webView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
                    focusListenerPending = false;
                }
                // The layout listener below sits inside this branch, so it is added only when the
                // client is wrapped, not on later calls.
                if (!(webViewClient instanceof InjectingWebViewClient)) {
                    InjectingWebViewClient injectingWebViewClient = new InjectingWebViewClient(webViewClient, new InjectingWebViewClient.PageCallback() {
                        @Override
                        public void onPageStarted(WebView view) {
                            injectScriptFile(view);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Below API 23 (M) the script is injected again when the page
                            // finishes, as well as when it starts.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                injectScriptFile(view);
                            }
                            if (webViewPages != null) {
                                WebViewInfo webViewInfo = webViewPages.get(key);
                                if (webViewInfo != null) {
                                    // The key is captured from the enclosing call, so the page
                                    // marked loaded is the one registered for this view.
                                    webViewInfo.setLoaded(true);
                                }
                            }
                        }
                    });
                    webView.setWebViewClient(injectingWebViewClient);

                    // One-shot listener: after the first layout it checks in the view if its left
                    // edge lies on screen, then removes itself.
                    webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                webView.getLocationOnScreen(viewLocation);
                                if (viewLocation[0] >= 0 && viewLocation[0] < SessionState.getInstance().screenWidth) {
                                    checkInWebView(key);
                                }
                                // removeOnGlobalLayoutListener exists from API 16; older versions
                                // only have the removeGlobalOnLayoutListener spelling.
                                if (Build.VERSION.SDK_INT < 16) {
                                    webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            } catch (Exception e) {
                                ErrorReporter.reportException("addWebView addOnGlobalLayoutListener", e);
                            }
                        }
                    });
                }

                // The view's existing touch listener is captured here so the forwarding listener
                // below can hand every event on to it.
                final View.OnTouchListener actionListener = ListenerReflector.getCustomTouchListener(webView);
                if (!(actionListener instanceof ForwardingTouchListener)) {
                    webView.setOnTouchListener(new ForwardingTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // ACTION_MASK strips the pointer-index bits before comparing. On lift,
                            // the touch-up is recorded with the gesture's down time before the
                            // event is passed on.
                            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                                EventQueue.getInstance().addTouchUp(event.getDownTime(), false);
                            }
                            View.OnTouchListener listener = actionListener;
                            if (listener != null) {
                                return listener.onTouch(v, event);
                            }
                            // With no original listener, returning false lets the WebView handle
                            // the event as usual.
                            return false;
                        }
                    });
                }
            } else {
                Log.e("DravezaLog", "You need to set setJavaScriptEnabled(true);");
            }
        } catch (Exception e) {
            ErrorReporter.reportException("initWebView", e);
        }
    }

    // A gesture shorter than clickSlop counts as a tap
    private boolean isOnlyClick(int startX, int startY, int endX, int endY) {
        // Compares the straight-line distance with clickSlop, truncated to an int. Example at
        // density 3: start (100,100), end (118,124) gives dx 18 and dy 24, so the distance is 30;
        // 30 < 30 is false, so it counts as a drag.
        try {
            float distX = Math.abs(startX - endX);
            float distY = Math.abs(startY - endY);
            int touchSlop = (int) Math.sqrt((distX * distX) + (distY * distY));
            return touchSlop < clickSlop;
        } catch (Exception e) {
            ErrorReporter.reportException("isOnlyClick", e);
            return false;
        }
    }

    private void injectScriptFile(WebView view) {
        // Runs three javascript: loads in order: the payload, the init script, then the focus
        // script carrying this view's identity hash. That hash lets the page report back with the
        // same key used in webViewPages.
        SessionState.getInstance().logEvent(SessionState.webLogEvent, "Injection " + System.identityHashCode(view));
        try {
            File webScriptFile = SessionState.getInstance().getWebScriptFile();
            String js;
            if (webScriptFile != null && webScriptFile.length() > 0) {
                InputStream inputStream = new FileInputStream(webScriptFile);
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                // NO_WRAP keeps the encoded file on one line so it fits in a single javascript:
                // URL.
                String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                js = "javascript:" + String.format(ScriptConstants.INJECT_SCRIPT_FORMAT, encoded);
            } else {
                // When no script file exists, or it is empty, the empty inject script is loaded so
                // that the init and focus scripts still follow.
                js = "javascript:" + ScriptConstants.EMPTY_INJECT_SCRIPT;
            }
            view.loadUrl(js);
            view.loadUrl("javascript:" + ScriptConstants.INIT_SCRIPT);
            view.loadUrl("javascript:" + String.format(ScriptConstants.FOCUS_SCRIPT_FORMAT, System.identityHashCode(view)));
        } catch (Exception e) {
            ErrorReporter.reportException("injectScriptFile", e);
        }
    }

    private void imageCropToObj(String screenShot, String objectList) {
        try {
            // Rectangles arrive in dp and each one is converted to pixels. At density 2, a rect at
            // (10,20) sized 50x30 crops (20,40) sized 100x60.
            List<ObjectRect> rects = JsonUtil.fromJson(objectList, ObjectRect.class);
            ObjectRect rect;
            // A null or empty path, which is what a failed capture returns, produces no crops.
            if (!TextUtils.isEmpty(screenShot)) {
                for (int i = 0; i < rects.size(); i++) {
                    rect = rects.get(i);
                    int x = DeviceState.dpToPx(rect.getX());
                    int y = DeviceState.dpToPx(rect.getY());
                    int width = DeviceState.dpToPx(rect.getWidth());
                    int height = DeviceState.dpToPx(rect.getHeight());
                    if (width > 0 && height > 0) {
                        Bitmap screenBitmap = BitmapFactory.decodeFile(screenShot);
                        // A rectangle that runs past the bitmap's edge makes createBitmap throw,
                        // and the outer catch then ends the loop, so later rectangles are skipped.
                        Bitmap bitmap = Bitmap.createBitmap(screenBitmap, x, y, width, height);
                        // An object the tracker already knows is reused; otherwise a new one is
                        // built with the current screen id, type "WebView" and the pixel bounds.
                        ScreenshotObject screenObject = MainController.getInstance().getTracker().getObjectMap().get(rect.getObjectId());
                        if (screenObject == null) {
                            screenObject = new ScreenshotObject(MainController.getInstance().getScreenId(), rect.getObjectId(), "WebView", x, y, width, height);
                        }
                        screenObject.saveScreenShot(bitmap);
                        EventBus.getInstance().post(127, screenObject);
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("imageCropToObj", e);
        }
    }

    private String captureWebViewScreen() {
        try {
            // Draws the current page's WebView onto a bitmap of the size WebViewInfo reports, then
            // saves it as a JPG at quality 30 under the storage directory's s_h folder. It returns
            // the saved path, or null if anything throws, including when currentPage is null.
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            currentPage.getWebView().draw(canvas);
            return DeviceState.saveBitmap(bitmap, FileStorage.getInstance().getDirectory().getPath() + "//s_h", DeviceState.createFileName() + ".JPG", 30);
        } catch (Exception e) {
            ErrorReporter.reportException("getWebViewScreen", e);
            return null;
        }
    }

    public void selectWebView(WebView webView) {
        // The lookup may return null for an unregistered view; pageSelected still makes the next
        // requestGetObjectImage use this result and skip the touch search.
        currentPage = webViewPages.get(String.valueOf(System.identityHashCode(webView)));
        pageSelected = true;
        requestGetObjectImage();
    }

    public void addWebView(final NetworkEvent networkEvent) {
        try {
            final WebView webView = networkEvent.getWebView();
            final WebViewClient webViewClient = networkEvent.getWebViewClient();
            if (webView != null) {
                // A detached view waits for its first attach, and the listener removes itself
                // there so a later re-attach does not set it up again. An attached view is set up
                // through post instead.
                if (!ViewCompat.isAttachedToWindow(webView) && Build.VERSION.SDK_INT > 12) {
                    webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                        @Override
                        public void onViewAttachedToWindow(View v) {
                            if (v == webView) {
                                // The JavaScript interface is added before initWebView, so it is
                                // in place before the wrapped client injects on the next page
                                // load.
                                webView.addJavascriptInterface(new DravezaWebInterface(), ScriptConstants.JS_INTERFACE);
                                initWebView(webView, webViewClient);
                                webView.removeOnAttachStateChangeListener(this);
                            }
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                        }
                    });
                } else {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.addJavascriptInterface(new DravezaWebInterface(), ScriptConstants.JS_INTERFACE);
                            initWebView(webView, webViewClient);
                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("addWebView", e);
        }
    }

    /**
     * Switches currentPage only to a registered key that differs from the current one; checking in
     * the current page again does nothing, so its stored offset is not refreshed.
     */
    public void checkInWebView(String key) {
        try {
            if (!TextUtils.isEmpty(key)) {
                WebViewInfo webViewInfo = webViewPages.get(key);
                if (webViewInfo != null && (currentPage == null || !currentPage.getKey().equals(key))) {
                    currentPage = webViewInfo;
                    currentPage.getWebView().getLocationOnScreen(pageOffset);
                    currentPage.setLocation(pageOffset);
                    SessionState.getInstance().logEvent(SessionState.webLogEvent, "Check In WebView : " + key);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("checkInWebView", e);
        }
    }

    /**
     * Receives a tap or drag the page reported in dp relative to the WebView, and turns it into
     * screen pixels by adding the page's offset (zero when no page is current). Example at density
     * 2 with offset (0,200): start (50,30) dp becomes (100,260).
     */
    public void clickNoObject(String key, int startX, int startY, int endX, int endY) {
        try {
            SessionState.getInstance().logEvent(SessionState.webLogEvent, "Click");
            checkInWebView(key);

            int offsetX = 0;
            int offsetY = 0;
            if (currentPage != null) {
                offsetX = currentPage.getOffsetX();
                offsetY = currentPage.getOffsetY();
            }

            startX = DeviceState.dpToPx(startX) + offsetX;
            startY = DeviceState.dpToPx(startY) + offsetY;
            endX = DeviceState.dpToPx(endX) + offsetX;
            endY = DeviceState.dpToPx(endY) + offsetY;

            // A tap is queued as type 8192 with only the start point; a drag is queued as type
            // 8195 with both points.
            if (isOnlyClick(startX, startY, endX, endY)) {
                TouchEvent action = new TouchEvent(
                        8192, SessionState.getInstance().getActionTime(), startX, startY, 0L);
                EventQueue.getInstance().enqueue(new ActionFlowModel(action));
            } else {
                TouchEvent action = new TouchEvent(
                        8195, SessionState.getInstance().getActionTime(), startX, startY, endX, endY, 0L);
                EventQueue.getInstance().enqueue(new ActionFlowModel(action));
            }
        } catch (Exception e) {
            ErrorReporter.reportException("clickNoObject", e);
        }
    }

    public void getObjectList(String key, String objectList) {
        try {
            // Replaces currentPage with the looked-up entry even when that is null; in that case
            // only a log line is written.
            currentPage = webViewPages.get(key);
            if (currentPage != null) {
                String screenShotPath = captureWebViewScreen();
                imageCropToObj(screenShotPath, objectList);
                // The debug status views are updated only after capture and cropping have run.
                DebugManager.getInstance().hideScrollStatus();
                DebugManager.getInstance().updateDebugStatus();
            } else {
                SessionState.getInstance().logEvent(SessionState.webLogEvent, "Webview is not exist");
            }
        } catch (Exception e) {
            ErrorReporter.reportException("getObjectList", e);
        }
    }

    /**
     * Converts coordinates the same way as clickNoObject, but a tap is queued together with a
     * ScreenshotObject for objectID, while a drag is queued with no object.
     */
    public void clickObject(String key, String objectID, int startX, int startY, int endX, int endY, int x, int y, int width, int height) {
        try {
            checkInWebView(key);
            SessionState.getInstance().logEvent(SessionState.webLogEvent, "Click Object : " + objectID);

            int offsetX = 0;
            int offsetY = 0;

            if (currentPage != null) {
                offsetX = currentPage.getOffsetX();
                offsetY = currentPage.getOffsetY();
            }
            startX = DeviceState.dpToPx(startX) + offsetX;
            startY = DeviceState.dpToPx(startY) + offsetY;
            endX = offsetX + DeviceState.dpToPx(endX);
            endY = offsetY + DeviceState.dpToPx(endY);

            if (isOnlyClick(startX, startY, endX, endY)) {
                TouchEvent action = new TouchEvent(
                        8192, SessionState.getInstance().getActionTime(), startX, startY, 0L);
                ScreenshotObject object = MainController.getInstance().getTracker().getObjectMap().get(objectID);
                if (object == null) {
                    // A fallback object gets its bounds converted from dp to pixels, but unlike
                    // the touch points no page offset is added.
                    object = new ScreenshotObject(MainController.getInstance().getScreenId(), objectID, "WebView", DeviceState.dpToPx(x), DeviceState.dpToPx(y), DeviceState.dpToPx(width), DeviceState.dpToPx(height));
                }
                EventQueue.getInstance().enqueue(new ActionFlowModel(object, action));
            } else {
                TouchEvent action = new TouchEvent(
                        8195, SessionState.getInstance().getActionTime(), startX, startY, endX, endY, 0L);
                EventQueue.getInstance().enqueue(new ActionFlowModel(action));
            }
        } catch (Exception e) {
            ErrorReporter.reportException("clickObject", e);
        }
    }

    /**
     * Clears currentPage and walks the tracked root view, checking in every WebView whose left
     * edge lies on screen. Each new key replaces the previous page, so the last registered
     * on-screen WebView visited wins; the return value says whether any was found.
     */
    public boolean findTouchedWebView() {
        currentPage = null;
        ViewTreeWalker walker = ViewTreeWalker.create(new ViewTreeWalker.Visitor() {
            @Override
            public void visit(View view, int depth) {
                try {
                    view.getLocationOnScreen(viewLocation);
                    if (viewLocation[0] >= 0 && viewLocation[0] < (SessionState.getInstance().screenWidth)) {
                        if (view instanceof WebView) {
                            WebViewManager.getInstance().checkInWebView(String.valueOf(System.identityHashCode(view)));
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException("addOnDownEvent", e);
                }
            }
        });
        walker.walk(MainController.getInstance().getTracker().getRootView(), 0);
        return currentPage != null;
    }

    public void requestGetObjectImage() {
        try {
            // pageSelected is consumed here: one request after selectWebView skips the search, and
            // it is reset whatever happens next.
            if (!pageSelected) {
                findTouchedWebView();
            }
            pageSelected = false;
            if (currentPage != null) {
                final WebView webView = currentPage.getWebView();
                // The runnable reads currentPage when it runs, not when it is posted, so the sizes
                // go to whatever page is current at that moment.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // getContentHeight is in CSS pixels, so it is multiplied by the scale;
                        // 1200 at scale 2.0 stores 2400.
                        int contentHeight = (int) (webView.getContentHeight() * webView.getScale());
                        currentPage.setContentHeight(contentHeight);
                        currentPage.setContentWidth(webView.getWidth());
                        webView.loadUrl("javascript:" + ScriptConstants.OBJECT_IMAGE_SCRIPT);
                    }
                });
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestGetObjectImage", e);
        }
    }

    /**
     * Re-arms focusListenerPending so the next initWebView attaches the focus listener again.
     */
    public void enableFocusListener() {
        focusListenerPending = true;
    }
}
