/*
 * Adds one row per resource id, in list order. listener is a public field read at tap time, so it
 * can be set any time after construction and before a tap.
 */
package com.obvetro.loc.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;

import java.util.List;

/**
 * A menu in the middle of the screen listing string resources; a tap closes it and reports the
 * tapped item's resource id.
 */
public final class MiddleMenuDialog {
    public interface MiddleMenuListener {
        void onItemSelected(int resId);
    }

    public Dialog dialog;
    public MiddleMenuListener listener;

    public MiddleMenuDialog(List<Integer> items, Activity activity) {
        dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_middle_menu);
        LinearLayout menu = (LinearLayout) dialog.findViewById(R.id.ll_menu);
        // Each id is both the text shown and the value reported, so callers can switch on the ids
        // they passed in. A duplicate id gives two rows that report the same value.
        for (final int resId : items) {
            TextView item = (TextView) View.inflate(activity, R.layout.listview_middle_menu, null);
            item.setText(resId);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu closes first and the listener runs after; with no listener a tap
                    // only closes the menu.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onItemSelected(resId);
                    }
                }
            });
            menu.addView(item);
        }
    }
}
