package io.draveza.service.main.model;

import android.app.Dialog;

/**
 * Pairs a Dialog with its title. Both are fixed at construction and have no setters.
 */
public class DialogInfo {
    private Dialog dialog;
    private String title;

    public DialogInfo(Dialog dialog, String title) {
        this.dialog = dialog;
        this.title = title;
    }
    public Dialog getDialog() {
        return this.dialog;
    }
    public String getTitle() {
        return title;
    }
}
