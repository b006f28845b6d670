package com.obvetro.loc.ui;

import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.widget.ModifyNickDialog;

/**
 * Writes the submitted remark into the contact object held in the list, then redraws that one row.
 */
final class RemarkDialogCallback implements ModifyNickDialog.OnSubmitListener {

    final RemarkClickListener clickListener;
    final TrackedContact contact;
    final int position;

    RemarkDialogCallback(RemarkClickListener clickListener,
            TrackedContact contact, int position) {
        this.clickListener = clickListener;
        this.contact = contact;
        this.position = position;
    }

    @Override
    public void onSubmit(String result) {
        // Only the in-memory object is changed here; nothing is saved in this class.
        contact.memoName = result;
        //更新列表
        clickListener.adapter.fragment.adapter.notifyItemChanged(position);
    }
}
