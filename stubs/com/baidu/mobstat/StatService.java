// Stand-in for Baidu Mobile Statistics' StatService: the analytics service can't be had here, so every call
// does nothing and reaches no network.
package com.baidu.mobstat;

import android.content.Context;

import java.util.Map;

public final class StatService {
    private StatService() {
    }

    public static void setDebugOn(boolean debug) {
    }

    public static void setAppKey(String appKey) {
    }

    public static void setStartType(boolean auto) {
    }

    public static void autoTrace(Context context) {
    }

    public static void setOaid(Context context, String oaid) {
    }

    public static void onEvent(Context context, String eventId, String label, int acc, Map<String, String> attributes) {
    }

    public static void recordException(Context context, Throwable throwable) {
    }
}
