package io.draveza.service.main.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * An icon of the debug overlay, one plain shape in its colour: 1 a filled circle (the closed
 * button), 2 a ring (the open button), 3 a rounded square (info), 4 a square (a capture). Its size
 * is in dp.
 */
public class ShapeIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int shapeType;
    private float size;

    public ShapeIconView(Context context) {
        super(context);
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public void setSize(float size) {
        this.size = size;
        requestLayout();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int px = Math.round(size * getResources().getDisplayMetrics().density);
        setMeasuredDimension(px, px);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight());
        float inset = side / 8;
        paint.setStyle(shapeType == 2 ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(inset);
        if (shapeType == 1 || shapeType == 2) {
            canvas.drawCircle(side / 2, side / 2, side / 2 - inset, paint);
        } else if (shapeType == 3) {
            canvas.drawRoundRect(inset, inset, side - inset, side - inset, inset, inset, paint);
        } else {
            canvas.drawRect(inset, inset, side - inset, side - inset, paint);
        }
    }
}
