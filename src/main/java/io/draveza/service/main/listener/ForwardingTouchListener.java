package io.draveza.service.main.listener;

import android.view.View;

/**
 * A touch listener the SDK put on a view: hook.ForwardingTouchListener under this name.
 */
public interface ForwardingTouchListener extends View.OnTouchListener {
}
