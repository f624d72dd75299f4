package io.draveza.service.main.model;

import io.draveza.service.main.model.action.ActionBase;

/**
 * Both strings may be null; the JSON adapter omits null values.
 */
public class ActionText extends ActionBase {
    /**
     * JSON keys: t = label, v = value
     */
    private String label;
    private String value;

    public ActionText(){};
    public ActionText(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public String getLabel() {
        return label;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
