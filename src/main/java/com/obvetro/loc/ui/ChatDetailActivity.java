/*
 * Runs the one-to-one chat screen for a single friend. It loads that friend's messages from
 * MessageDatabase, marks the unread ones as read, and shows them in a pull-to-refresh RecyclerView
 * through MessageAdapter, which maps each message's direction and msgType to one of six row
 * layouts. Outgoing text goes straight to the bound IMService binder. Photos, locations and voice
 * clips go through sendMessage, which uploads the file on a background thread and then hands the
 * message to the binder. Send results and messages sent from elsewhere arrive as broadcasts at
 * MessageReceiver, which finds the row by localId, updates the status string kept in
 * protocolVersion and notifies the list. Every list notification adds headerOffset because the
 * pull-to-refresh widget keeps one header row in front of the adapter's items.
 */
package com.obvetro.loc.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.ChatMessage.MessageContent;
import com.obvetro.loc.model.CodePoint;
import com.obvetro.loc.model.MediaInfo;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.service.BaseService;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.service.IMService.ImBinder;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.HashUtils;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.ImageLoader2.BitmapCallback;
import com.obvetro.loc.util.ImageLoader2.DownloadCallback;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.SoftKeyboardListener;
import com.obvetro.loc.util.SoftKeyboardListener.KeyboardCallback;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.util.UpdateChecker;
import com.obvetro.loc.util.Broadcasts;
import com.obvetro.loc.widget.RCVPullToRefresh;
import com.obvetro.loc.widget.RCVPullToRefresh.HeadRefreshListener;
import com.obvetro.loc.widget.SeekHelpDialog;
import com.obvetro.loc.widget.audio.AudioPlayer;
import com.obvetro.loc.widget.audio.ButtonAudioRecorder;
import com.obvetro.loc.widget.audio.ButtonAudioRecorder.OnRecordFinishListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////
// 界面上半部是消息列表，列表项包括：自己的位置消息、对方的位置消息
// 自己的图片消息、对方的图片消息、自己的文字消息、对方的文字消息
///////////////////////////////////////////////////////////////////////////

public class ChatDetailActivity extends BaseActivity implements OnClickListener, OnRecordFinishListener
{
    private String friendId; // 聊天好友的id
    private String friendNick; // 好友昵称
    
    private String friendUrl; // 好友头像url
    
    /**
     * The emoji grid is 9 columns by 3 rows, so 27 cells. loadFaces gives 26 of them to emojis on
     * each page and leaves the last cell for the delete key.
     */
    private int faceColumns = 9;
    private int faceRows = 3;

    /**
     * checkUpdate runs in onResume and release runs in onDestroy. Its progress view is also shown
     * when the user taps a message of unknown format.
     */
    private UpdateChecker helper;

    // 控件
    private RCVPullToRefresh messageList; // 聊天消息列表
    private Button sendButton; // 发送按钮
    private RelativeLayout addContainer; // 加号容器
    private EditText inputEdit; // 输入框
    private ViewPager facePager; // 表情面板ViewPager
    private LinearLayout faceDots; // 表情面板点点
    private ButtonAudioRecorder audioRecorder; // 语音录制控件
    private GridView moreGrid;
    private RelativeLayout faceContainer;
    private TextView titleView;
    
    /**
     * Circular copies of the own and the friend's avatar, filled by bindTimeAndAvatar after the
     * first load. Later binds reuse them instead of going back to ImageLoader2.
     */
    private Bitmap selfAvatar;
    /**
     * Set to null by MessageReceiver when the friend's avatar URL changes, so the next bind loads
     * the new picture.
     */
    private Bitmap friendAvatar;

