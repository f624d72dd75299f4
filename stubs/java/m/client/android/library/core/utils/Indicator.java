/*
 * Stand-in for the hybrid framework's Indicator (m.client.android.library.core), which is not
 * served by any registry: the framework's progress indicator, a ProgressDialog.
 */
package m.client.android.library.core.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class Indicator extends ProgressDialog {
    public Indicator(Context context) {
        super(context);
    }
}
