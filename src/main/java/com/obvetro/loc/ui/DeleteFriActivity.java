/*
 * Lists the user's tracked contacts and lets them pick several for deletion. LoadThread fetches
 * the list and DeleteThread sends the selected ids through LocateApi, both off the main thread,
 * posting results to ResultHandler, which updates lists, adapter and dialogs on the main thread.
 * Selection mode has no flag of its own: cancelView being VISIBLE means selection mode, and the
 * click handlers, onBindViewHolder and updateItem all read it. selectedFriends holds the picked
 * entries that DeleteThread reads, and a successful delete sends a DELETE_SUCCESS_ACTION
 * broadcast.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.ToastUtil;
import com.obvetro.loc.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 清除位置号码
 */
public class DeleteFriActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout backLayout;
    TextView titleView;
    TextView subTitleView;
    TextView cancelView;
    TextView deleteView;

    RecyclerView friList;
    /**
     * Backs the adapter; it is refilled and shrunk only in ResultHandler, on the main thread.
     */
    List<TrackedContact> allFriends = new ArrayList<>();
    /**
     * Entries picked in selection mode, checked with contains and remove; DeleteThread reads it
     * from its own thread to build the id list.
     */
    List<TrackedContact> selectedFriends = new ArrayList<>();

    private FriListAdapter adapter;

    private LoadingDialog progressDialog;
    /**
     * Created in onCreate on the main thread, so its messages are handled there.
     */
    private ResultHandler handler;

    /**
     * Built from the class name so receivers can match this one action; it is sent once per
     * successful delete.
     */
    public static final String DELETE_SUCCESS_ACTION = DeleteFriActivity.class.getName()+".ACTION_DELETE_SUC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deletefri);
        handler = new ResultHandler(this);
        progressDialog = new LoadingDialog(this);

        // 沉浸式状态栏，设置成功时用占位视图补足状态栏高度
        boolean isTranslucent = ScreenUtil.setStatusBarColor(this, 0x00ffffff);
        ScreenUtil.setStatusBarLightMode(this, true);
        // When setStatusBarColor reports success, the placeholder view v_adjust takes the status
        // bar height so the content starts below it.
        if (isTranslucent) {
            View vAdjust = findViewById(R.id.v_adjust);
            int paddingTop = ScreenUtil.getStatusBarHeight(this);
            vAdjust.getLayoutParams().height = paddingTop;
        }

        titleView = findViewById(R.id.tv_title);

        backLayout = findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        // 设置点击的背景效果
        StateListDrawable iconDrawable = BitmapUtils.createStateDrawable(0xff000000,0x88000000, R.mipmap.back,R.mipmap.back,android.R.attr.state_pressed);
        ImageView iconView = findViewById(R.id.iv_back);
        iconView.setImageDrawable(iconDrawable);
        CommonUtils.setBoldText(titleView);

        subTitleView = findViewById(R.id.tv_subTitle);
        subTitleView.setOnClickListener(this);
        // 设置按下颜色
        ColorStateList subTitleCsl = BitmapUtils.createColorStateList(0xFF000000,0x00000000,android.R.attr.state_pressed);
        subTitleView.setTextColor(subTitleCsl);
        // 取消
        cancelView = findViewById(R.id.tv_cancel);
        // 设置按下效果
        ColorStateList cancelCsl = BitmapUtils.createColorStateList(0xFF000000,0x00000000,android.R.attr.state_pressed);
        cancelView.setTextColor(cancelCsl);
        cancelView.setOnClickListener(this);
        // Cancel and delete are shown only in selection mode, and cancelView's visibility is what
        // the rest of the class checks as the mode flag.
        cancelView.setVisibility(View.GONE);

        deleteView = findViewById(R.id.tv_del);
        deleteView.setVisibility(View.GONE);
        ColorStateList deleteCsl = BitmapUtils.createColorStateList(0xffffffff,0x00000000,android.R.attr.state_pressed);
        deleteView.setTextColor(deleteCsl);
        deleteView.setOnClickListener(this);

        // 清单（选人）
        friList = findViewById(R.id.rcv);
        RecyclerView.ItemDecoration decoration = new SpacingDecoration();
        friList.addItemDecoration(decoration);
        friList.setHasFixedSize(true);
        friList.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        // 创建adapter
        adapter = new FriListAdapter();
        friList.setAdapter(adapter);

        // 加载数据
        LoadThread loadThread = new LoadThread();
        // The thread's constructor shows the progress dialog on the main thread before the fetch
        // starts.
        loadThread.start();

        // Small screens get text sizes of 14 instead of 15.
        boolean isIphone4 = ScreenUtil.isSmallScreen();
        subTitleView.setTextSize(isIphone4?14:15);
        cancelView.setTextSize(isIphone4?14:15);
        deleteView.setTextSize(isIphone4?14:15);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.ll_back:
                this.onBackPressed();
                break;
            case R.id.tv_subTitle:
                // In normal mode, the first tap only enters selection mode with the label offering
                // select all. It keeps whatever selectedFriends still holds, since cancel does not
                // clear it.
                if (cancelView.getVisibility()!=View.VISIBLE){
                    subTitleView.setText(R.string.deletefri_selectall);
                }else {
                    // Toggles between all and none. Example: with 3 of 5 picked it selects all 5
                    // and the label offers unselect all; with all 5 picked it clears the
                    // selection.
                    if (selectedFriends.size()<allFriends.size()){
                        subTitleView.setText(R.string.deletefri_unselectall);
                        selectedFriends.clear();
                        selectedFriends.addAll(allFriends);
                    }else {
                        subTitleView.setText(R.string.deletefri_selectall);
                        selectedFriends.clear();
                    }
                }

                deleteView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.GONE);
                // updateItem reaches only rows that currently have a bound holder; other rows pick
                // up the mode when onBindViewHolder runs.
                for (int idx=0;idx<allFriends.size();idx++){
                    updateItem(idx);
                }
                titleView.setText(getString(R.string.deletefri_select_count,String.valueOf(selectedFriends.size())));
                break;
            case R.id.tv_cancel:
                // Leaving selection mode hides the indicators but leaves selectedFriends
                // unchanged.
                deleteView.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.wo_menu_loc_auth_set);
                subTitleView.setText(R.string.deletefri_select);

                for (int idx=0;idx<allFriends.size();idx++){
                    updateItem(idx);
                }

                break;
            case R.id.tv_del:
                // An empty selection only shows a toast and sends no request.
                if ((selectedFriends!=null)&&(selectedFriends.size()>0)){
                    DeleteThread deleteThread = new DeleteThread();
                    deleteThread.start();
                }else {
                    ToastUtil.showToast(getString(R.string.customtoast_select_friend_for_delete));
                }

                break;
        }
    }

    /**
     * Binds one row per entry of allFriends, showing name, creation time and avatar, plus a select
     * indicator in selection mode.
     */
    final class FriListAdapter extends RecyclerView.Adapter<FriListAdapter.FriViewHolder>{
        /**
         * Shown while an avatar loads, and set again whenever a recycled holder is rebound.
         */
        private Drawable placeHolder = UiUtils.getDrawableRes(R.mipmap.family_men);

        @Override
        public int getItemCount() {
            return allFriends.size();
        }

        @Override
        public FriViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View friItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_deletefri_item,viewGroup,false);
            FriViewHolder friViewHolder = new FriViewHolder(friItemView);
            // 背景颜色，默认白色
            StateListDrawable itemBg = BitmapUtils.createRoundRectStateDrawable(0xffffffff,0xfff0f0f0,new float[]{ScreenUtil.dp2px(10.0f)},android.R.attr.state_pressed);
            UiUtils.setViewBackground(friViewHolder.itemView,itemBg);

            // 选择图片
            StateListDrawable selectedBg = new StateListDrawable();
            GradientDrawable drawable = BitmapUtils.createStrokedOval(0xffededed,0xffb9b9b9,ScreenUtil.dp2px(3.0f));
            BitmapDrawable selectedDrawable = new BitmapDrawable(MyApplication.getInstance().getResources(),BitmapUtils.createTintedAlphaBitmap(R.mipmap.deletefri_select,0xff209264));
            // A StateListDrawable uses the first matching state, and the empty state set matches
            // everything, so the oval must be added after the selected state.
            selectedBg.addState(new int[]{android.R.attr.state_selected},selectedDrawable);
            selectedBg.addState(new int[]{},drawable);
            friViewHolder.selectView.setImageDrawable(selectedBg);

            // 设置字体大小
            boolean isIphone4 = ScreenUtil.isSmallScreen();
            friViewHolder.nameView.setTextSize(isIphone4?13:14);
            friViewHolder.timeView.setTextSize(isIphone4?10:11);
            return friViewHolder;
        }

        @Override
        public void onBindViewHolder (final FriViewHolder viewHolder, int i){
            final TrackedContact trackedContact = allFriends.get(i);
            viewHolder.nameView.setText(trackedContact.getDisplayName());
            // A new formatter is created for each bind; createTime is passed to Date as
            // milliseconds.
            SimpleDateFormat dateFormat = DateUtil.createDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = dateFormat.format(new Date(trackedContact.createTime));
            viewHolder.timeView.setText(dateStr);
            // Shows the indicator only in selection mode, ticked when the contact is in
            // selectedFriends.
            if (cancelView.getVisibility() == View.VISIBLE){
                viewHolder.selectView.setVisibility(View.VISIBLE);
                viewHolder.selectView.setSelected(selectedFriends.contains(trackedContact));
            }else {
                viewHolder.selectView.setVisibility(View.GONE);
            }
            final String headpicUrl = trackedContact.getHeadImgUrl();
            // The tag records which URL this holder expects, and the placeholder clears any avatar
            // left from the holder's previous row.
            viewHolder.avatarView.setTag(headpicUrl);
            viewHolder.avatarView.setImageDrawable(placeHolder);
            if (!TextUtils.isEmpty(headpicUrl)){
                final ImageView avatar = viewHolder.avatarView;
                ImageLoader2.getInstance().loadBitmap(headpicUrl, new ImageLoader2.BitmapCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap, String savePath, String requestUrl) {
                        // The holder may have been rebound to another row before the load
                        // finishes, so the bitmap is applied only if the tag still matches the
                        // requested URL.
                        if (((String) avatar.getTag()).equals(requestUrl))
                            avatar.setImageBitmap(BitmapUtils.toCircleBitmap(bitmap));
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelView.getVisibility() == View.VISIBLE){
                        RecyclerView recyclerView = friList;
                        // The position is looked up when the click happens rather than captured at
                        // bind time; a negative value (no position) is ignored.
                        int position = recyclerView.getChildAdapterPosition(v);
                        if (position>=0){
                            TrackedContact selectedFri = allFriends.get(position);
                            if (selectedFriends.contains(selectedFri)){
                                selectedFriends.remove(selectedFri);
                            }else {
                                selectedFriends.add(selectedFri);
                            }
                            // Only this row is refreshed, then the title shows the new count.
                            updateItem(position);

                            titleView.setText(getString(R.string.deletefri_select_count,String.valueOf(selectedFriends.size())));
                        }
                    }
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press so no click follows; in selection
                    // mode it does nothing else.
                    if (cancelView.getVisibility()== View.VISIBLE)
                        return true;
                    else {
                        deleteView.setVisibility(View.VISIBLE);
                        cancelView.setVisibility(View.VISIBLE);
                        backLayout.setVisibility(View.GONE);
                        subTitleView.setText(R.string.deletefri_selectall);
                        // Entering selection mode by long press starts with an empty selection,
                        // unlike the subtitle tap.
                        selectedFriends.clear();
                        for (int idx=0;idx<allFriends.size();idx++){
                            updateItem(idx);
                        }
                        titleView.setText(getString(R.string.deletefri_select_count,String.valueOf(selectedFriends.size())));
                        return true;
                    }
                }
            });
        }

        final class FriViewHolder extends RecyclerView.ViewHolder {
            private ImageView avatarView;
            private ImageView selectView;
            private TextView nameView;
            private TextView timeView;

            private FriViewHolder(View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.iv_portrait);
                selectView = itemView.findViewById(R.id.iv_select);
                nameView = itemView.findViewById(R.id.tv_name);
                timeView = itemView.findViewById(R.id.tv_time);
            }
        }
    }

    public final class SpacingDecoration extends RecyclerView.ItemDecoration{
        public SpacingDecoration() {
            super();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item gets 20dp above it, and the last item of a list with more than one entry
            // also gets 10dp below. Example: with 3 items, position 2 gets 20dp above and 10dp
            // below, while a lone item gets only the 20dp above.
            int pos = parent.getChildAdapterPosition(view);
            int adapterCount = parent.getAdapter().getItemCount();
            if (pos != 0 && pos == adapterCount-1) {
                outRect.set(0,ScreenUtil.dp2px(20.0f),0,ScreenUtil.dp2px(10.0f));
            } else {
                outRect.set(0,ScreenUtil.dp2px(20.0f),0,0);
            }
        }
    }

    /**
     * 更新列表中，指定的项
     */
    final void updateItem(int idx){
        // Returns null for rows with no bound holder, and those are skipped.
        FriListAdapter.FriViewHolder holder = (FriListAdapter.FriViewHolder) friList.findViewHolderForAdapterPosition(idx);
        if (holder!=null){
            if (cancelView.getVisibility()== View.VISIBLE){
                holder.selectView.setVisibility(View.VISIBLE);
                holder.selectView.setSelected(selectedFriends.contains(allFriends.get(idx)));
            }else {
                holder.selectView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the contact list off the main thread and reports it to ResultHandler.
     */
    final class LoadThread extends Thread{
        public LoadThread() {
            // This runs on the thread that creates the object, the main thread here, not inside
            // run().
            progressDialog.show();
        }

        @Override
        public void run() {
            // what 0 carries the list and what 1 carries the error message; ResultHandler switches
            // on these codes.
            Message msg = handler.obtainMessage();
            try {
                List<TrackedContact> result = LocateApi.getInstance().getFriendList();
                msg.what = 0;
                msg.obj = result;
            } catch (LocException e) {
                e.printStackTrace();
                msg.what = 1;
                msg.obj = e.getMessage();
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Sends the ids of the selected contacts for deletion off the main thread.
     */
    final class DeleteThread extends Thread{
        public DeleteThread() {
            progressDialog.show();
        }

        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            try {
                List<String> delIds = new ArrayList<>();
                // Ids are read from selectedFriends when run() executes, on this thread.
                for (int idx=0;idx<selectedFriends.size();idx++){
                    delIds.add(String.valueOf(selectedFriends.get(idx).id));
                }
                LocateApi.getInstance().deleteFriends(delIds);
                // what 4 means success, and ResultHandler does not read obj for it; what 5 carries
                // the error message.
                msg.what = 4;
                msg.obj = allFriends;
            }catch (LocException e){
                e.printStackTrace();
                msg.what = 5;
                msg.obj = e.getMessage();
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * Handles load and delete results on the main thread, dismissing the progress dialog in every
     * handled case.
     */
    static final class ResultHandler extends Handler{

        /**
         * The weak reference keeps queued messages from holding the activity; if it has been
         * collected, the message is dropped.
         */
        WeakReference<DeleteFriActivity> activityRef;

        private ResultHandler(DeleteFriActivity activity) {
            activityRef = new WeakReference<DeleteFriActivity>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            DeleteFriActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what){
                case 0:
                    activity.progressDialog.dismiss();
                    // A null list leaves allFriends empty.
                    List<TrackedContact> allFriends = (List<TrackedContact>)msg.obj;
                    activity.allFriends.clear();
                    if (allFriends!=null)
                        activity.allFriends.addAll(allFriends);
                    activity.adapter.notifyDataSetChanged();
                    break;
                case 1:
                // Load and delete failures share one dialog that shows the exception message.
                case 5:
                    activity.progressDialog.dismiss();
                    String errMsg = (String)msg.obj;
                    WarningDialog dialog = new WarningDialog(activity, "", errMsg, activity.getString(R.string.warning_i_know), "");
                    dialog.show();
                    break;
                case 4:
                    activity.progressDialog.dismiss();
                    // The deleted contacts are removed locally instead of reloading the list;
                    // selection mode stays on with a count of 0.
                    activity.allFriends.removeAll(activity.selectedFriends);
                    activity.selectedFriends.clear();
                    activity.titleView.setText(activity.getString(R.string.deletefri_select_count,String.valueOf(activity.selectedFriends.size())));
                    activity.adapter.notifyDataSetChanged();
                    // Lets other screens react after contacts are deleted.
                    activity.sendBroadcast(new Intent(DELETE_SUCCESS_ACTION));
                    break;
            }
        }
    }
}
