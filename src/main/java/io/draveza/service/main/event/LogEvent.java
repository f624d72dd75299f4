package io.draveza.service.main.event;

import io.draveza.service.main.model.ActionText;

/**
 * A log line of the app's own (event 15), recorded as a label and a value.
 */
public class LogEvent extends ActionText {
    public LogEvent(String label, String value) {
        super(label, value);
    }
}
