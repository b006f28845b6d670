// Stand-in for the Xiaomi push SDK's MiPushClient: push can't be had here, so registering does nothing and
// reaches no network.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {
    private MiPushClient() {
    }

    /**
     * No register result ever follows, unlike the SDK, which reports it to the
     * PushMessageReceiver.
     */
    public static void registerPush(Context context, String appId, String appKey) {
    }
}
