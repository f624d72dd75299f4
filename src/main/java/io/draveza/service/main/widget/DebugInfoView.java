package io.draveza.service.main.widget;

import android.content.Context;
import android.view.WindowManager;
import android.widget.LinearLayout;

import io.draveza.service.main.model.ActionFlowModel;

import java.util.List;

/**
 * The debug overlay's panel of the screen's records.
 */
public class DebugInfoView extends LinearLayout {
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private boolean screenCollection;

    public DebugInfoView(Context context) {
        super(context);
    }

    public void update(List<ActionFlowModel> items) {
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public void setIsScreenCollection(boolean screenCollection) {
        this.screenCollection = screenCollection;
    }
}
