/*
 * Runs the app's main map screen. It shows the user's own position from Tencent location updates,
 * draws each friend as a head-bubble marker, and switches a bottom panel between the user's own
 * details and a selected friend's details. Background threads load the friend list and the unread
 * count, then hand results to MainHandler by message code; the handler rebuilds the list, markers
 * and empty-state views on the main thread. ActionReceiver turns broadcasts into handler messages
 * or direct view updates. Permission-gated actions and the member page return through request
 * codes handled in onActivityResult and onRequestPermissionsResult.
 */
package com.obvetro.loc.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.ContactInfo;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.model.Trace;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.LocationSettingsHelper;
import com.obvetro.loc.util.NotificationHelper;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.util.UpdateChecker;
import com.obvetro.loc.util.im.HeartBeatClient;
import com.obvetro.loc.util.step.StepService;
import com.obvetro.loc.widget.BottomMenuDialog;
import com.obvetro.loc.widget.HelpMeDialog;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.RemindDialog;
import com.obvetro.loc.widget.SeekHelpDialog;
import com.obvetro.loc.widget.TorchDialog;
import com.obvetro.loc.widget.VBattery;
import com.obvetro.loc.widget.VoiceMessageDialog;
import com.obvetro.loc.widget.WarningDialog;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentLocationUtils;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One onClick switch serves every button that onCreate registers with this activity as its
 * listener.
 */
public class MapActivity extends BaseActivity implements View.OnClickListener  {

    /**
     * Broadcast actions are built from the class name so they stay distinct from other apps'
     * actions; ActionReceiver listens for both.
     */
    public static final String ACTION_REFRESH_ACCOUNT = MapActivity.class.getName() + ".ACTION_REFRESH_ACCOUNT";
    public static final String ACTION_REFRESH_FRIEND = MapActivity.class.getName() + ".ACTION_REFRESH_FRIEND";
    /**
     * ACTION_FRIEND_LOADED and ACTION_LOGOUT are the same string as ACTION_REFRESH_FRIEND, so
     * sending either one triggers a friend reload. Likewise ACTION_ACCOUNT_CHANGED and
     * ACTION_LOCATION_REFRESH equal ACTION_REFRESH_ACCOUNT, so they trigger a self-avatar refresh.
     */
    public static final String ACTION_FRIEND_LOADED = ACTION_REFRESH_FRIEND;
    public static final String ACTION_ACCOUNT_CHANGED = ACTION_REFRESH_ACCOUNT;
    public static final String ACTION_LOGOUT = ACTION_REFRESH_FRIEND;
    public static final String ACTION_LOCATION_REFRESH = ACTION_REFRESH_ACCOUNT;

