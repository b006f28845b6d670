package com.obvetro.loc.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.util.im.HeartBeatClient;
import com.obvetro.loc.widget.RCVPullToRefresh;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChatsActivity extends BaseActivity implements View.OnClickListener {

    public static final String removeNewImAction = ChatsActivity.class.getName() + ".ACTION_RM_NEW_IM";

    /**
     * 聊天页面的handler
     */
    private ChatsHandler handler;
    List<ChatMessage> chats = new ArrayList<ChatMessage>();

    RCVPullToRefresh chatList;

    private ChatsReceiver receiver;

    private ChatListAdapter adapter;
    private ImageView emptyIcon;
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chats);

        AppPreferences cm = AppPreferences.getInstance();
        boolean logined = cm.getBoolean("KEY_BOL_LOGINED");
        if (!logined) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("source", LoginActivity.Source.ChatsActivity.name());
            startActivity(intent);
            finish();

            return;
        }

        handler = new ChatsHandler(this);

        receiver = new ChatsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(HeartBeatClient.ACTION_RECEIVE_NEW_MSG);
        filter.addAction(HeartBeatClient.ACTION_SEND_FAIL);
        filter.addAction(HeartBeatClient.ACTION_SEND_SUC);
        filter.addAction(HeartBeatClient.ACTION_SEND_MSG);
        filter.addAction("ACTION_RM_NEW_IM");
        filter.addAction("ACTION_USERINFO_CHANGED");
        getApplicationContext().registerReceiver(receiver, filter);

        boolean needsAdjust = ScreenUtil.needsTopAdjust(this, 0x00ffffff);
        ScreenUtil.setStatusBarTranslucent(this, true);
        if (needsAdjust) {
            View vAdjust = findViewById(R.id.v_adjust);
            int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
            ViewGroup.LayoutParams lp = vAdjust.getLayoutParams();
            lp.height = statusBarHeight;
        }

        TextView tvTitle = findViewById(R.id.tv_title);

        LinearLayout llBack = findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);
        StateListDrawable backDrawable = BitmapUtils.createStateDrawable(0xff000000, 0x22000000, R.mipmap.back, R.mipmap.back, android.R.attr.state_pressed);
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setImageDrawable(backDrawable);

        CommonUtils.setBoldText(tvTitle);

        emptyText = findViewById(R.id.tv_empty);
        emptyIcon = findViewById(R.id.iv_empty);
        emptyText.setVisibility(View.GONE);
        emptyIcon.setVisibility(View.GONE);

        chatList = findViewById(R.id.rcv_chatList);
        chatList.setHasFixedSize(true);

        android.support.v7.widget.SimpleItemAnimator animator = (android.support.v7.widget.SimpleItemAnimator) chatList.getItemAnimator();
        animator.setSupportsChangeAnimations(false);

        ChatItemDecoration decoration = new ChatItemDecoration();
        chatList.addItemDecoration(decoration);

        chatList.setLayoutManager(new MyLinearLayoutManager(this));

        chatList.setOnRefreshListenerHead(new RCVPullToRefresh.HeadRefreshListener() {

            @Override
            public void onRefresh() {
                new LoadChatsThread().start();

            }

        });

        chatList.startRefreshing();

        new LoadChatsThread().start();

        adapter = new ChatListAdapter(this, chatList);
        chatList.setAdapter(adapter);

        boolean pad = ScreenUtil.isSmallScreen();
        emptyText.setTextSize(pad ? 11 : 13);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_back) {
            onBackPressed();
        }
    }


    final class ChatListAdapter extends RecyclerView.Adapter {
        Activity activity;
        private RecyclerView recyclerView;
        private Drawable defaultAvatar;

        private ChatListAdapter(Activity activity, RecyclerView recyclerView) {
            this.activity = activity;
            this.recyclerView = recyclerView;

            defaultAvatar = UiUtils.getDrawableRes(R.mipmap.family_men);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ChatViewHolder chatHolder = (ChatViewHolder) holder;
            ChatMessage chat = chats.get(position);

            final String nick;
            if (!TextUtils.isEmpty(chat.nickName)) {
                nick = chat.nickName;
            } else {
                nick = chat.peerId;
            }

            int msgType = chat.msgType;
            int sendStatus = chat.sendStatus;
            ChatMessage.MessageContent content = chat.content;
            String time = DateUtil.formatTime(chat.createTime);
            boolean pad = ScreenUtil.isSmallScreen();
            String url = chat.avatarUrl;
            final ImageView av = chatHolder.avatar;
            String curUrl = (String) av.getTag();
            if (TextUtils.isEmpty(url)) {
                av.setTag("");
                av.setImageDrawable(defaultAvatar);
            } else if(curUrl==null || !curUrl.equals(url)) {
                av.setTag(url);
                av.setImageDrawable(defaultAvatar);
                ImageLoader2.getInstance().loadBitmap(url, new ImageLoader2.BitmapCallback(){

                    @Override
                    public void onLoaded(Bitmap bitmap, String url, String hrefOnClick) {
                        String cu = (String) av.getTag();
                        if (cu.equals(hrefOnClick)) {
                            Bitmap circle = BitmapUtils.toCircleBitmap(bitmap);
                            av.setImageBitmap(circle);
                        }

                    }

                    @Override
                    public void onError() {
                    }
                });
            }

            chatHolder.nameView.setText(nick);
            chatHolder.latestMsgView.setText("");
            if (msgType == 1) {
                // text
                chatHolder.latestMsgView.setText(content.text);
            } else if (msgType == 3) {
                // picture
                chatHolder.latestMsgView.setText(R.string.chats_pic);
            } else if (msgType == 5) {
                // position
                chatHolder.latestMsgView.setText(R.string.chats_pos);
            } else if (msgType == 2) {
                // voice
                chatHolder.latestMsgView.setText(R.string.chats_voc);
            } else if (msgType == 32) {
                // alarm
                String alarmText = getString(R.string.chats_alarm);
                if (!TextUtils.isEmpty(content.text)) {
                    alarmText += " " + content.text;
                }
                chatHolder.latestMsgView.setText(alarmText);
            } else if (msgType == 34) {
                String req = getString(R.string.chats_require_for_loc);
                chatHolder.latestMsgView.setText(req);

            } else if (msgType == 35) {
                String req = getString(R.string.chats_require_for_loc);
                chatHolder.latestMsgView.setText(req);
            } else if (msgType == 36) {
                String req = getString(R.string.chats_require_for_loc);
                chatHolder.latestMsgView.setText(req);
            }
            chatHolder.timeView.setText(time);


            chatHolder.newMsgHint.setTextColor(0xffffffff);

            CommonUtils.setBadgeCount(chatHolder.newMsgHint, sendStatus);

            String protocolStatus = chat.protocolVersion;
            if (protocolStatus.equals("2")) {
                // 发送中
                chatHolder.failView.setVisibility(View.GONE);
                chatHolder.loadingBar.setVisibility(View.VISIBLE);
            } else if (protocolStatus.equals("4")) {
                GradientDrawable bgDrawable = BitmapUtils.createOvalDrawable(0xffff0000);
                UiUtils.setViewBackground(chatHolder.failView, bgDrawable);
                // 发送失败
                chatHolder.failView.setVisibility(View.VISIBLE);
                chatHolder.loadingBar.setVisibility(View.GONE);
            } else {
                // 发送成功
                chatHolder.failView.setVisibility(View.GONE);
                chatHolder.loadingBar.setVisibility(View.GONE);
            }

            StateListDrawable bgDrawable = BitmapUtils.createRoundRectStateDrawable(0xffffffff, 0x00ffffff, null, android.R.attr.state_pressed);
            UiUtils.setViewBackground(chatHolder.itemView, bgDrawable);

            chatHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int itemPosition = chatList.getChildAdapterPosition(view) - 1;
                    if (itemPosition < 0)
                        itemPosition = 0;
                    if (itemPosition > chats.size() - 1)
                        itemPosition = chats.size() - 1;

                    ChatMessage fromChat = chats.get(itemPosition);
                    int num = fromChat.sendStatus;
                    String friId = fromChat.peerId;
                    String nick = fromChat.nickName;
                    String url = fromChat.avatarUrl;

                    if (num > 0) {
                        ChatViewHolder clickedHolder = (ChatViewHolder) chatList.getChildViewHolder(view);
                        clickedHolder.newMsgHint.setVisibility(View.GONE);
                        fromChat.sendStatus = 0;
                    }

                    Intent intent = new Intent(activity, ChatDetailActivity.class);
                    intent.putExtra(ChatDetailActivity.EXTRA_FRIEND_ID, friId);
                    intent.putExtra(ChatDetailActivity.EXTRA_FRIEND_NICK, nick);
                    intent.putExtra(ChatDetailActivity.EXTRA_FRIEND_URL, url);
                    startActivity(intent);
                }
            });

            chatHolder.nameView.setTextSize(pad ? 14 : 16);
            chatHolder.latestMsgView.setTextSize(pad ? 12 : 14);
            chatHolder.timeView.setTextSize(pad ? 13 : 15);
            chatHolder.failView.setTextSize(pad ? 10 : 12);

            ViewGroup.LayoutParams lp = chatHolder.avatar.getLayoutParams();
            int wh = ScreenUtil.dp2px(pad ? 47 : 50);
            lp.height = lp.width = wh;
        }

        @Override
        public int getItemCount() {
            return chats.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            View view = View.inflate(activity, R.layout.recycler_chat_list, null);

            ChatViewHolder holder = new ChatViewHolder(view);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable d = UiUtils.getDrawableRes(R.drawable.widget_pulltorefresh_loading);
                holder.loadingBar.setIndeterminateDrawable(d);
            }
            return holder;
        }

        final class ChatViewHolder extends RecyclerView.ViewHolder {
            private ImageView avatar;
            private TextView nameView;
            private TextView latestMsgView;
            private TextView timeView;
            TextView newMsgHint;
            private ProgressBar loadingBar;
            private TextView failView;

            public ChatViewHolder(View itemView) {
                super(itemView);

                avatar = itemView.findViewById(R.id.iv_portrait);
                nameView = itemView.findViewById(R.id.tv_name);
                latestMsgView = itemView.findViewById(R.id.tv_latestMSG);
                timeView = itemView.findViewById(R.id.tv_time);
                newMsgHint = itemView.findViewById(R.id.tv_newMSGHint);
                loadingBar = itemView.findViewById(R.id.pb_loading);
                failView = itemView.findViewById(R.id.tv_fail);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    final class LoadChatsThread extends Thread {
        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            MessageDatabase db = new MessageDatabase(ChatsActivity.this);
            db.open();
            List<ChatMessage> chats = db.getConversations();
            db.close();

            msg.what = 0;
            msg.obj = chats;
            handler.sendMessageDelayed(msg, 200);
        }

    }

    /**
     * 新消息到达后的广播接收
     */
    final class ChatsReceiver extends BroadcastReceiver {
        private ChatsReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null)
                return;

            String act = intent.getAction();
            if (act == null)
                return;

            if (act.equals(HeartBeatClient.ACTION_RECEIVE_NEW_MSG)) {
                ChatMessage newChat = (ChatMessage) intent.getSerializableExtra(HeartBeatClient.RNM_IMESSAGE);
                boolean existed = false;
                MessageDatabase db = new MessageDatabase(ChatsActivity.this);
                try {
                    AppLogger.logError("im", "ChatsActivity--onReceive--new msg arrive " + newChat.toJson(true) + "," + chats.toString());
                } catch (LocException e) {
                    e.printStackTrace();
                }
                String fri = newChat.peerId;

                for (int i = 0; i < chats.size(); i++) {
                    ChatMessage chat = chats.get(i);
                    String f = chat.peerId;
                    if (f.equals(fri)) {
                        int oldStatus = chat.sendStatus;
                        int newStatus = newChat.protocolVersion.equals("0") ? 1 : 0;
                        newChat.sendStatus = oldStatus + newStatus;

                        chats.remove(i);

                        chatList.notifyItemRemoved(i + 1);
                        chats.add(0, newChat);
                        chatList.notifyItemInserted(1);

                        existed = true;
                        break;
                    }
                }
                if (!existed) {
                    newChat.sendStatus = newChat.protocolVersion.equals("0") ? 1 : 0;
                    if (chats.size() <= 0)
                        chatList.setVisibility(View.VISIBLE);
                    chats.add(0, newChat);

                    chatList.notifyItemInserted(1);
                }

            } else if (act.equals(HeartBeatClient.ACTION_SEND_FAIL)) {
                ChatMessage msg = (ChatMessage) intent.getSerializableExtra(HeartBeatClient.SEND_FAIL_IMSG);
                if (msg == null) return;
                String chatWho = msg.peerId;
                int msgId = msg.localId;
                AppLogger.logError("im",
                        "chats--onReceive--ACTION_SEND_FAIL--" + "msgs:" + chats.toString()
                                + ",friend:" + chatWho + ",msgId:" + msg.localId);
                for (int i = 0; i < chats.size(); i++) {
                    ChatMessage oriMesg = chats.get(i);
                    String friend = oriMesg.peerId;
                    int id = oriMesg.localId;
                    AppLogger.logError("im",
                            "chats--onReceive--ACTION_SEND_FAIL--" + "fri:" + friend + ",id:" + id + ",msgId:" + msgId);
                    if (friend.equals(chatWho)) {
                        if (id == msgId) {
                            oriMesg.protocolVersion = "4";
                            chats.remove(i);
                            chats.add(i, oriMesg);
                            chatList.notifyItemChanged(i + 1);
                        } else {
                            ChatMessage newMESG = msg;
                            AppLogger.logError("im",
                                    "chats--onReceive--ACTION_SEND_FAIL--" + "newMSG:" + newMESG.toString());

                            int oldStatus = oriMesg.sendStatus;
                            newMESG.sendStatus = oldStatus;
                            newMESG.protocolVersion = "4";

                            chats.remove(i);
                            chats.add(i, newMESG);
                            AppLogger.logError("im",
                                    "chats--onReceive--ACTION_SEND_FAIL--" + "msgs:" + chats.toString());
                            chatList.notifyItemChanged(i + 1);
                        }

                        break;
                    }
                }
            } else if (act.equals(HeartBeatClient.ACTION_SEND_SUC)) {
                ChatMessage msg = (ChatMessage) intent.getSerializableExtra(HeartBeatClient.SEND_SUC_IMSG);
                int msgid = msg.localId;
                AppLogger.logError("im",
                        "chats--onReceive--ACTION_SEND_SUC--" + "friend:" + msg.localId);

                for (int i = 0; i < chats.size(); i++) {
                    ChatMessage chat = chats.get(i);
                    int id = chat.localId;
                    if (id == msgid) {
                        chat.protocolVersion = "3";
                        chats.remove(i);
                        chats.add(i, chat);
                        chatList.notifyItemChanged(i + 1);
                        break;
                    }
                }
            } else if (act.equals(HeartBeatClient.ACTION_SEND_MSG)) {
                ChatMessage newMESG = (ChatMessage) intent.getSerializableExtra(HeartBeatClient.SEND_MSG_IMESSAGE);
                String friend = newMESG.peerId;
                int msgId = newMESG.localId;
                AppLogger.logError("im",
                        "chats--onReceive--ACTION_SEND_MSG--" + "newMSG:" + newMESG.toString() + ",friend:" + friend + ",msgId:" + msgId + ",msgs:" + chats.toString());
                boolean existed = false;
                for (int i = 0; i < chats.size(); i++) {
                    ChatMessage oriMesg = chats.get(i);
                    String fri = oriMesg.peerId;
                    if (fri.equals(friend)) {
                        int oldStatus = oriMesg.sendStatus;
                        newMESG.sendStatus = oldStatus;

                        chats.remove(i);
                        chatList.notifyItemRemoved(i + 1);
                        chats.add(0, newMESG);
                        AppLogger.logError("im",
                                "chats--onReceive--ACTION_SEND_MSG--" + "newMSG:" + newMESG.toString());
                        chatList.notifyItemInserted(1);
                        existed = true;
                        break;
                    }
                }
                if (!existed) {
                    // 该条聊天记录不存在，则在第一条添加本条新的信息
                    if (chats.size() <= 0)
                        chatList.setVisibility(View.VISIBLE);

                    chats.add(0, newMESG);
                    chatList.notifyItemInserted(1);
                }
            } else if (act.equals("ACTION_RM_NEW_IM")) {
                AppLogger.logError("im",
                        "ACTION_RM_NEW_IM");
                handler.sendEmptyMessage(2);
            } else if (act.equals("ACTION_USERINFO_CHANGED")) {
                String userId = intent.getStringExtra("EXTRA_STR_USERID");
                MessageDatabase messageDatabase = new MessageDatabase(ChatsActivity.this);
                messageDatabase.open();
                ChatMessage chatMessageFromDB = messageDatabase.getLastMessage(userId);
                messageDatabase.close();

                if (chatMessageFromDB != null) {
                    for (int i = 0; i < chats.size(); i++) {
                        ChatMessage oriMesg = chats.get(i);
                        String fri = oriMesg.peerId;
                        if (fri.equals(userId)) {
                            oriMesg.nickName = chatMessageFromDB.nickName;
                            oriMesg.avatarUrl = chatMessageFromDB.avatarUrl;
                            chatList.notifyItemChanged(i + 1);
                            break;
                        }
                    }
                }
            }
        }
    }

    static final class ChatsHandler extends Handler {
        private WeakReference<ChatsActivity> activityRef;

        private ChatsHandler(ChatsActivity activity) {
            activityRef = new WeakReference<ChatsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ChatsActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // 刷新聊天列表

                    @SuppressWarnings("unchecked")
                    List<ChatMessage> l = (List<ChatMessage>) msg.obj;
                    activity.chats.clear();
                    if (l != null && l.size() > 0) {
                        activity.chats.addAll(l);
                    }

                    activity.chatList.notifyDataChanged();
                    activity.chatList.finishRefreshing();

                    activity.emptyText.setVisibility(activity.chats.size() > 0 ? View.GONE : View.VISIBLE);
                    activity.emptyIcon.setVisibility(activity.chats.size() > 0 ? View.GONE : View.VISIBLE);
                    break;
                case 1:

                    break;
                case 2:// 收到未读取消息后刷新
                    LoadChatsThread list = activity.new LoadChatsThread();
                    list.start();

                    break;
                default:
                    break;
            }
        }

    }

    public class MyLinearLayoutManager extends LinearLayoutManager {

        public MyLinearLayoutManager(Context context) {
            super(context);

            // vertical orientation
            setOrientation(1);
        }


    }

    public final class ChatItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            if (parent.getLayoutManager() instanceof LinearLayoutManager) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos == 0) {
                    outRect.set(0, 6, 0, 0);
                } else {
                    outRect.set(0, 3, 0, 0);
                }
            }

        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
        }

    }

}
