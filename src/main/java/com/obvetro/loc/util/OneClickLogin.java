/*
 * Starts one-click phone login through ItaPhoneAuthManager. initAuth reports a "Total" event and
 * initialises the SDK. On code 1022, when READ_PHONE_STATE is granted and loginStarted is clear,
 * it sets loginStarted and calls requestPhoneInfo. requestPhoneInfo sets preLoginDone on 1022,
 * retries once after a second on 1023, and clears loginStarted on 1014 so that a later initAuth
 * can start it again. Every non-1022 callback result and every exception thrown by the SDK calls
 * is reported to StatService, with a stage prefix and a message shortened by simplifyErrorMessage.
 */
package com.obvetro.loc.util;

import android.Manifest;
import android.content.Context;

import com.baidu.mobstat.StatService;
import com.huawei.ita.ItaPhoneAuthManager;
import com.huawei.ita.listener.GetPrePhoneInfoListener;
import com.huawei.ita.listener.PhoneAuthInitListener;
import com.obvetro.loc.ui.MyApplication;

import java.util.HashMap;
import java.util.Map;

// 一键登录

public final class OneClickLogin {
    // 要避免登录流程重复运行，但在app完全退出的情况下，要能够重新运行登录流程
    // 这个带static关键字，所以可以
    public static boolean loginStarted;
    public static boolean loginEnabled;
    /**
     * Set when pre-login phone info comes back with 1022; nothing shown here resets it.
     */
    public static boolean preLoginDone;

    /**
     * Allows one retry per instance for code 1023. Example: the first 1023 drops the count from 1
     * to 0 and retries; a second 1023 is only reported.
     */
    private int retryCount = 1;

