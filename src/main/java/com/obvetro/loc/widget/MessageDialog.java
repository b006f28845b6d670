/*
 * Wraps a WarningDialog with an empty title, the message, the warning_i_know string as the first
 * label and an empty second label. showDialog only shows it.
 */
package com.obvetro.loc.widget;

import android.app.Activity;

import com.obvetro.loc.R;

/**
 * Shows a message pushed by the server, with one button to close it.
 */
public final class MessageDialog {
    private final WarningDialog warningDialog;

    public MessageDialog(Activity activity, String message) {
        warningDialog = new WarningDialog(activity, "", message, activity.getString(R.string.warning_i_know), "");
    }

    public void showDialog() {
        warningDialog.show();
    }
}
