/*
 * Runs the carrier one-click login. onCreate shows an optional notice, prepares OneClickLogin once
 * per process, and opens the login page through LoginPageSetup; the login button opens it again.
 * loginWithAccount ends that path: it stores the account and its flags, then on the UI thread
 * tells the map screen, starts IMService and finishes with RESULT_OK.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.LoginPageSetup;
import com.obvetro.loc.util.OneClickLogin;
import com.obvetro.loc.widget.ToastUtil;

/**
 * The login screen: opens the one-click (carrier) login page at once and again on its button.
 * LoginPageSetup signs in with the token the page gives; the screen then closes with RESULT_OK for
 * the screen that asked for a login. The "source" extra names that screen (a Source), and "notice"
 * is a text to show, e.g. why the user was signed out.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /** The screens that ask for a login. */
    public enum Source {
        MemberActivity,
        ChatsActivity,
        LocShareActivity,
    }

    /**
     * One instance per screen, passed to every LoginPageSetup so a retry from the button reuses
     * it.
     */
    private OneClickLogin oneClickLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        TextView notice = findViewById(R.id.tv_notice);
        String text = getIntent().getStringExtra("notice");
        notice.setText(text);
        // An absent or empty notice hides the view instead of leaving an empty line.
        notice.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_login).setOnClickListener(this);

        oneClickLogin = new OneClickLogin();
        // preLoginDone is static and outlives this screen, so initAuth runs only while it is still
        // false.
        if (!OneClickLogin.preLoginDone) {
            oneClickLogin.initAuth();
        }
        new LoginPageSetup(oneClickLogin, this).run();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;
            case R.id.tv_login:
                new LoginPageSetup(oneClickLogin, this).run();
                break;
        }
    }

    /**
     * Makes userId (with its account JSON) the signed-in account: stores both, tells the screens and
     * the IM service, and closes with RESULT_OK. Callable from any thread.
     */
    public void loginWithAccount(String userId, String json) {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putString("KEY_STR_USERID", userId);
        FileUtil.writeStringToCacheFile(json, ".account");
        // All flags are written before the broadcasts below, so their receivers read the new login
        // state.
        prefs.putBoolean("KEY_BOL_ACC_LOADED", true);
        prefs.putBoolean("KEY_BOL_FRIEND_LOADED", false);
        prefs.putBoolean("KEY_BOL_LOGINED", true);
        // Broadcasts, the service start and finish run on the UI thread, which is what makes this
        // method callable from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(new Intent(MapActivity.ACTION_REFRESH_ACCOUNT));
                sendBroadcast(new Intent(MapActivity.ACTION_REFRESH_FRIEND));
                startService(new Intent(LoginActivity.this, IMService.class));
                ToastUtil.showToast(getString(R.string.login_login_suc));
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
