package io.draveza.service.main.listener;

import android.view.View;

/**
 * A touch listener the SDK puts on a view; it hands each touch on to the app's own listener.
 */
public interface ForwardingTouchListener extends View.OnTouchListener {
}
