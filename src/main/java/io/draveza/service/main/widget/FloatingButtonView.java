package io.draveza.service.main.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import io.draveza.service.main.util.DeviceState;

/**
 * The debug overlay's floating button, a window of its own at the top left of the screen. A tap
 * opens or closes the menu, a drag moves the button, a long press closes it; each is told to the
 * listener.
 */
public class FloatingButtonView extends LinearLayout {
    public interface Listener {
        void onShowSubItem();

        void onHideSubItem();

        void onMove();

        void onClose();
    }

    private final Listener listener;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            DeviceState.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    private final GestureDetector gestures;
    private boolean subMenu;
    private int downX;
    private int downY;

    public FloatingButtonView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.y = Math.round(100 * context.getResources().getDisplayMetrics().density);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                downX = params.x;
                downY = params.y;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                setSubMenu(!subMenu);
                if (subMenu) {
                    FloatingButtonView.this.listener.onShowSubItem();
                } else {
                    FloatingButtonView.this.listener.onHideSubItem();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent now, float distanceX, float distanceY) {
                params.x = downX + Math.round(now.getRawX() - start.getRawX());
                params.y = downY + Math.round(now.getRawY() - start.getRawY());
                FloatingButtonView.this.listener.onMove();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (subMenu) {
                    setSubMenu(false);
                    FloatingButtonView.this.listener.onHideSubItem();
                }
                FloatingButtonView.this.listener.onClose();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    /** Whether the menu is open. */
    public void setSubMenu(boolean subMenu) {
        this.subMenu = subMenu;
    }
}
