package com.obvetro.loc.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obvetro.loc.R;

/**
 * Opens PathActivity for the friend in the clicked row.
 */
final class PathClickListener implements View.OnClickListener {

    final FamilyFragment.FamilyAdapter adapter;

    PathClickListener(FamilyFragment.FamilyAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        //查找到点击的item view
        View itemView = v;
        // Same upward search for the row root as the remark listener uses; without the ll_parent
        // ancestor nothing happens.
        do {
            if (itemView.getParent() == null) {
                itemView = null;
                break;
            }
            itemView = (View) itemView.getParent();
        } while (itemView.getId() != R.id.ll_parent);

        if (itemView != null) {
            int index = adapter.fragment.recyclerView.getChildAdapterPosition(itemView);
            if (index >= 0) {
                int userId = adapter.fragment.friends.get(index).relatedUserId;

                //进入路线界面
                Intent intent = new Intent(adapter.fragment.recyclerView.getContext(), PathActivity.class);
                // The user id is passed as a string extra, so PathActivity must read it as a
                // string.
                intent.putExtra("EXTRA_STR_USERID", String.valueOf(userId));
                adapter.fragment.recyclerView.getContext().startActivity(intent);
            }
        }
    }
}