    // 数据
    private MessageAdapter messageAdapter; // 消息列表适配器
    /**
     * The single data source behind MessageAdapter. Index i here is row i + headerOffset in
     * messageList. The list is replaced in onCreate, grown at the end by sends and broadcasts, and
     * grown at the front by RefreshHandler with older history.
     */
    private List<ChatMessage> messages = new ArrayList<ChatMessage>(); // 消息列表数据源
    private MoreMenuAdapter moreAdapter;
    private MessageReceiver receiver;
    /**
     * Null until onServiceConnected runs. Both send paths check it, and a file message sent while
     * it is null is reported through ACTION_SEND_FAIL.
     */
    private ImBinder imBinder;
    /**
     * The result of bindService. onDestroy only unbinds when this is true, so a failed bind is
     * never unbound.
     */
    private boolean imBound;
    /**
     * The binder is captured on connect. onServiceDisconnected leaves the old reference in place.
     */
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast works because IMService returns its ImBinder from onBind. Until this
            // callback runs, a tap on send adds nothing.
            imBinder = (ImBinder) service;
        }
    };
    private RefreshHandler refreshHandler; // 刷新消息列表的handler
    private SoftKeyboardListener keyboardHelper; // 软键盘监听帮助类
    private int headerOffset = 1; // 列表头部占用的位置数
    private ExecutorService executor; // 单线程执行器

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);

        executor = Executors.newSingleThreadExecutor();
        helper = new UpdateChecker(this);

        // 绑定消息服务
        Intent intent = new Intent(this, IMService.class);
        // Binding and unbinding both go through the application context, because Android requires
        // unbindService on the same Context that bound the service.
        imBound = getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // 注册新消息、发送失败、发送成功、发送消息广播接收器
        receiver = new MessageReceiver();
        // One receiver handles four actions: incoming message, send failure, send success, and a
        // message sent from another screen for this conversation.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Broadcasts.ACTION_RECEIVE_NEW_MSG);
        filter.addAction(Broadcasts.ACTION_SEND_FAIL);
        filter.addAction(Broadcasts.ACTION_SEND_SUC);
        filter.addAction("ACTION_SEND_MSG");
        // The flagged registration is used only from API 33 up. Both branches register on the
        // application context, which onDestroy must match when it unregisters.
        if(Build.VERSION.SDK_INT >= 33)
        {
            // 0x4 即 Context.RECEIVER_NOT_EXPORTED，只接收本应用发出的广播
            getApplicationContext().registerReceiver(receiver, filter, 0x4);
        }
        else
        {
            getApplicationContext().registerReceiver(receiver, filter);
        }

        // 初始化刷新消息列表的handler
        refreshHandler = new RefreshHandler(this);

        // 获取好友id、昵称
        Intent it = getIntent();
        // friendId can be null or empty. The bottom input bar is then hidden, and MessageReceiver
        // ignores incoming messages.
        friendId = it.getStringExtra(EXTRA_FRIEND_ID);
        friendNick = it.getStringExtra(EXTRA_FRIEND_NICK);
        friendUrl = it.getStringExtra(EXTRA_FRIEND_URL);

        // 从数据库加载消息
        {
            // Runs on the main thread before the list exists, so the first frame already has the
            // stored conversation.
            MessageDatabase db = new MessageDatabase(this);
            db.open();
            // 把与该好友聊天的未读消息设为已读
            ContentValues values = new ContentValues();
            values.put("state", "1");
            // Builds "friendId=? and state=? and subject!=?". It matches this friend's rows whose
            // state is "0" and whose subject is not "2", and sets their state to "1".
            String where = String.format("%s=? and %s=? and %s!=?", "friendId", "state", "subject");
            String[] whereArgs = new String[] { String.valueOf(friendId), "0", "2" };
            db.db.update("messages", values, where, whereArgs);
            // 联系人信息有更新时，刷新昵称及头像
            if(db.applyHeadInfo(String.valueOf(friendId)))
            {
                // 更新界面上的昵称及头像
                ChatMessage chatmessage = db.getLastMessage(friendId);
                // This overrides the values read from the intent before the title is set below, so
                // the title shows the refreshed nickname.
                friendNick = chatmessage.nickName;
                friendUrl = chatmessage.avatarUrl;
                
                // Reuses the local intent variable, whose IMService binding was already issued
                // above, to tell other screens the contact changed.
                intent = new Intent("ACTION_USERINFO_CHANGED");
                intent.putExtra("EXTRA_STR_USERID", friendId);
                sendBroadcast(intent);
            }
            // Loads the messages created before the current time. They replace the initial empty
            // list before MessageAdapter is created and bound to it.
            messages = db.getMessagesBefore(friendId, System.currentTimeMillis());
            db.close();
            // 发送广播修改底部消息显示
            sendBroadcast(new Intent("ACTION_RM_NEW_IM"));
        }

        // 初始化软键盘监听器
        keyboardHelper = new SoftKeyboardListener(this, new KeyboardCallback()
        {
            @Override
            public void onVisibilityChanged(boolean visible, int heightDiff, FrameLayout.LayoutParams layoutParams,
                    View decorContent)
            {
                // The height difference reported by SoftKeyboardListener becomes the content
                // frame's height, and requestLayout applies it so the input bar sits above the
                // keyboard.
                layoutParams.height = heightDiff;
                decorContent.requestLayout();
            }
        });

        // Decides whether a spacer is needed under the status bar. When it is true, the v_adjust
        // view is stretched to the status bar height below.
        boolean needAdjust = ScreenUtil.needStatusBarPadding(this, 0x00FFFFFF);

        // 状态栏样式
        ScreenUtil.setStatusBarMode(this, true);
        // 需要时留出状态栏高度
        if(needAdjust)
        {
            View statusBarView = findViewById(R.id.v_adjust);
            int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
            statusBarView.getLayoutParams().height = statusBarHeight;
        }
        
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(friendNick);
        // 点击导航栏返回键
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        // 后退图标，按下时半透明
        Drawable backDrawable = BitmapUtils.createStateDrawable(0xff000000, 0x88000000, R.mipmap.back, R.mipmap.back,
                android.R.attr.state_pressed);
        ImageView backImage = (ImageView) findViewById(R.id.iv_back);
        backImage.setImageDrawable(backDrawable);
        // 加粗标题文字
        CommonUtils.setBoldText(titleView);

        // 聊天消息列表
        messageList = (RCVPullToRefresh) findViewById(R.id.rcvPullToRefresh);
        // MessageAdapter reads the outer messages field directly, so it sees every later change to
        // that list.
        messageAdapter = new MessageAdapter(this);
        // 设置适配器
        messageList.setAdapter(messageAdapter);
        messageList.setHasFixedSize(true);
        // 纵向线性布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
        messageList.setLayoutManager(layoutManager);
        // 滚动到列表底部
        messageList.scrollToPosition(messages.size());
        // 下拉刷新加载更多历史消息
        messageList.setOnRefreshListenerHead(new HeadRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // 在后台线程加载消息
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        // 加载messages里最旧一条消息创建时间之前的历史消息
                        long curTime = System.currentTimeMillis();
                        // If the list is empty, the query uses the current time and fetches the
                        // latest page, as onCreate does.
                        long oldestTime = curTime;
                        if(messages.size() > 0)
                        {
                            ChatMessage oldMessage = messages.get(0);
                            // messages.get(0) is always the oldest loaded message, because history
                            // is only ever inserted at index 0.
                            oldestTime = oldMessage.createTime;
                        }
                        MessageDatabase db = new MessageDatabase(ChatDetailActivity.this);
                        db.open();
                        List<ChatMessage> history = db.getMessagesBefore(friendId, oldestTime);
                        // what 0 is the only code RefreshHandler handles. Its obj must be a List
                        // of ChatMessage.
                        Message msg = refreshHandler.obtainMessage(0);
                        // 消息列表数据
                        msg.obj = history;
                        // 延迟1秒交给handler处理
                        refreshHandler.sendMessageDelayed(msg, 1000);
                        // The database is closed after the message is queued. The handler only
                        // receives the list already read, not the database.
                        db.close();
                    }
                }.start();
            }
        });

        // 列表点击时设置表情面板隐藏，输入法隐藏
        messageList.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The face panel is hidden only on ACTION_DOWN while it is showing. The keyboard
                // is hidden on every touch event.
                if(event.getAction() == MotionEvent.ACTION_DOWN 
                        && faceContainer.getVisibility() == View.VISIBLE)
                {
                    faceContainer.setVisibility(View.GONE);
                }
                
                ScreenUtil.hideKeyboard(ChatDetailActivity.this);
                // Returning false lets the list still scroll and handle its own pull-to-refresh
                // gesture.
                return false;
            }
        });

        // 语音图标
        ImageView audioImage = (ImageView) findViewById(R.id.iv_yuyin);
        audioImage.setOnClickListener(this);
        // 语音录制控件自定义样式
        audioRecorder = (ButtonAudioRecorder) findViewById(R.id.audioRecBtn);
        audioRecorder.setVisibility(View.GONE);
        // This activity implements OnRecordFinishListener, so finished recordings arrive in
        // onFinish and are sent as voice messages.
        audioRecorder.setFinishRecorderCallBack(this);
        Drawable audioRecBackDrawable = BitmapUtils.createStrokeDrawable(0xFFFFFFFF, 0xff9B9B9B, 1, new float[]
        { ScreenUtil.dp(3) });
        UiUtils.setViewBackground(audioRecorder, audioRecBackDrawable);

        // 加号及九宫格
        addContainer = (RelativeLayout) findViewById(R.id.rl_add);
        Drawable add_oval = BitmapUtils.createStrokedOutlineOval(0xff000000, 1);
        UiUtils.setViewBackground(addContainer.getChildAt(0), add_oval);
        addContainer.setOnClickListener(this);
        moreGrid = (GridView) findViewById(R.id.gv_more);
        moreAdapter = new MoreMenuAdapter(this);
        moreGrid.setAdapter(moreAdapter);
        moreGrid.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The grid positions match MoreMenuAdapter's arrays: 0 camera, 1 album, 2
                // location.
                switch (position)
                {
                    case 0: // 拍摄
                        String[] permissions = new String[]{"android.permission.CAMERA"};
                        // Request code 3 is also forwarded in onRequestPermissionsResult and
                        // onActivityResult. The second runnable, which runs when the permission is
                        // not granted, does nothing.
                        PermissionHelper.requestPermissions(ChatDetailActivity.this, 3, null,
                                permissions, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Intent intent = new Intent(ChatDetailActivity.this, CameraActivity.class);
                                        // Request code 1 makes onActivityResult read the "picpath"
                                        // extra and send a photo message.
                                        startActivityForResult(intent, 1);
                                    }
                                }, new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                    }
                                });
                        break;
                    case 1: // 相册
                        Intent intent2 = new Intent(ChatDetailActivity.this, AlbumActivity.class);
                        // Passed to AlbumActivity under "selectCount". Request code 0 later reads
                        // a "selections" list of MediaInfo.
                        intent2.putExtra("selectCount", 0);
                        startActivityForResult(intent2, 0);
                        break;
                    case 2: // 位置
                        Intent intent3 = new Intent(ChatDetailActivity.this, PositionActivity.class);
                        // Request code 2 later reads latitude, longitude, address and a map
                        // snapshot path.
                        startActivityForResult(intent3, 2);
                        break;
                }
            }
        });

        // 发送按钮
        sendButton = (Button) findViewById(R.id.btn_send);
        int buttonRadius = ScreenUtil.dp(5);
        // The array holds eight equal values, the same radius given for every corner.
        Drawable sendDrawable = BitmapUtils.createRoundRectDrawable(0xFFF05251, new float[]
        { buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius,
                buttonRadius });
        UiUtils.setViewBackground(sendButton, sendDrawable);
        sendButton.setOnClickListener(this);

        // 表情按钮
        ImageView smileImage = (ImageView) findViewById(R.id.iv_smile);
        smileImage.setOnClickListener(this);
        
        facePager = (ViewPager) findViewById(R.id.vp_face);
        faceDots = (LinearLayout) findViewById(R.id.ll_dots);
        
        // 输入框
        inputEdit = (EditText) findViewById(R.id.et_input);
        Drawable inputDrawable = BitmapUtils.createStrokeDrawable(0xFFFFFFFF, 0xff9B9B9B, 1, new float[]
                { ScreenUtil.dp(3) });
        UiUtils.setViewBackground(inputEdit, inputDrawable);
        inputEdit.setOnClickListener(this);
        inputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // An empty box shows the plus button and a non-empty one shows send, so the two
                // never appear together. Clearing the text after sending switches back to plus.
                if(TextUtils.isEmpty(s.toString()))
                {
                    addContainer.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
                else
                {
                    addContainer.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        
        faceContainer = (RelativeLayout) findViewById(R.id.rl_faceContainer);
        faceContainer.setVisibility(View.GONE);
        
        // 加载表情面板
        loadFaces();

        // 底部
        LinearLayout bottomRl = (LinearLayout) findViewById(R.id.ll_bottom);
        // Without a friend id there is no one to send to, so the whole input bar is hidden and
        // only the history is shown.
        if(TextUtils.isEmpty(friendId))
        {
            bottomRl.setVisibility(View.GONE);
        }
        else
        {
            bottomRl.setVisibility(View.VISIBLE);
        }
        
        boolean isSmlScreen = ScreenUtil.isSmallScreen();
        // Send text is 14sp on small screens and 16sp otherwise. The same small-screen split is
        // used for the list and menu text.
        sendButton.setTextSize(isSmlScreen ? 14 : 16);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checks for an app update each time the screen comes back to the front.
        helper.checkUpdate();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // The order below is release the update helper, unregister the receiver, stop shared
        // audio, then unbind the service.
        helper.release();
        
        // 释放消息广播接收器
        if(receiver != null)
        {
            // Unregistered from the application context it was registered on. Setting the field to
            // null keeps a second call from unregistering twice.
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }

        // 停止语音播放
        if(AudioPlayer.player != null)
        {
            // AudioPlayer.player is a static shared player. Releasing it here stops a voice clip
            // that is still playing when the screen closes.
            AudioPlayer.player.release();
            AudioPlayer.player = null;
        }

        // 解绑消息服务
        if(imBound)
        {
            // imBinder is cleared with the binding, so any later send on this instance sees null.
            imBound = false;
            getApplicationContext().unbindService(connection);
            imBinder = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
        // The custom animation pair is applied right after finish so the screen leaves with the
        // filter_bottom animations.
        this.overridePendingTransition(R.anim.filter_bottom_in, R.anim.filter_bottom_out);
    }

    @Override
    public void onClick(View v)
    {
        // Handles back, voice toggle, tap on the input box, send, emoji button and plus button,
        // all routed by view id.
        switch (v.getId())
        {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.iv_yuyin: // 语音
                String[] permissions = new String[]{"android.permission.RECORD_AUDIO"};
                // Request code 4. The null last argument means nothing runs when the permission is
                // refused.
                PermissionHelper.requestPermissions(ChatDetailActivity.this, 4, null,
                        permissions, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                faceContainer.setVisibility(View.GONE);
                                
                                // Toggles between recorder and text box. Showing the recorder
                                // hides the keyboard. Going back to the text box shows the
                                // keyboard and scrolls to the end after 500 ms.
                                if(audioRecorder.getVisibility() == View.GONE)
                                {
                                    audioRecorder.setVisibility(View.VISIBLE);
                                    inputEdit.setVisibility(View.GONE);
                                    ScreenUtil.hideKeyboard(ChatDetailActivity.this);
                                }
                                else
                                {
                                    audioRecorder.setVisibility(View.GONE);
                                    inputEdit.setVisibility(View.VISIBLE);
                                    // 输入框显示，输入法弹出，列表滚至底部
                                    ScreenUtil.showKeyboard(inputEdit);
                                    inputEdit.requestFocus();
                                    refreshHandler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // getItemCount() - 1 + headerOffset is the last
                                            // message's row. The delay gives the keyboard time to
                                            // resize the layout first.
                                            messageList.scrollToPosition(messageAdapter.getItemCount() - 1
                                                    + headerOffset);
                                        }
                                    }, 500);
                                }
                            }
                        }, null);
                break;
            case R.id.et_input:
                // 隐藏表情面板
                if(faceContainer.getVisibility() == View.VISIBLE)
                {
                    faceContainer.setVisibility(View.GONE);
                }

                // 输入框获取焦点，列表滚至底部
                inputEdit.requestFocus();
                // Waits 300 ms so the keyboard opening from this tap has shrunk the list before
                // the last row is scrolled into view.
                refreshHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        messageList.scrollToPosition(messageAdapter.getItemCount() - 1 
                                + headerOffset);
                    }
                }, 300);
                break;
            case R.id.btn_send:// 发送按钮，把消息添加到列表，滚至底部
                String text = inputEdit.getText().toString();
                // Nothing is sent when the text is empty or the service is not yet bound. The
                // delayed scroll below still runs in both cases.
                if(!TextUtils.isEmpty(text) && imBinder != null)
                {
                    ChatMessage msg = new ChatMessage();
                    try
                    {
                        // MessageContent is an inner class of ChatMessage, so each content is
                        // created from its own message instance.
                        MessageContent content = msg.new MessageContent();
                        content.text = text;
                        // Type 1 is plain text. getItemViewType sends it to row layout 1, and
                        // bindContent sets the text directly.
                        msg.fillOutgoing(content, 1, friendUrl, friendId, friendNick);
                    }
                    catch (LocException e)
                    {
                        e.printStackTrace();
                    }
                    // The message goes into the list before the binder sends it. The later
                    // ACTION_SEND_SUC or ACTION_SEND_FAIL finds the row by localId.
                    messages.add(msg);
                    imBinder.sendMessage(msg);
                    // The new row is messages.size() - 1 + headerOffset. With 5 messages after the
                    // add, that is row 5.
                    messageList.notifyItemInserted(messages.size() - 1 + headerOffset);
                    // Clearing the box fires the TextWatcher, which hides send and shows plus
                    // again.
                    inputEdit.setText("");
                }
                refreshHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        messageList.scrollToPosition(messageAdapter.getItemCount() - 1 + headerOffset);
                    }
                }, 500);
                break;
            case R.id.iv_smile: // 笑脸
                audioRecorder.setVisibility(View.GONE);
                inputEdit.setVisibility(View.VISIBLE);
                // 显示表情面板
                if(faceContainer.getVisibility() == View.GONE || moreGrid.getVisibility() == View.VISIBLE)
                {
                    faceContainer.setVisibility(View.VISIBLE);
                    facePager.setVisibility(View.VISIBLE);
                    faceDots.setVisibility(View.VISIBLE);
                    moreGrid.setVisibility(View.GONE);

                    // 输入框获取焦点，列表滚至底部
                    inputEdit.requestFocus();
                    ScreenUtil.hideKeyboard(this);
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            messageList.scrollToPosition(messageAdapter.getItemCount() - 1 
                                    + headerOffset);
                        }
                    }, 300);
                }
                break;
            case R.id.rl_add: // 加号
                audioRecorder.setVisibility(View.GONE);
                inputEdit.setVisibility(View.VISIBLE);
                // 显示九宫格面板
                if(faceContainer.getVisibility() == View.GONE || facePager.getVisibility() == View.VISIBLE)
                {
                    faceContainer.setVisibility(View.VISIBLE);
                    faceDots.setVisibility(View.GONE);
                    facePager.setVisibility(View.GONE);
                    moreGrid.setVisibility(View.VISIBLE);

                    // 输入框获取焦点，列表滚至底部
                    inputEdit.requestFocus();
                    ScreenUtil.hideKeyboard(this);
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            messageList.scrollToPosition(messageAdapter.getItemCount() - 1 
                                    + headerOffset);
                        }
                    }, 300);
                }
                break;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only the three codes used by this screen, 3 camera, 4 microphone and 5, are forwarded to
        // PermissionHelper.
        if(requestCode == 3 || requestCode == 4 || requestCode == 5)
        {
            PermissionHelper.onRequestPermissionsResult(ChatDetailActivity.this, requestCode, permissions);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 0 to 2 are the album, camera and location pickers. Codes 3 to 5 go back to
        // PermissionHelper.
        switch (requestCode)
        {
            case 0: // 相册照片
                // A cancelled pick or a missing result intent does nothing.
                if(resultCode == Activity.RESULT_OK && data != null)
                {
                    List<MediaInfo> selections = (List<MediaInfo>) data.getSerializableExtra("selections");
                    // Each selected picture becomes its own image message, sent in selection
                    // order.
                    for(int i=0; i<selections.size(); i++)
                    {
                        MediaInfo selection = selections.get(i);
                        String picpath = selection.path;

                        // 复制一份到imPic目录
                        File fileSource = new File(picpath);
                        // The copy is named by the current time in milliseconds, inside the imPic
                        // subfolder.
                        File destFile = new File(FileUtil.getExternalFilesSubDir("imPic"), String.valueOf(System.currentTimeMillis()));
                        FileUtil.copyFile(fileSource.getAbsolutePath(), destFile.getAbsolutePath());
                        
                        try
                        {
                            ChatMessage chatMsg = new ChatMessage();
                            MessageContent msgContent = chatMsg.new MessageContent();
                            // fileName keeps the original picked path. sendMessage uploads that
                            // file.
                            msgContent.fileName = picpath;
                            // An empty resolved path throws LocException. The catch below only
                            // logs it, so that picture is skipped and the loop goes on with the
                            // next one.
                            String imagePath = BitmapUtils.getImagePath(picpath);
                            if(TextUtils.isEmpty(imagePath))
                            {
                                throw new LocException("error pic");
                            }
                            msgContent.width = BitmapUtils.getImageWidth(imagePath);
                            msgContent.height = BitmapUtils.getImageHeight(imagePath);
                            // filePath stays empty until the upload in sendMessage writes the
                            // returned URL into it.
                            msgContent.filePath = "";
                            // Type 3 is an image. getItemViewType turns it into row 3 for own
                            // messages and row 2 for received ones.
                            chatMsg.fillOutgoing(msgContent, 3, friendUrl, friendId, friendNick);
                            // Each image is inserted and scrolled to at once, and uploaded on its
                            // own thread.
                            sendMessage(chatMsg);
                        }
                        catch (LocException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case 1: // 拍摄照片
                if(resultCode == Activity.RESULT_OK && data != null)
                {
                    // The camera result has one picture only. It goes through the same checks as
                    // an album pick.
                    String picpath = data.getStringExtra("picpath");
                    try
                    {
                        ChatMessage chatMsg = new ChatMessage();
                        MessageContent msgContent = chatMsg.new MessageContent();
                        msgContent.fileName = picpath;
                        String imagePath = BitmapUtils.getImagePath(picpath);
                        if(TextUtils.isEmpty(imagePath))
                        {
                            throw new LocException("error pic");
                        }
                        msgContent.width = BitmapUtils.getImageWidth(imagePath);
                        msgContent.height = BitmapUtils.getImageHeight(imagePath);
                        msgContent.filePath = "";
                        chatMsg.fillOutgoing(msgContent, 3, friendUrl, friendId, friendNick);
                        sendMessage(chatMsg);
                    }
                    catch (LocException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
            case 2: // 位置
                if(resultCode == Activity.RESULT_OK && data != null)
                {
                    // Missing coordinates read as 0. The extra key names are the ones
                    // PositionActivity sets.
                    double latitude = data.getDoubleExtra("latitude", 0);
                    double longitude = data.getDoubleExtra("longtitude", 0);
                    String address = data.getStringExtra("address");
                    String picpath = data.getStringExtra("picpath");

                    try
                    {
                        // 只有一个位置
                        ChatMessage chatMsg = new ChatMessage();
                        MessageContent messageContent = chatMsg.new MessageContent();
                        // The location message also carries a map image from "picpath", so it is
                        // uploaded like a photo and shown by loadLocationMap.
                        messageContent.fileName = picpath;
                        String imagePath = BitmapUtils.getImagePath(picpath);
                        if(TextUtils.isEmpty(imagePath))
                        {
                            throw new LocException("error pic");
                        }
                        messageContent.width = BitmapUtils.getImageWidth(imagePath);
                        messageContent.height = BitmapUtils.getImageHeight(imagePath);
                        messageContent.filePath = "";
                        messageContent.latitude = latitude;
                        messageContent.longitude = longitude;
                        messageContent.locationDesc = address;
                        // Type 5 is a location. sendMessage marks it as an image upload, the same
                        // as type 3.
                        chatMsg.fillOutgoing(messageContent, 5, friendUrl, friendId, friendNick);
                        sendMessage(chatMsg);
                    }
                    catch (LocException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
                // Returning from another screen with one of the permission codes lets
                // PermissionHelper check whether the permission is now granted.
                PermissionHelper.checkPendingPermissions(ChatDetailActivity.this, requestCode);
                break;
        }
    }
    
    /**
     * Sends a message that carries a file, such as a photo, location snapshot or voice clip. It
     * inserts the row at once, then uploads and sends in the background.
     */
    private void sendMessage(final ChatMessage chatMsg)
    {
        messages.add(chatMsg);
        // The row index in the list is the message index plus headerOffset.
        int newMessagePosition = messages.size() - 1 + headerOffset;
        messageList.notifyItemInserted(newMessagePosition);
        // 滚动到底部
        messageList.scrollToPosition(newMessagePosition);

        final MessageContent content = chatMsg.content;
        // The upload is network work, so it runs on a new thread. Only the binder send and
        // broadcasts happen there; no views are touched.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The upload token is refreshed before every upload.
                    LocateApi.getInstance().refreshUploadToken();
                    File file = new File(content.fileName);
                    // Types 3 and 5 upload as images. Voice (type 2) uploads with isImg false.
                    boolean isImg = chatMsg.msgType == 3 || chatMsg.msgType == 5;
                    String url = LocateApi.getInstance().uploadFile(file, "msg", isImg);
                    // The uploaded URL replaces the empty filePath on the same content object.
                    // Bindings that run after this point load the picture from that URL.
                    content.filePath = url;
                    AppLogger.logError(AppLogger.location, "url:" + url + ",msg:" + chatMsg.content.filePath);
                }
                catch (LocException e)
                {
                    e.printStackTrace();

                    // 文件上传失败，消息发送失败
                    Intent intent = new Intent(Broadcasts.ACTION_SEND_FAIL);
                    // The failed message is sent along, so MessageReceiver can find its row by
                    // localId and set status "4".
                    intent.putExtra(Broadcasts.SEND_FAIL_IMSG, chatMsg);
                    sendBroadcast(intent);
                    return;
                }

                // 文件上传成功，交给消息服务发送
                if(imBinder != null)
                {
                    // The upload succeeded. The binder now sends the message whose filePath holds
                    // the URL.
                    imBinder.sendMessage(chatMsg);
                }
                else
                {
                    // 消息服务未连接，按发送失败处理
                    Intent intent = new Intent(Broadcasts.ACTION_SEND_FAIL);
                    intent.putExtra(Broadcasts.SEND_FAIL_IMSG, chatMsg);
                    sendBroadcast(intent);
                }
            }
        }.start();
    }

    // 加载表情面板
    @SuppressWarnings("unchecked")
    private void loadFaces()
    {
        // 读json文件得到所有表情
        String jsonContent = FileUtil.readAssetText(this, "face.json");
        // Reads "emoji_list" from the face.json asset. Each object gives a name and an int
        // "unicode".
        List<CodePoint> emojis = new ArrayList<CodePoint>();
        try
        {
            JSONObject root = new JSONObject(jsonContent);
            // A missing array leaves the list empty.
            JSONArray array = root.optJSONArray("emoji_list");
            if(array != null)
            {
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject item = array.optJSONObject(i);
                    // Entries that are not JSON objects are skipped. A parse error ends reading
                    // and keeps whatever was collected.
                    if(item != null)
                    {
                        CodePoint codePoint = new CodePoint();
                        codePoint.text = item.optString("name", "");
                        // Missing fields fall back to an empty name and code point 0.
                        codePoint.codePoint = item.optInt("unicode", 0);
                        emojis.add(codePoint);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // 页数
        int pageCount = emojis.size() % (faceColumns * faceRows - 1) == 0 ? emojis.size() / (faceColumns * faceRows - 1)
                : emojis.size() / (faceColumns * faceRows - 1) + 1;
        // Holds one GridView per page, in page order, for FacePagerAdapter. pageCount is the emoji
        // count divided by 26, rounded up. For example, 60 emojis give 60 / 26 = 2 with remainder
        // 8, so 3 pages.
        List<View> faceUIs = new ArrayList<View>();
        // 把所有表情分配到不同的页面上
        for (int i = 0; i < pageCount; i++)
        {
            // 页UI
            View pageFace = View.inflate(this, R.layout.viewpager_chatdetail_faceitem, null);
            GridView facesView = (GridView) pageFace.findViewById(R.id.gv_faces);

            List<CodePoint> pagedEms = new ArrayList<CodePoint>();
            // 一页放置的表情
            int from = i * (faceColumns * faceRows - 1);
            int to = (i + 1) * (faceColumns * faceRows - 1);
            if(to > emojis.size())
            {
                to = emojis.size();
            }
            // 不足一页的用空表情补齐，每页最后一格是删除图标
            List<CodePoint> subItem = emojis.subList(from, to);
            // Only the last page can be short. It is filled with blank code points up to 26 so
            // every page has the same grid layout, and the delete key always sits in the last
            // cell.
            if(subItem.size() < faceColumns * faceRows - 1)
            {
                // For the 8 emojis on the last page of 60, the range is 26 - 8 = 18 blanks.
                int range = faceColumns * faceRows - 1 - subItem.size();
                for (int j = 0; j < range; j++)
                {
                    CodePoint ru = new CodePoint();
                    ru.text = "";
                    ru.codePoint = 0;
                    // Adding through the subList also inserts into emojis. This only happens on
                    // the last page, whose range already ends at emojis.size(), so the new blanks
                    // are appended and earlier pages are not shifted.
                    subItem.add(ru);
                }
            }
            // pagedEms is a separate list, so the page's adapter does not depend on the subList
            // view.
            pagedEms.addAll(subItem);

            // FaceAdapter adds one cell after the 26 entries, giving 27 cells for the 9 by 3 grid.
            final FaceAdapter adapter = new FaceAdapter(pagedEms, this);
            facesView.setAdapter(adapter);
            facesView.setNumColumns(faceColumns);
            facesView.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // 删除图标
                    if(position == adapter.getCount() - 1)
                    {
                        // The delete cell sends a KEYCODE_DEL key-down to the input box, which
                        // deletes like the keyboard's backspace.
                        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        inputEdit.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
                    }
                    else
                    {
                        // Blank fillers give an empty toText, so tapping them inserts nothing.
                        CodePoint codePoint = (CodePoint) adapter.getItem(position);
                        String emStr = codePoint.toText();
                        if(!TextUtils.isEmpty(emStr))
                        {
                            int start = inputEdit.getSelectionStart();
                            int end = inputEdit.getSelectionEnd();
                            // A negative selection, meaning no cursor, falls back to the end of
                            // the text.
                            start = start < 0 ? inputEdit.length() : start;
                            end = end < 0 ? inputEdit.length() : end;
                            // With no selected range the emoji is inserted at the cursor.
                            // Otherwise it replaces the selected text.
                            if(start == end)
                            {
                                inputEdit.getEditableText().insert(start, emStr);
                            }
                            else
                            {
                                inputEdit.getEditableText().replace(start, end, emStr);
                            }
                        }
                    }
                }
            });
            // The GridView itself is the page view that the pager adds and removes.
            faceUIs.add(facesView);

            // 创建点点
            int dotSize = ScreenUtil.dp(6);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            // The first dot has no left margin. The others get 7dp for two pages, 5dp for three,
            // and 3dp for four or more.
            if(i != 0)
            {
                if(pageCount == 2)
                {
                    lParams.leftMargin = ScreenUtil.dp(7);
                }
                else if(pageCount == 3)
                {
                    lParams.leftMargin = ScreenUtil.dp(5);
                }
                else
                {
                    lParams.leftMargin = ScreenUtil.dp(3);
                }
            }
            else
            {
                lParams.leftMargin = ScreenUtil.dp(0);
            }
            // 选中态，非选中态
            ImageView dotImage = new ImageView(this);
            // The dot is light grey and turns the theme color in the selected state.
            UiUtils.setViewBackground(dotImage, BitmapUtils.createOvalStateDrawable(0xFFE8E8E8,
                    UiUtils.getColorRes(R.color.theme), android.R.attr.state_selected));
            faceDots.addView(dotImage, lParams);
        }

        ViewPager facePager = (ViewPager) findViewById(R.id.vp_face);
        FacePagerAdapter facePagerAdapter = new FacePagerAdapter(faceUIs);
        facePager.setAdapter(facePagerAdapter);
        // On each page change every dot is deselected, then the dot with the same index is
        // selected.
        facePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                for (int i = 0; i < faceDots.getChildCount(); i++)
                {
                    faceDots.getChildAt(i).setSelected(false);
                }
                faceDots.getChildAt(position).setSelected(true);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        // Selects the first dot to match the pager's starting page.
        faceDots.getChildAt(0).setSelected(true);
    }

    // 录音完成后，发送语音消息。
    @Override
    public final void onFinish(float seconds, String filePath)
    {
        try
        {
            ChatMessage chatMsg = new ChatMessage();
            MessageContent messageContent = chatMsg.new MessageContent();
            messageContent.fileName = filePath;
            messageContent.filePath = "";
            // The cast drops the fraction, so a 3.8 second clip is recorded as 3. This value is
            // shown as the clip length in the row.
            messageContent.audioLength = (int) seconds;
            // Type 2 is voice. It uses a text row, where bindContent draws the length and play
            // icon.
            chatMsg.fillOutgoing(messageContent, 2, friendUrl, friendId, friendNick);
            sendMessage(chatMsg);
        }
        catch (LocException e)
        {
            e.printStackTrace();
        }
    }

    // 消息广播接收器
    final class MessageReceiver extends BroadcastReceiver
    {
        /**
         * synchronized keeps one broadcast from being processed while another is still running on
         * this receiver.
         */
        @Override
        public synchronized void onReceive(Context context, Intent intent)
        {
            if(intent == null)
            {
                return;
            }

            String action = intent.getAction();
            if(action == null)
            {
                return;
            }

            // An incoming message is only added when its peerId equals the open friend. Messages
            // from other friends are left for other screens.
            if(action.equals(Broadcasts.ACTION_RECEIVE_NEW_MSG))
            {
                // 当前正在和对方聊天，把消息添加到列表，滚到底部
                ChatMessage newMSG = (ChatMessage) intent.getSerializableExtra(Broadcasts.RNM_IMESSAGE);
                if(newMSG == null)
                {
                    return;
                }

                if(TextUtils.isEmpty(friendId))
                {
                    return;
                }

                String friend = newMSG.peerId;
                if(friendId.equals(friend))
                {
                    MessageDatabase db = new MessageDatabase(ChatDetailActivity.this);
                    db.open();
                    // The message is marked locally as read ("1") and in the database by localId
                    // before it is added, so it never shows the unheard dot.
                    newMSG.protocolVersion = "1";
                    db.markMessageRead(friend, newMSG.localId);
                    messages.add(newMSG);
                    // 联系人信息已更新
                    if(db.applyHeadInfo(String.valueOf(friendId)))
                    {
                        // Same refresh as in onCreate. The last stored message carries the updated
                        // nickname and avatar URL.
                        ChatMessage chatmessage = db.getLastMessage(friendId);
                        friendNick = chatmessage.nickName;

                        String newUrl = chatmessage.avatarUrl;
                        String currentUrl = friendUrl;
                        // Null URLs become "", so the comparison below treats null and empty as
                        // the same and does not throw.
                        currentUrl = currentUrl == null ? "" : currentUrl;
                        newUrl = newUrl == null ? "" : newUrl;

                        // 若通过消息更新了该联系人的头像，置空当前好友头像变量，重新加载该头像
                        if(!newUrl.equals(currentUrl))
                        {
                            // Dropping the cached bitmap makes bindTimeAndAvatar load the new
                            // avatar from the URL.
                            friendAvatar = null;
                        }
                        friendUrl = newUrl;

                        titleView.setText(friendNick);
                        
                        // 刷新列表中旧消息的昵称及头像
                        for(int i=0;i<messages.size();i++)
                        {
                            // Every message in the list gets the new nickname and URL. Whole-list
                            // notification follows because more than one row changed.
                            ChatMessage chatMsg = messages.get(i);
                            chatMsg.nickName = chatmessage.nickName;
                            chatMsg.avatarUrl = newUrl;
                        }
                        AppLogger.logError(AppLogger.location, "notifyDataSetChanged");
                        // This full refresh also shows the just-added message, so no insert
                        // notification is needed in this branch.
                        messageList.notifyDataChanged();
                        
                        // 广播用户信息变化
                        intent = new Intent("ACTION_USERINFO_CHANGED");
                        intent.putExtra("EXTRA_STR_USERID", friend);
                        sendBroadcast(intent);
                    }
                    else
                    {
                        // 把新消息放到最后，并播放动效
                        messageList.notifyItemInserted(messages.size() - 1 + headerOffset);
                    }
                    db.close();
                    // Scrolls to the new last row, messages.size() - 1 + headerOffset, in both
                    // branches.
                    messageList.scrollToPosition(messages.size() - 1 + headerOffset);

                    // 发送广播修改底部消息显示
                    Intent rmIntent = new Intent("ACTION_RM_NEW_IM");
                    sendBroadcast(rmIntent);
                }
            }
            else if (action.equals(Broadcasts.ACTION_SEND_FAIL))
            {
                // 修改消息状态，释放旋转框
                ChatMessage imessage = (ChatMessage) intent.getSerializableExtra(Broadcasts.SEND_FAIL_IMSG);
                // The failure can be for another conversation, so it only applies when peerId
                // matches the open friend.
                String friend = imessage.peerId;

                AppLogger.logError("im", "onReceive--ACTION_SEND_FAIL--friendId:" + friendId + ",friend:" + friend);

                if(friendId != null && friendId.equals(friend))
                {
                    AppLogger.logError("im", "onReceive--ACTION_SEND_FAIL--msgs:" + messages.toString() + ",msgId:" + imessage.localId);
                    // Searches from the newest message back, because a pending message is usually
                    // near the end. It stops at the first matching localId.
                    for (int i = messages.size() - 1; i >= 0; i--)
                    {
                        ChatMessage msg = messages.get(i);
                        int msgid = msg.localId;
                        AppLogger.logError("im", "onReceive--ACTION_SEND_FAIL--msgid:" + msgid + ",msgId:" + imessage.localId);
                        if(msgid == imessage.localId)
                        {
                            // Status "4" makes bindSendState show the red failure dot and hide the
                            // spinner.
                            msg.protocolVersion = "4";
                            messageList.notifyItemChanged(i + headerOffset);
                            break;
                        }
                    }
                }
            }
            else if (action.equals(Broadcasts.ACTION_SEND_SUC))
            {
                // There is no friend check here. Any message with a matching localId in the list
                // is marked as sent.
                ChatMessage imessage = (ChatMessage) intent.getSerializableExtra(Broadcasts.SEND_SUC_IMSG);
                AppLogger.logError("im", "chatdetail--onReceive--ACTION_SEND_SUC--iMessage:" + imessage.localId + ",currentfriend:" + friendId);
                for (int i = messages.size() - 1; i >= 0; i--)
                {
                    ChatMessage msg = messages.get(i);
                    if(msg.localId == imessage.localId)
                    {
                        // Status "3" falls into bindSendState's last branch and hides both the
                        // spinner and the failure dot.
                        msg.protocolVersion = "3";
                        AppLogger.logError(AppLogger.location, "notifyItemChanged:" + String.valueOf(i));
                        messageList.notifyItemChanged(i + headerOffset);
                        break;
                    }
                }
            }
            else if (action.equals("ACTION_SEND_MSG"))
            {
                // A message sent for this friend from another screen is appended here. The scroll
                // waits 500 ms.
                ChatMessage newMSG = (ChatMessage) intent.getSerializableExtra("EXTRA_SERIAL_MSG");
                String friend = newMSG.peerId;
                AppLogger.logError("im", "chatdetail--onReceive--ACTION_SEND_MSG--newMSG:" + newMSG.nickName + ",currentfriend:" + friendNick);
                if(friendId != null && friendId.equals(friend))
                {
                    messages.add(newMSG);
                    // 把新消息放到最后，并播放动效
                    messageList.notifyItemInserted(messages.size() - 1 + headerOffset);
                    // 延迟滚动到底部
                    refreshHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            messageList.scrollToPosition(messageAdapter.getItemCount() - 1 + headerOffset);
                        }
                    }, 500);
                }
            }
        }
    }

    // 九宫格菜单适配器
    final class MoreMenuAdapter extends BaseAdapter
    {
        /**
         * Index-matched arrays of title and icon resources. Their order, camera, album, location,
         * must match the switch in the grid click listener.
         */
        private int[] menuTitles = new int[]
        { R.string.chatdetail_menu_takrec, R.string.chatdetail_menu_album, R.string.chatdetail_menu_pos };
        private int[] menuIcons = new int[]
        { R.mipmap.chatdetail_takrec, R.mipmap.chatdetail_album, R.mipmap.chatdetail_pos };
        private Activity activity;

        /**
         * The activity is used to inflate the cells.
         */
        private MoreMenuAdapter(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public int getCount()
        {
            // The number of cells comes from the title array, so both arrays must have the same
            // length.
            return menuTitles.length;
        }

        @Override
        public Object getItem(int position)
        {
            // Items are not looked up. The click listener acts on the position only.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final MoreViewHolder holder;
            // Views are inflated once per recycled cell. The holder in the tag keeps the
            // findViewById results.
            if(convertView == null)
            {
                holder = new MoreViewHolder();
                convertView = View.inflate(activity, R.layout.gridview_chatdetail_moreitem, null);
                holder.iconLayout = (RelativeLayout) convertView.findViewById(R.id.rl_icon);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            }
            else
            {
                holder = (MoreViewHolder) convertView.getTag();
            }
            
            //按钮样式
            float bradius = ScreenUtil.dp(5);
            int norColor = 0xFF898989;
            // A white rounded square with a grey border, rebuilt on every bind.
            Drawable nBackground = BitmapUtils.createStrokeDrawable(0xFFFFFFFF, norColor, 1, new float[]
                    { bradius, bradius, bradius, bradius, bradius, bradius, bradius, bradius });
            UiUtils.setViewBackground(holder.iconLayout, nBackground);

            // Icon and title are read by position, so cell 0 shows the camera entry.
            Drawable iconDrawable = UiUtils.getDrawableRes(menuIcons[position]);
            holder.icon.setImageDrawable(iconDrawable);
            holder.titleText.setText(menuTitles[position]);

            boolean isSmlScreen = ScreenUtil.isSmallScreen();
            holder.titleText.setTextSize(isSmlScreen ? 10 : 12);

            return convertView;
        }

        final class MoreViewHolder
        {
            RelativeLayout iconLayout;
            ImageView icon;
            TextView titleText;
        }
    }

    // 表情适配器
    final class FaceAdapter extends BaseAdapter
    {
        /**
         * One page's 26 code points, including blank fillers. The delete key is not among them.
         */
        private List<CodePoint> emojis;
        private Context context;

        private FaceAdapter(List<CodePoint> faces, Context context)
        {
            this.emojis = faces;
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // One more than the entries, so the last position is the delete key.
            return emojis.size() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            // The delete position returns null. The page's click listener catches that position
            // before it calls getItem.
            return position < emojis.size() ? emojis.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FaceViewHolder holder;
            if (convertView == null)
            {
                holder = new FaceViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.gridview_face_item, null);
                holder.faceText = (TextView) convertView.findViewById(R.id.tv_face);
                convertView.setTag(holder);
            }
            else
            {
                holder = (FaceViewHolder) convertView.getTag();
            }
            
            // Positions past the entries show the 20dp delete icon. All others show the emoji
            // text.
            if(position >= emojis.size())
            {
                Drawable delIcon = UiUtils.getDrawableRes(R.mipmap.chatdetail_delete);
                int size = ScreenUtil.dp(20);
                delIcon.setBounds(0, 0, size, size);
                holder.faceText.setCompoundDrawables(delIcon, null, null, null);
            }
            else
            {
                holder.faceText.setText(emojis.get(position).toText());
            }

            return convertView;
        }

        final class FaceViewHolder
        {
            TextView faceText;
        }
    }
    

    // 表情面板页适配器
    final class FacePagerAdapter extends PagerAdapter
    {
        /**
         * All pages are built ahead of time in loadFaces and stay in memory, so the pager only
         * attaches and detaches them.
         */
        private List<View> pages;

        private FacePagerAdapter(List<View> faceViews)
        {
            this.pages = faceViews;
        }

        @Override
        public int getCount()
        {
            // A null list counts as zero pages.
            return pages != null ? pages.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself, so identity is the right test.
            return view == object;
        }

        /**
         * Adds the prebuilt page at child index 0 and returns it as the key.
         */
        @Override
        public Object instantiateItem(View container, int position)
        {
            ((ViewPager) container).addView(pages.get(position), 0);
            return pages.get(position);
        }

        /**
         * Removes the same prebuilt view. It is not destroyed, so it can be attached again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager) container).removeView(pages.get(position));
        }
    }

    // 消息列表适配器
    final class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Used to inflate the popup and to open SeekHelpDialog from help messages.
         */
        Activity activity;
        protected long hideDelayMillis = 5000;
        int playingPosition = -1; // 正在播放的语音消息位置
        
        private Drawable defaultAvatar; // 默认头像
        
        /**
         * A copy/delete popup with transparent background and wrap-content size, built once when
         * the adapter is created.
         */
        private PopupWindow menuPopup;
        private TextView copyText;
        private TextView deleteText;
        private int menuHeight;
        /**
         * The signed-in user's account. Its headImgUrl is the avatar for every outgoing row.
         */
        private UserSession menuInfo;

        /**
         * The default avatar, popup and account are set up once here, not for each row.
         */
        public MessageAdapter(Activity activity)
        {
            this.activity = activity;
            // 加载默认头像
            defaultAvatar = UiUtils.getDrawableRes(R.mipmap.family_men);
            
            // 创建弹窗
            View popView = View.inflate(activity, R.layout.chatdetail_cp_del_menu, null);
            float radius1 = ScreenUtil.dp(5);
            int bgColor1 = 0xFFF05251;
            Drawable menuDrawable = BitmapUtils.createRoundRectDrawable(bgColor1, new float[]
                    { radius1, radius1, radius1, radius1, radius1, radius1, radius1, radius1 });
            UiUtils.setViewBackground(popView, menuDrawable);
            copyText = (TextView) popView.findViewById(R.id.tv_copy);
            deleteText = (TextView) popView.findViewById(R.id.tv_delete);
            menuPopup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            menuPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            menuHeight = ScreenUtil.dp(40);
            
            // 自己的账号信息
            ArrayList<String> account = new ArrayList<String>();
            // loadAccount receives an empty list. Only the returned session is used.
            menuInfo = LocateApi.getInstance().loadAccount(account);
            
            boolean isSmlScreen = ScreenUtil.isSmallScreen();
            copyText.setTextSize(isSmlScreen ? 10 : 12);
            deleteText.setTextSize(isSmlScreen ? 10 : 12);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The view types are the ones from getItemViewType: even numbers are the friend's rows
            // and odd numbers are own rows, for text, picture and location.
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType)
            {
                case 0: // 对方文字消息
                    View view0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_fri_textmsg, parent, false);
                    viewHolder = new FriTxtViewHolder(view0);
                    
                    // The red dot is built once per holder and starts hidden. onBindViewHolder
                    // shows it only for voice clips not yet played.
                    Drawable dotIconDrawable = BitmapUtils.createOvalDrawable(0xFFFF0000);
                    UiUtils.setViewBackground(((FriTxtViewHolder)viewHolder).readStateView, dotIconDrawable);
                    ((FriTxtViewHolder)viewHolder).readStateView.setVisibility(View.GONE);
                    
                    boolean isSmlScreen0 = ScreenUtil.isSmallScreen();
                    ((FriTxtViewHolder)viewHolder).timeText.setTextSize(isSmlScreen0 ? 12 : 14);
                    ((FriTxtViewHolder)viewHolder).textView.setTextSize(isSmlScreen0 ? 14 : 16);
                    
                    break;
                case 1: // 自己文字消息
                    View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_self_textmsg, parent, false);
                    viewHolder = new SelfTxtViewHolder(view1);
                    
                    // On Android 6.0 and later the spinner uses the pull-to-refresh loading
                    // drawable.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        Drawable itemDrawable1 = UiUtils.getDrawableRes(R.drawable.widget_pulltorefresh_loading);
                        ((SelfTxtViewHolder)viewHolder).loadingBar.setIndeterminateDrawable(itemDrawable1);
                    }
                    
                    boolean isSmlScreen1 = ScreenUtil.isSmallScreen();
                    ((SelfTxtViewHolder)viewHolder).timeText.setTextSize(isSmlScreen1 ? 12 : 14);
                    ((SelfTxtViewHolder)viewHolder).textView.setTextSize(isSmlScreen1 ? 14 : 16);
                    
                    break;
                case 2: // 对方图片消息
                    View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_fri_picmsg, parent, false);
                    viewHolder = new FriPicViewHolder(view2);
                    
                    boolean isSmlScreen2 = ScreenUtil.isSmallScreen();
                    ((FriPicViewHolder)viewHolder).timeText.setTextSize(isSmlScreen2 ? 12 : 14);
                    
                    break;
                case 3: // 自己图片消息
                    View view3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_self_picmsg, parent, false);
                    viewHolder = new SelfPicViewHolder(view3);
                    
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        Drawable itemDrawable3 = UiUtils.getDrawableRes(R.drawable.widget_pulltorefresh_loading);
                        ((SelfPicViewHolder)viewHolder).loadingBar.setIndeterminateDrawable(itemDrawable3);
                    }
                    
                    boolean isSmlScreen3 = ScreenUtil.isSmallScreen();
                    ((SelfPicViewHolder)viewHolder).timeText.setTextSize(isSmlScreen3 ? 12 : 14);
                    
                    break;
                case 4: // 对方位置消息
                    View view4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_fri_locmsg, parent, false);
                    viewHolder = new FriLocViewHolder(view4);
                    
                    boolean isSmlScreen4 = ScreenUtil.isSmallScreen();
                    ((FriLocViewHolder)viewHolder).timeText.setTextSize(isSmlScreen4 ? 12 : 14);
                    ((FriLocViewHolder)viewHolder).locText.setTextSize(isSmlScreen4 ? 14 : 16);
                    
                    break;
                case 5: // 自己位置消息
                    View view5 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_self_locmsg, parent, false);
                    viewHolder = new SelfLocViewHolder(view5);
                    
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        Drawable itemDrawable5 = UiUtils.getDrawableRes(R.drawable.widget_pulltorefresh_loading);
                        ((SelfLocViewHolder)viewHolder).loadingBar.setIndeterminateDrawable(itemDrawable5);
                    }
                    
                    boolean isSmlScreen5 = ScreenUtil.isSmallScreen();
                    ((SelfLocViewHolder)viewHolder).timeText.setTextSize(isSmlScreen5 ? 12 : 14);
                    ((SelfLocViewHolder)viewHolder).locText.setTextSize(isSmlScreen5 ? 14 : 16);
                    
                    break;
            }
            // Stays null for a view type outside 0 to 5. getItemViewType never returns one.
            return viewHolder;
        }

        /**
         * Looks up the row type, then fills time, avatar and content. Own rows also get their send
         * state.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            // 自己、对方的消息，位置、图片、文字
            int type = getItemViewType(position);
            switch (type)
            {
                case 0:
                    FriTxtViewHolder friendTxtHolder = (FriTxtViewHolder)viewHolder;
                    // The position tag on the content view lets async callbacks, such as the voice
                    // download, find out whether the view was reused for another row.
                    friendTxtHolder.textView.setTag(position);
                    bindTimeAndAvatar(friendTxtHolder.timeText, position, friendTxtHolder.friAvatar);
                    bindContent(friendTxtHolder.textView, position);
                    
                    ChatMessage iMessage = messages.get(position);
                    int msgType = iMessage.msgType;
                    // Voice (type 2) shows the dot while its status is "0". Every other text-row
                    // type hides it.
                    if(msgType == 2)
                    {
                        // 未听过的语音显示红点
                        String status = iMessage.protocolVersion;
                        // status must not be null here. equals is called on it directly.
                        friendTxtHolder.readStateView.setVisibility(status.equals("0") ? View.VISIBLE : View.GONE);
                    }
                    else
                    {
                        friendTxtHolder.readStateView.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    ((SelfTxtViewHolder)viewHolder).textView.setTag(position);
                    bindTimeAndAvatar(((SelfTxtViewHolder)viewHolder).timeText, position, ((SelfTxtViewHolder)viewHolder).selfAvatar);
                    bindContent(((SelfTxtViewHolder)viewHolder).textView, position);
                    bindSendState(position, ((SelfTxtViewHolder)viewHolder).failText, ((SelfTxtViewHolder)viewHolder).loadingBar);
                    break;
                case 2: // 对方图片消息
                    ((FriPicViewHolder)viewHolder).picView.setTag(position);
                    bindTimeAndAvatar(((FriPicViewHolder)viewHolder).timeText, position, ((FriPicViewHolder)viewHolder).friAvatar);
                    bindPicture(position, ((FriPicViewHolder)viewHolder).picView);
                    break;
                case 3: // 自己图片消息
                    ((SelfPicViewHolder)viewHolder).picView.setTag(position);
                    bindTimeAndAvatar(((SelfPicViewHolder)viewHolder).timeText, position, ((SelfPicViewHolder)viewHolder).selfAvatar);
                    bindPicture(position, ((SelfPicViewHolder)viewHolder).picView);
                    bindSendState(position, ((SelfPicViewHolder)viewHolder).failText, ((SelfPicViewHolder)viewHolder).loadingBar);
                    break;
                case 4: // 对方位置消息
                    ((FriLocViewHolder)viewHolder).locIcon.setTag(position);
                    bindTimeAndAvatar(((FriLocViewHolder)viewHolder).timeText, position, ((FriLocViewHolder)viewHolder).friAvatar);
                    bindLocation(((FriLocViewHolder)viewHolder).locLayout, position, ((FriLocViewHolder)viewHolder).locText,
                            ((FriLocViewHolder)viewHolder).locIcon);
                    break;
                case 5: // 自己位置消息
                    ((SelfLocViewHolder)viewHolder).locIcon.setTag(position);
                    bindTimeAndAvatar(((SelfLocViewHolder)viewHolder).timeText, position, ((SelfLocViewHolder)viewHolder).selfAvatar);
                    bindLocation(((SelfLocViewHolder)viewHolder).locLayout, position, ((SelfLocViewHolder)viewHolder).locText,
                            ((SelfLocViewHolder)viewHolder).locIcon);
                    bindSendState(position, ((SelfLocViewHolder)viewHolder).failText, ((SelfLocViewHolder)viewHolder).loadingBar);
                    break;
            }
        }

        @Override
        public int getItemCount()
        {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Maps direction and msgType to a row. Received: 3 gives 2, 5 gives 4, anything else
            // gives 0. Own: 3 gives 3, 5 gives 5, anything else gives 1. Voice, help, invite and
            // unknown types all use the text rows.
            ChatMessage iMessage = messages.get(position);
            int menuType = iMessage.msgType;
            if(iMessage.isIncoming)
            {
                if(menuType == 3)
                {
                    // 对方图片消息
                    return 2;
                }
                else if(menuType == 5)
                {
                    // 对方位置消息
                    return 4;
                }
                // 对方文字类消息
                return 0;
            }
            if(menuType == 3)
            {
                // 自己图片消息
                return 3;
            }
            else if(menuType == 5)
            {
                // 自己位置消息
                return 5;
            }
            // 自己文字类消息及无法识别的消息类型
            return 1;
        }

        /**
         * 设置发送状态：发送中、发送失败
         */
        private void bindSendState(int position, TextView failText, ProgressBar loadingBar)
        {
            // Status "2" shows the spinner and "4" shows the red failure dot. Anything else, such
            // as "3" after ACTION_SEND_SUC, hides both.
            ChatMessage iMessage = messages.get(position);
            String status = iMessage.protocolVersion;
            if(status.equals("2"))
            {
                failText.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
            }
            else if (status.equals("4"))
            {
                // The red round background is built on each failed bind.
                Drawable dotIconDrawable = BitmapUtils.createOvalDrawable(0xFFFF0000);
                UiUtils.setViewBackground(failText, dotIconDrawable);
                failText.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }
            else
            {
                failText.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
            }
        }

        /**
         * 设置时间、头像，点击好友头像时预览大图
         */
        private void bindTimeAndAvatar(TextView timeView, int position, final ImageView avatarView)
        {
            // Shows the time only when this message is at least a minute newer than the one above
            // it. Then it sets the avatar and its click.
            final ChatMessage iMessage = messages.get(position);
            
            // 设置时间格式
            long time = iMessage.createTime;
            // Position 0 compares against 0, so the first loaded message always shows its time.
            long lastTime = 0;
            if(position > 0)
            {
                // This check is always true for position > 0, because position is a valid index,
                // so the previous message is always read.
                if(position - 1 <= messages.size() - 1)
                {
                    lastTime = messages.get(position - 1).createTime;
                }
            }
            // For example, messages at 10:00:00 and 10:00:45 are 45000 ms apart, so the second
            // hides its time. A message at 10:01:30 shows it.
            if(time - lastTime < 60000L)
            {
                timeView.setVisibility(View.GONE);
            }
            else
            {
                timeView.setVisibility(View.VISIBLE);
                // The time label is rebuilt each bind as a grey pill with 10dp corners.
                String desc = DateUtil.formatTime(time);
                timeView.setText(desc);
                
                int radius = ScreenUtil.dp(10);
                float[] corneres = new float[]
                { radius, radius, radius, radius, radius, radius, radius, radius };
                int bgColor = 0xFFD9D9D9;
                Drawable timeDrawable = BitmapUtils.createRoundRectDrawable(bgColor, corneres);
                UiUtils.setViewBackground(timeView, timeDrawable);
            }

            // 设置头像
            String url = null;
            if (iMessage.isIncoming)
            {
                url = iMessage.avatarUrl;
                // The friend's avatar is only clickable when there is a friend and a URL to
                // preview. Otherwise the listener from the last bind stays on a reused view.
                if (!TextUtils.isEmpty(friendId) && !TextUtils.isEmpty(url))
                {
                    avatarView.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // 取头像外面的LinearLayout
                            View rl;
                            // Walks up from the avatar until it finds the row's ll_parent
                            // container. It stops with null when it reaches a view with no parent.
                            do
                            {
                                if (v.getParent() == null)
                                {
                                    rl = null;
                                    break;
                                }
                                rl = (View) v.getParent();
                            }
                            while (rl.getId() != R.id.ll_parent);

                            if (rl != null)
                            {
                                // The result is used as a list row, so headerOffset is subtracted
                                // to get the message index. A negative result does nothing.
                                int index = RCVPullToRefresh.getPosition(rl);
                                if (index >= 0)
                                {
                                    // 取出头像地址
                                    ChatMessage iMessage = messages.get(index - headerOffset);
                                	String headUrl = iMessage.avatarUrl;
                                	if(!TextUtils.isEmpty(headUrl))
                                	{
                                	    // The preview opens the cached file whose name is the hash
                                	    // of the avatar URL, in the bmpCache folder.
                                	    File bmpFile = new File(FileUtil.getCacheSubDir("bmpCache"), HashUtils.hash(headUrl));
                                	    
                                	    Intent intent = new Intent(ChatDetailActivity.this, PicPreviewActivity.class);
                                	    intent.putExtra("path", bmpFile.getAbsolutePath());
                                	    startActivity(intent);
                                	}
                                }
                            }
                        }
                    });
                }
            }
            else
            {
                // 自己的头像
                url = menuInfo.headImgUrl;
                // Own avatars have no click. Clearing it removes a listener left from a reused
                // friend row.
                avatarView.setOnClickListener(null);
            }

            // An empty URL shows the default avatar. Its "" tag makes the next non-empty URL count
            // as a change.
            if (TextUtils.isEmpty(url))
            {
                avatarView.setTag("");
                avatarView.setImageDrawable(defaultAvatar);
            }
            else
            {
                // 检查是否该设置头像
                String viewUrl = (String) avatarView.getTag();
                // The tag holds the URL already shown. Binding the same URL again skips the load
                // and avoids flicker while scrolling.
                if (viewUrl == null || !viewUrl.equals(url))
                {
                    // 先给默认头像，然后从缓存、网络加载头像
                    avatarView.setTag(url);
                    // The default avatar is shown first, then replaced by the in-memory bitmap or
                    // by the loaded one.
                    avatarView.setImageDrawable(defaultAvatar);

                    // 优先使用内存中缓存的头像
                    if (iMessage.isIncoming && friendAvatar != null) 
                    {
                        avatarView.setImageBitmap(friendAvatar);
                        return;
                    }
                    else if (!iMessage.isIncoming && selfAvatar != null)
                    {
                        avatarView.setImageBitmap(selfAvatar);
                        return;
                    }

                    // Only reached when no bitmap is cached for this direction.
                    ImageLoader2.getInstance().loadBitmap(url, new BitmapCallback()
                    {
                        @Override
                        public void onLoaded(Bitmap bmp, String localPath, String url)
                        {
                            // 若头像在读取的时候被重新设置了
                            String viewUrl = (String) avatarView.getTag();
                            // The view may have been rebound to another URL while loading. The
                            // bitmap is only used if the tag still matches the URL that was
                            // loaded.
                            if (!TextUtils.isEmpty(viewUrl) && viewUrl.equals(url))
                            {
                                // 图片变为圆形的
                                bmp = BitmapUtils.toCircleBitmap(bmp);
                                
                                // 缓存头像到内存，防止滚动时重新加载
                                if(iMessage.isIncoming)
                                {
                                    friendAvatar = bmp;
                                }
                                else
                                {
                                    selfAvatar = bmp;
                                }
                            
                                avatarView.setImageBitmap(bmp);
                            }
                        }

                        @Override
                        public void onError()
                        {
                        }
                    });
                }
            }
            
            // The avatar is 40dp on small screens and 43dp otherwise.
            ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
            boolean isSmlScreen = ScreenUtil.isSmallScreen();
            layoutParams.width = ScreenUtil.dp(isSmlScreen ? 40 : 43);
            layoutParams.height = ScreenUtil.dp(isSmlScreen ? 40 : 43);
        }

        /**
         * 设置消息内容框的内容、图标、点击事件
         */
        private void bindContent(final TextView textView, final int position)
        {
            // Picks the content by msgType: 1 text, 32 help request, 2 voice, 34 location invite,
            // 35 agree, 36 refuse, anything else unknown.
            final ChatMessage iMessage = messages.get(position);
            MessageContent content = iMessage.content;
            
            int type = iMessage.msgType;
            // Text rows clear the compound drawable and click listener, because a recycled view
            // may have been a voice or link row.
            if (type == 1)
            {
                // 文字消息
                textView.setText(content.text);
                textView.setCompoundDrawables(null, null, null, null);
                textView.setOnClickListener(null);
            }
            else if (type == 32)
            {
                // 寻求帮助消息
                String message;
                // The wording depends on direction. The whole string is underlined, and a click
                // opens SeekHelpDialog with this message.
                if(iMessage.isIncoming)
                {
                    // 别人发送的帮助请求
                    message = getString(R.string.chatdetail_receive_help);
                }
                else
                {
                    // 自己发送的帮助请求
                    message = getString(R.string.chatdetail_send_help);
                }
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder(message);
                spanBuilder.setSpan(new UnderlineSpan(), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textView.setText(spanBuilder);
                textView.setCompoundDrawables(null, null, null, null);
                textView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // 查看详情
                        SeekHelpDialog dialog = new SeekHelpDialog(activity, iMessage);
                        dialog.show();
                    }
                });
            }
            else if(type == 2)
            {
                // 语音
                final boolean fri = iMessage.isIncoming;
                // The length in whole seconds, shown with a trailing quote mark, for example 3".
                final long time = content.audioLength;
                String fileName = content.filePath;
                // The local clip file is named by the hash of the remote URL in filePath, inside
                // imVoice, so each URL maps to one cached file.
                File destFile = new File(FileUtil.getExternalFilesSubDir("imVoice"), HashUtils.hash(fileName));
                String filePath = destFile.getAbsolutePath();
                
                // 设置文字及属性
                int strId = fri ? R.string.chatdetail_fri_audiotime : R.string.chatdetail_self_audiotime;
                String text = getString(strId, time + "\"");
                textView.setText(text);
                // The icon height is 11dp or 13dp and its width is 42/56 of that. A height of 39px
                // gives 39 / 56 * 42 = 29.25, truncated to 29px.
                final int height0 = ScreenUtil.dp(ScreenUtil.isSmallScreen() ? 11 : 13);
                final int width0 = (int) (height0 / 56.0f * 42.0f);

                // A row being rebound while its clip is playing gets the animated icon back.
                // Otherwise it shows the static icon.
                if(AudioPlayer.isPlaying(filePath) && playingPosition == position)
                {
                    // 更新动画
                    if(fri)
                    {
                        Drawable draw0 = UiUtils.getDrawableRes(R.drawable.chatdetail_playfri_anim);
                        draw0.setBounds(0, 0, width0, height0);
                        textView.setCompoundDrawables(null, null, draw0, null);
                        
                        // The friend's icon is on the right (index 2), own icon on the left (index
                        // 0), so the drawable is read back from the side where it was set.
                        AnimationDrawable animList0 = (AnimationDrawable) textView.getCompoundDrawables()[2];
                        animList0.start();
                    }
                    else
                    {
                        Drawable draw0 = UiUtils.getDrawableRes(R.drawable.chatdetail_playself_animw);
                        draw0.setBounds(0, 0, width0, height0);
                        textView.setCompoundDrawables(draw0, null, null, null);
                        
                        AnimationDrawable animList0 = (AnimationDrawable) textView.getCompoundDrawables()[0];
                        animList0.start();
                    }
                }
                else
                {
                    // 图标为静态图片
                    if(fri)
                    {
                        Drawable draw0 = UiUtils.getDrawableRes(R.mipmap.chatdetail_playfri);
                        draw0.setBounds(0, 0, width0, height0);
                        textView.setCompoundDrawables(null, null, draw0, null);
                    }
                    else
                    {
                        Drawable draw0 = UiUtils.getDrawableRes(R.mipmap.chatdetail_playselfw);
                        draw0.setBounds(0, 0, width0, height0);
                        textView.setCompoundDrawables(draw0, null, null, null);
                    }
                }
                
                // 检查是否已下载
                textView.setOnClickListener(null);
                // The click is cleared until the clip is on disk. It is set only in onSuccess2, so
                // a tap cannot play a file that is missing.
                ImageLoader2.getInstance().downloadFile(filePath, fileName, true, new DownloadCallback()
                {
                    @Override
                    public void onSuccess2(final String path)
                    {
                        // 若此时该控件已被别的item复用
                        if((Integer)textView.getTag() != position) //防止列表滚动时id被复用
                        {
                            // The tag holds the position bound last. A different value means the
                            // view was reused, so this callback leaves it alone.
                            return;
                        }
                        
                        // Tapping marks an unheard clip as read, resets the clip that was playing,
                        // animates this row, and plays the clip.
                        textView.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // 对方未听过的语音，更新为已读
                                if(fri)
                                {
                                    // Only the friend's clips with status "0" are updated. The
                                    // database row, the nav badge broadcast and the local status
                                    // all change together.
                                    String state = iMessage.protocolVersion;
                                    if(!TextUtils.isEmpty(state) && state.equals("0"))
                                    {
                                        MessageDatabase db = new MessageDatabase(ChatDetailActivity.this);
                                        db.open();
                                        db.markMessageRead(friendId, iMessage.localId);
                                        db.close();
                                        
                                        Intent intent = new Intent("ACTION_RM_NEW_IM");
                                        sendBroadcast(intent);
                                        
                                        // 刷新这条消息的未读标记
                                        iMessage.protocolVersion = "1";
                                        // Redraws the row so onBindViewHolder hides the red dot,
                                        // now that the status is "1".
                                        messageList.notifyItemChanged(position + headerOffset);
                                    }
                                }
                                
                                // 恢复正在播放的消息的图标为静态
                                if(playingPosition != -1)
                                {
                                    // The previous clip's row is looked up by row index. If it is
                                    // off screen the holder is null and nothing is reset.
                                    RecyclerView.ViewHolder viewHolder = messageList.findViewHolderForAdapterPosition(playingPosition + headerOffset);
                                    FriTxtViewHolder holder0 = null;
                                    SelfTxtViewHolder holder1 = null;
                                    TextView tv0 = null;
                                    if(viewHolder instanceof FriTxtViewHolder)
                                    {
                                        holder0 = (FriTxtViewHolder)viewHolder;
                                        tv0 = holder0.textView;
                                    }
                                    else if(viewHolder instanceof SelfTxtViewHolder)
                                    {
                                        holder1 = (SelfTxtViewHolder)viewHolder;
                                        tv0 = holder1.textView;
                                    }
                                    if(tv0 != null)
                                    {
                                        // The side is taken from the view id tv_friTXT, not from
                                        // the message, so a reused view gets the icon for its own
                                        // layout.
                                        boolean friView = tv0.getId() == R.id.tv_friTXT;
                                        // 恢复time
                                        ChatMessage iMessage1 = messages.get(playingPosition);
                                        // The text is rebuilt from the previous message's own
                                        // length, so the reset row shows its own duration.
                                        long time0 = iMessage1.content.audioLength;
                                        int strId0 = friView ? R.string.chatdetail_fri_audiotime : R.string.chatdetail_self_audiotime;
                                        String text = getString(strId0, time0 + "\"");
                                        tv0.setText(text);
                                        // 恢复图标，左右边
                                        if(friView)
                                        {
                                            Drawable draw0 = UiUtils.getDrawableRes(R.mipmap.chatdetail_playfri);
                                            draw0.setBounds(0, 0, width0, height0);
                                            tv0.setCompoundDrawables(null, null, draw0, null);
                                        }
                                        else
                                        {
                                            Drawable draw0 = UiUtils.getDrawableRes(R.mipmap.chatdetail_playselfw);
                                            draw0.setBounds(0, 0, width0, height0);
                                            tv0.setCompoundDrawables(draw0, null, null, null);
                                        }
                                    }
                                }
                                
                                // 设置图标为播放动效
                                if(fri)
                                {
                                    Drawable draw2 = UiUtils.getDrawableRes(R.drawable.chatdetail_playfri_anim);
                                    draw2.setBounds(0, 0, width0, height0);
                                    textView.setCompoundDrawables(null, null, draw2, null);
                                    
                                    AnimationDrawable animList2 = (AnimationDrawable)textView.getCompoundDrawables()[2];
                                    animList2.start();
                                }
                                else
                                {
                                    Drawable draw2 = UiUtils.getDrawableRes(R.drawable.chatdetail_playself_animw);
                                    draw2.setBounds(0, 0, width0, height0);
                                    textView.setCompoundDrawables(draw2, null, null, null);
                                    
                                    AnimationDrawable animList2 = (AnimationDrawable)textView.getCompoundDrawables()[0];
                                    animList2.start();
                                }
                                
                                // 播放语音
                                playingPosition = position;
                                // playingPosition is set before play, so a rebind during playback
                                // restores the animation.
                                AudioPlayer.play(path, new OnCompletionListener()
                                {
                                    @Override
                                    public void onCompletion(MediaPlayer mp)
                                    {
                                        // 播放结束，恢复图标为静态图标
                                        int prePos = playingPosition;
                                        // The position is read and cleared first, so later binds
                                        // of that row show the static icon.
                                        playingPosition = -1;
                                        // If the row scrolled off screen the holder is null. The
                                        // rebind then shows the static icon, because
                                        // playingPosition is now -1.
                                        RecyclerView.ViewHolder viewHolder = messageList.findViewHolderForAdapterPosition(prePos + headerOffset);
                                        TextView tv0 = null;
                                        if(viewHolder instanceof FriTxtViewHolder)
                                        {
                                            tv0 = ((FriTxtViewHolder)viewHolder).textView;
                                        }
                                        else if(viewHolder instanceof SelfTxtViewHolder)
                                        {
                                            tv0 = ((SelfTxtViewHolder)viewHolder).textView;
                                        }
                                        if(tv0 != null)
                                        {
                                            // 设置time
                                            int strId0 = fri ? R.string.chatdetail_fri_audiotime : R.string.chatdetail_self_audiotime;
                                            String text = getString(strId0, time + "\"");
                                            tv0.setText(text);
                                            // 设置图标
                                            if(fri)
                                            {
                                                Drawable draw0 = UiUtils.getDrawableRes(R.mipmap.chatdetail_playfri);
                                                draw0.setBounds(0, 0, width0, height0);
                                                tv0.setCompoundDrawables(null, null, draw0, null);
                                            }
                                            else
                                            {
                                                Drawable draw0 = UiUtils.getDrawableRes(R.mipmap.chatdetail_playselfw);
                                                draw0.setBounds(0, 0, width0, height0);
                                                tv0.setCompoundDrawables(draw0, null, null, null);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onProgress(long currentProgress, long total)
                    {
                    }

                    @Override
                    public void onFailure2(String msg)
                    {
                    }
                });
            }
            else if(type == 34)
            {
                // 邀请分享位置
                int actionText = iMessage.isIncoming ? R.string.chatdetail_receive_invite_loc 
                        : R.string.chatdetail_send_invite_loc;
                String text = getString(actionText);
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
                strBuilder.setSpan(new UnderlineSpan(), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textView.setText(strBuilder);
                textView.setCompoundDrawables(null, null, null, null);
                textView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(ChatDetailActivity.this, LocShareActivity.class);
                        // Tab 0 for a received invite and 1 for a sent one, passed as
                        // EXTRA_INT_TABID.
                        int sendType = iMessage.isIncoming ? 0 : 1;
                        intent.putExtra("EXTRA_INT_TABID", sendType);
                        startActivity(intent);
                    }
                });
            }
            else if(type == 35)
            {
                // 同意分享位置
                int text = iMessage.isIncoming ? R.string.chatdetail_receive_agree_pos_share
                        : R.string.chatdetail_send_agree_pos_share;
                textView.setText(text);
                textView.setCompoundDrawables(null, null, null, null);
            }
            else if(type == 36)
            {
                // 拒绝分享位置
                textView.setText(R.string.chatdetail_receive_refuse_pos_share);
                textView.setCompoundDrawables(null, null, null, null);
            }
            else
            {
                // 未知格式消息
                String message = getString(R.string.chatdetail_unknownformat);
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder(message);
                spanBuilder.setSpan(new UnderlineSpan(), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textView.setText(spanBuilder);
                textView.setCompoundDrawables(null, null, null, null);
                // 点击检查版本更新
                textView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Unknown message types offer an update. The tap shows the helper's
                        // progress view and asks BaseService to load type 4.
                        helper.getProgressView().show();
                        Intent intent = new Intent(ChatDetailActivity.this, BaseService.class);
                        ArrayList<Integer> loadType = new ArrayList<Integer>();
                        loadType.add(4);
                        intent.putExtra("loadType", loadType);
                        startService(intent);
                    }
                });
            }
        }

        /**
         * 显示消息内容框内的图片
         */
        private void bindPicture(int position, ImageView picView)
        {
            // Clears the old bitmap first so a recycled row does not show another message's
            // picture. Only type 3 is loaded.
            ChatMessage iMessage = messages.get(position);
            int type = iMessage.msgType;
            MessageContent content = iMessage.content;
            
            // 清除复用视图上的旧图片
            picView.setImageBitmap(null);
            if (type == 3)
            {
                // 加载网络图片
                String path = content.filePath;
                loadPicture(picView, type, path, position);
            }
        }

        /**
         * 加载位置消息的地址，点击事件
         */
        private void bindLocation(LinearLayout locLayout, int position, TextView locText, ImageView locIcon)
        {
            final ChatMessage iMessage = messages.get(position);
            // 点击查看位置
            locLayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(ChatDetailActivity.this, ShowPositionActivity.class);
                    double lat = iMessage.content.latitude;
                    double lng = iMessage.content.longitude;
                    intent.putExtra(ShowPositionActivity.latitudeKey, lat);
                    intent.putExtra(ShowPositionActivity.longitudeKey, lng);
                    startActivity(intent);
                }
            });

            // 位置描述
            String locationDesc = iMessage.content.locationDesc;
            locationDesc = locationDesc == null ? null : locationDesc.trim();
            if (TextUtils.isEmpty(locationDesc))
            {
                locText.setText(R.string.chatdetail_with_nopos);
            }
            else
            {
                locText.setText(locationDesc);
            }
            
            // 位置描述框白色
            int radius = ScreenUtil.dp(2);
            float[] topRadii = new float[] { radius, radius, radius, radius, 0, 0, 0, 0 };
            int lBgColor = 0xFFFFFFFF;
            Drawable lBgDrawable = BitmapUtils.createRoundRectDrawable(lBgColor, topRadii);
            UiUtils.setViewBackground(locText, lBgDrawable);

            loadLocationMap(locIcon, position);
        }

        private void loadPicture(final ImageView imageView, 
                final int viewType, final String path, final int position)
        {
            // Sizes the view and sets the grey placeholder before loading. The click is cleared so
            // the placeholder cannot open the preview.
            sizeImageView(imageView, position);
            imageView.setOnClickListener(null);
            ImageLoader2.getInstance().loadBitmap(path, new BitmapCallback()
            {
                @Override
                public void onLoaded(final Bitmap bmp, final String localPath, String url)
                {
                    // The bitmap and click listener are applied on the UI thread.
                    ChatDetailActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // viewType is always 3 here, the only type bindPicture passes. The
                            // preview opens the local file the loader returned.
                            if (viewType == 3)
                            {
                                imageView.setImageBitmap(bmp);
                                imageView.setOnClickListener(new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                    	if (viewType == 3)
                                        {
                                    		Intent intent = new Intent(ChatDetailActivity.this, PicPreviewActivity.class);
                                    		intent.putExtra("path", localPath);
                                    		startActivity(intent);
                                        }
                                    }
                                });
                            }
                            
                        }
                    });
                }

                @Override
                public void onError()
                {
                }
            });
        }

        /**
         * 先显示灰色占位图，再加载位置消息的地图图片
         */
        private void loadLocationMap(final ImageView imageView, int position)
        {
            // 先占位
            Drawable loadingDrawable = BitmapUtils.createRoundRectDrawable(0xFFD9D9D9, new float[]
                    { 5, 5, 5, 5, 5, 5, 5, 5 });
            // Grey rounded placeholder with 5px corners, shown until the map image loads.
            imageView.setImageDrawable(loadingDrawable);
            
            ChatMessage iMessage = messages.get(position);
            MessageContent content = iMessage.content;
        	// For location messages filePath is the uploaded map snapshot URL, written by
        	// sendMessage.
        	String imageUrl = content.filePath;
            
            // Unlike loadPicture, the callback sets the bitmap directly without checking whether
            // the view was reused.
            ImageLoader2.getInstance().loadBitmap(imageUrl, new BitmapCallback()
            {
                @Override
                public void onLoaded(Bitmap bmp, String localPath, String url)
                {
                    imageView.setImageBitmap(bmp);
                }

                @Override
                public void onError()
                {
                }
            });
        }
        
        /**
         * 按图片和屏幕尺寸计算缩放倍数，设置图片控件大小，并显示灰色占位图
         */
        private void sizeImageView(final ImageView imageView, final int position)
        {
            // Runs on the UI thread because it changes layout params.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    int iWidth = messages.get(position).content.width;
                    int iHeight = messages.get(position).content.height;
                    int sWidth = ScreenUtil.getScreenWidth();
                    int sHeight = ScreenUtil.getScreenHeight();
                    // The limits are a quarter of the screen. On a 1080 by 1920 screen, width is
                    // 270 and height is 480.
                    int width = (int) (sWidth / 4f);
                    int height = (int) (sHeight / 4f);
                    
                    int simpleSize;
                    // Images within the limits keep their stored size.
                    if (iHeight <= width && iWidth <= height)
                    {
                        simpleSize = 1;
                    }
                    else
                    {
                        // 计算缩放比例
                        if (iHeight > iWidth)
                        {
                            // With stored width 100 and height 300, 300 is over 270, so simpleSize
                            // = round(100 / 480) = 0. The pixel loop below raises it to 1.
                            simpleSize = Math.round((float) iWidth / height);
                        }
                        else
                        {
                            // With stored width 800 and height 600, simpleSize = round(600 / 270)
                            // = 2.
                            simpleSize = Math.round((float) iHeight / width);
                        }

                        // The shrunk pixel count must not be over twice the limit area. For 800 by
                        // 600, 480000 / 4 = 120000 is within 270 * 480 * 2 = 259200, so 2 stays.
                        float totalPixels = iHeight * iWidth;
                        final float totalReqPixelsCap = width * height * 2;
                        // A factor of 0 divides to infinity, so this loop also lifts 0 to 1 before
                        // any size is computed.
                        while (totalPixels / (simpleSize * simpleSize) > totalReqPixelsCap)
                        {
                            simpleSize++;
                        }
                    }
                    // Both sides are divided by the same factor, so the aspect ratio is kept. 800
                    // by 600 becomes 400 by 300.
                    float scale = simpleSize;
                    iWidth = (int) (iWidth / scale);
                    iHeight = (int) (iHeight / scale);
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.width = iWidth;
                    layoutParams.height = iHeight;
                    imageView.setLayoutParams(layoutParams);

                    Drawable loadingDrawable = BitmapUtils.createRoundRectDrawable(0xFFD9D9D9, new float[]
                            { 5, 5, 5, 5, 5, 5, 5, 5 });
                    imageView.setImageDrawable(loadingDrawable);
                }
            });
        }

        // 自己位置消息
        final class SelfLocViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Views of an own location row, found once per holder. failText and loadingBar show
             * the send state.
             */
            private TextView timeText;
            private ImageView selfAvatar;
            private TextView locText;
            private ImageView locIcon;
            private TextView failText;
            private ProgressBar loadingBar;
            private LinearLayout locLayout;

            /**
             * Looks up the row's views by id from recycler_self_locmsg.
             */
            public SelfLocViewHolder(View itemView)
            {
                super(itemView);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                selfAvatar = (ImageView) itemView.findViewById(R.id.iv_self);
                locText = (TextView) itemView.findViewById(R.id.tv_selfLoc);
                locIcon = (ImageView) itemView.findViewById(R.id.iv_selfLoc);
                failText = (TextView) itemView.findViewById(R.id.tv_fail);
                loadingBar = (ProgressBar) itemView.findViewById(R.id.pb_loading);
                locLayout = (LinearLayout) itemView.findViewById(R.id.ll_selfLoc);
            }
        }
        
        // 对方位置消息
        final class FriLocViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Views of a friend's location row. It has no send-state views.
             */
            private TextView timeText;
            private ImageView friAvatar;
            private TextView locText;
            private ImageView locIcon;
            private LinearLayout locLayout;

            public FriLocViewHolder(View itemView)
            {
                super(itemView);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                friAvatar = (ImageView) itemView.findViewById(R.id.iv_friend);
                locText = (TextView) itemView.findViewById(R.id.tv_friLoc);
                locIcon = (ImageView) itemView.findViewById(R.id.iv_friLoc);
                locLayout = (LinearLayout) itemView.findViewById(R.id.ll_friLoc);
            }
        }
        
        // 自己图片消息
        final class SelfPicViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Views of an own picture row, including the send-state views.
             */
            private TextView timeText;
            private ImageView selfAvatar;
            private ImageView picView;
            private TextView failText;
            private ProgressBar loadingBar;

            public SelfPicViewHolder(View itemView)
            {
                super(itemView);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                selfAvatar = (ImageView) itemView.findViewById(R.id.iv_self);
                picView = (ImageView) itemView.findViewById(R.id.iv_selfPic);
                failText = (TextView) itemView.findViewById(R.id.tv_fail);
                loadingBar = (ProgressBar) itemView.findViewById(R.id.pb_loading);
            }
        }
        
        // 对方图片消息
        final class FriPicViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Views of a friend's picture row.
             */
            private TextView timeText;
            private ImageView friAvatar;
            private ImageView picView;

            public FriPicViewHolder(View itemView)
            {
                super(itemView);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                friAvatar = (ImageView) itemView.findViewById(R.id.iv_friend);
                picView = (ImageView) itemView.findViewById(R.id.iv_friPic);
            }
        }
        
        // 自己文本消息
        final class SelfTxtViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Views of an own text row. Text, voice and link-style messages all use this holder.
             */
            private TextView timeText;
            private ImageView selfAvatar;
            private TextView textView;
            private TextView failText;
            private ProgressBar loadingBar;

            public SelfTxtViewHolder(View itemView)
            {
                super(itemView);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                selfAvatar = (ImageView) itemView.findViewById(R.id.iv_self);
                textView = (TextView) itemView.findViewById(R.id.tv_selfTXT);
                failText = (TextView) itemView.findViewById(R.id.tv_fail);
                loadingBar = (ProgressBar) itemView.findViewById(R.id.pb_loading);
            }
        }
        
        // 对方文本消息
        final class FriTxtViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Views of a friend's text row. readStateView is the unheard-voice dot.
             */
            private TextView timeText;
            private ImageView friAvatar;
            private TextView textView;
            private View readStateView;

            public FriTxtViewHolder(View itemView)
            {
                super(itemView);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                friAvatar = (ImageView) itemView.findViewById(R.id.iv_friend);
                textView = (TextView) itemView.findViewById(R.id.tv_friTXT);
                readStateView = itemView.findViewById(R.id.v_readState);
            }
        }
    }

    // 刷新消息列表的handler
    static final class RefreshHandler extends Handler
    {
        /**
         * A weak reference, so queued delayed messages do not keep a destroyed activity alive.
         */
        private WeakReference<ChatDetailActivity> activityRef;

        /**
         * Created on the main thread in onCreate, so history is prepended on the main thread.
         */
        private RefreshHandler(ChatDetailActivity activity)
        {
            super();
            activityRef = new WeakReference<ChatDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            final ChatDetailActivity activity = activityRef.get();
            // Stops if the activity is gone or no longer usable, so the list is not touched after
            // it is destroyed.
            if (UiUtils.isActivityUnavailable(activity))
            {
                return;
            }

            // what 0 comes from the pull-to-refresh thread, with obj holding older messages in
            // oldest-first order.
            if (msg.what == 0)
            {
                @SuppressWarnings("unchecked")
                List<ChatMessage> history = (List<ChatMessage>) msg.obj;
                // History goes to the front of the list, keeping messages.get(0) the oldest for
                // the next pull.
                activity.messages.addAll(0, history);
                
                // The animator is off during the batch insert and turned back on right after, so
                // old rows appear without animation.
                activity.messageList.setItemAnimator(null);
                // 通知列表在头部之后插入了历史消息
                activity.messageList.notifyItemRangeInserted(activity.headerOffset, history.size());
                // 下拉控件恢复原来状态
                activity.messageList.finishRefreshing();
            
                activity.messageList.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());
                // 定位到刚才的最旧一条消息
                if(history.size() > 0)
                {
                    // Row history.size() + headerOffset is the message that was oldest before the
                    // pull. For 15 loaded messages that is row 16.
                    activity.messageList.scrollToPosition(history.size() + activity.headerOffset);
                    int headHei = ScreenUtil.dp(40);
                    // Scrolls back 40dp so a little of the newly loaded history shows above the
                    // old top message.
                    activity.messageList.scrollBy(0 , -headHei);
                    AppLogger.logError(AppLogger.location, "headHei:" + headHei);
                }
            }
        }
    }
    
    /**
     * Intent extra keys that onCreate reads for the friend's id, nickname and avatar URL.
     */
    public static String EXTRA_FRIEND_ID = "friendId";
    public static String EXTRA_FRIEND_NICK = "friendNick";
    public static String EXTRA_FRIEND_URL = "friendUrl";
}
