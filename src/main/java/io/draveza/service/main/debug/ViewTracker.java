/*
 * Walks a view hierarchy once per context string. trackViews walks the tree only while attached is
 * false and then sets it, and setContext clears attached whenever the context changes, so the next
 * trackViews walks again. setFlags marks the tracker dirty when either of the two lowest flag bits
 * is set.
 */
package io.draveza.service.main.debug;

import android.view.View;
import android.view.ViewGroup;

import io.draveza.service.main.util.ErrorReporter;
import io.draveza.service.main.util.ViewTreeWalker;

public class ViewTracker {

    private boolean enabled;
    private String context;
    private boolean attached = false;
    private boolean dirty;

    public ViewTracker() {
    }

    public void setFlags(int flags) {
        if ((flags & 3) != 0) {
            this.dirty = true;
        }
    }

    public void trackViews(ViewGroup parentView) {

        ViewTreeWalker walker = ViewTreeWalker.create(new ViewTreeWalker.Visitor() {
            @Override
            public void visit(View view, int depth) {
                try {
                    if (enabled) {
                    }

                } catch (Exception e) {
                    ErrorReporter.reportException("addViewAutoTracker1", e);
                }
            }
        });

        try {
            if (parentView != null) {
                if (!attached) {
                    walker.walk(parentView, 0);
                    attached = true;
                }
            } else {
                // A null parent is reported and leaves attached unchanged, so a later call with a
                // real view still walks the tree.
                ErrorReporter.reportException("addViewAutoTracker3", new Exception("view is null"));
            }
        } catch (Exception e) {
            ErrorReporter.reportException("addViewAutoTracker2", e);
        }
    }

    public void setContext(String context) {
        try {
            // With a context already stored, a null argument also counts as a change, because
            // equals(null) returns false.
            if (this.context == null || !this.context.equals(context)) {
                this.context = context;
                this.attached = false;
            }
        } catch (Exception e) {
            ErrorReporter.reportException("changeContext", e);
        }
    }
}
