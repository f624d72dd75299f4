/*
 * Shows a movable floating overlay button that opens a small menu of debug actions: toggling an
 * info panel, starting screen, scroll and web view captures, and showing a centered "Collecting"
 * progress overlay. Each of these views is placed as its own overlay window through one
 * WindowManager, which init obtains once the overlay permission is confirmed. showDebugScreen must
 * run first. It builds everything once and attaches the button, and the button's listener opens
 * and positions the menu. Capture items disable themselves when clicked and updateDebugStatus
 * enables them again, while hideDebugScreen detaches the windows but keeps the built views for
 * reuse.
 */
package io.draveza.service.main.debug;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import io.draveza.service.main.EventBus;
import io.draveza.service.main.SessionState;
import io.draveza.service.main.model.ActionBundle;
import io.draveza.service.main.util.DeviceState;
import io.draveza.service.main.util.ErrorReporter;
import io.draveza.service.main.util.ListenerReflector;
import io.draveza.service.main.widget.DebugInfoView;
import io.draveza.service.main.widget.FloatingButtonView;
import io.draveza.service.main.widget.ShapeIconView;

/**
 * Owns the floating debug button, its pop-up menu, the info panel and the "Collecting" overlay.
 * All of them are overlay windows added through one WindowManager.
 */
public class DebugManager {

    /**
     * Set to true once init has built the views and never cleared, so later showDebugScreen calls
     * reuse the same views instead of building them again.
     */
    private boolean initialized = false;

    private WindowManager windowManager;
    /**
     * Its density turns the dp values in this class into pixels; for example, 50dp becomes 100px
     * at density 2.
     */
    private DisplayMetrics displayMetrics;
    private FloatingButtonView floatingButton;
    private ShapeIconView debugIcon;
    private LinearLayout menuLayout;
    /**
     * Window params of the menu overlay. showSubMenu rewrites x and y each time the menu opens,
     * while the width stays at the 55dp set in initMenu.
     */
    WindowManager.LayoutParams subMenuParams;
    private ShapeIconView screenIcon;
    private ShapeIconView webIcon;
    private ShapeIconView scrollIcon;
    /**
     * Built in initMenu but added to the window manager only when the toggle item is clicked.
     */
    private DebugInfoView debugPanel;
    private LinearLayout debugToggleItem;
    private LinearLayout screenCaptureItem;
    private LinearLayout webCaptureItem;
    private LinearLayout scrollCaptureItem;
    private TextView debugToggleLabel;
    private TextView screenLabel;
    private TextView webLabel;
    private TextView scrollLabel;
    private ShapeIconView debugToggleIcon;
    /**
     * Screen position of the debug icon, written by isIconBelowMenu and read by showSubMenu right
     * after that call; index 1 is the icon's top edge in pixels.
     */
    private int[] iconLocation;

    private DebugManager() {
    }

