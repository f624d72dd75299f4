package io.draveza.service.main.model;

import io.draveza.service.main.model.action.ActionBase;

/**
 * The two-argument constructor stores its second argument as detail, not object. object is set
 * only through setObject.
 */
public class ActionObject extends ActionBase {
    /**
     * JSON keys: a = label, i = object, o = detail
     */
    private String label;
    private Object object;
    private String detail;

    public ActionObject(){};
    public ActionObject(String label, String object) {
        this.label = label;
        this.detail = object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public String getLabel() {
        return label;
    }
    public void setDetail(String detail) {
        this.detail = detail;
    }
    public String getDetail() {
        return this.detail;
    }
    public Object getObject() {
        return this.object;
    }

}
