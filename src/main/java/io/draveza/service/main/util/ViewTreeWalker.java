package io.draveza.service.main.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Visits every view under a ViewGroup, depth first, each with its depth below the walked group.
 */
public class ViewTreeWalker {
    public interface Visitor {
        void visit(View view, int depth);
    }

    private final Visitor visitor;

    private ViewTreeWalker(Visitor visitor) {
        this.visitor = visitor;
    }

    public static ViewTreeWalker create(Visitor visitor) {
        return new ViewTreeWalker(visitor);
    }

    /** A null group has nothing under it. */
    public void walk(ViewGroup group, int depth) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            visitor.visit(child, depth + 1);
            if (child instanceof ViewGroup) {
                walk((ViewGroup) child, depth + 1);
            }
        }
    }
}
