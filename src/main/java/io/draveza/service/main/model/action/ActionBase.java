package io.draveza.service.main.model.action;

/**
 * A recorded action: what an ActionFlowModel carries.
 */
public class ActionBase {
    /** The touch's down time, 0 when the touch was not a native one. */
    private long touchInfo;

    public void setTouchInfo(long touchInfo) {
        this.touchInfo = touchInfo;
    }
}
