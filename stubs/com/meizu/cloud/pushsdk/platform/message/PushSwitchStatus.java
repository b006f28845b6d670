// Stand-in for the Meizu push SDK's PushSwitchStatus: whether notification messages are switched on.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
    private boolean switchNotificationMessage;

    public boolean isSwitchNotificationMessage() {
        // Never set here, so always false, whereas the SDK fills it from the push service.
        return switchNotificationMessage;
    }
}
