/*
 * Bridges the not-share confirmation dialog to the fragment: OK starts a RefuseThread, which
 * deletes the contact as a friend and notifies them, while cancel changes nothing.
 */
package com.obvetro.loc.ui;

import com.obvetro.loc.model.ContactInfo;
import com.obvetro.loc.widget.WarningDialog;

final class NotShareDialogListener implements WarningDialog.WarningListener {
    private final NotShareClickListener listener;
    private final ContactInfo contact;

    NotShareDialogListener(final NotShareClickListener listener, final ContactInfo contact) {
        this.listener = listener;
        this.contact = contact;
    }

    public void onOk() {
        FollowMeFragment.RefuseThread thread = listener.fragment.new RefuseThread(contact);
        thread.start();
    }


    public void onCancel() {

    }
}
