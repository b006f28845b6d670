/*
 * Builds a themed dialog that shows an address and two actions. Either action first closes the
 * dialog, then starts an activity from the dialog's context.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.ui.InCallActivity;

/**
 * The alarm dialog of the map tab: shows where the user is and offers to dial the police (110) or
 * to start a fake incoming call.
 */
public final class AlarmDialog implements View.OnClickListener {
    public Dialog dialog;

    public AlarmDialog(Context context, String address) {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_alarm);
        ((TextView) dialog.findViewById(R.id.tv_address)).setText(address);
        dialog.findViewById(R.id.tv_call).setOnClickListener(this);
        dialog.findViewById(R.id.tv_fake).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only tv_call and tv_fake get this listener, so any click other than tv_call is taken as
        // the fake-call button.
        Context context = dialog.getContext();
        dialog.dismiss();
        if (v.getId() == R.id.tv_call) {
            // The dialer opens with the number filled in; the user places the call.
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:110")));
        } else {
            // InCallActivity starts with no extras.
            context.startActivity(new Intent(context, InCallActivity.class));
        }
    }
}
