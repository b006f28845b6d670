/*
 * Adds one row per friend, in list order, and each row's listener holds its own friend. A tap
 * closes the dialog and starts PathActivity with that friend's relatedUserId. An empty list gives
 * a dialog with no rows.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.ui.PathActivity;

import java.util.List;

/**
 * Lists the friends by name; tapping one opens that friend's track (PathActivity).
 */
public final class FriendListDialog {
    public Dialog dialog;

    public FriendListDialog(Context context, List<TrackedContact> friends) {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_friend_list);
        LinearLayout list = (LinearLayout) dialog.findViewById(R.id.ll_friends);
        // friend is final so that each anonymous listener keeps the friend of its own row.
        for (final TrackedContact friend : friends) {
            TextView row = (TextView) View.inflate(context, R.layout.listview_middle_menu, null);
            row.setText(friend.getDisplayName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the activity starts. The intent uses the row's
                    // context, the one the row was inflated with.
                    dialog.dismiss();
                    Intent intent = new Intent(v.getContext(), PathActivity.class);
                    // The id goes as a decimal string, so the receiving side reads it with
                    // getStringExtra.
                    intent.putExtra("EXTRA_STR_USERID", String.valueOf(friend.relatedUserId));
                    v.getContext().startActivity(intent);
                }
            });
            list.addView(row);
        }
    }
}
