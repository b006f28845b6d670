// Stand-in for the vivo push SDK's PushClient: push can't be had here, so nothing registers (there is no reg
// id), turning push on gets no answer, and no call reaches a network.
package com.vivo.push;

import android.content.Context;

public final class PushClient {
    private static PushClient instance;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    public String getRegId() {
        return null;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
    }
}
