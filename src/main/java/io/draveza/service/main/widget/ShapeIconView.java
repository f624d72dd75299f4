package io.draveza.service.main.widget;

import android.content.Context;
import android.view.View;

/**
 * An icon of the debug overlay: shape 1 to 4, size in dp, colour.
 */
public class ShapeIconView extends View {
    private int shapeType;
    private float size;
    private int color;

    public ShapeIconView(Context context) {
        super(context);
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
