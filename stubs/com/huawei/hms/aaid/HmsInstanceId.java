// Stand-in for Huawei HMS's HmsInstanceId: push can't be had here, so there is no push token (getToken gives
// null, as the SDK does when the token is to come later) and no call reaches a network.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public final class HmsInstanceId {
    private static HmsInstanceId instance;

    private HmsInstanceId() {
    }

    public static synchronized HmsInstanceId getInstance(Context context) {
        if (instance == null) {
            instance = new HmsInstanceId();
        }
        return instance;
    }

    public String getToken(String appId, String scope) throws ApiException {
        return null;
    }
}