    /**
     * The holder class is loaded, and the instance created, on the first call; JVM class
     * initialization makes that creation happen exactly once across threads.
     */
    public static DebugManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DebugManager instance = new DebugManager();
    }

    /**
     * Reports whether there is room to open the menu above the icon. The needed height is the
     * menu's measured height plus 50dp and 10dp of spacing, compared with the icon's top on
     * screen. At density 2 with a measured height of 300px the threshold is 300 + 100 + 20 =
     * 420px, so an icon top at 500px returns true. Any exception returns false.
     */
    private boolean isIconBelowMenu(View icon){
        try {
            int menuHeight = menuLayout.getMeasuredHeight() + (int)(50 * displayMetrics.density) + (int)(10 * displayMetrics.density);
            iconLocation = new int[2];

            // 아이콘과 화면 최상단 영역의 위치를 비교해서 메뉴 영역이 얼마나 확보되는지 여부를 체크하기 위해 아이콘의 위치를 가져온다.
            icon.getLocationOnScreen(iconLocation);
            if(iconLocation[1] > menuHeight){
                return true;
            }
        } catch (Exception e){
            ErrorReporter.reportException("debugManager checkDirActionIcon", e);
        }
        return false;
    }

    /**
     * Builds the button and menu once, only on API 16 and up and only when drawing overlays is
     * allowed. Returns whether setup has completed, so a missing permission gives false and a
     * later call tries again.
     */
    private boolean init(Context context) {
        try {
            if(Build.VERSION.SDK_INT > 15) {
                if (!initialized && checkDrawOverlayPermission(context)) {
                    SessionState.getInstance().markQuit();

                    // windowManager and displayMetrics must be set before initMenu, which uses the
                    // density for sizes and adds the menu window.
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                    displayMetrics = context.getResources().getDisplayMetrics();

                    // The listener field is set when the instance is constructed, so it is already
                    // non-null here.
                    floatingButton = new FloatingButtonView(context, listener);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    floatingButton.setLayoutParams(layoutParams);
                    floatingButton.setOrientation(LinearLayout.VERTICAL);

                    menuLayout = new LinearLayout(context);

                    GradientDrawable back = new GradientDrawable();
                    back.setCornerRadius(20.0f);
                    back.setColor(Color.WHITE);
                    menuLayout.setBackground(back);
                    menuLayout.setLayoutParams(layoutParams);
                    menuLayout.setOrientation(LinearLayout.VERTICAL);
                    menuLayout.setGravity(Gravity.CENTER);

                    // initMenu catches its own exceptions, so initialized becomes true even if the
                    // menu was only partly built.
                    initMenu(context);

                    initialized = true;
                }
            } else{
                Log.e("DravezaLog", "You can use the feature when API level is 16 or higher.");
            }
        } catch (Exception e) {
            ErrorReporter.reportException("debugManager init", e);
        }
        return initialized;
    }

    /**
     * Creates the debug icon, the four menu items and the info panel, wires their clicks, and
     * attaches menuLayout as a hidden overlay window. It needs menuLayout, windowManager and
     * displayMetrics from init. Blue marks an item that can be used and grey one that cannot, and
     * updateDebugStatus later recomputes these states.
     */
    private void initMenu(final Context context){
        try {
            // menuParams is shared by the debug icon and every menu item, so the CENTER gravity
            // set on it below applies to all of them.
            LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // debug button
            debugIcon = new ShapeIconView(context);
            debugIcon.setShapeType(1);
            debugIcon.setSize(50.0f);
            debugIcon.setColor(Color.BLACK);
            menuParams.gravity = Gravity.CENTER;
            debugIcon.setLayoutParams(menuParams);


            iconParams.gravity = Gravity.CENTER;

            debugToggleItem = new LinearLayout(context);
            debugToggleItem.setOrientation(LinearLayout.VERTICAL);
            debugToggleItem.setLayoutParams(menuParams);

            debugToggleIcon = new ShapeIconView(context);
            debugToggleIcon.setLayoutParams(iconParams);
            debugToggleIcon.setShapeType(3);
            debugToggleIcon.setColor(Color.parseColor("#bebebe"));
            debugToggleIcon.setSize(40.0f);

            debugToggleLabel = new TextView(context);
            debugToggleLabel.setText("정보 Off");
            debugToggleItem.addView(debugToggleIcon);
            debugToggleItem.addView(debugToggleLabel);
            debugToggleLabel.setGravity(Gravity.CENTER);
            debugToggleLabel.setTextColor(Color.BLACK);
            debugToggleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP ,10);

            // Toggles the info panel window. Whether the panel is attached decides between
            // removing it and refreshing it with the tracked items before adding it, and the label
            // and icon colors follow the result.
            debugToggleItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ViewCompat.isAttachedToWindow(debugPanel)) {
                        windowManager.removeViewImmediate(debugPanel);
                        debugToggleLabel.setText("정보 Off");
                        debugToggleIcon.setColor(Color.parseColor("#bebebe"));
                        debugToggleLabel.setTextColor(Color.BLACK);
                    } else {
                        debugPanel.update(MainController.getInstance().getTrackedItems());
                        windowManager.addView(debugPanel, debugPanel.getParams());
                        debugToggleLabel.setText("정보 On");
                        debugToggleLabel.setTextColor(Color.parseColor("#30A0ff"));
                        debugToggleIcon.setColor(Color.parseColor("#30A0ff"));
                    }
                    debugToggleIcon.invalidate();
                }
            });

            // web view capture button
            webCaptureItem = new LinearLayout(context);
            webCaptureItem.setOrientation(LinearLayout.VERTICAL);
            webCaptureItem.setLayoutParams(menuParams);

            webIcon = new ShapeIconView(context);
            webIcon.setLayoutParams(iconParams);
            webIcon.setShapeType(4);
            webIcon.setSize(40.0f);
            webIcon.setColor(Color.parseColor("#30A0ff"));


            webLabel = new TextView(context);
            webLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP ,10);
            webLabel.setText("웹뷰\n수집");
            webLabel.setTextColor(Color.BLACK);

            webLabel.setGravity(Gravity.CENTER);

            webCaptureItem.addView(webIcon);
            webCaptureItem.addView(webLabel);

            // Only tablets get a click handler; other devices start grey. The touched web view
            // check below sets the final color and clickability on every device.
            if(SessionState.getInstance().isTablet()){
                webCaptureItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled at once so repeated taps cannot start a second capture;
                        // updateDebugStatus enables it again. The color change is posted so it
                        // runs after the current click handling.
                        webCaptureItem.setClickable(false);
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                webIcon.setColor(Color.parseColor("#bebebe"));
                                webLabel.setText("웹뷰\n수집");
                                webIcon.invalidate();
                            }
                        });

                        // Shows the Collecting overlay, which also sets the collecting flag,
                        // before the web view image is requested.
                        getInstance().showScrollStatus(context, "Webview screenshot");

                        WebViewManager.getInstance().requestGetObjectImage();
                    }
                });
            } else{
                webIcon.setColor(Color.parseColor("#bebebe"));
                webLabel.setText("웹뷰\n수집");
            }

            // Runs on every device after the tablet branch, so it decides the item's initial color
            // and whether it is clickable.
            if(WebViewManager.getInstance().findTouchedWebView()){
                webCaptureItem.setClickable(true);
                webIcon.setColor(Color.parseColor("#30A0ff"));
                webLabel.setText("웹뷰\n수집");
            } else{
                webCaptureItem.setClickable(false);
                webIcon.setColor(Color.parseColor("#bebebe"));
                webLabel.setText("웹뷰\n수집");
            }

            webIcon.invalidate();


            // screen capture button
            screenCaptureItem = new LinearLayout(context);
            screenCaptureItem.setOrientation(LinearLayout.VERTICAL);
            screenCaptureItem.setLayoutParams(menuParams);

            screenIcon = new ShapeIconView(context);
            screenIcon.setLayoutParams(iconParams);
            screenIcon.setShapeType(4);
            screenIcon.setSize(40.0f);
            screenIcon.setColor(Color.parseColor("#30A0ff"));


            screenLabel = new TextView(context);
            screenLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP ,10);
            screenLabel.setText("일반화면\n수집");
            screenLabel.setTextColor(Color.BLACK);

            screenLabel.setGravity(Gravity.CENTER);

            screenCaptureItem.addView(screenIcon);
            screenCaptureItem.addView(screenLabel);

            // As with the web item, only tablets get a handler, and other devices show this item
            // grey.
            if(SessionState.getInstance().isTablet()){
                screenCaptureItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled immediately so only one capture is triggered per click; the
                        // posted runnable greys the icon afterwards, and updateDebugStatus
                        // restores it.
                        screenCaptureItem.setClickable(false);
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                screenIcon.setColor(Color.parseColor("#bebebe"));
                                screenLabel.setText("스크린샷\n수집중");
                                screenIcon.invalidate();
                            }
                        });

                        EventBus.getInstance().post(21);
                    }
                });
            } else{
                screenIcon.setColor(Color.parseColor("#bebebe"));
                screenLabel.setText("스크린샷\n수집중");
            }

            // scroll capture button
            scrollCaptureItem = new LinearLayout(context);
            scrollCaptureItem.setOrientation(LinearLayout.VERTICAL);
            scrollCaptureItem.setLayoutParams(menuParams);

            scrollIcon = new ShapeIconView(context);
            scrollIcon.setLayoutParams(iconParams);
            scrollIcon.setShapeType(4);
            scrollIcon.setSize(40.0f);


            scrollLabel = new TextView(context);
            scrollLabel.setText("스크롤\n화면 수집");
            scrollLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP ,10);
            scrollLabel.setTextColor(Color.BLACK);
            scrollLabel.setGravity(Gravity.CENTER);

            scrollCaptureItem.addView(scrollIcon);
            scrollCaptureItem.addView(scrollLabel);

            // Attached on every device. A click does anything only on API 21 and up and only while
            // CurrentScreenTracker has a scroll target; otherwise the tap is ignored and the item
            // stays enabled.
            scrollCaptureItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Build.VERSION.SDK_INT >= 21) {
                        if(CurrentScreenTracker.getInstance().getScrollTarget() != null) {
                            scrollCaptureItem.setClickable(false);
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollIcon.setColor(Color.parseColor("#bebebe"));
                                    scrollLabel.setTextColor(Color.parseColor("#bebebe"));
                                    scrollIcon.invalidate();
                                }
                            });

                            showScrollStatus(context, "Scroll screenshot");

                            // Event 22 is posted after the overlay call, so the collecting flag is
                            // already set when it goes out.
                            EventBus.getInstance().post(22);
                        }
                    } else{
                        Log.e("DravezaLog", "You can use the feature when API level is 21 or higher.");
                    }
                }
            });

            // The starting color reflects the scroll target at build time; the item stays
            // clickable either way because the click handler repeats the check.
            if(CurrentScreenTracker.getInstance().getScrollTarget() != null) {
                scrollIcon.setColor(Color.parseColor("#30A0ff"));
                scrollLabel.setTextColor(Color.parseColor("#30A0ff"));
            } else{
                scrollIcon.setColor(Color.parseColor("#bebebe"));
                scrollLabel.setTextColor(Color.parseColor("#bebebe"));
            }

            debugPanel = new DebugInfoView(context);

            // Items appear in the menu from top to bottom in this order.
            menuLayout.addView(debugToggleItem);
            menuLayout.addView(screenCaptureItem);
            menuLayout.addView(scrollCaptureItem);
            menuLayout.addView(webCaptureItem);

            // Hidden until onShowSubItem. A GONE view is not measured, so showSubMenu uses an
            // estimated height until the menu has been laid out once.
            menuLayout.setVisibility(View.GONE);

            floatingButton.addView(debugIcon);

            // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and TRANSLUCENT lets the
            // rounded corners of the white background stay transparent.
            subMenuParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    DeviceState.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // TOP|LEFT makes x and y offsets from the top-left corner of the screen, matching the
            // screen coordinates that showSubMenu uses.
            subMenuParams.gravity = Gravity.TOP | Gravity.LEFT;
            subMenuParams.width = (int) (55 * displayMetrics.density);

            // Attached now, while still hidden, because the updateViewLayout call in showSubMenu
            // needs the view to be in the window manager already.
            windowManager.addView(menuLayout, subMenuParams);

        } catch (Exception e){
            ErrorReporter.reportException("debugManager initMenu", e);
        }
    }

    /**
     * Receives the floating button's events. Opening the menu switches the icon to shape 2, and
     * hiding it switches the icon back to shape 1.
     */
    private FloatingButtonView.Listener listener = new FloatingButtonView.Listener() {
        @Override
        public void onShowSubItem() {
            try {
                showSubMenu();
                debugIcon.setShapeType(2);
                debugIcon.invalidate();
            } catch (Exception e){
                ErrorReporter.reportException("debugManager onShowSubItem", e);
            }
        }

        @Override
        public void onHideSubItem() {
            try {
                // Guards against fields that init has not built yet.
                if(menuLayout != null) {
                    menuLayout.setVisibility(View.GONE);
                }
                if(debugIcon != null) {
                    debugIcon.setShapeType(1);
                    debugIcon.invalidate();
                }
            } catch (Exception e){
                ErrorReporter.reportException("debugManager onHideSubItem", e);
            }
        }

        @Override
        public void onMove() {
            // Moves the button's window to the position held in the button's own params.
            windowManager.updateViewLayout(floatingButton, floatingButton.getParams());
        }

        @Override
        public void onClose() {
            // Removes only the button window; the menu and panel windows are left as they are.
            windowManager.removeViewImmediate(floatingButton);
        }

    };

    /**
     * Collecting overlay, null until the first showScrollStatus call builds it together with its
     * params and text view.
     */
    private LinearLayout scrollStatusLayout;
    WindowManager.LayoutParams scrollStatusParams;
    private TextView scrollStatusText;


    /**
     * Places the menu next to the debug icon, below it when isIconBelowMenu finds too little room
     * above and above it otherwise, then shows it. isIconBelowMenu must run first because it fills
     * iconLocation.
     */
    private void showSubMenu() {
        try {
            // The 50dp allowance separates the menu from the icon in both branches.
            int closePadding = (int) (50 * displayMetrics.density);

            if(!isIconBelowMenu(debugIcon)) { // 버튼이 상단에 있으면 메뉴를 버튼 아래에 보여 준다.
                subMenuParams.x = floatingButton.getParams().x;
                // Below the icon, the top edge is the icon top plus 10dp plus the 50dp allowance.
                // At density 2 with the icon top at 100px, that gives 100 + 20 + 100 = 220px.
                subMenuParams.y = iconLocation[1] + (int) (10 * displayMetrics.density) + closePadding;
            } else{ // 버튼이 하단에 있으면 메뉴를 버튼 위에 보여 준다.
                subMenuParams.x = floatingButton.getParams().x;

                // Above the icon with no measurement yet, 164dp is used as the menu height. At
                // density 2 with the icon top at 800px, y = 800 - 328 - 100 - 20 = 352px.
                if (menuLayout.getMeasuredHeight() == 0) { // 측정된 메뉴 높이가 없을 때는 추정값으로 메뉴 높이를 정한다.
                    subMenuParams.y = iconLocation[1] - (int) (164 * displayMetrics.density) - closePadding;
                } else {
                    subMenuParams.y = iconLocation[1] - menuLayout.getMeasuredHeight() - closePadding;
                }

                subMenuParams.y -= (int) (10 * displayMetrics.density);
            }

            windowManager.updateViewLayout(menuLayout, subMenuParams);
            menuLayout.setVisibility(View.VISIBLE);

        } catch (Exception e){
            ErrorReporter.reportException("debugManager showSubMenu", e);
        }
    }

    /**
     * Does nothing unless ListenerReflector.hasViewCompat() is true and init succeeds. It then
     * attaches the floating button if it is not attached already and resets the icon to shape 1.
     */
    public void showDebugScreen(Context context) {
        try {
            if(ListenerReflector.hasViewCompat()) {
                if (init(context)) {
                    // The attachment check keeps repeated calls from adding the same view to the
                    // window manager twice.
                    if (floatingButton != null && !ViewCompat.isAttachedToWindow(floatingButton)) {
                        windowManager.addView(floatingButton, floatingButton.getParams());
                    }

                    debugIcon.setShapeType(1);
                    debugIcon.invalidate();
                }
            }
        } catch (Exception e){
            ErrorReporter.reportException("debugManager showDebugScreen", e);
        }
    }

    /**
     * Shows the centered Collecting overlay with the given text as its second line, setting the
     * collecting flag first. The overlay is built only once, and windowManager comes from init, so
     * showDebugScreen must already have initialized.
     */
    public void showScrollStatus(Context context, final String text){
        try {
            DeviceState.setCollecting(true);

            // Built once and reused on later calls, with this call's text.
            if (scrollStatusLayout == null) {
                scrollStatusLayout = new LinearLayout(context);
                scrollStatusLayout.setOrientation(LinearLayout.VERTICAL);
                scrollStatusLayout.setBackgroundColor(Color.parseColor("#cc000000"));
                scrollStatusLayout.setPadding(20, 20, 20, 20);
                scrollStatusLayout.setHorizontalGravity(Gravity.CENTER);
                scrollStatusLayout.setVerticalGravity(Gravity.CENTER);

                // The rounded drawable replaces the plain background color set above.
                // setBackground only exists from API 16, which is why older versions fall back to
                // setBackgroundDrawable.
                PaintDrawable back = new PaintDrawable(Color.parseColor("#cc000000"));
                back.setCornerRadius(45.0f);

                /**
                 * SDK버전이 Jellybean 이상인지 체크
                 */
                if (Build.VERSION.SDK_INT > 15) {
                    scrollStatusLayout.setBackground(back);
                } else {
                    scrollStatusLayout.setBackgroundDrawable(back);
                }

                TextView textView = new TextView(context);
                textView.setText("Collecting");
                textView.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The margins are converted from dp with DeviceState.dpToPx, unlike the layout
                // padding above, which is given in raw pixels.
                tvParams.setMargins(DeviceState.dpToPx(20.0f),DeviceState.dpToPx(50.0f),DeviceState.dpToPx(20.0f),DeviceState.dpToPx(5.0f));
                textView.setLayoutParams(tvParams);
                scrollStatusLayout.addView(textView);

                scrollStatusText = new TextView(context);
                scrollStatusText.setText(text);
                scrollStatusText.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams tv2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tv2Params.setMargins(DeviceState.dpToPx(20.0f),0,DeviceState.dpToPx(20.0f),DeviceState.dpToPx(5.0f));
                scrollStatusText.setLayoutParams(tv2Params);
                scrollStatusLayout.addView(scrollStatusText);

                // The horizontal style in indeterminate mode gives a moving bar. Its progress
                // drawable is tinted with SRC_IN so only the bar's own pixels take the blue color.
                ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setBackgroundColor(Color.TRANSPARENT);
                progressBar.setIndeterminate(true);
                progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#30A0ff"), PorterDuff.Mode.SRC_IN);
                LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                progressBar.setPadding(DeviceState.dpToPx(5.0f),DeviceState.dpToPx(5.0f),DeviceState.dpToPx(5.0f),DeviceState.dpToPx(5.0f));
                scrollStatusLayout.addView(progressBar);

                scrollStatusParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        DeviceState.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                scrollStatusParams.gravity = Gravity.CENTER;
            }
            // Runs on every call so a reused overlay shows the latest text.
            scrollStatusText.setText(text);

            // Added only when not already on screen, so back-to-back calls just change the text.
            if(scrollStatusLayout != null && !ViewCompat.isAttachedToWindow(scrollStatusLayout)) {
                windowManager.addView(scrollStatusLayout, scrollStatusParams);
            }
        } catch (Exception e){
            ErrorReporter.reportException("debugManager showScrollStatus", e);
        }
    }

    /**
     * Removes the overlay if it is attached, and clears the collecting flag in every case, even
     * when no overlay was ever built.
     */
    public void hideScrollStatus() {
        if(scrollStatusLayout != null && ViewCompat.isAttachedToWindow(scrollStatusLayout)) {
            windowManager.removeView(scrollStatusLayout);
        }

        DeviceState.setCollecting(false);
    }

    /**
     * Returns true when this app may draw overlays. Below API 23 no runtime check is needed. From
     * API 23 on, a missing permission opens the system settings page for this package and returns
     * false, so the caller must try again after the user comes back. Any exception also gives
     * false.
     */
    public boolean checkDrawOverlayPermission(Context context) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT < 23) { /* API 23 이상에서는 사용자가 권한을 허용했는지 체크해야 합니다. */
                result = true;
            } else {
                if (!Settings.canDrawOverlays(context)) {
                    context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())));
                }
                else {
                    result = true;
                }

            }
        } catch (Exception e) {
            ErrorReporter.reportException("debugManager checkDrawOverlayPer", e);
        }

        return result;
    }

    /**
     * Detaches the button, the Collecting overlay and the info panel, and hides the menu, posting
     * each step to that view's queue so it runs on the UI thread. initialized stays true and the
     * menu window stays attached, so a later showDebugScreen only adds the button again.
     */
    public void hideDebugScreen(){
        try {
            if (initialized) {
                if (floatingButton != null && ViewCompat.isAttachedToWindow(floatingButton)) {
                    floatingButton.post(new Runnable() {
                        @Override
                        public void run() {
                            floatingButton.setSubMenu(false);
                            windowManager.removeViewImmediate(floatingButton);
                        }
                    });
                }

                if(menuLayout != null) {
                    // Resets the toggle item to its off look to match the panel removal below, so
                    // the next toggle click adds the panel again.
                    menuLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            debugToggleLabel.setText("정보 Off");
                            debugToggleIcon.setColor(Color.parseColor("#bebebe"));
                            debugToggleLabel.setTextColor(Color.BLACK);
                            debugToggleIcon.invalidate();
                            menuLayout.setVisibility(View.GONE);
                        }
                    });
                }

                if (scrollStatusLayout != null && ViewCompat.isAttachedToWindow(scrollStatusLayout)) {
                    scrollStatusLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            windowManager.removeView(scrollStatusLayout);
                        }
                    });
                }

                if(debugPanel != null && ViewCompat.isAttachedToWindow(debugPanel)){
                    debugPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            windowManager.removeView(debugPanel);
                        }
                    });
                }
            }
        } catch (Exception e){
            ErrorReporter.reportException("debugManager hideDebugScreen", e);
        }
    }


    /**
     * Refreshes the info panel and the menu items from the current action bundle, and does nothing
     * when the bundle is null. Each view is updated only while attached, with the changes posted
     * to run on the UI thread.
     */
    public void updateDebugStatus() {
        try {
            final ActionBundle bundle = MainController.getInstance().getActionBundle();
            if(bundle != null) {
                if(debugPanel != null && ViewCompat.isAttachedToWindow(debugPanel)) {
                    debugPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            debugPanel.update(bundle.getFlow());

                            // setIsScreenCollection receives the opposite of what
                            // isScreenCollectionAllowed returns for the bundle's id.
                            if(MainController.getInstance().isScreenCollectionAllowed(bundle.getId())) {
                                debugPanel.setIsScreenCollection(false);
                            } else {
                                debugPanel.setIsScreenCollection(true);
                            }
                        }
                    });
                }

                if(menuLayout != null && ViewCompat.isAttachedToWindow(menuLayout)) {
                    menuLayout.post(new Runnable() {

                        @Override
                        public void run() {
                            // The scroll item is enabled only when a scroll target exists;
                            // otherwise it is greyed, but its clickable state is left as it was.
                            if(CurrentScreenTracker.getInstance().getScrollTarget() != null) {
                                scrollCaptureItem.setClickable(true);
                                scrollIcon.setColor(Color.parseColor("#30A0ff"));
                                scrollLabel.setTextColor(Color.parseColor("#30A0ff"));
                            } else{
                                scrollIcon.setColor(Color.parseColor("#bebebe"));
                                scrollLabel.setTextColor(Color.parseColor("#bebebe"));
                            }
                            scrollIcon.invalidate();

                            // The screen item is always enabled here, restoring it after a capture
                            // click disabled it.
                            screenCaptureItem.setClickable(true);
                            screenIcon.setColor(Color.parseColor("#30A0ff"));
                            screenLabel.setText("일반화면\n수집");
                            screenIcon.invalidate();

                            // Web capture is enabled only while a touched web view is found,
                            // matching the check in initMenu.
                            if(WebViewManager.getInstance().findTouchedWebView()){
                                webCaptureItem.setClickable(true);
                                webIcon.setColor(Color.parseColor("#30A0ff"));
                            } else{
                                webCaptureItem.setClickable(false);
                                webIcon.setColor(Color.parseColor("#bebebe"));
                            }
                            webLabel.setText("웹뷰\n수집");
                            webIcon.invalidate();
                        }
                    });
                }
            }
        } catch (Exception e){
            ErrorReporter.reportException("debugManager updateDebugStatus", e);
        }
    }
}
