/*
 * Shows a full-screen dialog for chatting with one peer, mainly by recording and playing voice
 * clips, above a list of messages loaded from the local database. The constructor builds the
 * window, the list and the press-to-talk ring, then starts a background history load. Showing the
 * dialog binds IMService and registers a receiver for new-message, send-failed and send-succeeded
 * broadcasts; dismissing it releases both. The receiver, the history thread, the adapter and
 * VoiceHandler all work on the shared messages list. Handler message 0 advances the ring, 1 ends a
 * recording and uploads and sends it, and 2 prepends history. Delivery and read status live in
 * protocolVersion strings that the adapter turns into a spinner, a failure badge or an unread dot.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.ui.PicPreviewActivity;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.HashUtils;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.util.im.HeartBeatClient;
import com.obvetro.loc.widget.audio.AudioPlayer;
import com.obvetro.loc.widget.audio.VoiceRecorder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns one dialog window. Callers show or dismiss the public dialog field, and the
 * show and dismiss listeners set up in the constructor tie the service binding and the broadcast
 * receiver to those events.
 */
public final class VoiceMessageDialog {
    /**
     * The show and dismiss listeners installed on this dialog bind and release IMService and the
     * receiver. Showing and dismissing through this field is what keeps those two resources
     * paired.
     */
    public Dialog dialog;
    /**
     * The list adds headOffset to every message index it is given, because it places a header row
     * before the messages.
     */
    RCVPullToRefresh recyclerView;

    /**
     * Handles what = 0 (ring tick), 1 (stop recording and send) and 2 (history loaded) on the
     * thread that created it.
     */
    VoiceHandler handler;
    /**
     * This is the shared recorder instance. Its listener is overwritten here, so the most recently
     * constructed dialog receives its start callbacks.
     */
    VoiceRecorder recorder;
    /**
     * Holds recording progress as a fraction from 0 to 1. VoiceHandler adds a small step every 20
     * ms and treats 1 as the time limit.
     */
    VRecordProgress recordProgress;
    private View progressView;
    private LoadingDialog loadingDialog;

    /**
     * 消息数据
     */
    List<ChatMessage> messages = new ArrayList<>();

    /**
     * These cache the circle-cropped avatars after their first load, so later binds of either side
     * skip ImageLoader2.
     */
    Bitmap selfBitmap;
    Bitmap friendBitmap;

    /**
     * Incoming broadcasts are kept only when their peerId equals friendId. selfId and selfNick are
     * written into each outgoing voice message.
     */
    String selfId;
    String friendId;
    String selfNick;

    /**
     * Set when the recorder reports that it started, and reset to 0 once handler message 1 has
     * handled the clip. A value of 0 therefore means there is nothing to send.
     */
    long recordStartTime;

    /**
     * Non-null only between onShow and onDismiss. The dismiss listener uses null to know whether
     * unregistering is still needed.
     */
    MessageReceiver receiver;

