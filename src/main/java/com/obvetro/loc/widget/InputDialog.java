/*
 * Fills the dialog with the given hint, start text and button labels. callback is a public field,
 * read only when OK is tapped, so it can be set after construction.
 */
package com.obvetro.loc.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvetro.loc.R;

/**
 * Asks for one line of text. OK hands a non-empty text to the callback and closes; cancel closes.
 */
public final class InputDialog {
    public interface InputCallback {
        void onInputConfirmed(String content);
    }

    public Dialog dialog;
    public EditText inputView;
    public InputCallback callback;

    public InputDialog(Activity activity, String hint, String text, String ok, String cancel) {
        dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_input);
        inputView = (EditText) dialog.findViewById(R.id.et_input);
        inputView.setHint(hint);
        inputView.setText(text);
        // Places the cursor after the preset text, so typing appends to it.
        inputView.setSelection(inputView.getText().length());
        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        okButton.setText(ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = inputView.getText().toString().trim();
                // Input of only whitespace trims to empty, so OK does nothing and the dialog stays
                // open. "  " is ignored, while " ab " is passed on as "ab".
                if (content.isEmpty()) {
                    return;
                }
                // The dialog closes before the callback runs; with no callback, OK only closes it.
                dialog.dismiss();
                if (callback != null) {
                    callback.onInputConfirmed(content);
                }
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        cancelButton.setText(cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
