package io.draveza.service.main.model;

import io.draveza.a.Json;
import io.draveza.a.b.a.JsonReader;
import io.draveza.a.b.a.JsonWriter;
import io.draveza.a.c.TypeConverter;
import io.draveza.service.main.SessionState;
import io.draveza.service.main.event.TouchEvent;
import io.draveza.service.main.model.action.ActionBase;
import io.draveza.service.main.model.action.GestureAction;
import io.draveza.service.main.model.action.PointAction;
import io.draveza.service.main.model.action.TapAction;
import io.draveza.service.main.util.DeviceState;
import io.draveza.service.main.util.ErrorReporter;

import java.io.IOException;

/**
 * Holds one recorded action with its type code and timestamp. The action may be any ActionBase,
 * including ErrorReport, ActionObject, ActionText, TapAction, PointAction or GestureAction.
 */
public class ActionFlowModel {
    private boolean valid;
    private int type;
    private long time;
    private boolean placeholder;
    private String name;
    private String label;
    private ActionBase action;

    /**
     * Used by ActionFlowModelJsonAdapter.parse, which fills the fields through setters. Keys
     * missing from the JSON leave type 0, time 0 and a null action.
     */
    public ActionFlowModel(){

    }

    public ActionFlowModel(int actionType, long time) {
        this.type = actionType;
        this.time = time;
    }

    public ActionFlowModel(int actionType, long time, ActionObject action) {
        this.type = actionType;
        this.time = time;
        this.action = action;
    }

    public ActionFlowModel(int actionType, long time, ActionText action) {
        this.type = actionType;
        this.time = time;
        this.action = action;
    }

    public ActionFlowModel(int actionType, long time, ActionBundle action) {
        this.type = actionType;
        this.time = time;
        this.action = action;
    }

    public ActionFlowModel(int actionType, TapAction action) {
        this.type = actionType;
        // The time comes from the session's current action time, not from the TapAction.
        this.time = SessionState.getInstance().getActionTime();
        this.action = action;
    }

    public ActionFlowModel(int type, ErrorReport action) {
        this.type = type;
        // Takes the report's own timestamp, so both carry the instant the ErrorReport was built.
        this.time = action.getTimestamp();
        this.action = action;
    }

    //touch
    public ActionFlowModel(TouchEvent touchEvent) {
        // This constructor never sets name or label, so a GestureAction built here gets null text
        // and title. Any other type gets a PointAction at the start point with index -1 and the
        // event's offset.
        this.type = touchEvent.getType();
        this.time = touchEvent.getTime();
        // 8195: gesture with start and end points
        if(this.type == 8195) {
            int type = DeviceState.getGestureType(touchEvent);
            this.action = new GestureAction(
                    touchEvent.getStartX()
                    ,touchEvent.getStartY()
                    ,touchEvent.getEndX()
                    ,touchEvent.getEndY(), type, name, label);
        }else {
            this.action = new PointAction(touchEvent.getStartX(), touchEvent.getStartY(), null, null, -1);
            ((PointAction)this.action).setOffset(touchEvent.getOffsetX(),touchEvent.getOffsetY());
        }

        // Both branches above assign an action, so it is never null here.
        this.action.setTouchInfo(touchEvent.getTouchInfo());

    }

    public ActionFlowModel(TouchEvent touchEvent, boolean skipped) {
        // A skipped event becomes a placeholder point at (-1, -1) with no offset. Otherwise it is
        // built like the non-gesture branch of the touch constructor.
        if(skipped) {
            placeholder = true;
            this.type = touchEvent.getType();
            this.time = touchEvent.getTime();
            this.action = new PointAction(-1.0F,-1.0F, null, null, -1);
        } else {
            this.type = touchEvent.getType();
            this.time = touchEvent.getTime();
            this.action = new PointAction(touchEvent.getStartX(), touchEvent.getStartY(), null, null,-1);
            ((PointAction)this.action).setOffset(touchEvent.getOffsetX(),touchEvent.getOffsetY());
        }
        this.action.setTouchInfo(touchEvent.getTouchInfo());

    }

