/*
 * Builds the one-click login page for ItaPhoneAuthManager and handles what comes back from it.
 * run() works out offsets from the screen height in dp, builds themed drawables and a welcome
 * TextView, installs the UI config and shows the auth page. When login starts successfully, the
 * token from the result is sent to LocateApi on a new thread. The returned user id is then
 * compared with the stored account to choose between finishing the activity, logging straight in,
 * or asking before switching accounts. Failures are reported to StatService under
 * "ONE_CLICK_LOGIN" with a reason prefixed by the stage that failed ("page", "log", "tkn").
 */
package com.obvetro.loc.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.huawei.ita.ItaPhoneAuthManager;
import com.huawei.ita.ItaUIConfig;
import com.huawei.ita.listener.ShowAuthPageListener;
import com.huawei.ita.listener.StartLoginListener;
import com.obvetro.loc.R;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.ui.LoginActivity;
import com.obvetro.loc.widget.ToastUtil;
import com.obvetro.loc.widget.WarningDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class LoginPageSetup implements Runnable {
    final OneClickLogin oneClickLogin;
    final LoginActivity loginActivity;

    public LoginPageSetup(OneClickLogin oneClickLogin, LoginActivity loginActivity) {
        this.oneClickLogin = oneClickLogin;
        this.loginActivity = loginActivity;
    }

    @Override
    public void run() {
        // The theme colour is reused for the nav bar, the button, the checked box and the privacy
        // link colour.
        int theme = UiUtils.getColorRes(R.color.theme);
        // Screen height in dp; the vertical offsets below are fractions of it. Example: on a 672dp
        // screen the number field offset is round(0.20833333*672)=140, the button is 360 from the
        // bottom, the slogan 450, the privacy text 60 from the bottom, and the title margin is
        // 30dp.
        int screenHeight = ScreenUtil.pxToDp(ScreenUtil.getScreenHeight());

        // A round-rect state drawable built from the theme colour and the theme colour with alpha
        // adjusted by 0.2, keyed on the pressed state, with a 5dp corner radius turned into
        // pixels.
        final StateListDrawable normal = BitmapUtils.createRoundRectStateDrawable(theme,
                ColorUtils.adjustAlpha(theme, 0.2f), new float[]{ScreenUtil.dpToPx(5)}, android.R.attr.state_pressed);

        // The same agree icon is tinted gray for the unchecked box and in the theme colour for the
        // checked one.
        final BitmapDrawable unchecked = new BitmapDrawable(loginActivity.getResources(),
                BitmapUtils.createTintedAlphaBitmap(R.mipmap.registerpage_agree, Color.GRAY));
        final BitmapDrawable checked = new BitmapDrawable(loginActivity.getResources(),
                BitmapUtils.createTintedAlphaBitmap(R.mipmap.registerpage_agree, theme));
        Drawable buttonReturn = UiUtils.getDrawableRes(R.mipmap.close);

        final boolean smallScreen = ScreenUtil.isSmallScreen();

        TextView textView = new TextView(loginActivity);
        // The welcome string is formatted with the app name.
        textView.setText(loginActivity.getString(R.string.welcome_to_use, loginActivity.getString(R.string.app_name)));
        // Small screens get a 20 title size instead of 22, and the login button text below uses 14
        // instead of 16.
        textView.setTextSize(smallScreen ? 20 : 22);
        textView.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 40dp from the left. The top margin is a fraction of the dp height and is then turned
        // into pixels, because LayoutParams margins are in pixels.
        layoutParams.setMargins(ScreenUtil.dpToPx(40), ScreenUtil.dpToPx(0.04464286f * screenHeight), 0, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textView.setLayoutParams(layoutParams);

        // Picks the agreement and privacy urls: traditional Chinese is checked first, then
        // simplified Chinese, and any other language gets the default pages.
        final boolean simplifiedChinese = ScreenUtil.isSimplifiedChinese();
        final boolean traditionalChinese = ScreenUtil.isTraditionalChinese();

        // Offsets are worked out in the same dp units as screenHeight. The button width is the
        // screen width in pixels less 70dp, turned back into dp so it matches those units.
        ItaUIConfig uiConfig = new ItaUIConfig.Builder()
                // state bars
                .setNavColor(theme)
                .setNavText("")
                .setNavTextColor(0xFF080808)
                .setNavReturnImgPath(buttonReturn)
                .setNavReturnBtnWidth(20)
                .setNavReturnBtnHeight(20)
                // logo
                .setLogoHidden(true)
                // number
                .setNumberColor(Color.BLACK)
                .setNumFieldOffsetY(Math.round(0.20833333f * screenHeight))
                .setNumberSize(18)
                // button
                .setLogBtnText(loginActivity.getString(R.string.one_click_login))
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnImgPath(normal)
                .setLogBtnOffsetBottomY(Math.round(0.53571427f * screenHeight))
                .setLogBtnTextSize(smallScreen ? 14 : 16)
                .setLogBtnHeight(40)
                .setLogBtnWidth(ScreenUtil.pxToDp(ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(70)))
                // agreement
                .setAppPrivacyOne(loginActivity.getString(R.string.botMenu_agreement),
                        traditionalChinese ? "http://www.vendor.example/locate/EULA_zhhant.html" : (
                                simplifiedChinese ? "http://www.vendor.example/locate/EULA_zhcn.html" : "http://www.vendor.example/locate/EULA.html"))
                .setAppPrivacyTwo(loginActivity.getString(R.string.botMenu_privacy),
                        traditionalChinese ? "http://www.vendor.example/locate/privacy_zhhant.html" : (
                                simplifiedChinese ? "http://www.vendor.example/locate/privacy_zhcn.html" : "http://www.vendor.example/locate/privacy.html"))
                .setAppPrivacyColor(0xFFBBBBBB, theme)
                .setPrivacyOffsetBottomY(Math.round(0.08928572f * screenHeight))
                .setUncheckedImgPath(unchecked)
                .setCheckedImgPath(checked)
                .setPrivacyState(true)
                .setPrivacyOffsetX(24)
                //slogan
                .setSloganTextColor(0xFFBBBBBB)
                .setSloganOffsetY(Math.round(0.66964287f * screenHeight))
                // custom views
                .addCustomView(textView, false, false, null)
                .build();

        // 获取自定义登录button的宽度
        uiConfig.getShanYanUIConfig().getLogBtnWidth();

        // The config is installed first; showAuthPage then takes two listeners, one for showing
        // the page and one for the login attempt.
        ItaPhoneAuthManager.getInstance().setAuthThemeConfig(uiConfig);

        ItaPhoneAuthManager.getInstance().showAuthPage(true, new ShowAuthPageListener() {
            @Override
            public void getShowAuthStatus(int code, String result) {
                AppLogger.logErrorWithThrowable("loc", "getShowAuthStatus--" + "code:" + code + ",result:" + result, null);
                // Any code other than 1000 counts as a page failure; the reason is "page,"
                // followed by the code and the shortened SDK message.
                if (code != 1000) {
                    String message = OneClickLogin.simplifyErrorMessage(result);
                    Map<String, String> params = new HashMap<>();
                    params.put("HW", "Fail");
                    params.put("HWFailReason", "page," + code + ":" + message);
                    StatService.onEvent(loginActivity, "ONE_CLICK_LOGIN", null, 1, params);
                }
            }
        }, new StartLoginListener() {
            @Override
            public void getStartLoginStatus(int code, String result) {
                AppLogger.logErrorWithThrowable("loc", "getStartLoginStatus--" + "code:" + code + ",result:" + result, null);

                try {
                    if (code == 1000) {
                        // The result is parsed as JSON; optString gives an empty string when there
                        // is no token, and that string is still sent to the server.
                        JSONObject jsonObject = new JSONObject(result);
                        final String token = jsonObject.optString("token");

                        // The account lookup and the server login run on a new thread. Finishing
                        // the activity and showing the dialog are posted back through
                        // TaskRunner.runOnUiThread.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("HW", "Suc");
                                    StatService.onEvent(loginActivity, "ONE_CLICK_LOGIN", null, 1, params);

                                    // lastUserId comes from the stored session only when
                                    // loadAccount leaves info empty; otherwise it stays empty and
                                    // the user is treated as never having logged in.
                                    List<String> info = new ArrayList<>();
                                    String lastUserId = "";
                                    UserSession userSession = LocateApi.getInstance().loadAccount(info);
                                    if (info.size() <= 0) {
                                        lastUserId = userSession.userId;
                                    }

                                    // The one-click token is exchanged for account JSON, which is
                                    // parsed into a new UserSession so the ids can be compared.
                                    final String accountJson = LocateApi.getInstance().loginByHuawei(token);

                                    final UserSession user = new UserSession();
                                    user.loadFromJson(accountJson);
                                    final String userId = user.userId;

                                    // Example: stored "u1" with returned "u1" takes this branch; a
                                    // stored "" takes the next one whatever userId is; stored "u1"
                                    // with returned "u2" shows the switch dialog.
                                    if (!TextUtils.isEmpty(lastUserId) && lastUserId.equals(userId)) {
                                        // 登录的账号和上次登录的一样
                                        AppPreferences.getInstance().putString("KEY_STR_USERID", userId);
                                        // The raw account JSON is cached in ".account", next to
                                        // the user id saved in preferences.
                                        FileUtil.writeStringToCacheFile(accountJson, ".account");

                                        TaskRunner.prepare();
                                        TaskRunner.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The logged-in flag is set on the UI thread just
                                                // before the activity finishes with RESULT_OK.
                                                AppPreferences.getInstance().putBoolean("KEY_BOL_LOGINED", true);
                                                ToastUtil.showToast(loginActivity.getString(R.string.login_login_suc));
                                                loginActivity.setResult(Activity.RESULT_OK);
                                                loginActivity.finish();
                                            }
                                        });
                                    } else if (TextUtils.isEmpty(lastUserId)) {
                                        // 完全没有登录过，直接登录
                                        loginActivity.loginWithAccount(userId, accountJson);
                                    } else { // 上次登录的是别的账号
                                        TaskRunner.prepare();
                                        TaskRunner.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The dialog message includes the phone number from
                                                // the newly returned account, not from the stored
                                                // one.
                                                WarningDialog warningDialog = new WarningDialog(loginActivity, "",
                                                        loginActivity.getString(R.string.login_bounded, user.phoneNumber),
                                                        loginActivity.getString(R.string.warning_cancel),
                                                        loginActivity.getString(R.string.warning_switch));
                                                warningDialog.show();
                                                // The listener is set after show(). Only onCancel
                                                // goes on to loginWithAccount; onOk leaves the
                                                // stored account in place.
                                                warningDialog.listener = new WarningDialog.WarningListener() {
                                                    @Override
                                                    public void onOk() {
                                                        // 不切换
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        loginActivity.loginWithAccount(userId, accountJson);
                                                    }
                                                };
                                            }
                                        });
                                    }
                                } catch (LocException e) {
                                    e.printStackTrace();
                                    Map<String, String> params = new HashMap<>();
                                    params.put("HW", "Fail");
                                    // Server-side login errors use the "tkn," prefix with the
                                    // exception message and no code.
                                    params.put("HWFailReason", "tkn," + e.getMessage());
                                    StatService.onEvent(loginActivity, "ONE_CLICK_LOGIN", null, 1, params);
                                    AppLogger.logErrorWithThrowable("loc", "checkUserNotExist fail--MsgException:" + e.getMessage(), null);
                                }
                            }
                        }.start();
                    } else {
                        // A non-1000 start-login code is reported with the "log," prefix plus the
                        // code and the shortened message.
                        String message = OneClickLogin.simplifyErrorMessage(result);
                        Map<String, String> params = new HashMap<>();
                        params.put("HW", "Fail");
                        params.put("HWFailReason", "log," + code + ":" + message);
                        StatService.onEvent(loginActivity, "ONE_CLICK_LOGIN", null, 1, params);
                    }
                } catch (Exception e) {
                    // Catches failures on the listener thread, such as a result that is not valid
                    // JSON. It does not see exceptions from the spawned thread, which has its own
                    // catch.
                    e.printStackTrace();
                    Map<String, String> params = new HashMap<>();
                    params.put("HW", "Fail");
                    params.put("HWFailReason", "log:" + LocateApi.getInstance().getErrorMessage(e, ""));
                    StatService.onEvent(loginActivity, "ONE_CLICK_LOGIN", null, 1, params);
                    AppLogger.logErrorWithThrowable("loc", "checkUserNotExist fail--Exception", e);
                }
            }
        });
    }
}
