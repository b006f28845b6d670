/*
 * Shows the people who follow the current user and lets the user accept a pending request or stop
 * sharing with an accepted one. Network calls run on one-shot threads (LoadThread, AgreeThread,
 * RefuseThread). Each thread shows the loading dialog in its constructor, which must run on the
 * main thread, and reports back by posting a Message to MessageHandler. Message codes pair a
 * success with a failure: 0/1 load, 2/3 agree, 4/5 refuse. Only the handler assigns or changes
 * entries and the adapter, so the list is mutated on the main thread. The bound IMService binder,
 * when present, sends a chat notice after an agree or a refuse.
 */
package com.obvetro.loc.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.ContactInfo;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 跟随我的
 */
public class FollowMeFragment extends BaseFragment {

    /**
     * Shared by all three worker threads: each thread's constructor shows it, and every handler
     * case and onDestroy dismiss it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Created in onCreate on the main thread's looper, so workers post to it from their own thread
     * and handleMessage runs on the main thread.
     */
    private MessageHandler handler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields must exist before onCreateView starts LoadThread, whose constructor uses
        // loadingDialog and whose run uses handler.
        handler = new MessageHandler(this);
        loadingDialog = new LoadingDialog(getContext());

        Intent intent = new Intent(getActivity(), IMService.class);
        // imBound records whether bindService accepted the request, apart from imBinder, which
        // only arrives later in onServiceConnected. Binding and unbinding both use the application
        // context, so the pair matches.
        imBound = getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * fragment alive. A message is ignored once the fragment is collected or UiUtils reports it
     * unavailable.
     */
    private static final class MessageHandler extends Handler {
        private WeakReference<FollowMeFragment> fragmentRef;

        private MessageHandler(FollowMeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            FollowMeFragment fragment = fragmentRef.get();
            if (UiUtils.isFragmentUnavailable(fragment)) {
                return;
            }

            // Each case starts by dismissing the loading dialog; the odd codes only show the error
            // text in a dialog with an empty title.
            switch (msg.what) {
                case 0: {
                    fragment.loadingDialog.dismiss();
                    // Replaces the whole list and builds a fresh adapter, so the entries and
                    // adapter that rows were bound to before are discarded.
                    List<ContactInfo> list = (List<ContactInfo>) msg.obj;
                    fragment.entries = list;
                    fragment.adapter = fragment.new FollowListAdapter();
                    fragment.recyclerView.setAdapter(fragment.adapter);
                }
                break;

                case 1: {
                    fragment.loadingDialog.dismiss();
                    String error = (String) msg.obj;
                    new WarningDialog(fragment.getContext(), "", error, fragment.getString(R.string.warning_i_know), "").show();
                }
                break;

                case 2: {
                    fragment.loadingDialog.dismiss();
                    String id = (String) msg.obj;

                    // If no entry has the id, position stays 0 and the first row is rebound
                    // unchanged.
                    int position = 0;
                    for (int i = 0; i < fragment.entries.size(); i++) {
                        ContactInfo entry = fragment.entries.get(i);
                        if (entry.id.equals(id)) {
                            // Type 2 is the adapter's agreed case, so rebinding shows the agreed
                            // label and the not-share button.
                            entry.relationshipType = 2;
                            position = i;
                            break;
                        }
                    }

                    // Rebinding only this row keeps the rest of the list and its scroll position
                    // as they are.
                    fragment.adapter.notifyItemChanged(position);
                }
                break;

                case 3: {
                    fragment.loadingDialog.dismiss();
                    String error = (String) msg.obj;
                    new WarningDialog(fragment.getContext(), "", error, fragment.getString(R.string.warning_i_know), "").show();
                }
                break;

                case 4: {
                    fragment.loadingDialog.dismiss();
                    String id = (String) msg.obj;

                    // -1 means the id was not found, and then the list is left untouched.
                    int position = -1;
                    for (int i = 0; i < fragment.entries.size(); i++) {
                        ContactInfo entry = fragment.entries.get(i);
                        if (entry.id.equals(id)) {
                            position = i;
                            break;
                        }
                    }

                    if (position >= 0) {
                        // Removing from entries before notifying keeps getItemCount in step with
                        // the removal the adapter is told about.
                        fragment.entries.remove(position);
                        fragment.adapter.notifyItemRemoved(position);
                    }
                }
                break;

                case 5: {
                    fragment.loadingDialog.dismiss();
                    String error = (String) msg.obj;
                    new WarningDialog(fragment.getContext(), "", error, fragment.getString(R.string.warning_i_know), "").show();
                }
                break;
            }
        }

    }

