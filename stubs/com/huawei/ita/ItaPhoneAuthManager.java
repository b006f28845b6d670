// Stand-in for the one-click phone sign-in SDK's ItaPhoneAuthManager (the real one asks the mobile operator
// for the SIM's number): the number is the system property locate.phone. With it, the number is fetched,
// the sign-in page reports shown and signing in hands the listener {"token":"phone:<number>"}; without it
// there is no number to fetch and each step fails through its listener as the SDK does on a device without
// a usable SIM. Answers come on the main thread; no call reaches a network.
package com.huawei.ita;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.ita.listener.GetPrePhoneInfoListener;
import com.huawei.ita.listener.PhoneAuthInitListener;
import com.huawei.ita.listener.ShowAuthPageListener;
import com.huawei.ita.listener.StartLoginListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class ItaPhoneAuthManager {
    private static final int INIT_OK = 1022;
    private static final int PRE_OK = 1022;
    private static final int FAIL = 1023;
    private static final int PAGE_OK = 1000;
    private static final int LOGIN_OK = 1000;
    private static final String NO_NUMBER = "getPhoneInfo() failed: no SIM card or mobile data, phone number not available";

    private static final ItaPhoneAuthManager INSTANCE = new ItaPhoneAuthManager();

    /**
     * Stored but never read, so the look set here changes nothing, whereas the SDK draws its
     * sign-in page with it.
     */
    private ItaUIConfig themeConfig;

    private ItaPhoneAuthManager() {
    }

    public static ItaPhoneAuthManager getInstance() {
        return INSTANCE;
    }

    /** The SIM's phone number: the system property locate.phone (read only here); null when not set. */
    private static String phoneNumber() {
        String phone = System.getProperty("locate.phone");
        return TextUtils.isEmpty(phone) ? null : phone;
    }

    public void init(Context context, String appId, boolean debug, final PhoneAuthInitListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.getInitStatus(INIT_OK, "init success");
            }
        });
    }

    public void getPrePhoneInfo(final GetPrePhoneInfoListener listener) {
        final String phone = phoneNumber();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (phone == null) {
                    listener.getPhoneInfoStatus(FAIL, NO_NUMBER);
                } else {
                    listener.getPhoneInfoStatus(PRE_OK, json("number", mask(phone)));
                }
            }
        });
    }

    public void setAuthThemeConfig(ItaUIConfig config) {
        themeConfig = config;
    }

    /** With no page to tap here, a shown page goes straight on to signing in with the number. */
    public void showAuthPage(boolean finishAfterLogin, final ShowAuthPageListener showListener,
                             final StartLoginListener loginListener) {
        final String phone = phoneNumber();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (phone == null) {
                    showListener.getShowAuthStatus(FAIL, NO_NUMBER);
                    return;
                }
                showListener.getShowAuthStatus(PAGE_OK, "page shown");
                loginListener.getStartLoginStatus(LOGIN_OK, json("token", "phone:" + phone));
            }
        });
    }

    private static String mask(String phone) {
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static String json(String key, String value) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