    /**
     * Builds the whole window once. The binding and the receiver are deferred to the show
     * listener, so they exist only while the dialog is visible.
     */
    public VoiceMessageDialog(final Context ctx, String friendId, String selfNick, String selfId) {
        super();
        this.friendId = friendId;
        this.selfId = selfId;
        this.selfNick = selfNick;

        handler = new VoiceHandler(this);
        loadingDialog = new LoadingDialog(ctx);

        // The recorder calls onStart once it is actually recording. Only then does the ring start
        // ticking and the clock start, so a failed start sends nothing.
        recorder = VoiceRecorder.getInstance();
        recorder.listener = new VoiceRecorder.OnRecordStartListener() {
            @Override
            public final void onStart() {
                handler.sendEmptyMessage(0);
                recordStartTime = System.currentTimeMillis();
            }
        };

        // Outside touches and the back key are both disabled, so the close button is the only
        // built-in way to dismiss.
        dialog = new Dialog(ctx, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
                // Any dismiss path runs this listener, whether it comes from the close button or
                // from the caller.
                final Context context = dialog.getContext();

                // Unbinding depends on the bind made in onShow, also before onServiceConnected has
                // run. Both handles are cleared so a later show and dismiss pair does not release
                // them twice.
                if (imBound) {
                    imBound = false;
                    context.getApplicationContext().unbindService(serviceConnection);
                    imBinder = null;
                }
                if (receiver != null) {
                    context.getApplicationContext().unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });
        // Every show binds and registers anew. This pairs with the dismiss listener, which clears
        // the same handles.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Context context = VoiceMessageDialog.this.dialog.getContext();

                Intent serviceIntent = new Intent(context, IMService.class);
                // bindService returns whether the bind was accepted, and that result is stored.
                // imBinder itself arrives later in onServiceConnected, so it can still be null
                // while a message is being sent.
                imBound = context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

                // A receiver registered without a Handler runs onReceive on the main thread, the
                // same thread that VoiceHandler and the adapter use to change messages.
                receiver = new MessageReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(HeartBeatClient.ACTION_RECEIVE_NEW_MSG);
                filter.addAction(HeartBeatClient.ACTION_SEND_FAIL);
                filter.addAction(HeartBeatClient.ACTION_SEND_SUC);
                // Registration goes through the application context, and unregistration in
                // onDismiss uses the same one.
                context.getApplicationContext().registerReceiver(receiver, filter);
            }
        });
        // The window is sized to the full screen width and height with a 0.75 dim.
        // FLAG_SHOW_WHEN_LOCKED lets it appear above the lock screen.
        final Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.dialog_voice);
        dialogWindow.setWindowAnimations(R.style.DialogWindowAnim);
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = ScreenUtil.getScreenWidth();
        layoutParams.height = ScreenUtil.getScreenHeight();
        layoutParams.dimAmount = 0.75f;
        dialogWindow.setGravity(Gravity.CENTER);

        dialogWindow.setAttributes(layoutParams);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        ImageView iv_close = (ImageView) dialogWindow.findViewById(R.id.iv_close);
        // The close icon gets a pressed-state alpha drawable on a white oval background.
        iv_close.setImageDrawable(BitmapUtils.createPressedAlphaDrawable(60, R.mipmap.warning_close));
        GradientDrawable bg = BitmapUtils.createOvalDrawable(Color.WHITE);
        UiUtils.setViewBackground(iv_close, bg);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss is wrapped in a try so a failure here is only logged and does not
                // crash the click handler.
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        recyclerView = (RCVPullToRefresh) dialogWindow.findViewById(R.id.rcv);
        // The adapter reads the shared messages list directly, so every change to that list must
        // be followed by a matching notify call that includes headOffset.
        MessageAdapter adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
        // Pulling down the header loads older messages. LoadHistoryThread uses the oldest loaded
        // message as the cutoff.
        recyclerView.setOnRefreshListenerHead(new RCVPullToRefresh.HeadRefreshListener() {
            @Override
            public void onRefresh() {
                new LoadHistoryThread().start();
            }
        });

        // The press-to-talk circle is filled with a bottom-to-top linear gradient of three colors.
        progressView = dialogWindow.findViewById(R.id.v_progress);

        int startColor = 0xffff7e70;
        int centerColor = 0xfff4674e;
        int endColor = 0xfff34e1d;

        int[] colors = {startColor, centerColor, endColor};
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BOTTOM_TOP;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // setColors and setOrientation on GradientDrawable need API 16, so older devices get a
        // solid fill of the first color.
        if (Build.VERSION.SDK_INT >= 16) {
            gradientDrawable.setColors(colors);
            gradientDrawable.setOrientation(orientation);
        } else {
            gradientDrawable.setColor(colors[0]);
        }
        gradientDrawable.setShape(GradientDrawable.OVAL);

        UiUtils.setViewBackground(progressView, gradientDrawable);

        recordProgress = (VRecordProgress) dialogWindow.findViewById(R.id.vRecordProgress);
        recordProgress.setProgress(0);
        RelativeLayout rl_progress = (RelativeLayout) dialogWindow.findViewById(R.id.rl_progress);
        // The touch handler returns true on every event, so this view keeps the gesture and
        // receives its ACTION_UP. ACTION_DOWN starts recording, and ACTION_UP removes any queued
        // tick before posting message 1, which stops the ring and finishes the clip.
        rl_progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        recorder.start();
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeMessages(0);
                        handler.sendEmptyMessage(1);
                        break;
                }
                return true;
            }
        });

        // The header spinner is shown before the first load. Handler message 2 hides it with
        // finishRefreshing after the rows are inserted.
        recyclerView.startRefreshing();
        new LoadHistoryThread().start();

        ScreenUtil.isSmallScreen();
    }

    /**
     * Only stores the binder. onServiceDisconnected does nothing, so imBinder keeps its last value
     * until onDismiss clears it.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            imBinder = (IMService.ImBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName compo) {
        }
    };

    IMService.ImBinder imBinder;
    /**
     * Mirrors the return value of bindService. It guards unbindService so each successful bind is
     * released exactly once.
     */
    private boolean imBound;

    /**
     * Reacts to the three HeartBeatClient actions registered in onShow, updating messages and
     * notifying the list at index plus headOffset.
     */
    final class MessageReceiver extends BroadcastReceiver {
        private MessageReceiver() {
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Intents with no action, or new-message intents with no ChatMessage extra, are
            // ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(HeartBeatClient.ACTION_RECEIVE_NEW_MSG)) {
                ChatMessage msg = (ChatMessage) intent.getSerializableExtra(HeartBeatClient.RNM_IMESSAGE);
                if (msg == null) {
                    return;
                }
                // With no friendId, no incoming message can match, so the whole branch is skipped.
                if (TextUtils.isEmpty(friendId)) {
                    return;
                }
                String friend = msg.peerId;
                if (friendId.equals(friend)) {
                    MessageDatabase db = new MessageDatabase(dialog.getContext());
                    // A matching message is appended at the end. The list is then notified and
                    // scrolled to its new row, for example index 5 with headOffset 1 gives row 6.
                    messages.add(msg);
                    recyclerView.notifyItemInserted(messages.size() - 1 + headOffset);
                    recyclerView.scrollToPosition(messages.size() - 1 + headOffset);
                }
            } else if (action.equals(HeartBeatClient.ACTION_SEND_FAIL)) {
                // A failed send is matched by localId, searching from the newest entry, and stops
                // at the first hit. protocolVersion "4" makes onBindViewHolder show the red
                // failure badge.
                ChatMessage msg = (ChatMessage) intent.getSerializableExtra(HeartBeatClient.SEND_FAIL_IMSG);
                String friend = msg.peerId;
                AppLogger.logError("im", "onReceive--ACTION_SEND_FAIL--friendId:"+friendId+",friend:"+friend);
                if (friendId.equals(friend)) {
                    AppLogger.logError("im", "onReceive--ACTION_SEND_FAIL--msgs:"+messages.toString() + ",msgId:" + msg.localId);
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        ChatMessage temp = messages.get(i);
                        int tempId = temp.localId;
                        AppLogger.logError("im", "onReceive--ACTION_SEND_FAIL--msgid:"+tempId+",msgId:" + msg.localId);
                        if (tempId == msg.localId) {
                            temp.protocolVersion = "4";
                            recyclerView.notifyItemChanged(i + headOffset);
                            return;
                        }
                    }
                }
            } else if (action.equals(HeartBeatClient.ACTION_SEND_SUC)) {
                // A successful send is matched by localId regardless of peer. Setting "3" makes
                // the self row hide both the spinner and the failure badge on rebind.
                ChatMessage msg = (ChatMessage) intent.getSerializableExtra(HeartBeatClient.SEND_SUC_IMSG);
                for (int i = messages.size() - 1; i >= 0; i--) {
                    ChatMessage temp = messages.get(i);
                    if (temp.localId == (msg.localId)) {
                        temp.protocolVersion = "3";
                        AppLogger.logError(AppLogger.location, "notifyItemChanged:" + i);
                        recyclerView.notifyItemChanged(i + headOffset);

                        return;
                    }
                }
            }
        }
    }

    /**
     * The gap between message indexes and list rows. The single header row makes message i appear
     * at row i + 1.
     */
    int headOffset = 1;

    /**
     * Picks the friend or the self layout for each message, binds time, avatar and content, and
     * manages voice playback through playingPosition.
     */
    final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Declared with a 5000 ms value but not read anywhere in this class.
         */
        protected long cacheTimeout = 5 * 1000L;
        /**
         * Index into messages of the clip currently playing, or -1 when none is. bindContent uses
         * it to decide which row shows the playing animation.
         */
        int playingPosition = -1;
        private Drawable defaultAvatar = UiUtils.getDrawableRes(R.mipmap.family_men);
        private int avatarSize = ScreenUtil.dpToPx(40);
        /**
         * Supplies headImgUrl for the user's own avatar in bindTimeAndAvatar. It is loaded once,
         * when the adapter is created.
         */
        private UserSession sessionInfo;

        public MessageAdapter() {
            ArrayList<String> idList = new ArrayList<>();
            sessionInfo = LocateApi.getInstance().loadAccount(idList);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View v;
            boolean smallScreen;
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 0:
                    //friend
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_dialogvoi_fri_textmsg, parent, false);
                    viewHolder = new FriendViewHolder(v);
                    GradientDrawable redColorDrawable = BitmapUtils.createOvalDrawable(0xffff0000);
                    UiUtils.setViewBackground(((FriendViewHolder) viewHolder).readStateView, redColorDrawable);
                    ((FriendViewHolder) viewHolder).readStateView.setVisibility(View.GONE);
                    smallScreen = ScreenUtil.isSmallScreen();
                    ((FriendViewHolder) viewHolder).timeView.setTextSize(smallScreen ? 10 : 12);
                    ((FriendViewHolder) viewHolder).contentView.setTextSize(smallScreen ? 12 : 14);
                    break;
                case 1:
                    //self
                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_dialogvoi_self_textmsg, parent, false);
                    viewHolder = new SelfViewHolder(v);

                    // On API 23 and above the send spinner gets a custom indeterminate drawable;
                    // older versions keep the default one.
                    int ucas = android.os.Build.VERSION.SDK_INT;
                    if (ucas >= 23) {
                        Drawable loadingDrawable = UiUtils.getDrawableRes(R.drawable.widget_pulltorefresh_loading);
                        ((SelfViewHolder) viewHolder).loadingView.setIndeterminateDrawable(loadingDrawable);
                    }


                    smallScreen = ScreenUtil.isSmallScreen();
                    ((SelfViewHolder) viewHolder).timeView.setTextSize(smallScreen ? 10 : 12);
                    ((SelfViewHolder) viewHolder).contentView.setTextSize(smallScreen ? 12 : 14);
                    ((SelfViewHolder) viewHolder).failView.setTextSize(smallScreen ? 8 : 10);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType;
            viewType = getItemViewType(position);
            switch (viewType) {
                case 0://friend
                    ((FriendViewHolder) holder).contentView.setTag(position);
                    bindTimeAndAvatar(((FriendViewHolder) holder).timeView, position, ((FriendViewHolder) holder).avatarView);
                    bindContent(((FriendViewHolder) holder).contentView, position);
                    ChatMessage msg = messages.get(position);
                    // The unread dot shows only for voice messages (msgType 2) whose
                    // protocolVersion is "0". Clicking such a clip sets it to "1", which hides the
                    // dot on the next bind.
                    if (msg.msgType == 2) {
                        String readState = msg.protocolVersion;
                        int visibility = readState.equals("0") ? View.VISIBLE : View.GONE;
                        ((FriendViewHolder) holder).readStateView.setVisibility(visibility);
                    } else {
                        ((FriendViewHolder) holder).readStateView.setVisibility(View.GONE);
                    }
                    break;
                case 1://self
                    ((SelfViewHolder) holder).contentView.setTag(position);
                    bindTimeAndAvatar(((SelfViewHolder) holder).timeView, position, ((SelfViewHolder) holder).avatarView);
                    bindContent(((SelfViewHolder) holder).contentView, position);

                        TextView failView = ((SelfViewHolder) holder).failView;
                        final ProgressBar loadingView = ((SelfViewHolder) holder).loadingView;
                        // protocolVersion "2" shows the sending spinner and "4" the red failure
                        // badge. Any other value, such as "3" after success, hides both.
                        String protocolVersion = messages.get(position).protocolVersion;
                        if (protocolVersion.equals("2")) {
                            failView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.VISIBLE);
                        } else if (protocolVersion.equals("4")) {
                            GradientDrawable bg = BitmapUtils.createOvalDrawable(0xffff0000);
                            UiUtils.setViewBackground(failView, bg);
                            failView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        } else {
                            failView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                        }

                    break;
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            ChatMessage msg = messages.get(position);
            // Messages with isIncoming set use view type 0, which is the layout with the friend
            // avatar and text views. All others use type 1.
            return msg.isIncoming ? 0 : 1;
        }

        final class FriendViewHolder extends RecyclerView.ViewHolder {
            private TextView timeView;
            private ImageView avatarView;
            private TextView contentView;
            private View readStateView;

            public FriendViewHolder(View view) {
                super(view);
                timeView = (TextView) view.findViewById(R.id.tv_time);
                avatarView = (ImageView) view.findViewById(R.id.iv_friend);
                contentView = (TextView) view.findViewById(R.id.tv_friTXT);
                readStateView = view.findViewById(R.id.v_readState);
            }
        }

        final class SelfViewHolder extends RecyclerView.ViewHolder {
            private TextView timeView;
            private ImageView avatarView;
            private TextView contentView;
            private TextView failView;
            private ProgressBar loadingView;

            public SelfViewHolder(View view) {
                super(view);
                timeView = (TextView) view.findViewById(R.id.tv_time);
                avatarView = (ImageView) view.findViewById(R.id.iv_self);
                contentView = (TextView) view.findViewById(R.id.tv_selfTXT);
                failView = (TextView) view.findViewById(R.id.tv_fail);
                loadingView = (ProgressBar) view.findViewById(R.id.pb_loading);
            }
        }

        /**
         * A time label appears only when this message is at least 60 s newer than the previous
         * one. The avatar comes from the peer's avatarUrl when isIncoming is set, and from the
         * session's headImgUrl otherwise.
         */
        private void bindTimeAndAvatar(TextView timeView, int position, final ImageView avatarView) {
            final ChatMessage msg = messages.get(position);
            long time = msg.createTime;
            long lastMsgTime = 0;
            // The first message compares against 0, so any real createTime gives a gap of at least
            // 60 s and it always gets a label. For example, messages at 10:00:00 and 10:00:45
            // differ by 45000 ms, so the second one shows no label.
            if (position > 0) {
                int lastMsgIndex = position - 1;
                if (lastMsgIndex <= messages.size() - 1) {
                    ChatMessage lastMsg = messages.get(lastMsgIndex);
                    lastMsgTime = lastMsg.createTime;
                }
            }
            long timedelta = time - lastMsgTime;
            String date = DateUtil.formatTime(time);
            if (timedelta < 60 * 1000) {
                timeView.setVisibility(View.GONE);
            } else {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(date);
                // The label background is a translucent rounded rectangle with all eight corner
                // radii set to 20 dp.
                float roundRadius = ScreenUtil.dpToPx(20);
                float[] radii = {roundRadius, roundRadius, roundRadius, roundRadius,
                        roundRadius, roundRadius, roundRadius, roundRadius};
                Drawable bg = BitmapUtils.createRoundRectDrawable(0x44ffffff, radii);
                UiUtils.setViewBackground(timeView, bg);
            }
            // outgoing holds the message's isIncoming flag, and the branches below follow that
            // flag. True means the peer's avatar, its cached bitmap and the click-to-preview
            // listener.
            final boolean outgoing = msg.isIncoming;
            final String imgUrl;
            if (outgoing) {
                imgUrl = msg.avatarUrl;
                // The preview click listener is attached only when there is a friendId and an
                // avatar URL. The self branch clears any listener left on a recycled view.
                if (!TextUtils.isEmpty(friendId) && !TextUtils.isEmpty(imgUrl)) {
                    avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View parent_ivFriend = null;
                            loop:
                            while(true){
                                if(v.getParent() != null){
                                    parent_ivFriend = (View) v.getParent();
                                    int id = parent_ivFriend.getId();
                                    if(id != R.id.ll_parent){
                                        continue;
                                    }
                                    break loop;
                                }
                                parent_ivFriend = null;
                                break;
                            }
                            // The container's list row minus headOffset gives the message index.
                            // The preview opens the cached avatar file in bmpCache, named by the
                            // hash of its URL.
                            if(parent_ivFriend != null){
                                int position = RCVPullToRefresh.getPosition(parent_ivFriend);
                                if(position >= 0){
                                    String avatarUrl = messages.get(position - headOffset).avatarUrl;
                                    if(!TextUtils.isEmpty(avatarUrl)){
                                        File file = new File(FileUtil.getCacheSubDir("bmpCache"), HashUtils.hash(avatarUrl));
                                        Intent intent = new Intent(dialog.getContext(), PicPreviewActivity.class);
                                        intent.putExtra("path", file.getAbsolutePath());
                                        dialog.getContext().startActivity(intent);
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                imgUrl = sessionInfo.headImgUrl;
                avatarView.setOnClickListener(null);
            }
            // The view's tag remembers which URL it shows. An empty URL resets the tag to "" and
            // shows the default avatar, so a later non-empty URL always counts as a change.
            if (TextUtils.isEmpty(imgUrl)) {
                avatarView.setTag("");
                avatarView.setImageDrawable(defaultAvatar);
            } else {
                String imgUrlTmp = (String) avatarView.getTag();
                // Work is done only when the URL differs from the tag, so rebinding the same row
                // does not reload the image. The default avatar is set first so a recycled view
                // never briefly shows another person's picture.
                if (imgUrlTmp == null || !imgUrlTmp.equals(imgUrl)) {
                    avatarView.setTag(imgUrl);
                    avatarView.setImageDrawable(defaultAvatar);
                    // The early return on a cached bitmap also skips the size adjustment at the
                    // end of this method.
                    if (outgoing && friendBitmap != null) {
                        avatarView.setImageBitmap(friendBitmap);
                        return;
                    } else if (!outgoing && selfBitmap != null) {
                        avatarView.setImageBitmap(selfBitmap);
                        return;
                    } else {
                        ImageLoader2.getInstance().loadBitmap(imgUrl, new ImageLoader2.BitmapCallback() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onLoaded(Bitmap resultBitmap, String result, String path) {
                                String imgUrlTmp = (String) avatarView.getTag();
                                // The result is applied only if the view's tag still matches, so a
                                // view recycled while loading is left alone. The image is scaled
                                // to 40 dp wide, keeping its aspect ratio; at 80 px, a 200x300
                                // bitmap becomes 80x120 before circle-cropping.
                                if (!TextUtils.isEmpty(imgUrlTmp) && imgUrlTmp.equals(path)) {
                                    int width = ScreenUtil.dpToPx(40);
                                    int height = (int) (width * 1.0f / resultBitmap.getWidth() * resultBitmap.getHeight());
                                    resultBitmap = Bitmap.createScaledBitmap(resultBitmap, width, height, false);
                                    resultBitmap = BitmapUtils.toCircleBitmap(resultBitmap);
                                    // Caching by side means every later bind on that side reuses
                                    // this bitmap without checking its URL.
                                    if (outgoing) {
                                        friendBitmap = resultBitmap;
                                    } else {
                                        selfBitmap = resultBitmap;
                                    }
                                    avatarView.setImageBitmap(resultBitmap);
                                }
                            }
                        });
                    }
                }
            }

            // Avatar size is set to 40 dp on small screens and 43 dp otherwise. A new layout is
            // not requested here.
            ViewGroup.LayoutParams lp_avatarView = avatarView.getLayoutParams();
            final boolean isSmallScreen = ScreenUtil.isSmallScreen();
            lp_avatarView.width = ScreenUtil.dpToPx(isSmallScreen ? 40 : 43);
            lp_avatarView.height = ScreenUtil.dpToPx(isSmallScreen ? 40 : 43);
        }

        /**
         * Type 1 shows plain text. Type 2 shows the clip's duration with a play icon and, once the
         * audio is local, becomes clickable to play. Any other type shows the unknown-format
         * string. Each branch resets the drawables and the click listener, because holders are
         * reused.
         */
        private void bindContent(final TextView contentView, final int position) {
            final ChatMessage msg = messages.get(position);
            final ChatMessage.MessageContent msgContent = msg.content;
            if (msg.msgType == 1) {
                contentView.setText(msgContent.text);
                contentView.setCompoundDrawables(null, null, null, null);
                contentView.setOnClickListener(null);
            } else if (msg.msgType == 2) {
                final boolean outgoing = msg.isIncoming;
                final String audioUrl = msgContent.filePath;
                final long duration = msgContent.audioLength;
                // The local copy of a clip lives in the external imVoice directory under the hash
                // of its remote URL, so the same clip maps to the same file on every bind.
                File audioDir = new File(FileUtil.getExternalFilesSubDir("imVoice"), HashUtils.hash(audioUrl));
                String audioPath = audioDir.getAbsolutePath();
                //语音格式，如"8\""
                int stringId = outgoing ? R.string.chatdetail_fri_audiotime : R.string.chatdetail_self_audiotime;
                // The duration is formatted with a trailing double quote, so an 8-second clip
                // passes the argument 8" to the string resource.
                String audioTime = dialog.getContext().getString(stringId, duration + "\"");
                contentView.setText(audioTime);

                boolean smallScreen = ScreenUtil.isSmallScreen();
                //设置text上的drawable的size
                final int iconHeight = ScreenUtil.dpToPx(smallScreen ? 11 : 13);
                float h = 56;
                float w = 42;
                final int iconWidth = (int) (iconHeight / h * w);
                // The row animates only if the player reports this exact file as playing and
                // playingPosition is this row. Otherwise a second row with the same clip would
                // animate too.
                boolean playing = AudioPlayer.isPlaying(audioPath) && playingPosition == position;
                if (playing) {
                    AnimationDrawable animationDrawable;
                    // The icon goes on the right of the text when isIncoming is set and on the
                    // left otherwise. The animation is read back from the same slot, index 2 or 0.
                    if (outgoing) {
                        Drawable playDrawable = UiUtils.getDrawableRes(R.drawable.chatdetail_playfri_anim);
                        playDrawable.setBounds(0, 0, iconWidth, iconHeight);
                        contentView.setCompoundDrawables(null, null, playDrawable, null);
                        animationDrawable = (AnimationDrawable) contentView.getCompoundDrawables()[2];
                    } else {
                        Drawable playDrawable = UiUtils.getDrawableRes(R.drawable.chatdetail_playself_animw);
                        playDrawable.setBounds(0, 0, iconWidth, iconHeight);
                        contentView.setCompoundDrawables(playDrawable, null, null, null);
                        animationDrawable = (AnimationDrawable) contentView.getCompoundDrawables()[0];
                    }
                    animationDrawable.start();
                } else {
                    if (outgoing) {
                        Drawable imgDrawable = UiUtils.getDrawableRes(R.mipmap.chatdetail_playfri);
                        imgDrawable.setBounds(0, 0, iconWidth, iconHeight);
                        contentView.setCompoundDrawables(null, null, imgDrawable, null);
                    } else {
                        Drawable imgDrawable = UiUtils.getDrawableRes(R.mipmap.chatdetail_playselfw);
                        imgDrawable.setBounds(0, 0, iconWidth, iconHeight);
                        contentView.setCompoundDrawables(imgDrawable, null, null, null);
                    }
                }
                // Until the download finishes, the row is not clickable. downloadFile gets the
                // local path and the remote URL, and onSuccess2 receives the path to play.
                contentView.setOnClickListener(null);
                ImageLoader2.getInstance().downloadFile(audioPath, audioUrl, true, new ImageLoader2.DownloadCallback() {
                    @Override
                    public void onSuccess2(final String localPath) {
                        Object obj = contentView.getTag();
                        // The tag holds the position set in onBindViewHolder. A mismatch means the
                        // view now shows another row, so no listener is attached to it.
                        int tag = (Integer) obj;
                        if (tag != position) {
                            return;
                        }

                        contentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Playing an unread incoming clip ("0") marks it read in the
                                // database, broadcasts ACTION_RM_NEW_IM and sets "1", which hides
                                // the red dot when the row rebinds.
                                if (outgoing) {
                                    String protocolVersion = msg.protocolVersion;
                                    if (!TextUtils.isEmpty(protocolVersion) && protocolVersion.equals("0")) {
                                        final Context context = dialog.getContext();
                                        MessageDatabase db = new MessageDatabase(context);
                                        db.open();
                                        db.markMessageRead(friendId, msg.localId);
                                        db.close();

                                        context.sendBroadcast(new Intent("ACTION_RM_NEW_IM"));
                                        msg.protocolVersion = "1";
                                        recyclerView.notifyItemChanged(position + headOffset);
                                    }
                                }

                                // Before starting a new clip, the previously playing row, if its
                                // holder is still on screen, is returned to the static icon and
                                // duration text. Its side is decided by the content view's id.
                                if (playingPosition != -1) {
                                    RecyclerView.ViewHolder holder = recyclerView.getViewHolder(playingPosition + headOffset);
                                    TextView tv = null;
                                    if (holder instanceof FriendViewHolder) {
                                        tv = ((FriendViewHolder) holder).contentView;
                                    } else if (holder instanceof SelfViewHolder) {
                                        tv = ((SelfViewHolder) holder).contentView;
                                    }
                                    if (tv != null) {
                                        boolean outgoing = tv.getId() == R.id.tv_friTXT;
                                        long duration = messages.get(playingPosition).content.audioLength;
                                        //语音格式，如"8\""
                                        int stringId = outgoing ? R.string.chatdetail_fri_audiotime : R.string.chatdetail_self_audiotime;
                                        String audioTime = dialog.getContext().getString(stringId, duration + "\"");
                                        tv.setText(audioTime);
                                        if (outgoing) {
                                            Drawable playDrawable = UiUtils.getDrawableRes(R.mipmap.chatdetail_playfri);
                                            playDrawable.setBounds(0, 0, iconWidth, iconHeight);
                                            tv.setCompoundDrawables(null, null, playDrawable, null);
                                        } else {
                                            Drawable playDrawable = UiUtils.getDrawableRes(R.mipmap.chatdetail_playselfw);
                                            playDrawable.setBounds(0, 0, iconWidth, iconHeight);
                                            tv.setCompoundDrawables(playDrawable, null, null, null);
                                        }
                                    }
                                }

                                AnimationDrawable animationDrawable;
                                if (outgoing) {
                                    Drawable playDrawable = UiUtils.getDrawableRes(R.drawable.chatdetail_playfri_anim);
                                    playDrawable.setBounds(0, 0, iconWidth, iconHeight);
                                    contentView.setCompoundDrawables(null, null, playDrawable, null);
                                    animationDrawable = (AnimationDrawable) contentView.getCompoundDrawables()[2];
                                } else {
                                    Drawable playDrawable = UiUtils.getDrawableRes(R.drawable.chatdetail_playself_animw);
                                    playDrawable.setBounds(0, 0, iconWidth, iconHeight);
                                    contentView.setCompoundDrawables(playDrawable, null, null, null);
                                    animationDrawable = (AnimationDrawable) contentView.getCompoundDrawables()[0];
                                }
                                animationDrawable.start();
                                // playingPosition is set before playback starts, so a rebind
                                // during playback keeps showing the animation for this row.
                                playingPosition = position;
                                AudioPlayer.play(localPath, new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // On completion playingPosition is cleared first, then the
                                        // row that was playing is reset if its holder is visible.
                                        // Icon and text use the clicked row's side and duration.
                                        int oldPlayingPosition = playingPosition;
                                        playingPosition = -1;
                                        RecyclerView.ViewHolder holder = recyclerView.getViewHolder(oldPlayingPosition + headOffset);
                                        TextView tv = null;
                                        if (holder instanceof FriendViewHolder) {
                                            tv = ((FriendViewHolder) holder).contentView;
                                        } else if (holder instanceof SelfViewHolder) {
                                            tv = ((SelfViewHolder) holder).contentView;
                                        }
                                        if (tv != null) {
                                            int stringId = outgoing ? R.string.chatdetail_fri_audiotime : R.string.chatdetail_self_audiotime;
                                            String audioTime = dialog.getContext().getString(stringId, duration + "\"");
                                            tv.setText(audioTime);
                                            if (outgoing) {
                                                Drawable playDrawable = UiUtils.getDrawableRes(R.mipmap.chatdetail_playfri);
                                                playDrawable.setBounds(0, 0, iconWidth, iconHeight);
                                                tv.setCompoundDrawables(null, null, playDrawable, null);
                                            } else {
                                                Drawable playDrawable = UiUtils.getDrawableRes(R.mipmap.chatdetail_playselfw);
                                                playDrawable.setBounds(0, 0, iconWidth, iconHeight);
                                                tv.setCompoundDrawables(playDrawable, null, null, null);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onProgress(long total, long cur) {

                    }

                    @Override
                    public void onFailure2(String msg) {

                    }
                });
            } else {
                contentView.setText(dialog.getContext().getString(R.string.chatdetail_unknownformat));
                contentView.setCompoundDrawables(null, null, null, null);
                contentView.setOnClickListener(null);
            }
        }
    }

    /**
     * Loads the messages older than the oldest one on screen, or older than now when the list is
     * empty. They go back to the main thread as handler message 2.
     */
    final class LoadHistoryThread extends Thread{
        private LoadHistoryThread() {
        }

        @Override
        public void run() {
            MessageDatabase db = new MessageDatabase(dialog.getContext());
            db.open();
            long now = System.currentTimeMillis();
            // Reading messages here runs on this background thread, while the main thread may be
            // changing the list.
            if(messages.size() > 0){
                now = messages.get(0).createTime;
            }
            List<ChatMessage> msgs = db.getMessagesBeforeSubject(friendId, now);
            Message handlerMsg = handler.obtainMessage(2);
            handlerMsg.obj = msgs;
            // Delivery is delayed by 1000 ms, so the pull-to-refresh spinner stays visible for at
            // least that long.
            handler.sendMessageDelayed(handlerMsg, 1000);
            db.close();
        }
    }

    /**
     * Holds its dialog weakly, so queued ticks and delayed history messages do not keep a
     * discarded dialog alive. Messages that arrive after the dialog is gone or hidden are dropped.
     */
    static final class VoiceHandler extends Handler {
        private WeakReference<VoiceMessageDialog> ownerRef;

        private VoiceHandler(VoiceMessageDialog msgDialog) {
            ownerRef = new WeakReference(msgDialog);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            final VoiceMessageDialog sharedDialog = ownerRef.get();
            if (sharedDialog == null) {
                return;
            }
            if (!sharedDialog.dialog.isShowing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Each tick adds 0.02 / 60 to the progress and reschedules itself every 1000 /
                    // 50 = 20 ms. Reaching 1 takes 3000 ticks, about 60 s, and then message 1
                    // stops the recording as if the finger had lifted.
                    float progress = sharedDialog.recordProgress.getProgress();
                    if (progress >= 1) {
                        sendEmptyMessage(1);
                    } else {
                        float max = 60;
                        sharedDialog.recordProgress.setProgress((progress * max + 0.02f) / max);
                        sendEmptyMessageDelayed(0, 1000 / 50);
                    }
                    break;
                case 1:
                    // The ring is reset and the recorder stopped every time. The zero check below
                    // makes a second message 1, such as a time-out followed by ACTION_UP, do
                    // nothing further.
                    sharedDialog.recordProgress.setProgress(0);
                    sharedDialog.recorder.stopRecording();
                    // A start time of 0 means this recording was already stopped and handled.
                    if (sharedDialog.recordStartTime == 0) {
                        return;
                    }
                    long duration = System.currentTimeMillis() - sharedDialog.recordStartTime;
                    sharedDialog.recordStartTime = 0;
                    // Integer division truncates the length. A 1500 ms press becomes 1 s, and a
                    // 900 ms press becomes 0 and is discarded.
                    int seconds = (int) (duration / 1000);
                    if (seconds <= 0) {
                        //don't add message to the list if audio's length is 0
                        return;
                    }
                    // The clip is sent only if the recorder's output file exists.
                    String audioPath = sharedDialog.recorder.filePath;
                    File audioFile = new File(audioPath);
                    if (!audioFile.exists()) {
                        return;
                    }
                    try {
                        final ChatMessage chat = new ChatMessage();
                        // The new message holds the local file in fileName with an empty filePath.
                        // The upload thread fills filePath with the remote URL before the message
                        // is sent.
                        ChatMessage.MessageContent audioContent = chat.new MessageContent();
                        audioContent.fileName = sharedDialog.recorder.filePath;
                        audioContent.filePath = "";
                        audioContent.audioLength = seconds;
                        chat.fillOutgoing(audioContent, 2, sharedDialog.selfId, sharedDialog.friendId, sharedDialog.selfNick);
                        // The message is shown right away, before the upload finishes. Later
                        // send-failed or send-succeeded broadcasts find it again by its localId.
                        sharedDialog.messages.add(chat);
                        int notifyPos = sharedDialog.messages.size() - 1 + sharedDialog.headOffset;
                        sharedDialog.recyclerView.notifyItemInserted(notifyPos);
                        sharedDialog.recyclerView.scrollToPosition(notifyPos);

                        final ChatMessage.MessageContent content = chat.content;
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    LocateApi.getInstance().refreshUploadToken();
                                    File msgAudioFile = new File(content.fileName);
                                    // The flag passed to uploadFile is true only for msgType 3 or
                                    // 5.
                                    boolean audio = chat.msgType == 3 || chat.msgType == 5;
                                    String msgAudioUrl = LocateApi.getInstance().uploadFile(msgAudioFile, "msg", audio);
                                    content.filePath = msgAudioUrl;
                                    AppLogger.logError(AppLogger.location, "url:" + msgAudioUrl + ",msg:" + chat.content.filePath);
                                } catch (LocException e) {
                                    e.printStackTrace();
                                    Intent intent = new Intent(HeartBeatClient.ACTION_SEND_FAIL);
                                    intent.putExtra(HeartBeatClient.SEND_FAIL_IMSG, chat);
                                    sharedDialog.dialog.getContext().sendBroadcast(intent);
                                    return;
                                }
                                // imBinder is null until the service has connected, or after
                                // dismiss. In that case the message is reported as failed the same
                                // way instead of being sent.
                                if (sharedDialog.imBinder != null) {
                                    sharedDialog.imBinder.sendMessage(chat);
                                } else {
                                    Intent intent = new Intent(HeartBeatClient.ACTION_SEND_FAIL);
                                    intent.putExtra(HeartBeatClient.SEND_FAIL_IMSG, chat);
                                    sharedDialog.dialog.getContext().sendBroadcast(intent);
                                }
                            }
                        }.start();
                    } catch (LocException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // History is prepended at index 0 and announced as a range starting at row
                    // headOffset. The item animator is turned off during the insert and then
                    // restored.
                    List<ChatMessage> msgs = (List<ChatMessage>) msg.obj;
                    boolean first = sharedDialog.messages.size() <= 0;
                    sharedDialog.messages.addAll(0, msgs);
                    sharedDialog.recyclerView.setItemAnimator(null);
                    sharedDialog.recyclerView.notifyItemRangeInserted(sharedDialog.headOffset, msgs.size());
                    sharedDialog.recyclerView.finishRefreshing();
                    sharedDialog.recyclerView.setItemAnimator(new DefaultItemAnimator());

                    // On the first load the list jumps to row msgs.size(), the newest message. On
                    // later loads it moves to the first row that was on screen before and then
                    // scrolls 40 dp back, so some of the new history shows.
                    if(first){
                        sharedDialog.recyclerView.scrollToPosition(msgs.size());
                    }else{
                        if(msgs.size() > 0){
                            sharedDialog.recyclerView.scrollToPosition(msgs.size() + sharedDialog.headOffset);
                            int height = ScreenUtil.dpToPx(40);
                            sharedDialog.recyclerView.scrollBy(0, -height);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
