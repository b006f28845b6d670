package com.obvetro.loc.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obvetro.loc.R;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.widget.ModifyNickDialog;

/**
 * Opens the nickname dialog for the friend whose row holds the clicked name.
 */
final class RemarkClickListener implements View.OnClickListener {

    final FamilyFragment.FamilyAdapter adapter;

    RemarkClickListener(FamilyFragment.FamilyAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        //查找到点击的item view
        View itemView = v;
        // Walks up to the row root with id ll_parent; reaching a view without a parent gives null
        // and the click is ignored.
        do {
            if (itemView.getParent() == null) {
                itemView = null;
                break;
            }
            itemView = (View) itemView.getParent();
        } while (itemView.getId() != R.id.ll_parent);

        if (itemView != null) {
            int index = adapter.fragment.recyclerView.getChildAdapterPosition(itemView);
            // A negative position means the row is being laid out or removed, so the click is
            // ignored.
            if (index >= 0) {
                //获取联系人对象
                TrackedContact trackedContact = adapter.fragment.friends.get(index);
                //弹窗输入名字
                ModifyNickDialog dialog = new ModifyNickDialog(adapter.fragment.getContext(), trackedContact);
                dialog.show();
                // The position captured here is used later to refresh the row, so it assumes the
                // list does not change while the dialog is open.
                dialog.listener = new RemarkDialogCallback(RemarkClickListener.this, trackedContact, index);
            }
        }
    }
}
