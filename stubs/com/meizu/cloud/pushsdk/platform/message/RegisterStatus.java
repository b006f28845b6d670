// Stand-in for the Meizu push SDK's RegisterStatus: the result of registering, with the push id.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private String pushId;

    public String getPushId() {
        // Never set here, so always null, whereas the SDK fills it on registering.
        return pushId;
    }
}
