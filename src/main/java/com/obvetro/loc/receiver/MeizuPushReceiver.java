/*
 * MeizuPushReceiver takes callbacks from the Meizu push SDK and logs each one at error level under
 * the push tag. On registration it passes the new push id to PushManager.checkPush. A push status
 * report with notification messages switched off makes it ask PushManager.switchPush to turn them
 * on again. The remaining callbacks only log.
 */
package com.obvetro.loc.receiver;

import android.content.Context;

import com.obvetro.loc.util.AppLogger;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MeizuPushReceiver extends MzPushMessageReceiver {
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        // 魅族PUSH初始化检测
        String pushId = registerStatus.getPushId();
        // The push id from this registration result goes with the app id and key literals into the
        // check call, and the result object is logged afterwards.
        PushManager.checkPush(context, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY", pushId);
        AppLogger.logError("push", "onRegisterStatus--" + registerStatus.toString());
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        // 魅族PUSH解除绑定完成
        AppLogger.logError("push", "onUnRegisterStatus--" + unRegisterStatus.toString());
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        // 检查通知栏和透传消息开关状态回调
        AppLogger.logError("push", "onPushStatus--" + pushSwitchStatus.toString());
        if (!pushSwitchStatus.isSwitchNotificationMessage()) {
            // The push id is read fresh from PushManager, since this receiver keeps no fields.
            // Every status callback that reports the switch off sends this request again.
            PushManager.switchPush(context, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY", PushManager.getPushId(context), 0, true);
        }
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        // 设置标签回调
        AppLogger.logError("push", "onSubTagsStatus--" + subTagsStatus.toString());
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        // 设置别名回调
        AppLogger.logError("push", "onSubAliasStatus--" + subAliasStatus.toString());
    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        // 通知栏点击回调
        AppLogger.logError("push", "onNotificationClicked--" + mzPushMessage.toString());
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        // 通知栏消息送达回调
        AppLogger.logError("push", "onNotificationArrived--" + mzPushMessage.toString());
    }
}
