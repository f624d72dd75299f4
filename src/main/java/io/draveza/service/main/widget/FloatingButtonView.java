package io.draveza.service.main.widget;

import android.content.Context;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * The debug overlay's floating button; it tells its listener what the user does with it.
 */
public class FloatingButtonView extends LinearLayout {
    public interface Listener {
        void onShowSubItem();

        void onHideSubItem();

        void onMove();

        void onClose();
    }

    private final Listener listener;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private boolean subMenu;

    public FloatingButtonView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public void setSubMenu(boolean subMenu) {
        this.subMenu = subMenu;
    }
}