    /**
     * Stays true until the first successful fix. The listener then centres the camera once and
     * clears it, so later fixes never move a map the user has panned.
     */
    boolean firstLoad = true;
    private MapView mapView;
    TencentMap tencentMap;
    /**
     * Holds the latest successful fix and is null until one arrives. While null, tv_loc does
     * nothing and the friend distance tile stays blank.
     */
    TencentLocation currentLocation;
    Circle accuracyCircle;
    Marker selfMarker;
    TextView selfLocTime;
    TextView selfLocation;
    TextView selfLatLon;
    private LoadingDialog loadingDialog;
    /**
     * Set only once IMService connects. Binding is asynchronous, so seek-help checks this for null
     * before sending.
     */
    private IMService.ImBinder imBinder;
    StepService.StepBinder stepBinder;
    /**
     * Records whether bindService succeeded, so onDestroy only unbinds a connection that exists;
     * unbinding an unknown connection throws IllegalArgumentException.
     */
    private boolean imBound;
    private boolean stepBound;
    /**
     * Both connections only store the binder. onServiceDisconnected leaves the old reference in
     * place.
     */
    private ServiceConnection imConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName clsName, IBinder binder) {
            imBinder = (IMService.ImBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName clsName) {
        }
    };
    private ServiceConnection stepConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName clsName, IBinder binder) {
            stepBinder = (StepService.StepBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName clsName) {
        }
    };
    private ActionReceiver actionReceiver;
    /**
     * Receives results from the background threads and requests from the receiver; it holds this
     * activity only weakly (see MainHandler).
     */
    private MainHandler handler;
    private boolean allowAutoRefresh = true;
    /**
     * Markers currently on the map for friends. MainHandler case 0 removes all of them before
     * adding new ones, so repeated loads never stack duplicates.
     */
    private List<Marker> friendMarkers = new ArrayList<Marker>();
    private TextView streetButton;
    private TextView blackMapButton;
    private ImageView addFriendButton;
    private LinearLayout selfEmptyLayout;
    private LinearLayout addFriendParent;
    private TextView newMsgHint;
    RecyclerView friendList;
    /**
     * Null until the first friend-load message. After that MainHandler keeps reusing this same
     * list instance, which FriendAdapter reads directly.
     */
    List<TrackedContact> friends;
    /**
     * Set when a friend card is tapped. Friend-panel actions read it, and most of them return
     * early while it is null.
     */
    TrackedContact selectedFriend;  // 地图选中的朋友
    RelativeLayout selfPanel;
    RelativeLayout friendPanel;
    ExecutorService executor;
    View maskView;


    private ImageView selfHeadImage;
    RelativeLayout selfHeadLayout;
    ImageView friendHeadImage;
    RelativeLayout friendHeadLayout;
    ImageView friendDefaultAvatar;  // 朋友默认头像
    private ImageView selfDefaultAvatar2;
    private ImageView selfHeadImage2;
    private ImageView selfDefaultAvatar;
    private TextView selfNet;
    private View selfNetIndicator;
    TextView friendNet;
    View friendNetIndicator;
    Drawable defaultAvatar;
    private LinearLayout addFriendLayout;


    /**
     * Flipped by a head tap. Going from false to true runs panelShowAnimator (fraction 0 to 1,
     * which pushes the panel down). Going back runs panelHideAnimator (fraction 1 to 0, which
     * restores it fully).
     */
    private boolean panelOpen = false;
    private ValueAnimator panelShowAnimator;
    private ValueAnimator panelHideAnimator;
    TextView friendLocTime;
    TextView friendName;
    VBattery friendBatteryView;
    TextView friendBattery;
    TextView friendLocation;
    TextView friendLatLon; // 朋友的经纬度
    TextView friendStepValue;
    TextView friendSpeedValue;
    TextView friendDistanceValue;
    private TextView selfBattery;
    private VBattery selfBatteryView;
    private TextView friendNaviButton;
    private TextView friendPathButton;
    long lastTick = 0L;
    private UpdateChecker lifecycleHelper;
    private FriendAdapter friendAdapter;
    /**
     * The view whose click was diverted to the member page. onActivityResult replays that click
     * when the page returns RESULT_OK.
     */
    private View pendingClickView;
    /**
     * Kept so onDestroy can remove exactly this listener. Null means location updates were never
     * started.
     */
    private TencentLocationListener locationListener;



    /**
     * Builds one address line as province + city + district + street + street number + place name,
     * with null or empty parts becoming empty. Example: province 广东省, city 深圳市, district 南山区,
     * street S, number N, name A gives 广东省深圳市南山区SNA. When province and city are both 北京市, the city
     * is dropped so it appears only once.
     */
    public static synchronized String formatAddress(TencentLocation location) {
        String province = location.getProvince();
        if (TextUtils.isEmpty(province)) {
            province = "";
        }
        String name = "";
        String district = location.getDistrict();
        if (TextUtils.isEmpty(district)) {
            district = "";
        }
        // A district that already contains 市 is taken to name the city, so the separate city value
        // is skipped.
        if (district.contains("市")) {
            name = "";
        } else {
            name = location.getCity();
        }
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        // When province and city are the same string, the city is cleared so the name is not
        // printed twice.
        if (name.equals(province)) {
            name = "";
        }
        String city = location.getName();
        if (TextUtils.isEmpty(city)) {
            city = "";
        }
        String street = location.getStreet();
        if (TextUtils.isEmpty(street)) {
            street = "";
        }
        String streetNo = location.getStreetNo();
        if (TextUtils.isEmpty(streetNo)) {
            streetNo = "";
        }
        return province + name + district + street + streetNo + city;
    }

    /**
     * Builds the whole screen in one pass. First come services, handler and receiver; then every
     * view with its drawables, sizes and listeners; then the permission flow that starts location
     * and step counting; finally the friend and unread loads if logged in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // The update checker is checked on every onResume and released in onDestroy.
        lifecycleHelper = new UpdateChecker(this);

        // Must exist before the receiver and the load threads, because all of them post to it.
        handler = new MainHandler(this);
        executor = Executors.newSingleThreadExecutor();
        loadingDialog = new LoadingDialog(this);
        actionReceiver = new ActionReceiver();
        // One receiver covers alarms, battery, connectivity, both refresh actions, forced logout
        // and the two unread-message triggers. ActionReceiver dispatches on the action string.
        IntentFilter actionFilter = new IntentFilter(HeartBeatClient.ACTION_NEW_ALARM);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // immediately, as well as every later change.
        actionFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        actionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        actionFilter.addAction(ACTION_REFRESH_FRIEND);
        actionFilter.addAction(ACTION_REFRESH_ACCOUNT);
        actionFilter.addAction(HeartBeatClient.ACTION_FORCE_DOWNLINE);
        actionFilter.addAction("ACTION_RM_NEW_IM");
        actionFilter.addAction(HeartBeatClient.ACTION_RECEIVE_NEW_MSG);
        // The receiver is registered before the views are found. This works because its callbacks
        // run on the main thread, which only happens after onCreate returns.
        getApplicationContext().registerReceiver(actionReceiver, actionFilter);

        // The service is started as well as bound, so it keeps running after onDestroy unbinds; a
        // service that is only bound ends with its last client.
        startService(new Intent(this, IMService.class));
        Intent intent = new Intent(this, IMService.class);
        imBound = getApplicationContext().bindService(intent, imConnection,  Context.BIND_AUTO_CREATE);

        // Returns whether content now draws under the status bar. Only then does v_adjust need the
        // status-bar height, so the layout does not slide beneath the bar.
        boolean adjusted = ScreenUtil.applyFullScreenFlags(this, 0xF8F8F8);
        ScreenUtil.setLightStatusBar(this, true);
        if (adjusted) {
            // 用`v_adjust`的高度来填补状态栏空白
            View v_adjust = findViewById(R.id.v_adjust);
            int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
            ViewGroup.LayoutParams layoutParams = v_adjust.getLayoutParams();
            // Editing the params object in place is enough here, because the view has not been
            // laid out yet during onCreate.
            layoutParams.height = statusBarHeight;
        }


        // ***************************************************
        int margin = ScreenUtil.dpToPx(50);
        // Bottom navigation: each entry has a 50dp top icon that dims when pressed, and black text
        // that turns nearly transparent on press.
        TextView help = findViewById(R.id.tv_help);
        StateListDrawable globalHelp = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_help);
        globalHelp.setBounds(0, 0, margin, margin);
        help.setCompoundDrawables(null, globalHelp, null, null);
        help.setOnClickListener(this);
        ColorStateList csl1 = BitmapUtils.createColorStateList(0xFF000000, 0x22000000, android.R.attr.state_pressed);
        help.setTextColor(csl1);
        TextView msg = findViewById(R.id.tv_msg);
        StateListDrawable iconMsg = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_msg);
        iconMsg.setBounds(0, 0, margin, margin);
        msg.setCompoundDrawables(null, iconMsg, null, null);
        msg.setOnClickListener(this);
        ColorStateList csl2 = BitmapUtils.createColorStateList(0xFF000000, 0x22000000, android.R.attr.state_pressed);
        msg.setTextColor(csl2);
        newMsgHint = findViewById(R.id.tv_newMSGHint);
        newMsgHint.setVisibility(View.GONE);
        TextView sport = findViewById(R.id.tv_sport);
        StateListDrawable iconSport = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_sport);
        iconSport.setBounds(0, 0, margin, margin);
        sport.setCompoundDrawables(null, iconSport, null, null);
        sport.setOnClickListener(this);
        ColorStateList csl3 = BitmapUtils.createColorStateList(0xFF000000, 0x22000000, android.R.attr.state_pressed);
        sport.setTextColor(csl3);
        final TextView wo = findViewById(R.id.tv_self);
        final StateListDrawable iconSelf = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_wo);
        iconSelf.setBounds(0, 0, margin, margin);
        wo.setCompoundDrawables(null, iconSelf, null, null);
        wo.setOnClickListener(this);
        ColorStateList csl4 = BitmapUtils.createColorStateList(0xFF000000, 0x22000000, android.R.attr.state_pressed);
        wo.setTextColor(csl4);

        // ***************************************************
        int margin2 = ScreenUtil.dpToPx(14);
        // The map tool column uses grey text and 14dp icons as its base size. Street is 6dp + 14dp
        // = 20dp, fake call is 14dp − 2dp = 12dp, and the black-map icon is 13dp.
        TextView yujing = findViewById(R.id.tv_alarm);
        StateListDrawable globalAlarm = BitmapUtils.createPressedAlphaDrawable(0, R.mipmap.map_alarm);
        globalAlarm.setBounds(0, 0, margin2, margin2);
        yujing.setCompoundDrawables(null, globalAlarm, null, null);
        yujing.setOnClickListener(this);
        ColorStateList csl5 = BitmapUtils.createColorStateList(0xFFA6A4A5, 0x22A6A4A5, android.R.attr.state_pressed);
        yujing.setTextColor(csl5);
        streetButton = findViewById(R.id.tv_street);
        // A two-state icon driven by the selected flag. onClick flips the flag together with the
        // label and map type, so it must start unselected with the satellite label.
        StateListDrawable iconStreet = BitmapUtils.createStateDrawable(0, 0, R.mipmap.map_satellite, R.mipmap.map_street, android.R.attr.state_selected);
        int streetSize = ScreenUtil.dpToPx(6) + margin2;
        iconStreet.setBounds(0, 0, streetSize, streetSize);
        streetButton.setCompoundDrawables(null, iconStreet, null, null);
        streetButton.setOnClickListener(this);
        streetButton.setText(R.string.map_satellite);
        streetButton.setSelected(false);
        //
        TextView fake = findViewById(R.id.tv_fake);
        StateListDrawable iconFake = BitmapUtils.createPressedAlphaDrawable(0, R.mipmap.map_fake);
        int fakeSize = margin2 - ScreenUtil.dpToPx(2);
        iconFake.setBounds(0, 0, fakeSize, fakeSize);
        fake.setCompoundDrawables(null, iconFake, null, null);
        fake.setOnClickListener(this);
        ColorStateList csl7 = BitmapUtils.createColorStateList(0xFFA6A4A5, 0x22A6A4A5, android.R.attr.state_pressed);
        fake.setTextColor(csl7);

        TextView loc = this.findViewById(R.id.tv_loc);
        StateListDrawable iconLoc = BitmapUtils.createPressedAlphaDrawable(0, R.mipmap.map_loc);
        iconLoc.setBounds(0, 0, margin2, margin2);
        loc.setCompoundDrawables(null, iconLoc, null, null);
        loc.setOnClickListener(this);
        ColorStateList csl6 = BitmapUtils.createColorStateList(0xFFA6A4A5, 0x22A6A4A5, android.R.attr.state_pressed);
        loc.setTextColor(csl6);

        TextView antiWolf = findViewById(R.id.tv_antiWolf);
        StateListDrawable iconTorch = BitmapUtils.createPressedAlphaDrawable(0, R.mipmap.map_torch);
        // The torch icon gets non-square bounds: 8dp wide and about 13.93dp high.
        iconTorch.setBounds(0, 0, ScreenUtil.dpToPx(8), ScreenUtil.dpToPx(13.925926f));
        antiWolf.setCompoundDrawables(null, iconTorch, null, null);
        antiWolf.setOnClickListener(this);
        ColorStateList csl8 = BitmapUtils.createColorStateList(0xFFA6A4A5, 0x22A6A4A5, android.R.attr.state_pressed);
        antiWolf.setTextColor(csl8);
        blackMapButton = findViewById(R.id.tv_black);
        // Like the street toggle, this icon follows the selected flag. Its label is only set when
        // the button is clicked.
        StateListDrawable iconBlackMap = BitmapUtils.createStateDrawable(0, 0, R.mipmap.map_black, R.mipmap.map_white, android.R.attr.state_selected);
        iconBlackMap.setBounds(0, 0, margin2 - ScreenUtil.dpToPx(1), margin2 - ScreenUtil.dpToPx(1));
        blackMapButton.setCompoundDrawables(null, iconBlackMap, null, null);
        blackMapButton.setOnClickListener(this);
        // ***************************************************
        mapView = findViewById(R.id.map);
        // The mask covers the map until the first successful fix, when the location listener hides
        // it.
        maskView = findViewById(R.id.v_mask);
        maskView.setVisibility(View.VISIBLE);

        tencentMap = mapView.getMap();
        // Allows several info windows to show at once; every friend marker shows its head as an
        // info window.
        tencentMap.enableMultipleInfowindow(true);

        // Location and activity-recognition permissions are requested together, under request code
        // 1.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION};
        int index = 1;
        // The same runnable is passed as both the granted and the denied callback, so it re-checks
        // each group itself. Location permission alone leads to startLocation, activity
        // recognition alone starts step counting, and either can happen without the other.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if (CommonUtils.hasPermissions(MapActivity.this, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})){
                    // Request code 4 brings the settings result back through onActivityResult case
                    // 4. startLocation runs only from this callback.
                    LocationSettingsHelper.requestLocationEnabled(MapActivity.this, 4, new Runnable() {
                        @Override
                        public void run() {
                            startLocation();
                        }
                    });
                }

                if (CommonUtils.hasPermissions(MapActivity.this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION})){
                    // 计步
                    try {
                        // The foreground start is tried first. If the platform rejects it, the
                        // error is logged and the plain startService plus bind below still runs.
                        ContextCompat.startForegroundService(MapActivity.this, new Intent(MapActivity.this, StepService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.logErrorWithThrowable(AppLogger.location2, "", e);
                    }
                    Intent intent = new Intent(MapActivity.this, StepService.class);
                    startService(intent);
                    Context context = getApplicationContext();
                    // Bound through the application context, matching the unbind in onDestroy,
                    // which uses the same context.
                    stepBound = context.bindService(intent, stepConnection,
                            Context.BIND_AUTO_CREATE);
                }

            }
        };
        PermissionHelper.requestPermissions(this, index, null, permissions, action, action);

        // ***************************************************
        selfPanel = findViewById(R.id.rl_wo);
        selfPanel.setVisibility(View.VISIBLE);
        // [所有人列表] 刷新
        ImageView fri_refresh = findViewById(R.id.iv_refresh);
        fri_refresh.setImageDrawable(BitmapUtils.createPressedAlphaDrawable(40, R.mipmap.map_refresh));
        fri_refresh.setOnClickListener(this);
        // A shared placeholder drawable, shown under head images in the friend panel, list items
        // and map bubbles until a bitmap loads.
        defaultAvatar = UiUtils.getDrawableRes(R.mipmap.map_default_portrait);
        // 头像
        selfDefaultAvatar = findViewById(R.id.iv_default);
        selfHeadImage = findViewById(R.id.iv_headUrl);
        selfHeadLayout = findViewById(R.id.rl_head);
        selfHeadLayout.setOnClickListener(this);
        // 昵称
        TextView myName = findViewById(R.id.tv_name);
        // 位置时间
        selfLocTime = findViewById(R.id.tv_locTime);
        selfLocTime.setText("");
        LinearLayout batteryBack = findViewById(R.id.ll_battery);
        UiUtils.setViewBackground(batteryBack, BitmapUtils.createCornerDrawable(0x11000000, ScreenUtil.dpToPx(15)));
        // 电量
        selfBattery = findViewById(R.id.tv_battery);
        // Sets a starting value so the label is not empty before the battery broadcast arrives;
        // for example, 76 shows 76% and a 0.76 bar.
        int batt = ScreenUtil.getBatteryPercent();
        selfBattery.setText(batt + "%");
        selfBatteryView = findViewById(R.id.vBattery);
        selfBatteryView.setProgress(batt / 100F);
        LinearLayout netBack = findViewById(R.id.ll_net);
        UiUtils.setViewBackground(netBack, BitmapUtils.createCornerDrawable(0x11000000, ScreenUtil.dpToPx(15)));
        selfNet = findViewById(R.id.tv_net);
        selfNetIndicator = findViewById(R.id.v_net);
        // Fills the self network label now; later changes arrive as CONNECTIVITY_ACTION
        // broadcasts.
        refreshNetState();
        // 路径
        TextView alarm = findViewById(R.id.tv_path);
        alarm.setOnClickListener(this);
        // Orange pill background with a 20dp radius that fades when pressed; the icon sits to the
        // left of the text.
        StateListDrawable alarmState = BitmapUtils.createRoundRectStateDrawable(0xFFFE6E00 , 0x22FE6E00, new float[]{ScreenUtil.dpToPx(20)}, android.R.attr.state_pressed);
        UiUtils.setViewBackground(alarm, alarmState);
        Drawable bfEv = UiUtils.getDrawableRes(R.mipmap.map_path_white);
        bfEv.setBounds(0, 0, ScreenUtil.dpToPx(8), ScreenUtil.dpToPx(10.88f));
        alarm.setCompoundDrawables(bfEv, null, null, null);
        // 自己的位置
        selfLocation = findViewById(R.id.tv_myLoc);
        selfLocation.setText(R.string.map_achieve_loc);
        // 自己的经纬度
        selfLatLon = findViewById(R.id.tv_latLon);
        selfLatLon.setText("");
        // The pressed colour is fully transparent, so the coordinates vanish while touched; this
        // is the only feedback for the copy below.
        ColorStateList csl = BitmapUtils.createColorStateList(0xFF868583, 0x00868583, android.R.attr.state_pressed);
        selfLatLon.setTextColor(csl);
        // Copies whatever coordinate text is shown, which is empty before the first fix.
        selfLatLon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 复制经纬度
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("latLon", selfLatLon.getText().toString()));
            }
        });
        // 朋友添加按钮
        addFriendButton = findViewById(R.id.iv_add);
        // Hidden until MainHandler case 0 finds at least one friend. The empty-state layouts below
        // start visible for the same reason.
        addFriendButton.setVisibility(View.GONE);
        StateListDrawable bshadeState = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_add);
        addFriendButton.setImageDrawable(bshadeState);
        addFriendButton.setOnClickListener(this);
        selfEmptyLayout = findViewById(R.id.ll_self);
        selfEmptyLayout.setVisibility(View.VISIBLE);
        TextView selfPhone = findViewById(R.id.tv_self2);
        selfDefaultAvatar2 = findViewById(R.id.iv_default2);
        selfHeadImage2 = findViewById(R.id.iv_headUrl2);
        // Called only after all four self head views are found, because it returns early if any of
        // them is null.
        refreshSelfHead();
        // 好友列表
        friendList = findViewById(R.id.rcv);
        friendList.setVisibility(View.GONE);
        // SpacingDecoration sets the per-item margins. The adapter itself is attached only when
        // the first friend load arrives.
        SpacingDecoration d = new SpacingDecoration();
        friendList.addItemDecoration(d);
        friendList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        friendList.setLayoutManager(linearLayoutManager);
        // 无朋友时一键添加
        addFriendLayout = findViewById(R.id.ll_add);
        addFriendParent = findViewById(R.id.ll_addParent);
        addFriendParent.setVisibility(View.VISIBLE);
        addFriendLayout.setOnClickListener(this);
        // Five-stop left-to-right gradient with 40dp corners; the pressed state uses the same
        // colours at 0x88 alpha.
        StateListDrawable stateDrawable = BitmapUtils.createGradientStateDrawable(new int[]{0xFFF34F1F,
                0xFFF75932, 0xFFFF684F, 0xFFFF7360, 0xFFFF7C70},
                new int[]{0x88F34F1F, 0x88F75932, 0x88FF684F, 0x88FF7360, 0x88FF7C70},
                new float[]{ScreenUtil.dpToPx(40)}, GradientDrawable.Orientation.LEFT_RIGHT);
        UiUtils.setViewBackground(addFriendLayout, stateDrawable);
        TextView t1 = findViewById(R.id.tv_empty);
        ImageView moreButton = findViewById(R.id.iv_more);
        moreButton.setImageDrawable(BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_more));
        moreButton.setOnClickListener(this);

        // ***************************      字号    *************************************
        boolean smallScreen = ScreenUtil.isSmallScreen();
        // Text sizes are in sp. On small screens the name and address are 1sp smaller, and so are
        // the coordinates.
        myName.setTextSize(smallScreen ? 12 : 13);
        alarm.setTextSize(12);
        selfLocTime.setTextSize(11);
        selfLocation.setTextSize(smallScreen ? 12 : 13);
        selfLatLon.setTextSize(smallScreen ? 10 : 11);
        selfBattery.setTextSize(8);
        selfNet.setTextSize(8);
        selfPhone.setTextSize(11);
        t1.setTextSize(14);

        // ******************************    朋友面板 **********************
        friendPanel = findViewById(R.id.rl_friend);
        // The friend panel starts hidden; showFriendInfo fills it when a list item is tapped.
        friendPanel.setVisibility(View.GONE);
        // 头像
        friendDefaultAvatar = findViewById(R.id.iv_defaultFri);
        friendHeadImage = findViewById(R.id.iv_headUrlFri);
        friendHeadLayout = findViewById(R.id.rl_headFri);
        friendHeadLayout.setOnClickListener(this);
        ImageView backButton = findViewById(R.id.iv_back);
        backButton.setImageDrawable(BitmapUtils.createPressedAlphaDrawable(40, R.mipmap.map_back));
        backButton.setOnClickListener(this);
        // 昵称
        friendName = findViewById(R.id.tv_nameFri);
        // 位置时间
        friendLocTime = findViewById(R.id.tv_locTimeFri);
        friendLocTime.setText("");
        LinearLayout batteryBackFri = findViewById(R.id.ll_batteryFri);
        UiUtils.setViewBackground(batteryBackFri, BitmapUtils.createCornerDrawable(0x11000000, ScreenUtil.dpToPx(15)));
        // 电量
        friendBattery = findViewById(R.id.tv_batteryFri);
        friendBatteryView = findViewById(R.id.vBatteryFri);
        // Shows unknown until showFriendInfo reads a trace with a non-negative battery value.
        friendBattery.setText(R.string.map_unknown);
        LinearLayout netBackFri = findViewById(R.id.ll_netFri);
        UiUtils.setViewBackground(netBackFri, BitmapUtils.createCornerDrawable(0x11000000, ScreenUtil.dpToPx(15)));
        friendNet = findViewById(R.id.tv_netFri);
        friendNetIndicator = findViewById(R.id.v_netFri);
        friendNet.setText(R.string.map_unknown);
        GradientDrawable ovalDrawable2 = BitmapUtils.createOvalDrawable(0xFFC2C1C2);
        UiUtils.setViewBackground(friendNetIndicator, ovalDrawable2);
        friendNaviButton = findViewById(R.id.tv_naviFri);
        friendNaviButton.setOnClickListener(this);
        StateListDrawable bnaviState = BitmapUtils.createRoundRectStateDrawable(0xFF00CA00, 0x2200CA00, new float[]{ScreenUtil.dpToPx(20)}, android.R.attr.state_pressed);
        UiUtils.setViewBackground(friendNaviButton, bnaviState);
        Drawable bEv = UiUtils.getDrawableRes(R.mipmap.map_nav);
        bEv.setBounds(0, 0, ScreenUtil.dpToPx(7), ScreenUtil.dpToPx(8.68f));
        friendNaviButton.setCompoundDrawables(bEv, null, null, null);
        friendPathButton = findViewById(R.id.tv_pathFri);
        friendPathButton.setOnClickListener(this);
        StateListDrawable bfriPathState = BitmapUtils.createRoundRectStateDrawable(0xFFFE6E00, 0x22FE6E00, new float[]{ScreenUtil.dpToPx(20)}, android.R.attr.state_pressed);
        UiUtils.setViewBackground(friendPathButton, bfriPathState);
        Drawable bEv2 = UiUtils.getDrawableRes(R.mipmap.map_path_white);
        bEv2.setBounds(0, 0, ScreenUtil.dpToPx(8), ScreenUtil.dpToPx(10.88f));
        friendPathButton.setCompoundDrawables(bEv2, null, null, null);
        // 位置
        friendLocation = findViewById(R.id.tv_locFri);
        friendLocation.setText("");

        // 经纬度
        friendLatLon = findViewById(R.id.tv_latLonFri);
        // The pressed colour has zero alpha, giving the same vanish-on-touch feedback as the self
        // coordinates.
        ColorStateList cslFri = BitmapUtils.createColorStateList(0xFF868583, 0x000FFFFF, android.R.attr.state_pressed);
        friendLatLon.setTextColor(cslFri);
        friendLatLon.setText("");
        LinearLayout backgroundStep = findViewById(R.id.ll_step);
        // The step, speed and distance tiles each get a five-stop left-to-right gradient with 5dp
        // corners.
        GradientDrawable gradientDrawable0 = BitmapUtils.createGradientDrawable(new int[]{0xFFEC4E27,
                0xFFF9562F, 0xFFFE6551, 0xFFFC7A62, 0xFFFC7F75}, new float[]{ScreenUtil.dpToPx(5)}, GradientDrawable.Orientation.LEFT_RIGHT);
        UiUtils.setViewBackground(backgroundStep, gradientDrawable0);
        TextView stepName = findViewById(R.id.tv_stepName);
        // 步数
        friendStepValue = findViewById(R.id.tv_stepValue);
        friendStepValue.setText("");
        LinearLayout backgroundSpeed = findViewById(R.id.ll_speed);
        GradientDrawable gradientDrawable1 = BitmapUtils.createGradientDrawable(new int[]{0xFF09C108,
                0xFF00CE00, 0xFF00DB00, 0xFF01E213, 0xFF01E433}, new float[]{ScreenUtil.dpToPx(5)}, GradientDrawable.Orientation.LEFT_RIGHT);
        UiUtils.setViewBackground(backgroundSpeed, gradientDrawable1);
        TextView speedName = findViewById(R.id.tv_speedName);
        // 速度
        friendSpeedValue = findViewById(R.id.tv_speedValue);
        friendSpeedValue.setText("");
        LinearLayout backgroundDistance = findViewById(R.id.ll_distance);
        GradientDrawable gradientDrawable2 = BitmapUtils.createGradientDrawable(new int[]{0xFF0391E0,
                0xFF069DEF, 0xFF1FB2F7, 0xFF40C3F6, 0xFF4FCCFF}, new float[]{ScreenUtil.dpToPx(5)}, GradientDrawable.Orientation.LEFT_RIGHT);
        UiUtils.setViewBackground(backgroundDistance, gradientDrawable2);
        TextView distanceName = findViewById(R.id.tv_distanceName);
        // 距离
        friendDistanceValue = findViewById(R.id.tv_distanceValue);
        friendDistanceValue.setText("");

        // 消息
        margin = ScreenUtil.dpToPx(40);
        // The friend action row uses 40dp icons; margin is reused from the bottom bar and
        // overwritten here.
        TextView im = findViewById(R.id.tv_im);
        StateListDrawable globalIm = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_sendmsg);
        globalIm.setBounds(0, 0, margin, margin);
        im.setCompoundDrawables(null, globalIm, null, null);
        im.setTextColor(BitmapUtils.createColorStateList(0xFF2D2B2C, 0x442D2B2C, android.R.attr.state_pressed));
        im.setOnClickListener(this);
        // 通话
        TextView voiceCall = findViewById(R.id.tv_voiceCall);
        StateListDrawable globalVoice = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_voicecall);
        globalVoice.setBounds(0, 0, margin, margin);
        voiceCall.setCompoundDrawables(null, globalVoice, null, null);
        voiceCall.setTextColor(BitmapUtils.createColorStateList(0xFF2D2B2C, 0x442D2B2C, android.R.attr.state_pressed));
        voiceCall.setOnClickListener(this);
        // 拨号
        TextView sysCall = findViewById(R.id.tv_sysCall);
        StateListDrawable globalCall = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_dial);
        globalCall.setBounds(0, 0, margin, margin);
        sysCall.setCompoundDrawables(null, globalCall, null, null);
        sysCall.setTextColor(BitmapUtils.createColorStateList(0xFF2D2B2C, 0x442D2B2C, android.R.attr.state_pressed));
        sysCall.setOnClickListener(this);
        // 叮咚
        TextView remind = findViewById(R.id.tv_remind);
        StateListDrawable globalRemind = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_remind);
        globalRemind.setBounds(0, 0, margin, margin);
        remind.setCompoundDrawables(null, globalRemind, null, null);
        remind.setTextColor(BitmapUtils.createColorStateList(0xFF2D2B2C, 0x442D2B2C, android.R.attr.state_pressed));
        remind.setOnClickListener(this);
        // 求救
        TextView seekHelp = findViewById(R.id.tv_seekHelp);
        StateListDrawable globalSeek = BitmapUtils.createPressedAlphaDrawable(50, R.mipmap.map_seek_for_help);
        globalSeek.setBounds(0, 0, margin, margin);
        seekHelp.setCompoundDrawables(null, globalSeek, null, null);
        seekHelp.setTextColor(BitmapUtils.createColorStateList(0xFF2D2B2C, 0x442D2B2C, android.R.attr.state_pressed));
        seekHelp.setOnClickListener(this);

        // ******************************** 字号 ************************
        smallScreen = ScreenUtil.isSmallScreen();
        // Friend panel fonts: only the location and coordinates shrink on small screens.
        friendName.setTextSize(12);
        friendNaviButton.setTextSize(12);
        friendPathButton.setTextSize(12);
        friendLocTime.setTextSize(11);
        friendLocation.setTextSize(smallScreen ? 12 : 13);
        friendLatLon.setTextSize(smallScreen ? 10 : 11);
        stepName.setTextSize(9);
        friendStepValue.setTextSize(12);
        speedName.setTextSize(9);
        friendSpeedValue.setTextSize(12);
        distanceName.setTextSize(9);
        friendDistanceValue.setTextSize(12);
        im.setTextSize(11);
        voiceCall.setTextSize(11);
        sysCall.setTextSize(11);
        remind.setTextSize(11);
        seekHelp.setTextSize(11);
        friendBattery.setTextSize(8);
        friendNet.setTextSize(8);

        // *******************************************************************************
        if (AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED")) {
            // 刷新所有人
            new FriendLoadThread().start();
            // Both loads run only for a logged-in user. FriendLoadThread shows the loading dialog
            // from its constructor, here on the main thread. Its result comes back as MainHandler
            // message 0 or 1.
            new UnreadCountThread().start();
        }

        ScreenUtil.isSmallScreen();
        // Bottom-bar and tool-column labels get fixed sizes, whatever the screen size.
        help.setTextSize(12);
        msg.setTextSize(12);
        sport.setTextSize(12);
        wo.setTextSize(12);
        yujing.setTextSize(10);
        streetButton.setTextSize(10);
        fake.setTextSize(10);
        loc.setTextSize(10);
        antiWolf.setTextSize(10);
        blackMapButton.setTextSize(10);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MapView must get every lifecycle call forwarded; onResume, onPause, onStop and onDestroy
        // do the same.
        mapView.onStart();
    }

    /**
     * When logged in, loads the account's head URL and puts one circular bitmap into both self
     * head views, hiding their default avatars. With no login or an empty URL, both images are
     * cleared and the defaults shown again. Runs from onCreate and on ACTION_REFRESH_ACCOUNT.
     */
    private void refreshSelfHead() {
        if (selfHeadImage == null || selfDefaultAvatar == null
                || selfHeadImage2 == null || selfDefaultAvatar2 == null) {
            return;
        }
        String headImgUrl1 = "";
        if (AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED")) {
            ArrayList<String> errMsgs = new ArrayList<>();
            // Errors are collected in errMsgs but not shown. A null session just leaves the URL
            // empty, which resets the avatars below.
            UserSession session = LocateApi.getInstance().loadAccount(errMsgs);
            if (session != null) {
                headImgUrl1 = session.headImgUrl;
            }
        }
        if (!TextUtils.isEmpty(headImgUrl1)) {
            ImageLoader2.getInstance().loadBitmap(headImgUrl1, new ImageLoader2.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap bitmap, String url, String fail) {
                    int dp45 = ScreenUtil.dpToPx(45);
                    // Scales to 45dp wide and keeps the aspect ratio. If 45dp is 135px and the
                    // bitmap is 300×400, the ratio is 0.45 and the result is 135×180 before the
                    // circle crop.
                    float ratio = 1.0f * dp45 / bitmap.getWidth();
                    int newHeight = (int) (ratio * bitmap.getHeight());
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                            dp45, newHeight, false);
                    Bitmap dst = BitmapUtils.toCircleBitmap(scaled);
                    selfHeadImage.setImageBitmap(dst);
                    selfDefaultAvatar.setVisibility(View.GONE);
                    selfHeadImage2.setImageBitmap(dst);
                    selfDefaultAvatar2.setVisibility(View.GONE);
                }

                // A failed load leaves the views as they already are.
                @Override
                public void onError() {

                }
            });
        } else {
            // 取掉所有的图片
            selfHeadImage.setImageBitmap(null);
            selfDefaultAvatar.setVisibility(View.VISIBLE);
            selfHeadImage2.setImageBitmap(null);
            selfDefaultAvatar2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps LocateApi's network type to a label, starting from the unconnected text. The indicator
     * is grey only for UNKNOWN and green for every other type.
     */
    private void refreshNetState() {
        if (selfNet == null || selfNetIndicator == null) {
            return;
        }
        LocateApi.getInstance();
        int netType = LocateApi.getNetworkType();
        String netString = getString(R.string.map_unconnect);
        if (netType == LocateApi.NetworkType.NET_5G) {
            netString = getString(R.string.map_five_g);
        } else if (netType == LocateApi.NetworkType.NET_4G) {
            netString = getString(R.string.map_four_g);
        } else if (netType == LocateApi.NetworkType.NET_3G) {
            netString = getString(R.string.map_three_g);
        } else if (netType == LocateApi.NetworkType.NET_2G) {
            netString = getString(R.string.map_two_g);
        } else if (netType == LocateApi.NetworkType.WIFI) {
            netString = getString(R.string.map_wifi_online);
        } else if (netType == LocateApi.NetworkType.UNKNOWN) {
            netString = getString(R.string.map_unconnect);
        }
        selfNet.setText(netString);
        GradientDrawable ovalDrawable2 = netType == LocateApi.NetworkType.UNKNOWN
                ? BitmapUtils.createOvalDrawable(0xFFC2C1C2)
                : BitmapUtils.createOvalDrawable(0xFF21DC05);
        UiUtils.setViewBackground(selfNetIndicator, ovalDrawable2);
    }

    /**
     * 开始腾讯定位，并启动定位精度圈的动画
     */
    private void startLocation() {
        // GCJ-02 is the coordinate system Tencent maps use, so fixes go straight onto the map and
        // camera without conversion.
        TencentLocationManager locationManager = TencentLocationManager.getInstance(this);
        locationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
        locationManager.triggerCodeGuarder(true);
        // The admin-area request level fills the province, city and district fields that
        // formatAddress reads. Updates are requested every 10000 ms.
        TencentLocationRequest request = TencentLocationRequest.create().setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA).setInterval(10000L);
        NotificationHelper.getInstance();
        // Foreground location uses notification id 100 with the shared foreground notification;
        // onDestroy disables it again.
        locationManager.enableForegroundLocation(100, NotificationHelper.buildForegroundNotification());
        locationListener = new TencentLocationListener() {
            @Override
            public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
                // Failed or null fixes are ignored, which keeps the previous currentLocation, the
                // texts and the mask unchanged.
                if (error != TencentLocation.ERROR_OK || tencentLocation == null) {
                    return;
                }
                currentLocation = tencentLocation;
                maskView.setVisibility(View.GONE);
                selfLocation.setText(formatAddress(tencentLocation));
                selfLatLon.setText(tencentLocation.getLatitude() + "," + tencentLocation.getLongitude());
                // 首次定位时把地图中心移到自己
                if (firstLoad) {
                    firstLoad = false;
                    tencentMap.moveCamera(CameraUpdateFactory.newLatLng(
                            new LatLng(tencentLocation.getLatitude(), tencentLocation.getLongitude())));
                }
            }

            @Override
            public void onStatusUpdate(String name, int status, String desc) {
            }
        };
        // Callbacks come on the main looper, so the listener touches views directly. Result codes
        // 1 to 3 are only logged, and the accuracy animation below still starts.
        int result = locationManager.requestLocationUpdates(request, locationListener, getMainLooper());
        if (result == 1) {
            AppLogger.logError(AppLogger.location, "设备缺少使用腾讯定位服务需要的基本条件");
        } else if (result == 2) {
            AppLogger.logError(AppLogger.location, "manifest 中配置的 key 不正确");
        } else if (result == 3) {
            AppLogger.logError(AppLogger.location, "自动加载libtencentloc.so失败");
        }
        // Pulses the accuracy circle's fill alpha between 0.2 and 0.25 of 255, about 51 to 63, in
        // 500 ms legs. Mode 2 (REVERSE) runs each leg back and forth, and -1 (INFINITE) never
        // stops. It only paints while accuracyCircle is non-null.
        ValueAnimator animator = ValueAnimator.ofFloat(0.2F, 0.25F);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (accuracyCircle != null) {
                    float value = (float) animation.getAnimatedValue();
                    accuracyCircle.setFillColor(Color.argb((int) (value * 255), 0x03, 0x91, 0xE0));
                }
            }
        });
        animator.setDuration(500L);
        animator.setRepeatMode(2);
        animator.setRepeatCount(-1);
        animator.start();
    }

    /**
     * 按比例把当前显示的面板向下收起（0为完全展开）
     */
    private void updatePanelMargin(float fraction) {
        // Applies to whichever panel is visible. Margin = -(panel height − head height / 2) ×
        // fraction. With a 600px panel and a 120px head, fraction 1 gives -540 and fraction 0.5
        // gives -270. The inner cast truncates before the multiply.
        if (selfPanel.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selfPanel.getLayoutParams();
            layoutParams.bottomMargin = (int) ((int) -(selfPanel.getHeight() - selfHeadLayout.getHeight() / 2.0F) * fraction);
            selfPanel.setLayoutParams(layoutParams);
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) friendPanel.getLayoutParams();
        layoutParams.bottomMargin = (int) ((int) -(friendPanel.getHeight() - friendHeadLayout.getHeight() / 2.0F) * fraction);
        friendPanel.setLayoutParams(layoutParams);
    }

    /**
     * 在朋友面板中显示朋友的信息
     */
    private void showFriendInfo(TrackedContact contact) {
        // Fills the friend panel for the tapped contact. The head is reset to the default first,
        // so the previous friend's picture never shows while the new one loads. Everything after
        // the name needs a trace.
        friendDefaultAvatar.setImageDrawable(defaultAvatar);
        friendHeadImage.setImageBitmap(null);
        String headImgUrl = contact.getHeadImgUrl();
        if (!TextUtils.isEmpty(headImgUrl)) {
            ImageLoader2.getInstance().loadBitmap(headImgUrl, new ImageLoader2.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap bitmap, String url, String fail) {
                    friendHeadImage.setImageBitmap(BitmapUtils.toCircleBitmap(bitmap));
                    friendDefaultAvatar.setImageDrawable(null);
                }

                @Override
                public void onError() {
                }
            });
        }
        String name = contact.getDisplayName();
        friendName.setText(name);
        Trace trace = contact.trace;
        // The old copy listener is removed before the trace check, so a friend without a trace
        // cannot copy the previous friend's coordinates.
        friendLatLon.setOnClickListener(null);
        if (trace == null) {
            return;
        }
        friendLocTime.setText(trace.getFormattedTime());
        friendLocation.setText(trace.locationDesc);
        final String latLon = trace.lat + "," + trace.lon;
        friendLatLon.setText(latLon);
        friendLatLon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 复制经纬度
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("latLon", latLon));
            }
        });
        // Battery is a fraction from 0 to 1, and negative means unknown; for example, 0.876 shows
        // 88% and a 0.876 bar.
        double battery = trace.battery;
        if (battery >= 0.0) {
            friendBattery.setText(Math.round(battery * 100.0) + "%");
            friendBatteryView.setProgress((float) battery);
        } else {
            friendBattery.setText(getString(R.string.map_unknown));
        }
        String netType = trace.networkDesc;
        // Times are in milliseconds. A trace received 200000 ms after it was taken exceeds 180000,
        // so the label becomes not online; otherwise the network name gets the online suffix.
        if (!TextUtils.isEmpty(netType)) {
            // 超过3分钟没有更新视为不在线
            if (trace.receivedTime - trace.traceTime > 180000L) {
                netType = MyApplication.getInstance().getString(R.string.map_not_online);
            } else {
                netType = netType + MyApplication.getInstance().getString(R.string.map_online);
            }
        }
        boolean empty = TextUtils.isEmpty(netType);
        int offlineColor = 0xFFC2C1C2;
        GradientDrawable ovalDrawable;
        if (!empty) {
            friendNet.setText(netType);
            // The dot colour comes from isRecent, separately from the three-minute label rule
            // above.
            ovalDrawable = BitmapUtils.createOvalDrawable(trace.isRecent() ? 0xFF21DC05 : offlineColor);
        } else {
            friendNet.setText(getString(R.string.map_unknown));
            ovalDrawable = BitmapUtils.createOvalDrawable(0xFFC2C1C2);
        }
        UiUtils.setViewBackground(friendNetIndicator, ovalDrawable);
        double speed = trace.curSpeed;
        if (speed >= 0.0) {
            // Rounds to two decimals: 12.345 becomes 1235 / 100 = 12.35km/h. A negative speed
            // blanks the tile.
            friendSpeedValue.setText(Math.round(speed * 100.0) / 100.0F + "km/h");
        } else {
            friendSpeedValue.setText("");
        }
        int steps = trace.todayMovingSteps;
        if (steps >= 0) {
            // A negative step count means unknown and blanks the tile.
            friendStepValue.setText(steps + getString(R.string.map_steps));
        } else {
            friendStepValue.setText("");
        }
        // Needs our own fix. The distance is treated as metres and shown in km with two decimals:
        // 1234.5 becomes 123.45, rounds to 123, and shows 1.23km.
        if (currentLocation != null) {
            double distance = TencentLocationUtils.distanceBetween(trace.lat, trace.lon, currentLocation.getLatitude(),
                    currentLocation.getLongitude());
            friendDistanceValue.setText(Math.round(distance / 1000.0 * 100.0) / 100.0F + "km");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0 to 3 and 5 are permission flows handed back to PermissionHelper. Code 4 is the
        // location-settings request from onCreate. Code 6 is the member page opened by seek-help.
        switch(requestCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                PermissionHelper.checkPendingPermissions(this, requestCode);
                break;
            case 4:
                LocationSettingsHelper.handleSettingsResult(this, requestCode);
                break;
            case 6:
                // 从会员页面返回
                if (resultCode == RESULT_OK && pendingClickView != null) {
                    // Replays the remembered click, so the diverted action continues once the
                    // member page reports success.
                    pendingClickView.performClick();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(requestCode, permissions, result);
        // Uses the same permission request codes as onActivityResult; code 4 is a settings
        // request, not a permission request.
        switch (requestCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
                break;
            default:
                break;
        }
    }




    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate. The receiver and both bindings go first, through the
        // application context. Then the location listener and foreground location, then the update
        // checker and the map view. Each step has its own guard, so a partly finished setup is
        // still torn down.
        super.onDestroy();
        if (actionReceiver != null) {
            getApplicationContext().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        // The flag is cleared before unbinding, so this unbind cannot run twice.
        if (imBound) {
            imBound = false;
            getApplicationContext().unbindService(imConnection);
            imBinder = null;
        }
        if (stepBound) {
            stepBound = false;
            getApplicationContext().unbindService(stepConnection);
            stepBinder = null;
        }
        if (locationListener != null) {
            TencentLocationManager locationManager = TencentLocationManager.getInstance(this);
            locationManager.removeUpdates(locationListener);
            locationManager.disableForegroundLocation(true);
            locationListener = null;
        }
        lifecycleHelper.release();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.checkUpdate();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }



    /**
     * Fetches friends off the main thread and reports through the handler. The constructor runs on
     * the creating thread; since every creation happens in onCreate or MainHandler case 3, the
     * dialog is always shown from the main thread.
     */
    final class FriendLoadThread extends Thread {
        public FriendLoadThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            ArrayList<String> errMsgs = new ArrayList<>();
            List<TrackedContact> tmps = LocateApi.getInstance().loadFriends(errMsgs);
            // Any error wins over the list: message 1 carries the first error string; otherwise
            // message 0 carries the list, which may be null or empty.
            if (errMsgs.size() > 0) {
                msg.what = 1;
                msg.obj = errMsgs.get(0);
            } else {
                msg.what = 0;
                msg.obj = tmps;
            }
            handler.sendMessage(msg);

            // The follower request runs after the result is already sent, so its LocException is
            // only printed and never reaches the UI.
            try {
                List<ContactInfo> tmps2 = LocateApi.getInstance().getFollowerList();
                for (int i = 0; i < tmps2.size(); i++) {
                    tmps2.get(i);
                }
            } catch (LocException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed activity alive;
     * every message first checks that the activity is still usable. Codes: 0 friends loaded, 1
     * load error, 2 alarm JSON, 3 reload friends, 4 reload unread count, 5 forced logout.
     */
    static final class MainHandler extends Handler {

        private WeakReference<MapActivity> activityRef;

        private MainHandler(MapActivity activity) {
            activityRef = new WeakReference<MapActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final MapActivity activity = activityRef.get();
            if (UiUtils.isActivityUnavailable(activity)) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // 从服务器拉好友信息，直接覆盖好友列表显示
                    activity.loadingDialog.dismiss();
                    // Only FriendLoadThread and case 3 send code 0, always with a list or null, so
                    // the unchecked cast holds.
                    List<TrackedContact> friendList = (List<TrackedContact>) msg.obj;
                    // The same list object is kept, so the adapter, which reads friends directly,
                    // sees the new contents after notifyDataSetChanged.
                    if (activity.friends != null) {
                        activity.friends.clear();
                    } else {
                        activity.friends = new ArrayList<>();
                    }

                    if (friendList != null && friendList.size() > 0) {
                        activity.friends.addAll(friendList);
                    }

                    // The adapter is created on the first result because its getItemCount reads
                    // friends, which is null until this point.
                    if (activity.friendAdapter == null) {
                        activity.friendAdapter = activity.new FriendAdapter();
                        activity.friendList.setAdapter(activity.friendAdapter);
                    } else {
                        activity.friendAdapter.notifyDataSetChanged();
                    }

                    // Switches between the friend strip with its add button and the empty-state
                    // layouts.
                    if (activity.friends.size() > 0) {
                        activity.friendList.setVisibility(View.VISIBLE);
                        activity.addFriendButton.setVisibility(View.VISIBLE);
                        activity.selfEmptyLayout.setVisibility(View.GONE);
                        activity.addFriendParent.setVisibility(View.GONE);
                    } else {
                        activity.friendList.setVisibility(View.GONE);
                        activity.addFriendButton.setVisibility(View.GONE);
                        activity.selfEmptyLayout.setVisibility(View.VISIBLE);    // 自己的信息
                        activity.addFriendParent.setVisibility(View.VISIBLE);
                    }

                    // Every old marker is removed first, so a friend who no longer has a trace
                    // disappears from the map.
                    for (int i = 0; i < activity.friendMarkers.size(); i++) {
                        Marker marker = activity.friendMarkers.get(i);
                        marker.remove();
                    }
                    activity.friendMarkers.clear();
                    for (int i = 0; i < activity.friends.size(); i++) {
                        TrackedContact trackedContact = activity.friends.get(i);
                        Trace trace = trackedContact.trace;
                        if (trace == null) {
                            // 没有位置的朋友不标注
                            continue;
                        }
                        double targetLat = trace.lat;
                        double targetLon = trace.lon;
                        LatLng targetLatLng = new LatLng(targetLat, targetLon);
                        final String headImgUrl = trackedContact.getHeadImgUrl();
                        // The marker icon is a transparent image; what the user sees is the info
                        // window holding the head. The window is centred by the 0.5 anchors and
                        // shifted down by 4dp plus 25px.
                        Marker marker1 = activity.tencentMap.addMarker(new MarkerOptions().position(targetLatLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.transparent))
                                .anchor(0.5F, 0.5F)
                        );
                        marker1.setPosition(targetLatLng);
                        marker1.setInfoWindowAnchor(0.5F, 0.5F);
                        int dp4 = ScreenUtil.dpToPx(4);
                        marker1.setInfoWindowOffset(0, dp4 + 25);
                        // Captures this friend's head URL. The window starts with the default
                        // avatar and switches to the circular bitmap when it loads.
                        TencentMap.InfoWindowAdapter infoAdapter = new TencentMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoWindow(Marker marker) {
                                // 用朋友的头像作为气泡
                                final ImageView headView = new ImageView(activity);
                                headView.setImageDrawable(activity.defaultAvatar);
                                if (!TextUtils.isEmpty(headImgUrl)) {
                                    ImageLoader2.getInstance().loadBitmap(headImgUrl, new ImageLoader2.BitmapCallback() {
                                        @Override
                                        public void onLoaded(Bitmap bitmap, String url, String fail) {
                                            headView.setImageBitmap(BitmapUtils.toCircleBitmap(bitmap));
                                        }

                                        @Override
                                        public void onError() {
                                        }
                                    });
                                }
                                return headView;
                            }

                            @Override
                            public View getInfoContents(Marker marker) {
                                return null;
                            }
                        };
                        // The adapter applies to the whole map, so each loop iteration replaces
                        // the previous one. Showing this marker's window right away builds it
                        // while this friend's URL is the one in place.
                        activity.tencentMap.setInfoWindowAdapter(infoAdapter);
                        // 必须在setInfoWindowAdapter之后调用
                        marker1.showInfoWindow();
                        activity.friendMarkers.add(marker1);
                    }

                    break;
                // Load failure: the first error string appears in a one-button warning dialog.
                case 1:
                    activity.loadingDialog.dismiss();
                    String errMsg = (String) msg.obj;
                    new WarningDialog(activity, "", errMsg, activity.getString(R.string.warning_i_know), "").show();
                    break;
                // The alarm broadcast carries JSON, which is parsed into a ChatMessage and shown
                // in SeekHelpDialog. A parse failure is printed and nothing is shown.
                case 2:
                    try {
                        String alarmMsg = (String) msg.obj;
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.parseJson(new JSONObject(alarmMsg));
                        new SeekHelpDialog(activity, chatMessage).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // When logged out, sends message 0 with no list. That empties the list, shows
                    // the empty state and removes every marker.
                    if (!AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED")) {
                        Message msg1 = obtainMessage();
                        msg1.what = 0;
                        msg1.obj = null;
                        sendMessage(msg1);
                        break;
                    }
                    activity.new FriendLoadThread().start();
                    break;
                // The unread count is reloaded only when logged in; the thread posts the badge
                // itself.
                case 4:
                    if (AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED")) {
                        activity.new UnreadCountThread().start();
                    }
                    break;
                // Forced offline: opens the login screen with a notice, then logs this session
                // out.
                case 5:
                    Intent i = new Intent(activity, LoginActivity.class);
                    i.putExtra("notice", activity.getString(R.string.warning_force_down_hint));
                    activity.startActivity(i);
                    SetActivity.logout(activity);
                    break;
            }
        }
    }

    /**
     * Runs on the main thread, so the battery, network and avatar branches update views directly.
     * Loads and dialogs go to the handler by message code.
     */
    final class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals(HeartBeatClient.ACTION_NEW_ALARM)) {
                // 警讯
                String txtContent = intent.getStringExtra("EXTRA_STR_MSG");
                Message alarmMessage = handler.obtainMessage();
                alarmMessage.what = 2;
                alarmMessage.obj = txtContent;
                handler.sendMessage(alarmMessage);
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // 刷新当前用户电量
                try {
                    // Percentage = level × 100 / scale, so level 38 of scale 50 gives 76%. Missing
                    // extras give -1 × 100 / -1 = 100%. A zero scale throws ArithmeticException,
                    // which the catch absorbs.
                    int current = intent.getIntExtra("level", -1);
                    int total = intent.getIntExtra("scale", -1);
                    int curPercent = current * 100 / total;
                    selfBattery.setText(curPercent + "%");
                    selfBatteryView.setProgress(curPercent / 100.0F);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // 刷新网络状态
                refreshNetState();
            } else if (action.equals(ACTION_REFRESH_FRIEND)) {
                // 刷新所有人
                handler.sendEmptyMessage(3);
            } else if (action.equals("ACTION_RM_NEW_IM")) {
                // 刷新未读消息数
                handler.sendEmptyMessage(4);
            } else if (action.equals(HeartBeatClient.ACTION_RECEIVE_NEW_MSG)) {
                // Both a removed IM and a newly received message lead to the same unread-count
                // reload.
                handler.sendEmptyMessage(4);
            } else if (action.equals(ACTION_REFRESH_ACCOUNT)) {
                refreshSelfHead();
            } else if (action.equals(HeartBeatClient.ACTION_FORCE_DOWNLINE)) {
                // 重复登录强制下线
                handler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * Reads the unread count from the local message database off the main thread and updates the
     * badge via runOnUiThread. A count of zero or less hides the badge.
     */
    final class UnreadCountThread extends Thread {
        private UnreadCountThread() {

        }

        @Override
        public void run() {
            MessageDatabase msgDb = new MessageDatabase(MapActivity.this);
            msgDb.open();
            // The count is copied into a final local, so the database can close while the UI
            // runnable is still pending.
            final int count = msgDb.getUnreadCount();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (count <= 0) {
                        newMsgHint.setVisibility(View.GONE);
                        return;
                    }

                    CommonUtils.setBadgeCount(newMsgHint, count);
                }
            });
            msgDb.close();
        }
    }

    @Override
    public void onClick(View v) {
        // One switch for every view registered with this listener. The friend-panel cases act on
        // selectedFriend.
        switch(v.getId()) {

            case R.id.iv_refresh:
                // [所有人列表] 刷新
                AppPreferences.getInstance().putBoolean("KEY_BOL_FRIEND_LOADED", false);
                // Clears the loaded flag and reloads through message 3, which also covers the
                // logged-out case.
                handler.sendEmptyMessage(3);
                break;
            case R.id.tv_help:
                // 使用手册
                Intent i = new Intent(this, AgreementActivity.class);
                i.putExtra("type", 2);
                startActivity(i);
                break;
            case R.id.tv_msg:
                // 消息
                startActivity(new Intent(this, ChatsActivity.class));
                break;
            case R.id.tv_sport:
                // 运动
                startActivity(new Intent(this, SportActivity.class));
                break;
            case R.id.tv_self:
                // 我
                startActivity(new Intent(this, WoActivity.class));
                break;
            // With no friends loaded, the alarm button opens the add-friend page instead.
            // Otherwise HelpMeDialog gets the list and the address text currently shown.
            case R.id.tv_alarm:
                // 预警
                if (friends == null || friends.size() <= 0) {
                    // 没朋友就去加
                    Intent tmp = new Intent(this, AddFriendActivity.class);
                    startActivity(tmp);
                    return;
                }
                final String address = selfLocation.getText().toString();
                HelpMeDialog
                        helpMeDialog =
                        new HelpMeDialog(this, friends, address);
                try {
                    if (helpMeDialog.dialog != null) {
                        helpMeDialog.dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_fake:
                // 假来电
                startActivity(new Intent(this, InCallActivity.class));
                break;
            // Does nothing before the first fix; after that it recentres on the latest fix without
            // changing zoom.
            case R.id.tv_loc:
                // 回到自己的位置
                if (currentLocation == null) {
                    return;
                }
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                tencentMap.moveCamera(cameraUpdate);
                break;
            case R.id.tv_antiWolf:
                // 防狼
                String[] cameraPermission = {Manifest.permission.CAMERA};
                Runnable successAction = new Runnable() {
                    @Override
                    public void run() {
                        TorchDialog mTorchDialog = new TorchDialog(MapActivity.this);
                        try {
                            if (mTorchDialog.dialog != null) {
                                mTorchDialog.dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Camera permission is requested under code 0; the torch dialog opens only from
                // the granted callback.
                PermissionHelper.requestPermissions(this, 0, null, cameraPermission, successAction, null);
                break;
            case R.id.tv_black:
                // 黑地图
                if (blackMapButton.isSelected()) {
                    // Turning black off sets type 1000, the same type the street toggle uses when
                    // unselected, so the street button is reset to match. Turning it on leaves the
                    // street button as it is.
                    blackMapButton.setSelected(false);
                    blackMapButton.setText(R.string.map_black);
                    tencentMap.setMapType(1000);
                    streetButton.setSelected(false);
                    streetButton.setText(R.string.map_satellite);
                } else {
                    blackMapButton.setSelected(true);
                    tencentMap.setMapType(1008);
                    blackMapButton.setText(R.string.map_bright);
                }
                break;
            case R.id.tv_street:
                // 卫星地图
                if (streetButton.isSelected()) {
                    // Selecting shows the standard label and type 1011; unselecting returns to
                    // 1000. The black button is not touched.
                    streetButton.setSelected(false);
                    streetButton.setText(R.string.map_satellite);
                    tencentMap.setMapType(1000);
                } else {
                    streetButton.setSelected(true);
                    streetButton.setText(R.string.map_standard);
                    tencentMap.setMapType(1011);
                }
                break;
            case R.id.tv_path:
                // 路径
                Intent it0 = new Intent(MapActivity.this, PathActivity.class);
                // Sends the camera centre rather than the user's own fix, along with the address
                // text currently shown.
                LatLng centerPoint = tencentMap.getCameraPosition().target;
                it0.putExtra("lat", centerPoint.getLatitude());
                it0.putExtra("lon", centerPoint.getLongitude());
                it0.putExtra("loc", selfLocation.getText().toString());
                startActivity(it0);
                break;
            case R.id.tv_pathFri:
                // 朋友的路径
                TrackedContact fri1 = selectedFriend;
                if (fri1 == null) {
                    return;
                }
                // The friend path screen receives only the friend's user id, as a string extra.
                final int useridFriend = fri1.relatedUserId;
                Intent it = new Intent(friendList.getContext(), PathActivity.class);
                it.putExtra("EXTRA_STR_USERID", String.valueOf(useridFriend));
                friendList.getContext().startActivity(it);
                break;
            case R.id.ll_add:
            case R.id.iv_add:
                // 添加按钮
                Intent tmp = new Intent(this, AddFriendActivity.class);
                startActivity(tmp);
                allowAutoRefresh = false;
                break;
            case R.id.iv_more:
                // 更多
                startActivity(new Intent(this, FamilyActivity.class));
                break;
            case R.id.tv_naviFri:
                // 导航到朋友的位置
                if (selectedFriend == null) {
                    return;
                }
                // The menu items are string resource ids. The listener compares the chosen id to
                // decide which external map app receives the friend's trace.
                List<Integer> contents = new ArrayList<>();
                contents.add(R.string.botMenu_baidu);
                contents.add(R.string.botMenu_gaode);
                contents.add(R.string.botMenu_tencent);
                BottomMenuDialog bottomMenuDialog = new BottomMenuDialog(this, contents);
                bottomMenuDialog.show();
                bottomMenuDialog.listener = new BottomMenuDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int content) {
                        // selectedFriend is read when an item is picked, not when the menu opened.
                        Trace trace = selectedFriend.trace;
                        if (content == R.string.botMenu_baidu) {
                            CommonUtils.openBaiduMap(trace);
                        } else if (content == R.string.botMenu_gaode) {
                            CommonUtils.openAmap(trace);
                        } else if (content == R.string.botMenu_tencent) {
                            CommonUtils.openTencentMap(trace);
                        }
                    }
                };
                break;
            case R.id.tv_seekHelp:
                // 朋友面板-求救
                if (CommonUtils.isFreeChannel()) {
                    // On the free channel the member page opens first, under code 6, and the
                    // clicked view is remembered so onActivityResult can click it again on
                    // RESULT_OK.
                    Intent intent1 = new Intent(MapActivity.this, MemberActivity.class);
                    intent1.putExtra("source", MemberActivity.EntrySource.MapActivity.name());
                    startActivityForResult(intent1, 6);
                    pendingClickView = v;
                    return;
                }
                // Sends a message with empty text and our shown address to the selected friend.
                // Nothing is sent while the IM service is still unbound.
                int idFri = selectedFriend.relatedUserId;
                try {
                    ChatMessage chatMessage = new ChatMessage();
                    ChatMessage.MessageContent sData = chatMessage.new MessageContent();
                    sData.text = "";
                    sData.locationDesc = selfLocation.getText().toString();
                    chatMessage.fillOutgoing(sData, 32, selectedFriend.getHeadImgUrl(), String.valueOf(idFri), selectedFriend.getDisplayName());
                    if (imBinder != null) {
                        imBinder.sendMessage(chatMessage);
                    }
                } catch (LocException e) {
                    e.printStackTrace();
                }

                break;
            case R.id.rl_head:
                // 自己的头像
            case R.id.rl_headFri:
                // 朋友的头像
                boolean tmpOpen = panelOpen;
                // Both head layouts share the two animators, which are created on the first tap.
                // updatePanelMargin picks whichever panel is visible. Each end listener sets the
                // final fraction exactly, so a dropped last frame cannot leave the panel partway.
                if (panelHideAnimator == null) {
                    panelHideAnimator = ValueAnimator.ofFloat(1, 0);
                    panelHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            updatePanelMargin((float) animation.getAnimatedValue());
                        }
                    });
                    panelHideAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            updatePanelMargin(0.0F);
                        }
                    });
                    panelHideAnimator.setDuration(200);
                    panelShowAnimator = ValueAnimator.ofFloat(0, 1);
                    panelShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            updatePanelMargin((float) animation.getAnimatedValue());
                        }
                    });
                    panelShowAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            updatePanelMargin(1.0F);
                        }
                    });
                    panelShowAnimator.setDuration(200);
                }
                // Flips panelOpen and starts the matching 200 ms animation.
                if (tmpOpen) {
                    if (panelOpen) {
                        panelOpen = false;
                        panelHideAnimator.start();
                    }
                } else {
                    if (!panelOpen) {
                        panelOpen = true;
                        panelShowAnimator.start();
                    }
                }
                break;
            // Only swaps panels; selectedFriend stays set until another friend card is tapped.
            case R.id.iv_back:
                // 退出朋友面板
                friendPanel.setVisibility(View.GONE);
                selfPanel.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_remind:
                // 叮咚
                TrackedContact
                friendRemind =
                        selectedFriend;
                if (friendRemind == null) {
                    return;
                }
                RemindDialog
                remindDialog =
                        new RemindDialog(this, friendRemind);
                try {
                    if (remindDialog.dialog != null) {
                        remindDialog.dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_sysCall:
                // 拨号
                String[] callPermission = {Manifest.permission.CALL_PHONE};
                // Runs after CALL_PHONE is granted (code 2). A missing number becomes an empty
                // tel: URI. The call intent is wrapped in a PendingIntent and sent, and any
                // failure is logged.
                successAction = new Runnable() {
                    @Override
                    public void run() {
                        if (selectedFriend == null) {
                            return;
                        }
                        String phoneNo = selectedFriend.phoneNumber;

                        if (TextUtils.isEmpty(phoneNo)) {
                            phoneNo = "";
                        }
                        Intent intent;
                        PendingIntent pIntent;
                        try {
                            intent = new Intent(Intent.ACTION_CALL);
                            Uri data = Uri.fromParts("tel", phoneNo, null);
                            intent.setData(data);
                            pIntent = PendingIntent.getActivity(MapActivity.this, 0, intent, 0);
                            pIntent.send();
                        } catch (Exception e) {
                            AppLogger.logErrorWithThrowable(AppLogger.location2, "", e);
                        }
                    }
                };
                PermissionHelper.requestPermissions(this, 2, null, callPermission, successAction, null);
                break;
            case R.id.tv_voiceCall:
                // 通话
                String[] audioPermission = {Manifest.permission.RECORD_AUDIO};
                // Opens the voice message dialog after RECORD_AUDIO is granted (code 3), using the
                // friend's id, name and head URL.
                successAction = new Runnable() {
                    @Override
                    public void run() {
                        if (selectedFriend == null) {
                            return;
                        }
                        VoiceMessageDialog voiceMessageDialog =
                                new VoiceMessageDialog(MapActivity.this, String.valueOf(selectedFriend.relatedUserId), selectedFriend.getDisplayName(),
                                        selectedFriend.getHeadImgUrl());
                        try {
                            if (voiceMessageDialog.dialog != null) {
                                voiceMessageDialog.dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                PermissionHelper.requestPermissions(this, 3, null, audioPermission, successAction, null);
                break;
            // Opens chat with the selected friend's id, name and head URL; does nothing without a
            // selection.
            case R.id.tv_im:
                // 发消息
                if (selectedFriend == null) {
                    break;
                }
                Intent msgIntent = new Intent(MapActivity.this, ChatDetailActivity.class);
                msgIntent.putExtra(ChatDetailActivity.EXTRA_FRIEND_ID, String.valueOf(selectedFriend.relatedUserId));
                msgIntent.putExtra(ChatDetailActivity.EXTRA_FRIEND_NICK, selectedFriend.getDisplayName());
                msgIntent.putExtra(ChatDetailActivity.EXTRA_FRIEND_URL, selectedFriend.getHeadImgUrl());
                startActivity(msgIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Horizontal spacing: 20dp at the outer edges and 10dp on each side between items. With three
     * items the left/right margins are 20/10, 10/10 and 10/20. With one item, position 0 is
     * checked first, giving 20 left and 10 right.
     */
    public final class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();
            int dp10 = ScreenUtil.dpToPx(10);

            if (itemPosition == 0) {  // 第一个左边空出20dp
                outRect.set(ScreenUtil.dpToPx(20), 0, dp10, 0);
            } else if (itemPosition == itemCount - 1) {   // 最后一个右边空出20dp
                outRect.set(dp10, 0, ScreenUtil.dpToPx(20), 0);
            } else {
                outRect.set(dp10, 0, dp10, 0);
            }
        }
    }

    /**
     * Reads the activity's friends list directly, so it is attached only after MainHandler has
     * created that list.
     */
    final class FriendAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return friends.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.recycler_map_friend, parent, false);
            FriendViewHolder viewHolder = new FriendViewHolder(view);
            // White rounded card with 10dp corners that turns light grey while pressed.
            StateListDrawable stateDrawable = BitmapUtils.createRoundRectStateDrawable(0xFFFFFFFF, 0xFFF2F2F2,
                    new float[]{ScreenUtil.dpToPx(10)}, android.R.attr.state_pressed);
            UiUtils.setViewBackground(view, stateDrawable);
            ScreenUtil.isSmallScreen();
            viewHolder.nameText.setTextSize(11);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FriendViewHolder friViewHolder = (FriendViewHolder) holder;
            TrackedContact trackedContact = friends.get(position);
            Trace trace = trackedContact.trace;
            int color = 0;
            // Green dot when the trace is recent; grey when it is stale or missing.
            if (trace != null && trace.isRecent()) {
                color = 0xFF21DC05;
            } else {
                color = 0xFFC2C1C2;
            }
            GradientDrawable ovalDrawable = BitmapUtils.createOvalDrawable(color);
            UiUtils.setViewBackground(friViewHolder.netIndicator, ovalDrawable);

            // 设置头像
            String headImgUrl = trackedContact.getHeadImgUrl();
            // The URL is stored as the image tag, so a late callback can tell whether this
            // recycled view still belongs to that friend.
            friViewHolder.headImage.setTag(headImgUrl);
            friViewHolder.headImage.setImageBitmap(null);
            friViewHolder.defaultAvatar.setImageDrawable(defaultAvatar);
            if (!TextUtils.isEmpty(headImgUrl)) {
                final ImageView headImgView = friViewHolder.headImage;
                final ImageView defaultView = friViewHolder.defaultAvatar;
                ImageLoader2.getInstance().loadBitmap(headImgUrl, new ImageLoader2.BitmapCallback() {
                    @Override
                    public void onLoaded(final Bitmap bitmap, final String url, String fail) {
                        // 复用的条目已换成别人的头像时不再设置
                        if (!url.equals(headImgView.getTag())) {
                            return;
                        }
                        headImgView.setImageBitmap(BitmapUtils.toCircleBitmap(bitmap));
                        defaultView.setImageDrawable(null);
                    }

                    @Override
                    public void onError() {
                    }
                });
            }

            String name = trackedContact.getDisplayName();
            friViewHolder.nameText.setText(name);
            // The position is looked up at click time, so it matches the current list even after
            // items shift. The tap selects that friend and swaps to the filled friend panel.
            friViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 选中朋友，显示朋友面板
                    int clickedPosition = friendList.getChildAdapterPosition(v);
                    TrackedContact contact = friends.get(clickedPosition);
                    selectedFriend = contact;
                    selfPanel.setVisibility(View.GONE);
                    friendPanel.setVisibility(View.VISIBLE);
                    showFriendInfo(contact);
                }
            });
        }

        /**
         * Holds the four item views found in recycler_map_friend, so binding does not search for
         * them again.
         */
        final class FriendViewHolder extends RecyclerView.ViewHolder {
            private ImageView headImage;
            private ImageView defaultAvatar;
            private TextView nameText;
            private View netIndicator;

            private FriendViewHolder(View itemView) {
                super(itemView);
                defaultAvatar = itemView.findViewById(R.id.iv_default);
                headImage = itemView.findViewById(R.id.iv_headUrl);
                nameText = itemView.findViewById(R.id.tv_name);
                netIndicator = itemView.findViewById(R.id.v_net);
            }
        }
    }
}
