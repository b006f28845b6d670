/*
 * Handles a tap on a follower row's agree button. It walks up from the tapped view to the row
 * container, turns that row into an adapter position, and asks for confirmation, naming the
 * contact.
 */
package com.obvetro.loc.ui;

import android.view.View;

import com.obvetro.loc.R;
import com.obvetro.loc.model.ContactInfo;
import com.obvetro.loc.widget.WarningDialog;

final class AgreeClickListener implements View.OnClickListener {
    final FollowMeFragment fragment;

    AgreeClickListener(final FollowMeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        View parent = (View) v.getParent();
        // Stops at the ancestor with id ll_parent, or at null when no such ancestor exists.
        while (parent != null && parent.getId() != R.id.ll_parent) {
            parent = parent.getParent() == null ? null : (View) parent.getParent();
        }
        if (parent != null) {
            int position = fragment.recyclerView.getChildAdapterPosition(parent);
            // RecyclerView reports -1 for a row that is no longer bound to an item.
            if (position >= 0) {
                ContactInfo contact = fragment.entries.get(position);

                WarningDialog dialog = new WarningDialog(fragment.getContext(), "",
                        fragment.getString(R.string.warning_sure_to_add_friend, contact.getDisplayName()),
                        fragment.getString(R.string.warning_agree), fragment.getString(R.string.warning_cancel)
                );
                dialog.show();

                dialog.listener = new AgreeDialogListener(this, contact);
            }
        }

    }
}