    public final void initAuth() {
        final Context context = MyApplication.getInstance();

        try {
            Map<String, String> params = new HashMap<>();
            params.put("HW", "Total");
            StatService.onEvent(context, "ONE_CLICK_LOGIN", null, 1, params);

            ItaPhoneAuthManager.getInstance().init(context, "YOUR_APP_ID", false, new PhoneAuthInitListener() {
                @Override
                public void getInitStatus(int code, String result) {
                    AppLogger.logErrorWithThrowable("loc", "getInitStatus--code:" + code + ",result:" + result, null);

                    // A missing permission or a login already started leaves the success
                    // unreported and starts nothing.
                    if (code == 1022) {
                        if (CommonUtils.hasPermissions(MyApplication.getInstance(),
                                new String[]{Manifest.permission.READ_PHONE_STATE}) && !loginStarted) {
                            loginStarted = true;
                            requestPhoneInfo();
                        }
                    } else {
                        String message = simplifyErrorMessage(result);
                        Map<String, String> params2 = new HashMap<>();
                        params2.put("HW", "Fail");
                        params2.put("HWFailReason", "init," + code + ":" + message);
                        StatService.onEvent(context, "ONE_CLICK_LOGIN", null, 1, params2);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are turned into text by LocateApi.getErrorMessage and reported with the
            // "initCrash:" prefix.
            String message = LocateApi.getInstance().getErrorMessage(e, null);
            Map<String, String> params = new HashMap<>();
            params.put("HW", "Fail");
            params.put("HWFailReason", "initCrash:" + message);
            StatService.onEvent(context, "ONE_CLICK_LOGIN", null, 1, params);
        }
    }

    public final void requestPhoneInfo() {
        final Context context = MyApplication.getInstance();

        try {
            ItaPhoneAuthManager.getInstance().getPrePhoneInfo(new GetPrePhoneInfoListener() {
                @Override
                public void getPhoneInfoStatus(int code, String result) {
                    AppLogger.logErrorWithThrowable("loc", "getPhoneInfoStatus--code:" + code + ",result:" + result +
                            ",count:" + retryCount + "," + Thread.currentThread(), null);

                    if (code == 1022) {
                        preLoginDone = true;
                    } else {
                        String message = simplifyErrorMessage(result);
                        Map<String, String> params = new HashMap<>();
                        params.put("HW", "Fail");
                        params.put("HWFailReason", "pre," + code + ":" + message);
                        StatService.onEvent(context, "ONE_CLICK_LOGIN", null, 1, params);

                        // The failure is reported before the retry, so a 1023 that later succeeds
                        // still leaves one "pre," failure event.
                        if (code == 1023 && retryCount > 0) {
                            retryCount--;
                            // Waits 1000ms on a new thread and then calls requestPhoneInfo again
                            // with the same listener logic; an interrupt is only printed, and the
                            // retry then runs at once.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    requestPhoneInfo();
                                }
                            }.start();
                        } else if (code == 1014) {
                            // Clearing the flag lets the next initAuth success start the flow
                            // again.
                            loginStarted = false;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            String message = LocateApi.getInstance().getErrorMessage(e, null);
            Map<String, String> params = new HashMap<>();
            params.put("HW", "Fail");
            params.put("HWFailReason", "preCrash:" + message);
            StatService.onEvent(context, "ONE_CLICK_LOGIN", null, 1, params);
        }
    }

    /**
     * Swaps long SDK error texts it knows for short labels, matched by prefix, so the variable
     * tails are not compared. The first match wins, and input that matches nothing comes back
     * unchanged. message must be non-null, since startsWith is called on it directly.
     */
    static String simplifyErrorMessage(String message) {
        // This case alone also checks a suffix, because the part in the middle varies.
        if (message.startsWith("getOperatorInfo()javax.net.ssl.SSLHandshakeException: SSL handshake aborted: ssl=0x") &&
                message.endsWith(": I/O error during system call\uff0c Connection reset by peer")) {
            message = "SSLHandshakeException";
        } else if (message.startsWith("getOperatorInfo()java.net.ConnectException: Failed to connect to flash.253.com")) {
            message = "ConnectException";
        } else if (message.startsWith("code=1msg=\u9009\u62e9\u6d41\u91cf\u901a\u9053\u5931\u8d25status=102001response=nullseq=")) {
            message = "\u9009\u62e9\u6d41\u91cf\u901a\u9053\u5931\u8d25";
        } else if (message.startsWith("requestPreLogin(){\u201dresult\u201d:80800\uff0c\u201dmsg\u201d:\u201dWIFI\u5207\u6362\u8d85\u65f6\u201d\uff0c\u201dreqId\u201d:\u201d")) {
            message = "WIFI\u5207\u6362\u8d85\u65f6";
        } else if (message.startsWith("requestPreLogin(){\u201dresult\u201d:80006\uff0c\u201dmsg\u201d:\u201d\u57df\u540d\u89e3\u6790\u5f02\u5e38-presdk-Unable to resolve host \\\u201did6.me\\\u201d: No address associated with hostname\u201d\uff0c\u201dreqId\u201d:\u201d")) {
            message = "\u57df\u540d\u89e3\u6790\u5f02\u5e38";
        } else if (message.startsWith("code=1msg=\u516c\u7f51IP\u65e0\u6548status=1101response=nullseq=")) {
            message = "\u516c\u7f51IP\u65e0\u6548";
        } else if (message.startsWith("requestPreLogin(){\u201dmsg\u201d:\u201doperator-error\u201d\uff0c\u201ddata\u201d:\u201d")) {
            message = "operator-error";
        } else if (message.startsWith("requestPreLogin(){\u201dresult\u201d:80007\uff0c\u201dmsg\u201d:\u201dIO\u5f02\u5e38-presdk-Failed to connect to")) {
            message = "IO\u5f02\u5e38";
        } else if (message.startsWith("getPhoneInfo(){\u201dresultCode\u201d:\u201d105002\u201d\uff0c\u201ddesc\u201d:\u201d\u83b7\u53d6\u79fb\u52a8\u624b\u673a\u53f7\u7801\u5931\u8d25")) {
            message = "\u83b7\u53d6\u79fb\u52a8\u624b\u673a\u53f7\u7801\u5931\u8d25";
        }
        return message;
    }
}