    /**
     * Rows in adapter order. It is null until the first load succeeds, and it is read by the click
     * listeners and ItemSpacingDecoration as well as the adapter.
     */
    List<ContactInfo> entries;
    /**
     * Package-visible so the click listeners can map a tapped row to its adapter position.
     */
    RecyclerView recyclerView;
    private FollowListAdapter adapter;
    /**
     * Null until the service connects and again after onDestroy; the workers skip the chat notice
     * while it is null.
     */
    private IMService.ImBinder imBinder;

    private boolean imBound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {

        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast holds only for a binder returned by IMService, the service bound in
            // onCreate.
            imBinder = (IMService.ImBinder) service;
        }
    };


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View bodyView = getLayoutInflater().inflate(R.layout.fragment_follow_me, container, false);

        recyclerView = (RecyclerView) bodyView.findViewById(R.id.rcv);

        RecyclerView.ItemDecoration itemDecoration = new ItemSpacingDecoration();
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Loading starts each time the view is created, and its result arrives as message 0 or 1.
        new LoadThread().start();

        return bodyView;
    }

    /**
     * Fetches the follower list off the main thread; it must be constructed on the main thread
     * because the constructor shows the loading dialog.
     */
    final class LoadThread extends Thread {

        public LoadThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            // The message is filled on this thread and only read after sendMessage hands it to the
            // main thread.
            Message message = handler.obtainMessage();
            try {
                List<ContactInfo> entryList = LocateApi.getInstance().getFollowerList();
                message.what = 0;
                message.obj = entryList;
            } catch (LocException e) {
                e.printStackTrace();
                message.what = 1;
                message.obj = e.getMessage();
            }
            handler.sendMessage(message);
        }

    }


    /**
     * Accepts a follow request. It runs the pre-checks, sends a PUT that marks the relationship
     * agreed and then a chat notice, and reports message 2 with the contact id or message 3 with
     * an error text.
     */
    final class AgreeThread extends Thread {

        private ContactInfo request;
        private String noticeText;

        /**
         * Must run on the main thread, like LoadThread's constructor, because it shows the loading
         * dialog and resolves a string resource.
         */
        public AgreeThread(final ContactInfo request) {
            loadingDialog.show();
            this.request = request;
            this.noticeText = getString(R.string.locshare_agree_request);
        }

        @Override
        public void run() {
            Message message = handler.obtainMessage();
            try {
                LocateApi api = LocateApi.getInstance();
                String id = request.id;
                JSONObject body = new JSONObject();
                try {
                    // 前置检查，有错误则直接抛出第一条
                    List<String> errors = new ArrayList<>();
                    LocateApi.getInstance().collectErrors(errors);
                    if (errors.size() > 0) {
                        throw new LocException(errors.get(0));
                    }
                    // The body carries the contact id and the AGREED relationship type, serialized
                    // as JSON text and sent as UTF-8.
                    body.put("id", id);
                    body.put("relationshipType", "AGREED");
                    String response = api.httpRequest("https://service.example/api/user-relationships", body.toString(), "utf-8",
                            "PUT");
                    AppLogger.log(AppLogger.TAG, body.toString());
                    AppLogger.log(AppLogger.TAG, response);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof LocException) {
                        throw (LocException) e;
                    }
                    throw new LocException(LocateApi.getErrorMessage(e, null));
                }

                // The notice is sent only after the relationship update succeeded and only if the
                // service has connected; without a binder the agree still reports success.
                if (imBinder != null) {
                    // 发送消息
                    ChatMessage chatMessage = new ChatMessage();
                    try {
                        ChatMessage.MessageContent messageContent = chatMessage.new MessageContent();
                        // The text was read in the constructor while the fragment was attached.
                        messageContent.text = noticeText;
                        messageContent.locationDesc = "";
                        messageContent.latitude = -1;
                        messageContent.longitude = -1;

                        chatMessage.fillOutgoing(messageContent, 35, request.headImgUrl, request.userId, request.getDisplayName());
                    } catch (LocException e) {
                        e.printStackTrace();
                    }
                    imBinder.sendMessage(chatMessage);
                }

                // Code 2 carries the id so the handler can find the row and mark it agreed.
                message.what = 2;
                message.obj = request.id;
            } catch (LocException e) {
                e.printStackTrace();
                message.what = 3;
                message.obj = e.getMessage();
            }
            handler.sendMessage(message);
        }

    }


    /**
     * Stops sharing with an accepted follower. It deletes them as a friend, sends a chat notice if
     * the service is bound, and reports message 4 with the id or message 5 with an error text.
     */
    final class RefuseThread extends Thread {

        private ContactInfo request;
        private String noticeText;

        /**
         * Must run on the main thread, for the same reasons as AgreeThread's constructor.
         */
        public RefuseThread(final ContactInfo request) {
            loadingDialog.show();
            this.request = request;
            this.noticeText = getString(R.string.locshare_refuse_request);
        }

        @Override
        public void run() {
            Message message = handler.obtainMessage();
            try {
                List<String> deleteList = new ArrayList<>();
                // deleteFriends takes a list; here the list holds only this contact's id.
                deleteList.add(request.id);
                LocateApi.getInstance().deleteFriends(deleteList);

                // As with agree, the notice follows a successful delete and is skipped while no
                // binder is connected.
                if (imBinder != null) {
                    // 发送消息
                    ChatMessage chatMessage = new ChatMessage();
                    try {
                        ChatMessage.MessageContent messageContent = chatMessage.new MessageContent();
                        messageContent.text = noticeText;
                        messageContent.locationDesc = "";
                        messageContent.latitude = -1;
                        messageContent.longitude = -1;

                        chatMessage.fillOutgoing(messageContent, 36, request.headImgUrl, request.userId, request.getDisplayName());
                    } catch (LocException e) {
                        e.printStackTrace();
                    }
                    imBinder.sendMessage(chatMessage);
                }

                // Code 4 carries the id so the handler can find the row and remove it.
                message.what = 4;
                message.obj = request.id;
            } catch (LocException e) {
                e.printStackTrace();
                message.what = 5;
                message.obj = e.getMessage();
            }
            handler.sendMessage(message);
        }

    }


    /**
     * Binds entries to rows, choosing the buttons by relationshipType. The click listeners look up
     * the contact by the row's position at tap time, so a position shifted by an earlier removal
     * does not point them at the wrong entry.
     */
    final class FollowListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_followme, parent, false);
            FollowViewHolder holder = new FollowViewHolder(itemView);

            // Backgrounds and text sizes are set once per created holder because they do not
            // depend on the bound entry.
            GradientDrawable drawable = BitmapUtils.createCornerDrawable(Color.WHITE, ScreenUtil.dpToPx(5));
            UiUtils.setViewBackground(holder.itemView, drawable);

            StateListDrawable pressedDrawable = BitmapUtils.createRoundRectStateDrawable(
                    0xfff3f3f3, 0xf3f3f3, new float[]{ScreenUtil.dpToPx(5)}, android.R.attr.state_pressed
            );
            UiUtils.setViewBackground(holder.notShareView, pressedDrawable);

            ColorStateList textColorSelector = BitmapUtils.createColorStateList(0xff6e6e6e, 0x6e6e6e, android.R.attr.state_pressed);
            holder.notShareView.setTextColor(textColorSelector);

            ScreenUtil.setTextSize(holder.nameView, 2.6f);
            ScreenUtil.setTextSize(holder.timeView, 2.4f);
            ScreenUtil.setTextSize(holder.agreeView, 2.4f);
            ScreenUtil.setTextSize(holder.notShareView, 2.4f);

            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holderr, final int position) {
            FollowViewHolder holder = (FollowViewHolder) holderr;

            ContactInfo entry = entries.get(position);

            {
                // 设置名字
                String name = entry.getDisplayName() + " ";

                // The bold span covers the first name.length() characters and the colour span
                // covers the rest, so the formatted text is expected to begin with the name.
                // Example: "Amy" becomes "Amy " of length 4, so characters 0 to 4 are bold.
                String text = getString(R.string.locshare_sb_follow_me, name);
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);

                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(0xff565656), name.length(), text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.nameView.setText(ssb);
            }

            // 设置时间
            holder.timeView.setText(entry.createTime);

            // 关系状态
            switch (entry.relationshipType) {
                // Holders are recycled between rows, so each case sets the listener and visibility
                // it relies on; any other relationshipType leaves the holder as it was last bound.
                case 1: {
                    // 新请求
                    StateListDrawable agreeDrawable = BitmapUtils.createGradientStateDrawable(
                            new int[]{0xFFF34E1D, 0xFFFF694E, 0xFFFF7D6F},
                            new int[]{0x22F34E1D, 0x22FF694E, 0x22FF7D6F},
                            new float[]{ScreenUtil.dpToPx(5)}, GradientDrawable.Orientation.LEFT_RIGHT
                    );
                    holder.agreeView.setText(R.string.locshare_agree);
                    holder.agreeView.setTextColor(Color.WHITE);
                    UiUtils.setViewBackground(holder.agreeView, agreeDrawable);
                    holder.agreeView.setOnClickListener(new AgreeClickListener(FollowMeFragment.this));

                    holder.notShareView.setVisibility(View.GONE);
                }
                break;

                // A row reaches this case when message 2 sets its type after an agree; the agree
                // view becomes a label with no action and not-share appears.
                case 2: {
                    // 已同意
                    GradientDrawable agreedDrawable = BitmapUtils.createCornerDrawable(0xffffebe4, (float) ScreenUtil.dpToPx(5));
                    holder.agreeView.setText(R.string.locshare_agreed);
                    holder.agreeView.setTextColor(0xffe4785c);
                    UiUtils.setViewBackground(holder.agreeView, agreedDrawable);
                    // The listener is cleared because this holder may last have shown a pending
                    // row with an active agree button.
                    holder.agreeView.setOnClickListener(null);

                    holder.notShareView.setVisibility(View.VISIBLE);
                    // NotShareClickListener also resolves the contact from the row position when
                    // tapped.
                    holder.notShareView.setOnClickListener(new NotShareClickListener(FollowMeFragment.this));
                }
                break;

                case 3: {
                    // 已拒绝
                    GradientDrawable refuseDrawable = BitmapUtils.createCornerDrawable(0xffd5d5d5, (float) ScreenUtil.dpToPx(5));
                    holder.agreeView.setText(R.string.locshare_refused);
                    UiUtils.setViewBackground(holder.agreeView, refuseDrawable);
                    // As in the agreed case, a listener left from an earlier pending row is
                    // removed.
                    holder.agreeView.setOnClickListener(null);

                    holder.notShareView.setVisibility(View.GONE);
                }
                break;
            }
        }

        @Override
        public int getItemCount() {
            // entries is non-null whenever an adapter exists, because handler case 0 assigns the
            // list right before creating the adapter.
            return entries.size();
        }


        /**
         * Caches the row's four text views so binding does not search the view tree each time.
         */
        final class FollowViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView, timeView, agreeView, notShareView;

            private FollowViewHolder(final View itemView) {
                super(itemView);

                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                agreeView = (TextView) itemView.findViewById(R.id.tv_agree);
                notShareView = (TextView) itemView.findViewById(R.id.tv_not_share);
            }

        }

    }


    /**
     * Every row gets 18dp side insets and 20dp below it, and only the first row gets 20dp above.
     * For three rows, the top gaps are 20, 0 and 0 and the bottom gaps 20 each.
     */
    final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, RecyclerView.State state) {
            // A row being removed can report -1, which gets the same spacing as any row that is
            // not first.
            int position = parent.getChildAdapterPosition(view);

            int w = ScreenUtil.dpToPx(18);
            if (position == 0) {
                outRect.set(w, ScreenUtil.dpToPx(20), w, ScreenUtil.dpToPx(20));
            } else if (position == entries.size() - 1) {
                outRect.set(w, 0, w, ScreenUtil.dpToPx(20));
            } else {
                outRect.set(w, 0, w, ScreenUtil.dpToPx(20));
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here because a worker may still be running when the fragment is destroyed.
        loadingDialog.dismiss();

        // Unbinds whenever the bind succeeded, also before the connection was delivered.
        if (imBound) {
            // Clearing the flag before unbinding means a repeated call does not unbind a second
            // time.
            imBound = false;
            getActivity().getApplicationContext().unbindService(serviceConnection);
            // Workers still running then see null and skip the chat notice.
            imBinder = null;
        }
    }

}
