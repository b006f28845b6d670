/*
 * MiPushReceiver handles Xiaomi push SDK callbacks, and a tapped notification starts
 * LauncherActivity. Command and registration results are matched by command name; on result code 0
 * the command's arguments are copied into fields on this receiver, then one log line is written.
 * Messages that arrive or pass through are only logged.
 */
package com.obvetro.loc.receiver;

import android.content.Context;
import android.content.Intent;

import com.obvetro.loc.ui.LauncherActivity;
import com.obvetro.loc.util.AppLogger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushReceiver extends PushMessageReceiver {

    /**
     * Each field holds the argument from the latest successful command of its kind handled by this
     * receiver object, and these fields are only used to build log text here.
     */
    private String mRegId;
    private String topic;
    private String mAlias;
    private String account;
    private String acceptStart;
    private String acceptEnd;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        AppLogger.logError("push", "onReceivePassThroughMessage is called. " + message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        AppLogger.logError("push", "onNotificationMessageClicked is called. " + message.toString());
        // Opens the launcher when a notification is tapped; FLAG_ACTIVITY_NEW_TASK lets a context
        // that is not an Activity start it.
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        AppLogger.logError("push", "onNotificationMessageArrived is called. " + message.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        AppLogger.logError("push", "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null list, or one too short, leaves cmdArg1 or cmdArg2 null, which then prints as
        // "null" in the log.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log;
        if ("register".equals(command)) {
            // Result code 0 is taken as success; any other code gives a fixed fail message and
            // leaves the fields as they were.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                log = "register_success: " + mRegId;
            } else {
                log = "register_fail";
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                log = "set_alias_success: " + mAlias;
            } else {
                log = "set_alias_fail";
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                log = "unset_alias_success: " + mAlias;
            } else {
                log = "unset_alias_fail";
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                account = cmdArg1;
                log = "set_account_success: " + account;
            } else {
                log = "set_account_fail";
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                account = cmdArg1;
                log = "unset_account_success: " + account;
            } else {
                log = "unset_account_fail";
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                topic = cmdArg1;
                log = "subscribe_topic_success: " + topic;
            } else {
                log = "subscribe_topic_fail";
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                topic = cmdArg1;
                log = "unsubscribe_topic_success: " + topic;
            } else {
                log = "unsubscribe_topic_fail";
            }
        } else if ("accept-time".equals(command)) {
            // accept-time is the only command that reads two arguments, the start and end of the
            // accept window, which are logged as "start,end".
            if (message.getResultCode() == 0L) {
                acceptStart = cmdArg1;
                acceptEnd = cmdArg2;
                log = "set_accept_time_success: " + acceptStart + "," + acceptEnd;
            } else {
                log = "set_accept_time_fail";
            }
        } else {
            // Any command not listed above logs the SDK's reason text instead.
            log = message.getReason();
        }
        AppLogger.logError("push", "onCommandResult is called. " + log);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        AppLogger.logError("push", "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String log;
        // Repeats the register branch of onCommandResult and writes the same mRegId field, so
        // whichever callback runs last decides its value.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg;
                log = "register_success: " + mRegId;
            } else {
                log = "register_fail";
            }
        } else {
            log = message.getReason();
        }
        AppLogger.logError("push", "onReceiveRegisterResult is called. " + log);
    }

}
