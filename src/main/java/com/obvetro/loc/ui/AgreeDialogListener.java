/*
 * Bridges the agree confirmation dialog to the fragment: OK starts an AgreeThread for the chosen
 * contact, reaching the fragment through the click listener, and cancel does nothing.
 */
package com.obvetro.loc.ui;

import com.obvetro.loc.model.ContactInfo;
import com.obvetro.loc.widget.WarningDialog;

final class AgreeDialogListener implements WarningDialog.WarningListener {
    private final AgreeClickListener listener;
    private final ContactInfo contact;

    AgreeDialogListener(final AgreeClickListener listener, final ContactInfo contact) {
        this.listener = listener;
        this.contact = contact;
    }

    public void onOk() {
        FollowMeFragment.AgreeThread thread = listener.fragment.new AgreeThread(contact);
        thread.start();
    }


    public void onCancel() {

    }
}
