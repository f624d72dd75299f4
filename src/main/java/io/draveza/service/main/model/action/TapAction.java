package io.draveza.service.main.model.action;

/**
 * A tap recorded without its point.
 */
public class TapAction extends ActionBase {
}
