/*
 * Hosts two tabs: a tab widget and a swipeable page switcher that are kept in step and share the
 * current index in selectedTab. A tab tap or a page swipe each records the new index and calls
 * showTabFragment, which adds that page's fragment the first time it is shown. Users who are not
 * logged in are sent to LoginActivity first, and the screen closes if that login does not return
 * RESULT_OK.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.Label;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.widget.LLCustomTabWidget;
import com.obvetro.loc.widget.RLSwitcherView;

import java.util.ArrayList;
import java.util.List;

public class LocShareActivity extends BaseFragmentActivity implements OnClickListener {
    private LLCustomTabWidget tabWidget;
    /**
     * Index of the current tab: 0 is the follow-me page and 1 is the i-follow page; it is seeded
     * from EXTRA_INT_TABID and then updated by both listeners.
     */
    private int selectedTab = 0;
    private RLSwitcherView switcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_share);

        // The rest of onCreate still runs while the login screen is open; request code 0 is
        // matched in onActivityResult.
        if (!AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED")) {
            Intent it = new Intent(this, LoginActivity.class);
            it.putExtra("source", LoginActivity.Source.LocShareActivity.name());
            startActivityForResult(it, 0);
        }
        selectedTab = getIntent().getIntExtra("EXTRA_INT_TABID", 0);

        boolean hasCutOut = ScreenUtil.hasNotch(this, 0xFFFFFF);
        ScreenUtil.setTranslucent(this, true);
        // The status bar is made translucent above, so on screens with a cutout the v_adjust
        // spacer takes the status bar height and keeps the header below it.
        if (hasCutOut) {
            //异形屏的适配
            //获取状态栏高度
            View vAdjust = findViewById(R.id.v_adjust);
            int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
            ViewGroup.LayoutParams params1 = vAdjust.getLayoutParams();
            params1.height = statusBarHeight;
        }

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);
        // The back icon is opaque black and turns black at alpha 0x88 while pressed.
        int normal = 0xFF000000;
        int select = 0x88000000;
        StateListDrawable stateListDrawable = BitmapUtils.createStateDrawable(normal, select, R.mipmap.back, R.mipmap.back, android.R.attr.state_pressed);
        ImageView ivback = (ImageView) findViewById(R.id.iv_back);
        ivback.setImageDrawable(stateListDrawable);
        CommonUtils.setBoldText(tvTitle);

        // tab
        switcher = (RLSwitcherView) findViewById(R.id.sv);
        // A swipe moves the tab indicator with the scroll offset and, once a page settles, updates
        // the tab and shows that page's fragment.
        switcher.setOnPageChangeListener(new RLSwitcherView.OnPageChangeListener() {
            @Override
            public void onPageSelected(int oldIndex, int curIndex) {
                tabWidget.updateTab(oldIndex, curIndex);
                selectedTab = curIndex;
                showTabFragment(oldIndex, curIndex);
            }

            @Override
            public void onPageScrolled(float offset) {
                tabWidget.updateTabScroll(offset);
            }
        });
        switcher.scrollToPageImmediately(selectedTab);

        tabWidget = (LLCustomTabWidget) findViewById(R.id.ctw);
        List<Label> tabs = new ArrayList<Label>();
        String[] names = new String[]{getString(R.string.locshare_follow_me), getString(R.string.locshare_i_follow)};
        for (int i = 0; i < names.length; i++) {
            Label f = new Label();
            f.label = names[i];
            tabs.add(f);
        }
        tabWidget.setTabs(selectedTab, tabs);
        // A tab tap jumps the switcher straight to the page without animation, then shows its
        // fragment, so both input paths end in the same state.
        tabWidget.setOnTabChangeListener(new LLCustomTabWidget.OnTabChangeListener() {
            @Override
            public void onTabChanged(int index, int tabIndex) {
                selectedTab = tabIndex;
                switcher.scrollToPageImmediately(tabIndex);
                showTabFragment(index, tabIndex);
            }
        });
        //在初始化的时候显示子分类
        showTabFragment(-1, selectedTab);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {//从登陆页返回
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Adds the current tab's fragment to its own container, child1 or child2, only if that
     * container has none attached, so repeat visits reuse the same fragment instance; an index
     * other than 0 or 1 adds nothing.
     */
    private void showTabFragment(int preIndex, int curIndex) {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();

        // 显示当前Fragment
        if (curIndex == 0) {
            FollowMeFragment ff = (FollowMeFragment) fm.findFragmentById(R.id.child1);
            if (ff == null || (!ff.isAdded())) {
                ff = new FollowMeFragment();
                fm.beginTransaction().add(R.id.child1, ff).commit();
            }
        } else if (curIndex == 1) {
            IFollowFragment iff = (IFollowFragment) fm.findFragmentById(R.id.child2);
            if (iff == null || (!iff.isAdded())) {
                iff = new IFollowFragment();
                fm.beginTransaction().add(R.id.child2, iff).commit();
            }
        }

        if (preIndex == 0) {
            FollowMeFragment ff = (FollowMeFragment) fm.findFragmentById(R.id.child1);
            if (ff != null && ff.isAdded()) {
            }
            ;
        } else if (preIndex == 1) {
            IFollowFragment iff = (IFollowFragment) fm.findFragmentById(R.id.child2);
            if (iff != null && iff.isAdded()) {
            }
            ;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back area is handled; it behaves like the system back key.
        switch (view.getId()) {
            case R.id.ll_back:
                onBackPressed();
        }
    }
}
