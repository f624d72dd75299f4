package io.draveza.service.main.event;

import io.draveza.service.main.model.action.ActionBase;

/**
 * A scroll, recorded as an action.
 */
public class ActionEvent extends ActionBase {
}