    //Object
    public ActionFlowModel(ScreenshotObject screenShotObject, TouchEvent touchEvent){
        this.type = touchEvent.getType();
        this.time = touchEvent.getTime();
        // Name and label are set before the PointAction is created so that it carries them.
        this.name = screenShotObject.getViewText();
        this.label = screenShotObject.getTitle();
        this.action = new PointAction(touchEvent.getStartX(), touchEvent.getStartY(), this.name, this.label, screenShotObject.getIndex());
        ((PointAction)this.action).setOffset(touchEvent.getOffsetX(),touchEvent.getOffsetY());
        this.action.setTouchInfo(touchEvent.getTouchInfo());

    }

    public void setType(int type) {
        this.type = type;
    }
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Type is overwritten first. For type 8195 the action is replaced by a GestureAction, and a
     * direction and offsets from an earlier PointAction are carried over. For any other type the
     * action is kept and only its touch info is refreshed. Exceptions are reported, not thrown, so
     * a failure can leave the new type with the old action.
     */
    public void updateGesture(TouchEvent touchEvent) {
        try {
            this.type = touchEvent.getType();
            // -1 means no earlier direction was found, and setPoints is skipped.
            int direction = -1;
            int[] offsets = null;
            if(this.type == 8195) {
                if(this.action instanceof PointAction && ((PointAction)(this.action)).getDirection()!=null) {
                    direction = ((PointAction) this.action).getDirection();
                    offsets = ((PointAction) this.action).getOffsets();
                }
                // name and label here are whatever the object constructor or updateObject set
                // earlier; otherwise they are null.
                int type = DeviceState.getGestureType(touchEvent);
                this.action = new GestureAction(touchEvent.getStartX()
                        ,touchEvent.getStartY()
                        ,touchEvent.getEndX()
                        ,touchEvent.getEndY(), type, name, label);
                if(direction!=-1) {
                    ((GestureAction)this.action).setPoints(direction, offsets);
                }
            }
            this.action.setTouchInfo(touchEvent.getTouchInfo());

        } catch(Exception e) {
            ErrorReporter.reportException("ActionFlowModel gestureUpdate", e);
        }

    }

    /**
     * The casts depend on the stored type: 8195 expects a GestureAction, anything else a
     * PointAction. A mismatch throws ClassCastException, which is reported. Because name and label
     * are assigned after the casts, they stay unchanged in that case.
     */
    public void updateObject(TouchEvent touchEvent, ScreenshotObject screenShotObject) {
        try {
            if(this.type == 8195) {
                ((GestureAction)this.action).setText(screenShotObject.getViewText());
                ((GestureAction)this.action).setTitle(screenShotObject.getTitle());

                this.name = screenShotObject.getViewText();
                this.label = screenShotObject.getTitle();
            } else {
                // For type 8193 the offset is reset to the event's start coordinates, not its
                // offset values.
                if(this.type == 8193) {
                    ((PointAction)this.action).setOffset(touchEvent.getStartX(),touchEvent.getStartY());
                }
                ((PointAction)this.action).setTitle(screenShotObject.getTitle());
                ((PointAction)this.action).setText(screenShotObject.getViewText());
                ((PointAction)this.action).setIndex(screenShotObject.getIndex());

                this.name = screenShotObject.getViewText();
                this.label = screenShotObject.getTitle();
            }
        } catch(Exception e) {
            ErrorReporter.reportException("ActionFlowModel objectUpdate", e);
        }
    }
    public void setAction(ActionBase action) {
        this.action = action;
    }
    public void setAction(ActionBundle action) {
        this.action = action;
    }


    public boolean isValid() {
        return valid;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public ActionBase getAction() {
        return this.action;
    }

    /**
     * An empty name counts the same as null.
     */
    public boolean hasName() {
        if(this.name == null || this.name.equals("")) return false;
        else return true;
    }


    /**
     * Converts the action field to and from JSON via Json, using the declared type ActionBase.
     */
    public static class ActionFlowModelTypeAdapter implements TypeConverter<ActionBase> {
        @Override
        public ActionBase deserialize(JsonReader in) throws IOException {
            return Json.fromJson(in.getValueAsJson(), ActionBase.class);
        }

        @Override
        public void serialize(ActionBase object, String name, boolean isField, JsonWriter out) throws IOException {
            // A null action writes nothing, so no "m" key appears in the output.
            if (object == null) {
                return;
            }
            // Exceptions thrown while writing are caught here and not propagated.
            try {
                out.writeFieldName(name);
                out.writeRawValue(Json.toJson(object));
            } catch (Exception e) {
            }
        }
    }
}
