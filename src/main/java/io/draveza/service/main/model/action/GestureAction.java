package io.draveza.service.main.model.action;

/**
 * A touch that moved from a start to an end point. gestureType is DeviceState.getGestureType's.
 */
public class GestureAction extends ActionBase {
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private int gestureType;
    private String text;
    private String title;
    private int direction = -1;
    private int[] offsets;

    public GestureAction(float startX, float startY, float endX, float endY, int gestureType, String text, String title) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.gestureType = gestureType;
        this.text = text;
        this.title = title;
    }

    public void setPoints(int direction, int[] offsets) {
        this.direction = direction;
        this.offsets = offsets;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
