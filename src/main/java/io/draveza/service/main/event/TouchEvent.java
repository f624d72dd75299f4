package io.draveza.service.main.event;

/**
 * A touch in screen pixels: 8192 a tap, 8195 a gesture from start to end (ActionFlowModel's
 * codes). touchInfo is the touch's down time, 0 when unknown.
 */
public class TouchEvent {
    private final int type;
    private final long time;
    private final int startX;
    private final int startY;
    private final int endX;
    private final int endY;
    private final long touchInfo;

    public TouchEvent(int type, long time, int x, int y, long touchInfo) {
        this(type, time, x, y, x, y, touchInfo);
    }

    public TouchEvent(int type, long time, int startX, int startY, int endX, int endY, long touchInfo) {
        this.type = type;
        this.time = time;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.touchInfo = touchInfo;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public int getEndX() {
        return endX;
    }

    public int getEndY() {
        return endY;
    }

    /** The point inside the touched object: a screen touch names no object, so 0. */
    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    public long getTouchInfo() {
        return touchInfo;
    }

    /** The touch point, that is its start. */
    public int getX() {
        return startX;
    }

    public int getY() {
        return startY;
    }
}
