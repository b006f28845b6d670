/*
 * VivoPushReceiver takes vivo push SDK callbacks: it logs the registration id at error level under
 * the push tag and does nothing when a notification is clicked.
 */
package com.obvetro.loc.receiver;

import android.content.Context;

import com.obvetro.loc.util.AppLogger;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {

    /**
     * Left empty, so tapping a notification runs no code in this receiver.
     */
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
    }

    @Override
    public void onReceiveRegId(Context context, String s) {
        AppLogger.logError("push", "vivo--onReceiveRegId--regId: " + s);
    }

}
