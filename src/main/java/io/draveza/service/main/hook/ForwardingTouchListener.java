package io.draveza.service.main.hook;

/**
 * A touch listener the SDK puts on a view; it hands each touch on to the app's own listener.
 */
public abstract class ForwardingTouchListener implements io.draveza.service.main.listener.ForwardingTouchListener {
}
