// Stand-in for the HeyTap (OPPO) push SDK's HeytapPushManager: push can't be had here, so registering does
// nothing (the callback gets no answer) and no call reaches a network.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public final class HeytapPushManager {
    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    }

    public static void requestNotificationPermission() {
    }
}
