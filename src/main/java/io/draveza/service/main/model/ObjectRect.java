package io.draveza.service.main.model;

/**
 * An object's place on a web page, in dp, as the page reports it.
 */
public class ObjectRect {
    private String objectId;
    private float x;
    private float y;
    private float width;
    private float height;

    public String getObjectId() {
        return objectId;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
