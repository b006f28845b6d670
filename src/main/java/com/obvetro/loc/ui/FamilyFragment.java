package com.obvetro.loc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.obvetro.loc.model.Trace;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.LLPullToRefresh;
import com.obvetro.loc.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * “朋友”界面。显示朋友定位等信息
 */
public class FamilyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Marshals results from the worker threads back onto the main thread (message what: 0 = list
     * loaded, 1 = load error, 2 = reload requested).
     */
    private RefreshHandler handler;

    private SwipeRefreshLayout refreshLayout;
    private RefreshReceiver refreshReceiver;

    RecyclerView recyclerView;
    private View newMsgDot;

    List<TrackedContact> friends = new ArrayList<>();
    FamilyAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new RefreshHandler(this);
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter(DeleteFriActivity.DELETE_SUCCESS_ACTION);
        Context appContext = getContext().getApplicationContext();
        // Registered on the application context and unregistered in onDestroy; the
        // handler's weak reference keeps late broadcasts from reaching a detached fragment.
        appContext.registerReceiver(refreshReceiver,intentFilter);
    }

    @Override
    public void onDestroy() {
        getContext().getApplicationContext().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_family, container, false);

        // Any device on KitKat or later is treated as having a navigation bar, and the bottom
        // spacer is sized to its height.
        boolean hasNavBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (hasNavBar) {
            View vAdjust = rootView.findViewById(R.id.v_adjust);
            int navigationBarHeight = ScreenUtil.getNavigationBarHeight(getActivity());
            vAdjust.getLayoutParams().height = navigationBarHeight;
        }

        //0. title
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        CommonUtils.setBoldText(tvTitle);

        //1. 下拉刷新
        LLPullToRefresh llPullToRefresh = (LLPullToRefresh) rootView.findViewById(R.id.llPullToRefresh);

        // Pull-to-refresh starts a full reload of the friend list on a new thread each time, not a
        // paged load.
        llPullToRefresh.setOnPullLoadMoreListener(new LLPullToRefresh.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                FriendsLoadThread loadThread = new FriendsLoadThread();
                loadThread.start();
            }
        });
        refreshLayout = llPullToRefresh.getSwipeRefreshLayout();

        //2. recycler
        recyclerView = llPullToRefresh.getRecyclerView();
        FamilySpacingDecoration spacingDecoration = new FamilySpacingDecoration();
        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new FamilyAdapter();
        recyclerView.setAdapter(adapter);

        //3. msg button
        ImageView ivMsg = (ImageView) rootView.findViewById(R.id.iv_msg);
        ivMsg.setOnClickListener(this);
        //new msg dot
        newMsgDot = rootView.findViewById(R.id.v_newMsg);
        GradientDrawable dotDrawable = BitmapUtils.createOvalDrawable(0xFFE83D49);
        UiUtils.setViewBackground(newMsgDot, dotDrawable);

        //4. add friends
        LinearLayout llAddFriends = (LinearLayout) rootView.findViewById(R.id.ll_addFriend);
        llAddFriends.setOnClickListener(this);
        ImageView ivAdd = (ImageView) rootView.findViewById(R.id.iv_addFriend);
        StateListDrawable addDrawable = BitmapUtils.createPressedAlphaDrawable(0x7D, R.mipmap.family_add);
        ivAdd.setImageDrawable(addDrawable);
        TextView tvAdd = (TextView) rootView.findViewById(R.id.tv_addFriend);
        ColorStateList colorStateList = BitmapUtils.createColorStateList(0xFFFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
        tvAdd.setTextColor(colorStateList);

        //5. 这里进行首次数据加载
        refreshLayout.setRefreshing(true);
        FriendsLoadThread initLoadThread = new FriendsLoadThread();
        initLoadThread.start();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.iv_msg) {
            Intent intent = new Intent(getActivity(), ChatsActivity.class);
            startActivity(intent);
        } else if (id == R.id.ll_addFriend) {
            //页面跳转
            startActivity(new Intent(getContext(), AddFriendActivity.class));
        }
    }

    private class RefreshReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                return;
            }

            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // A friend deleted on another screen triggers a full reload through the handler.
            if (action.equals(DeleteFriActivity.DELETE_SUCCESS_ACTION)) {
                handler.sendEmptyMessage(2);
            }
        }

    }

    final class FriendsLoadThread extends Thread {

        @Override
        public void run() {
            // Obtained from the handler so that the message is delivered on the main thread, where
            // views may be touched.
            Message message = handler.obtainMessage();

            try {
                //api
                List<TrackedContact> friends = LocateApi.getInstance().getFriendList();
                message.what = 0;
                message.obj = friends;
            } catch (LocException e) {
                e.printStackTrace();
                message.what = 1;
                // The exception text goes straight into the error dialog that the handler shows.
                message.obj = e.getMessage();
            }

            handler.sendMessage(message);
        }
    }

    /**
     * Static with a weak reference so that queued messages do not keep a destroyed fragment alive.
     */
    static final class RefreshHandler extends Handler {

        private WeakReference<FamilyFragment> fragmentRef;

        private RefreshHandler(FamilyFragment fragment) {
            fragmentRef = new WeakReference<FamilyFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FamilyFragment familyFragment = fragmentRef.get();
            //未绑定
            if (UiUtils.isFragmentUnavailable(familyFragment)) {
                return;
            }

            int what = msg.what;
            if (what == 0) {
                //停止刷新
                familyFragment.refreshLayout.setRefreshing(false);

                //更新数据源
                List<TrackedContact> friends = (List<TrackedContact>) msg.obj;
                // The list is cleared even when the result is null or empty, so an empty result
                // empties the screen.
                familyFragment.friends.clear();
                if (friends != null && friends.size() > 0) {
                    familyFragment.friends.addAll(friends);
                }
                //更新视图
                familyFragment.adapter.notifyDataSetChanged();
            } else if (what == 1) {
                //停止刷新
                familyFragment.refreshLayout.setRefreshing(false);

                //弹窗提示用户
                String errorMsg = (String) msg.obj;
                // Empty strings passed here stand for no title and no second button.
                WarningDialog dialog = new WarningDialog(familyFragment.getActivity(), "", errorMsg,
                        familyFragment.getString(R.string.warning_i_know), "");
                dialog.show();
            } else if (what == 2){
                // Reload requested by broadcast: the spinner is shown first, then the same load
                // path as a pull runs.
                familyFragment.refreshLayout.setRefreshing(true);
                //刷新界面
                FriendsLoadThread loadThread = familyFragment.new FriendsLoadThread();
                loadThread.start();
            }
        }
    }

    /**
     * recycler间距处理。
     */
    public final class FamilySpacingDecoration extends RecyclerView.ItemDecoration {
        private int gap;
        private int firstOffset;
        private int otherOffset;
        private int margin;

        {
            gap = ScreenUtil.dpToPx(5f);
            margin = ScreenUtil.dpToPx(0f);
            // With margin at 0, firstOffset is -5dp/3 and otherOffset is 5dp/3; the override below
            // does not use them.
            firstOffset = (int) ((2 * margin - gap) / 3f);
            otherOffset = (int) ((gap + margin) / 3f);
        }

        public FamilySpacingDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();
            // Every row is inset 15dp left and right, with 15dp below it; the first row also gets
            // 5dp above.
            int dp15 = ScreenUtil.dpToPx(15f);
            if (position == 0) {
                outRect.set(dp15, ScreenUtil.dpToPx(5f), dp15, dp15);
            } else if (position == itemCount -1) {
                outRect.set(dp15, 0, dp15, ScreenUtil.dpToPx(15f));
            } else {
                outRect.set(dp15, 0, dp15, dp15);
            }

        }
    }

    final class FamilyAdapter extends RecyclerView.Adapter {

        final FamilyFragment fragment = FamilyFragment.this;
        private SimpleDateFormat timeFormat;
        private Drawable maleIcon;
        private Drawable defaultIcon;

        {
            timeFormat = DateUtil.createFormatter("yyyy-MM-dd HH:mm");
        }

        FamilyAdapter() {
            maleIcon = UiUtils.getDrawableRes(R.mipmap.family_men);
            // Both icons load the same resource, and bind only ever uses maleIcon.
            defaultIcon = UiUtils.getDrawableRes(R.mipmap.family_men);
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_family, parent, false);
            FamilyItemHolder holder = new FamilyItemHolder(view);

            //路径
            StateListDrawable pathDrawable = BitmapUtils.createPressedAlphaDrawable(0x7D, R.mipmap.map_path);
            UiUtils.setViewBackground(holder.pathView, pathDrawable);
            //设置
            StateListDrawable moreDrawable = BitmapUtils.createPressedAlphaDrawable(0x00, R.mipmap.family_more);
            holder.moreView.setImageDrawable(moreDrawable);
            //文字
            ColorStateList colorStateList = BitmapUtils.createColorStateList(0xFF000000, 0x44000000, android.R.attr.state_pressed);
            holder.nameView.setTextColor(colorStateList);
            //文字大小
            boolean isSmall = ScreenUtil.isSmallScreen();
            holder.nameView.setTextSize(isSmall ? 13 : 14);
            holder.timeView.setTextSize(isSmall ? 10 : 11);
            holder.locView.setTextSize(isSmall ? 12 : 13);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            FamilyItemHolder realHolder = (FamilyItemHolder) holder;

            TrackedContact friend = friends.get(i);
            //头像
            String imgUrl = friend.getHeadImgUrl();
            // The URL is stored as the tag so an async load can check that the view was not
            // recycled to another friend.
            realHolder.portraitView.setTag(imgUrl);
            // The placeholder is set first so a recycled view never shows the previous friend's
            // portrait while loading.
            realHolder.portraitView.setImageDrawable(maleIcon);
            if (!TextUtils.isEmpty(imgUrl)) {
                ImageView view = realHolder.portraitView;
                ImageLoader2.getInstance().loadBitmap(imgUrl, new PortraitLoadCallback(FamilyAdapter.this, view));
            }
            //名字、备注
            String name = friend.getDisplayName();
            realHolder.nameView.setText(name);
            realHolder.nameView.setOnClickListener(new RemarkClickListener(FamilyAdapter.this));
            // The time shown is createTime; any formatting failure shows an empty string.
            long updateTime = friend.createTime;
            String formattedTime;
            try {
                formattedTime = timeFormat.format(new Date(updateTime));
            } catch (Exception e) {
                e.printStackTrace();
                formattedTime = "";
            }
            realHolder.timeView.setText(formattedTime);
            //位置
            Trace trace = friend.trace;
            // A friend with no trace shows an empty location.
            String locationName = trace != null ? trace.locationDesc : "";
            realHolder.locView.setText(locationName);

            //设置路径跳转
            realHolder.pathView.setOnClickListener(new PathClickListener(FamilyAdapter.this));
        }

        final class FamilyItemHolder extends RecyclerView.ViewHolder {
            private ImageView portraitView;
            private TextView nameView;
            private TextView timeView;
            private TextView locView;
            private ImageView pathView;
            private ImageView moreView;

            private FamilyItemHolder(View view) {
                super(view);

                portraitView = (ImageView) view.findViewById(R.id.iv_portrait);
                moreView = (ImageView) view.findViewById(R.id.iv_more);
                pathView = (ImageView) view.findViewById(R.id.iv_path);
                nameView = (TextView) view.findViewById(R.id.tv_name);
                timeView = (TextView) view.findViewById(R.id.tv_time);
                locView = (TextView) view.findViewById(R.id.tv_loc);
            }
        }

    }
}
