/*
 * Hosts a bottom bar of three tabs (family, map and wo) that swap fragments in one container, and
 * shows the map tab first. It also shows message broadcasts as dialogs. A receiver on the
 * application context takes Broadcasts.ACTION_MESSAGE and hands the text to a weak-reference
 * handler, which opens a MessageDialog only while the activity is still usable. The activity
 * starts IMService, passes permission results to PermissionHelper, checks UpdateChecker on every
 * resume and releases it on destroy. The receiver is registered in onCreate and must be
 * unregistered in onDestroy on the same application context.
 */
package com.obvetro.loc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.util.UpdateChecker;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.Broadcasts;
import com.obvetro.loc.widget.MessageDialog;

import java.lang.ref.WeakReference;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /** Value of Context.RECEIVER_NOT_EXPORTED, honoured from API level 33. */
    private static final int RECEIVER_NOT_EXPORTED = 0x4;

    /**
     * Created in onCreate, then checkUpdate runs on every onResume and release runs once in
     * onDestroy, so it must exist before the first resume.
     */
    private UpdateChecker lifecycleHelper;

    /**
     * The selected state of this view sets both its text color and its icon color, through the
     * state lists built in onCreate, and onClick toggles it.
     */
    private TextView familyTab;

    private TextView woTab;

    /**
     * Each fragment field stays null until showTab first reaches its index, then is kept, so later
     * switches only hide and show it.
     */
    private MapFragment mapFragment;

    private WoFragment woFragment;

    private FamilyFragment familyFragment;

    /**
     * This is an inner class so it can reach the activity's handler. Null intents and empty
     * actions are dropped, and only ACTION_MESSAGE is handled.
     */
    final class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;
            if (action.equals(Broadcasts.ACTION_MESSAGE)) {
                // The extra may be missing, in which case a null string travels on to
                // MessageDialog unchanged.
                String msg = intent.getStringExtra("EXTRA_STR_MSG");
                // The text is posted to the handler rather than shown here, so the
                // activity-availability check in handleMessage runs first.
                Message message = handler.obtainMessage();
                message.what = 0;
                message.obj = msg;
                handler.sendMessage(message);
            }
        }

    }

    /**
     * The class is static and holds only a weak reference, so queued messages do not keep a
     * finished activity in memory.
     */
    static final class MessageHandler extends Handler {

        private WeakReference<MainActivity> activityRef;

        private MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity = activityRef.get();
            // Messages are dropped once the activity has been collected or UiUtils reports it
            // unavailable.
            if (UiUtils.isActivityUnavailable(activity))
                return;
            switch (msg.what) {
                // Only what 0 (a dialog text) is handled, and any other code is ignored.
                case 0:
                    // Any exception from building or showing the dialog is printed and swallowed,
                    // so a failed dialog never crashes the handler.
                    try {
                        String message = (String) msg.obj;
                        MessageDialog dialog = new MessageDialog(activity, message);
                        dialog.showDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private MessageReceiver messageReceiver;

    private MessageHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The handler is created before the receiver is registered, so onReceive never finds it
        // null.
        handler = new MessageHandler(this);
        lifecycleHelper = new UpdateChecker(this);
        ScreenUtil.setStatusBarColor(this, 0xF8F8F8);
        ScreenUtil.setStatusBarLightMode(this, true);
        messageReceiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Broadcasts.ACTION_MESSAGE);
        // The three-argument overload with the not-exported flag is used only from API 33. The
        // receiver sits on the application context, and onDestroy unregisters it from that same
        // context.
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(messageReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(messageReceiver, intentFilter);
        }

        familyTab = (TextView) findViewById(R.id.tv_family);
        ColorStateList tabTextColors = BitmapUtils.createColorStateList(0xFFC9C9C9, 0xFF004445, android.R.attr.state_selected);
        familyTab.setTextColor(tabTextColors);
        StateListDrawable familyDrawable = BitmapUtils.createStateDrawable(0, 0xFF004445, R.mipmap.main_family, R.mipmap.main_family, android.R.attr.state_selected);
        // The 15dp size is converted once and used as the bounds of both tab icons.
        // setCompoundDrawables draws nothing for a drawable without bounds.
        int dimension = ScreenUtil.dpToPx(15.0F);
        familyDrawable.setBounds(0, 0, dimension, dimension);
        familyTab.setCompoundDrawables(null, familyDrawable, null, null);
        familyTab.setOnClickListener(this);

        woTab = (TextView) findViewById(R.id.tv_wo);
        tabTextColors = BitmapUtils.createColorStateList(0xFFC9C9C9, 0xFF004445, android.R.attr.state_selected);
        woTab.setTextColor(tabTextColors);
        StateListDrawable woDrawable = BitmapUtils.createStateDrawable(0, 0xFF004445, R.mipmap.main_wo, R.mipmap.main_wo, android.R.attr.state_selected);
        woDrawable.setBounds(0, 0, dimension, dimension);
        woTab.setCompoundDrawables(null, woDrawable, null, null);
        woTab.setOnClickListener(this);

        ImageView mapTab = (ImageView) findViewById(R.id.iv_map);
        mapTab.setOnClickListener(this);

        // Index 1 is the map tab, and it starts with neither text tab selected, the same state the
        // iv_map click produces.
        showTab(1);

        // The service starts on every onCreate, and a repeated start reaches the already running
        // service instead of creating a second one.
        startService(new Intent(this, IMService.class));

        // setTextSize with a plain float uses sp, so tab labels are 8sp on small screens and 10sp
        // otherwise.
        boolean lessVGA = ScreenUtil.isSmallScreen();
        familyTab.setTextSize(lessVGA ? 8 : 10);
        woTab.setTextSize(lessVGA ? 8 : 10);
    }

    @Override
    public void onClick(View v) {
        // At most one text tab is ever selected. Family calls showTab only when it was not already
        // selected, wo always calls showTab(2), and the map button clears both tabs.
        switch (v.getId()) {
            case R.id.tv_family:
                if (!familyTab.isSelected()) {
                    familyTab.setSelected(true);
                    showTab(0);
                }
                if (woTab.isSelected())
                    woTab.setSelected(false);
                break;
            case R.id.iv_map:
                familyTab.setSelected(false);
                woTab.setSelected(false);
                showTab(1);
                break;
            case R.id.tv_wo:
                if (!woTab.isSelected())
                    woTab.setSelected(true);
                if (familyTab.isSelected())
                    familyTab.setSelected(false);
                showTab(2);
                break;
        }

    }

    /**
     * Index 0 is family, 1 is map, 2 is wo. Each fragment is created and added on first use, then
     * only hidden and shown. Wo uses light status bar icons, the others dark ones.
     */
    private void showTab(int index) {
        // The new fragment is added and shown in this one transaction. For an index outside 0 to
        // 2, an empty transaction is committed and nothing changes.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (index) {
            case 0:
                if (familyFragment == null) {
                    familyFragment = new FamilyFragment();// 生成一个Fragment来显示
                    ft.add(R.id.fl_container, familyFragment);
                    AppLogger.log(AppLogger.TAG, "initAlarm FamilyFragment");
                } else
                    AppLogger.log(AppLogger.TAG, "resume FamilyFragment");
                ScreenUtil.setStatusBarLightMode(this, true);
                // hideFragments commits its own transaction before this one is committed, so its
                // hides run first and the show below takes effect last.
                hideFragments();
                ft.show(familyFragment);
                break;
            case 1:
                if (mapFragment == null) {
                    mapFragment = new MapFragment();
                    ft.add(R.id.fl_container, mapFragment);
                    AppLogger.log(AppLogger.TAG, "initAlarm MapFragment");
                } else
                    AppLogger.log(AppLogger.TAG, "resume MapFragment");
                ScreenUtil.setStatusBarLightMode(this, true);
                hideFragments();
                ft.show(mapFragment);
                break;
            case 2:
                if (woFragment == null) {
                    woFragment = new WoFragment();// 生成一个Fragment来显示
                    ft.add(R.id.fl_container, woFragment);
                    AppLogger.log(AppLogger.TAG, "initAlarm WoFragment");
                } else
                    AppLogger.log(AppLogger.TAG, "resume WoFragment");
                ScreenUtil.setStatusBarLightMode(this, false);
                hideFragments();
                ft.show(woFragment);
                break;
        }
        ft.commit();
    }

    /**
     * Every fragment created so far is hidden, including the one that showTab is about to show
     * again.
     */
    private void hideFragments() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (woFragment != null)
            ft.hide(woFragment);
        if (mapFragment != null)
            ft.hide(mapFragment);
        if (familyFragment != null)
            ft.hide(familyFragment);
        ft.commit();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is passed through unchanged; MapFragment asks for permissions with code
        // 1.
        PermissionHelper.checkPendingPermissions(this, requestCode);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permission, grantResult);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permission);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is nulled after unregistering, so this block runs at most once for each
        // registration.
        if (messageReceiver != null) {
            getApplicationContext().unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        lifecycleHelper.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.checkUpdate();
    }

    /**
     * Nothing is done here beyond the base class.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

}
