package io.draveza.service.main.model.action;

/**
 * A touch at one point; offsets are the point inside the touched object.
 */
public class PointAction extends ActionBase {
    private float x;
    private float y;
    private String text;
    private String title;
    private int index;
    private int[] offsets;
    private Integer direction;

    public PointAction(float x, float y, String text, String title, int index) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.title = title;
        this.index = index;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsets = new int[]{offsetX, offsetY};
    }

    /** Null: a point has no direction. */
    public Integer getDirection() {
        return direction;
    }

    public int[] getOffsets() {
        return offsets;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
