/*
 * Sets up process-wide services when the app starts: analytics, an SDK entry point, the logger and
 * the crash handler. It then registers a vendor push client that matches the device, only in the
 * main process and only when push is enabled. The constructor stores the instance in a static
 * field so getInstance can be called from anywhere after the app object exists.
 */
package com.obvetro.loc.ui;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.baidu.mobstat.StatService;
import com.bun.miitmdid.core.JLibrary;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.CrashHandler;
import com.obvetro.loc.util.ScreenUtil;
import com.meizu.cloud.pushsdk.PushManager;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public MyApplication() {
        // Set in the constructor so the instance is available even before onCreate runs.
        instance = this;
    }

    @Override
    public void onCreate() {
        //设置debug模式开关
        StatService.setDebugOn(false);

        StatService.setAppKey("YOUR_BAIDU_STAT_APP_KEY");

        StatService.setStartType(true);
        StatService.autoTrace(this);

        super.onCreate();

        // A failure here is printed and ignored, so startup goes on without this SDK.
        try {
            JLibrary.InitEntry(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger logger = AppLogger.getInstance();
        logger.open();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // 仅在主进程中注册推送
        boolean isMainProcess = false;
        List<ActivityManager.RunningAppProcessInfo> processInfoList = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                isMainProcess = true;
                break;
            }
        }
        // Each vendor check is a separate if, so every check that matches the device registers its
        // push client.
        if (isMainProcess && ScreenUtil.pushEnabled) {
            if (ScreenUtil.isXiaomi()) {
                MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
            }
            if (ScreenUtil.isMeizu()) {
                try {

                    // The push id is logged before and after registration so the two values can be
                    // compared in the log.
                    AppLogger.logError("push", "before MeizuPush: " + PushManager.getPushId(this));
                    PushManager.register(this, "YOUR_MEIZU_PUSH_APP_ID", "YOUR_MEIZU_PUSH_APP_KEY");
                    AppLogger.logError("push", "after MeizuPush register: " + PushManager.getPushId(this));
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.logErrorWithThrowable("push", "MeizuPush register fail", e);
                }
            }
            if (ScreenUtil.isVivo()) {
                try {
                    AppLogger.logError("push", "vivo--before initialize:" + PushClient.getInstance(getApplicationContext()).getRegId());
                    // The vivo client is initialized before turnOnPush is called; the listener
                    // logs the returned state code together with the current registration id.
                    PushClient.getInstance(getApplicationContext()).initialize();
                    AppLogger.logError("push", "vivo--before turnOnPush");
                    PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                        @Override
                        public void onStateChanged(int i) {
                            AppLogger.logError("push", "vivo--state:" + i + "," + PushClient.getInstance(getApplicationContext()).getRegId());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.logErrorWithThrowable("push", "vivo--", e);
                }
            }
        }
    }

    @Override
    public void onTerminate() {
        // The logger is closed before super.onTerminate, and IMService is stopped after it.
        AppLogger.getInstance().close();
        super.onTerminate();

        Intent i = new Intent(this, IMService.class);
        this.stopService(i);
    }

}
