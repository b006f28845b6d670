/*
 * Installs itself as the process-wide handler for uncaught exceptions. When a crash arrives and a
 * context is set, it reports the throwable to StatService and AppLogger and builds a text report
 * of app and device details plus the stack trace. It then writes that report to a timestamped file
 * on a new thread and kills the process. init must run before a crash for the context to be set;
 * otherwise the previously installed handler receives the exception.
 */
package com.obvetro.loc.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.baidu.mobstat.StatService;
import com.obvetro.loc.ui.MyApplication;

import java.io.File;
import java.io.FileOutputStream;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public Context context; // 程序的Context对象
    public Thread.UncaughtExceptionHandler defaultHandler; // 默认异常处理器

    private static CrashHandler sInstance;

    public static CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    /**
     * Becomes the process's default handler and keeps the previous one for the cases it does not
     * handle itself.
     */
    public final void init(Context context) {
        this.context = context;
        // The earlier handler is kept so that crashes it does not take over can still reach it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public final void uncaughtException(Thread t, final Throwable ex) {
        boolean handled = false;
        // Without a context (init not called) or with a null throwable, handled stays false and
        // the call falls through to the earlier handler.
        if (ex != null && context != null) {
            StatService.recordException(context, ex); //百度保存日志

            final String report = buildReport(ex);

            //保存日志
            AppLogger.logErrorWithThrowable(AppLogger.location2, "", ex);

            // The report is saved on a new thread, which then kills the process. Because handled
            // is set, the earlier handler is never invoked for this crash.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    saveCrashLog(report);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    Looper.loop();
                }
            }.start();

            handled = true;

        }

        if (!handled && defaultHandler != null) {
            defaultHandler.uncaughtException(t, ex); // 如果我们自己没有处理掉，则交给系统来处理
        }
    }

    /**
     * 保存错误日志
     */
    public static File saveCrashLog(String s) {
        // The file name is "crash-" plus the current epoch milliseconds plus ".txt", so two
        // crashes in the same millisecond share a name.
        String time = System.currentTimeMillis() + ""; // 以时间戳命名
        String fileName = "crash-" + time + ".txt";
        String status = Environment.getExternalStorageState();
        boolean statusOk = status.equals(Environment.MEDIA_MOUNTED); // 检查存储卡可用性

        // Writes only when external storage reports MEDIA_MOUNTED. Otherwise, and on any exception
        // during the write, it returns null.
        if (statusOk) {
            //noinspection UnusedAssignment
            File filePath = null;
            try {
                filePath = new File(MyApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() + File.separator + "crash"); // 存放路径
                if (!filePath.exists()) {
                    // mkdir creates only the "crash" folder itself, inside the app's external
                    // files directory.
                    filePath.mkdir();
                }

                File file = new File(filePath, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                // The text is encoded with the platform default charset.
                fos.write(s.toString().getBytes());
                fos.close();
                return file;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    public final String buildReport(Throwable ex) {
        PackageInfo packageInfo = getPackageInfoSafe(context);
        StringBuffer sb = new StringBuffer();
        // Report lines, in order: app label, version name with the code in parentheses, Android
        // release with the device model, and the exception message. Then comes one line per stack
        // frame of this throwable only; its causes are not included.
        sb.append("程序名称: " + packageInfo.applicationInfo.nonLocalizedLabel + "\n");
        sb.append("程序版本: " + packageInfo.versionName + "(" + packageInfo.versionCode + ")" + "\n");
        sb.append("安卓版本: " + Build.VERSION.RELEASE + "(" + Build.MODEL + ")" + "\n");
        sb.append("错误信息: " + ex.getMessage() + "\n");
        StackTraceElement[] list = ex.getStackTrace();
        for (int i = 0; i < list.length; i++) {
            sb.append(list[i].toString() + "\n");
        }
        return sb.toString();
    }

    private static PackageInfo getPackageInfoSafe(Context context) {
        PackageInfo packageInfo = null;
        try {
            PackageManager manager = context.getPackageManager();
            packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        // Never returns null: a failed lookup yields an empty PackageInfo.
        return packageInfo == null ? new PackageInfo() : packageInfo;
    }
}
