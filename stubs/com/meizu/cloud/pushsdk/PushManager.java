// Stand-in for the Meizu push SDK's PushManager: push can't be had here, so nothing registers (there is no
// push id) and no call reaches a network.
package com.meizu.cloud.pushsdk;

import android.content.Context;

public final class PushManager {
    private PushManager() {
    }

    public static String getPushId(Context context) {
        return null;
    }

    public static void register(Context context, String appId, String appKey) {
    }

    public static void checkPush(Context context, String appId, String appKey, String pushId) {
    }

    public static void switchPush(Context context, String appId, String appKey, String pushId, int type, boolean on) {
    }
}
