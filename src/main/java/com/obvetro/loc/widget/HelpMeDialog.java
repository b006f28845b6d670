/*
 * Builds a row with a send button for each friend, plus a send-all button, and every button goes
 * through send. Showing the dialog binds IMService and registers a receiver for
 * ACTION_PAY_SUCCESS, and dismissing it undoes both. binder is therefore set only while the dialog
 * is shown and after the connection arrives. send checks the free channel, then the binder, then
 * sends one message per target. It then closes the dialog or dims the tapped button.
 */
package com.obvetro.loc.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.ui.MemberActivity;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.LocException;

import java.util.Collections;
import java.util.List;

/**
 * Asks friends for help: sends a help request (message type 32, with the given address and an
 * optional text) to one friend or to all of them through the IM service. On the free channel a send
 * first opens MemberActivity, and the tapped button is pressed again after ACTION_PAY_SUCCESS.
 */
public final class HelpMeDialog {
    public Dialog dialog;

    private final List<TrackedContact> friends;
    private final String address;
    private final EditText input;
    /**
     * Null until onServiceConnected and again after dismiss; send treats null as a failed send.
     */
    private IMService.ImBinder binder;
    /**
     * The button whose send was held back for MemberActivity. The pay receiver clicks it again so
     * that the same send is repeated.
     */
    private View pendingView;
    private BroadcastReceiver payReceiver;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (IMService.ImBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public HelpMeDialog(final Activity activity, List<TrackedContact> friends, String address) {
        this.friends = friends;
        this.address = address;
        dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_helpme);
        ((TextView) dialog.findViewById(R.id.tv_address)).setText(address);
        input = (EditText) dialog.findViewById(R.id.et_input);

        LinearLayout list = (LinearLayout) dialog.findViewById(R.id.ll_friends);
        for (final TrackedContact friend : friends) {
            View row = View.inflate(activity, R.layout.recycler_dialog_help_me, null);
            ((TextView) row.findViewById(R.id.tv_name)).setText(friend.getDisplayName());
            row.findViewById(R.id.iv_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // singletonList wraps the one friend, so single sends and send-all share send.
                    send(v, Collections.singletonList(friend));
                }
            });
            list.addView(row);
        }
        dialog.findViewById(R.id.tv_sendAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Targets the full list given to the constructor.
                send(v, HelpMeDialog.this.friends);
            }
        });

        // The same application context binds and registers here, and later unbinds and unregisters
        // in onDismiss.
        final Context app = activity.getApplicationContext();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Binding happens on every show and is matched by the unbind on every dismiss.
                app.bindService(new Intent(app, IMService.class), connection, Context.BIND_AUTO_CREATE);
                payReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (pendingView != null) {
                            // performClick runs the tapped button's listener again, so the same
                            // target list is sent. If the free channel still holds, MemberActivity
                            // opens once more.
                            pendingView.performClick();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(MemberActivity.ACTION_PAY_SUCCESS);
                // From API 33 the receiver can declare itself not exported, which keeps other
                // apps' broadcasts out.
                if (Build.VERSION.SDK_INT >= 33) {
                    app.registerReceiver(payReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    app.registerReceiver(payReceiver, filter);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                app.unbindService(connection);
                binder = null;
                if (payReceiver != null) {
                    app.unregisterReceiver(payReceiver);
                    payReceiver = null;
                }
            }
        });
    }

    private void send(View button, List<TrackedContact> targets) {
        Context context = dialog.getContext();
        // On the free channel nothing is sent. MemberActivity opens with the DialogHelpMe source,
        // and the button is kept for the pay receiver.
        if (CommonUtils.isFreeChannel()) {
            Intent intent = new Intent(context, MemberActivity.class);
            intent.putExtra("source", MemberActivity.EntrySource.DialogHelpMe.name());
            context.startActivity(intent);
            pendingView = button;
            return;
        }
        // Cleared once sending goes ahead, so a later pay broadcast does not repeat this send.
        pendingView = null;
        if (binder == null) {
            ToastUtil.showToast(context.getString(R.string.customtoast_sendfail));
            return;
        }
        try {
            // Each target gets its own ChatMessage of type 32 with the trimmed input and the
            // address. A LocException stops the loop, so targets before the failing one have
            // already been sent to, and the dialog stays open.
            for (TrackedContact friend : targets) {
                ChatMessage message = new ChatMessage();
                ChatMessage.MessageContent content = message.new MessageContent();
                content.text = input.getText().toString().trim();
                content.locationDesc = address;
                message.fillOutgoing(content, 32, friend.getHeadImgUrl(), String.valueOf(friend.relatedUserId),
                        friend.getDisplayName());
                binder.sendMessage(message);
            }
        } catch (LocException e) {
            e.printStackTrace();
            ToastUtil.showToast(context.getString(R.string.customtoast_sendfail));
            return;
        }
        // When the targets are the whole list (send-all, or the only row when there is one friend)
        // the dialog closes. Otherwise only that row's button is disabled and dimmed: with 3
        // friends, tapping one gives 1 != 3, so the row is dimmed.
        if (targets.size() == friends.size()) {
            dialog.dismiss();
        } else {
            button.setEnabled(false);
            button.setAlpha(0.3f);
        }
    }
}
