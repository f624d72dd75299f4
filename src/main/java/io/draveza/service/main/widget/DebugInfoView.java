package io.draveza.service.main.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.draveza.service.main.model.ActionFlowModel;
import io.draveza.service.main.util.DeviceState;

import java.util.List;

/**
 * The debug overlay's panel (a window at the top right): one line per record of the screen on
 * show, its type, time and action. The text is blue once the screen's screenshot is collected,
 * white while it is not.
 */
public class DebugInfoView extends LinearLayout {
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, DeviceState.overlayWindowType(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
    private final TextView lines;

    public DebugInfoView(Context context) {
        super(context);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        setBackgroundColor(Color.parseColor("#cc000000"));
        lines = new TextView(context);
        lines.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        lines.setTextColor(Color.WHITE);
        addView(lines);
    }

    public void update(List<ActionFlowModel> items) {
        StringBuilder text = new StringBuilder();
        synchronized (items) {
            for (ActionFlowModel item : items) {
                text.append(item.getType()).append(' ').append(item.getTime());
                if (item.getAction() != null) {
                    text.append(' ').append(item.getAction().getClass().getSimpleName());
                }
                text.append('\n');
            }
        }
        lines.setText(text.toString().trim());
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public void setIsScreenCollection(boolean screenCollection) {
        lines.setTextColor(screenCollection ? Color.parseColor("#30A0ff") : Color.WHITE);
    }
}
