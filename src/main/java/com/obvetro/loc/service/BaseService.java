/*
 * Runs the app's update work on request: the intent extra loadType lists tasks, where codes 4 and
 * 3 queue a version check on one single-thread executor and code 5 downloads a given version's
 * package while showing progress in a notification. The check posts the current version name and
 * code as JSON and stores a checked flag. It reports through the three action broadcasts declared
 * here: code 3 is skipped while that flag is true and only ever announces an offered update, while
 * code 4 always runs and reports every outcome. After a download, the archive's package name and
 * signatures are compared with the installed app: a match opens the system installer, and anything
 * else renames the file and offers a redownload. Every notification of a download uses id 0x10000,
 * and both retry routes restart this service with loadType 5.
 */
package com.obvetro.loc.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obvetro.loc.R;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.PackageUtils;
import com.obvetro.loc.util.StringUtils;
import com.obvetro.loc.util.UpdateChecker;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BaseService extends Service {
    /**
     * Created in onCreate with a single worker thread, so queued checks run one after another in
     * the order they were submitted.
     */
    private ExecutorService executor;
    /**
     * Each action is prefixed with the full class name, for example
     * com.obvetro.loc.service.BaseService.ACTION_NEED_UPDATE; this broadcast carries the
     * updateVersion, updateUrl, updateContent, updateForce and autoCheck extras.
     */
    public static final String actionNeedUpdate = BaseService.class.getName() + ".ACTION_NEED_UPDATE";
    /**
     * Sent only for manual checks (code 4), with a failReason extra holding either the
     * missing-update-info text or the message of the caught exception.
     */
    public static final String actionCheckUpdateFail = BaseService.class.getName() + ".ACTION_CHECK_UPDATE_FAIL";
    /**
     * Sent only for manual checks whose reply has no update object.
     */
    public static final String actionNoNeedUpdate = BaseService.class.getName() + ".ACTION_NONEED_UPDATE";

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Handles each code in the list independently. Code 4 is queued before 3, so if both arrive
     * the manual check runs first, and when it succeeds it sets the checked flag that makes the
     * queued 3 do nothing. Code 5 runs on the calling thread up to the download call, which then
     * reports through its callbacks. A null intent or list does nothing, and both returns give the
     * superclass's result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            ArrayList<Integer> loadTypes = intent.getIntegerArrayListExtra("loadType");
            if (loadTypes != null) {
                if (loadTypes.contains(4))
                    executor.execute(new CheckUpdateThread(4));
                if (loadTypes.contains(3))
                    executor.execute(new CheckUpdateThread(3));

                if (loadTypes.contains(5)) {
                    final String updateVersion = intent.getStringExtra("updateVersion");
                    final String updateUrl = intent.getStringExtra("updateUrl");
                    // Both extras are required; if either is missing the download is skipped
                    // without notice, though any checks queued above still run.
                    if (TextUtils.isEmpty(updateVersion) || TextUtils.isEmpty(updateUrl))
                        return super.onStartCommand(intent, flags, startId);
                    // Example: updateVersion 2.3.1 gives Loc2.3.1.apk in the app subdirectory from
                    // FileUtil.getExternalFilesSubDir, which is the same path on every retry of
                    // that version.
                    String saveName = "Loc" + updateVersion + ".apk";
                    String saveAt = new File(FileUtil.getExternalFilesSubDir("app"), saveName).getAbsolutePath();
                    final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Notification channels exist from API 26; on older releases
                    // NotificationCompat ignores the update channel id passed to the builder
                    // below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "update";
                        String channelName = "消息推送";
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
                    }
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "update");
                    builder.setSmallIcon(R.mipmap.download);
                    builder.setTicker(getString(R.string.notimana_update_ticker));
                    builder.setContentTitle(getString(R.string.notimana_update_title));
                    builder.setContentText(getString(R.string.notimana_update_content));
                    builder.setNumber(0);
                    // Progress, success and failure all notify with this same id, so each call
                    // replaces the single notification instead of adding another one.
                    int autoNoticeNotificationId = 0x10000;
                    builder.setAutoCancel(true);
                    notificationManager.notify(autoNoticeNotificationId, builder.build());
                    ImageLoader2.getInstance().downloadFile(
                            saveAt,
                            updateUrl,
                            false,
                            new ImageLoader2.DownloadCallback() {
                                @Override
                                public void onProgress(long total, long current) {
                                    // Example: total 2,000,000 and current 500,000 give the
                                    // content info 25.00% and showProgress(0.25).
                                    int progress = Long.valueOf(current).intValue();
                                    int max = Long.valueOf(total).intValue();
                                    builder.setProgress(max, progress, false);
                                    builder.setContentInfo(new DecimalFormat("0.00%").format((1.0 * progress)/max));
                                    int autoNoticeNotificationId = 0x10000;
                                    notificationManager.notify(autoNoticeNotificationId, builder.build());

                                    UpdateChecker.showProgress(current * 1.0f / total);
                                }

                                @Override
                                public void onSuccess2(String savePath) {
                                    PackageManager pm = BaseService.this.getPackageManager();
                                    PackageInfo packageInfo = pm.getPackageArchiveInfo(savePath,
                                            PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
                                    // Stays false when the archive can't be parsed or has no
                                    // application info, so such a file takes the rejection path
                                    // below.
                                    boolean misappropriated = false;
                                    // name is filled only in the rejection path, from the
                                    // archive's own label; packageName stays empty when the
                                    // archive has no application info.
                                    String name = "", packageName = "";
                                    if (packageInfo != null) {
                                        ApplicationInfo appInfo = packageInfo.applicationInfo;
                                        if (appInfo != null) {
                                            packageName = appInfo.packageName;
                                            if (!TextUtils.isEmpty(packageName) && packageName.equals(getPackageName())
                                                    && hasSameSignatures(pm, packageInfo)) {
                                                misappropriated = true;
                                            } else {
                                                // Builds a Resources over the archive through
                                                // reflection, using this app's display metrics and
                                                // configuration, only to read the archive's label
                                                // for the messages below. Any failure is logged and
                                                // leaves name empty, so the package name is shown
                                                // instead.
                                                try {
                                                    Class<?> assetMagCls = Class.forName(AssetManager.class.getName());
                                                    Object assetMag = assetMagCls.newInstance();
                                                    Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", String.class);
                                                    assetMag_addAssetPathMtd.invoke(assetMag, savePath);

                                                    Resources old_res = getResources();
                                                    Class<?> resourcesCls = Class.forName(Resources.class.getName());
                                                    Constructor<?> resourcesCtor = resourcesCls.getConstructor(AssetManager.class,
                                                            (DisplayMetrics.class), (Configuration.class));
                                                    Resources res = (Resources) resourcesCtor.newInstance(assetMag,
                                                            old_res.getDisplayMetrics(), old_res.getConfiguration());
                                                    AppLogger.logError("update", "res:" + res + ",appInfo.labelRes:" + appInfo.labelRes);
                                                    name = (String) res.getText(appInfo.labelRes);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    AppLogger.logErrorWithThrowable("update", "", e);
                                                }
                                            }
                                            AppLogger.logError("update", "name:" + name + ",packageName:" + packageName);
                                        }
                                    }
                                    // Vibrates for one second after every completed download,
                                    // whichever branch follows.
                                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                    vibrator.vibrate(1000);

                                    if (misappropriated) {
                                        Context context = BaseService.this;
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= 24) {
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            String fileProvider = context.getPackageName() + ".fileProvider";
                                            uri = FileProvider.getUriForFile(context, fileProvider, new File(savePath));
                                        } else {
                                            uri = Uri.fromFile(new File(savePath));
                                        }
                                        intent.setDataAndType(uri, "application/vnd.android.package-archive");


                                        // Tapping the notification later opens the same installer
                                        // intent, while startActivity below opens it at once.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(BaseService.this,
                                                0, intent, 0);
                                        builder.setTicker(getString(R.string.notimana_update_clickhint));
                                        builder.setContentText(getString(R.string.notimana_update_clickhint));
                                        builder.setContentIntent(pendingIntent);
                                        int autoNoticeNotificationId = 0x10000;
                                        notificationManager.notify(autoNoticeNotificationId, builder.build());

                                        startActivity(intent);
                                        UpdateChecker.dismissProgress();
                                    } else {
                                        // Moves the rejected archive off saveAt to a name made of
                                        // the current time in milliseconds, in the same directory,
                                        // so a retry for the same version, which computes the same
                                        // saveAt, doesn't find this file there.
                                        File replaceFile = new File(savePath);
                                        replaceFile.renameTo(new File(replaceFile.getParent(),
                                                String.valueOf(System.currentTimeMillis()) + ".apk"));
                                        // Tapping the failure notification restarts this service
                                        // with code 5 and the same URL and version, which repeats
                                        // the whole download; the dialog offers the same retry.
                                        Intent intent = new Intent(BaseService.this, BaseService.class);
                                        ArrayList<Integer> loadTypes = new ArrayList<>();
                                        loadTypes.add(5);
                                        intent.putExtra("loadType", loadTypes);
                                        intent.putExtra("updateUrl", updateUrl);
                                        intent.putExtra("updateVersion", updateVersion);
                                        PendingIntent pendingIntent = PendingIntent.getService(BaseService.this,
                                                0, intent, 0);
                                        builder.setTicker(getString(R.string.notimana_update_fail));
                                        builder.setContentTitle(getString(R.string.notimana_update_fail));
                                        builder.setContentText(getString(R.string.notimana_update_kidnapped, TextUtils.isEmpty(name) ? packageName : name));
                                        builder.setContentIntent(pendingIntent);
                                        int notificationId = 0x10000;
                                        notificationManager.notify(notificationId, builder.build());

                                        UpdateChecker.showRedownloadDialog(
                                                getString(R.string.warning_update_kidnapped, TextUtils.isEmpty(name) ? packageName : name),
                                                updateUrl, updateVersion);
                                    }
                                }

                                @Override
                                public void onFailure2(String msg) {
                                    Intent intent = new Intent(BaseService.this, BaseService.class);
                                    ArrayList<Integer> loadTypes = new ArrayList<>();
                                    loadTypes.add(5);
                                    intent.putExtra("loadType", loadTypes);
                                    intent.putExtra("updateUrl", updateUrl);
                                    intent.putExtra("updateVersion", updateVersion);
                                    PendingIntent pendingIntent = PendingIntent.getService(BaseService.this, 0, intent, 0);
                                    builder.setTicker(getString(R.string.notimana_update_fail));
                                    builder.setContentTitle(getString(R.string.notimana_update_fail));
                                    builder.setContentText(getString(R.string.notimana_update_fail_other, msg));
                                    builder.setContentIntent(pendingIntent);
                                    int notificationId = 0x10000;
                                    notificationManager.notify(notificationId, builder.build());

                                    UpdateChecker.showRedownloadDialog(msg, updateUrl, updateVersion);
                                }
                            });
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null, so this service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true only when both the archive and the installed app carry signatures and the two
     * sets are equal, so order and repeated entries don't matter. Example: installed {A} against
     * archive {A} passes, while an archive with {A, B} or {B} fails. A lookup that can't find the
     * installed package also yields false.
     */
    private boolean hasSameSignatures(PackageManager pm, PackageInfo archiveInfo) {
        if (archiveInfo.signatures == null || archiveInfo.signatures.length == 0) return false;
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && new HashSet<>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Although it is a Thread, it is only passed to executor.execute as a Runnable, so run()
     * executes on the executor's worker thread, and the name set in the constructor labels this
     * object, not that worker.
     */
    final class CheckUpdateThread extends Thread {
        private int loadType;
        
        private CheckUpdateThread(int loadType) {
            setName(this.getClass().getName() + "/" + getName());
            this.loadType = loadType;
        }

        @Override
        public final void run() {
            // For code 3 the whole check is skipped while this flag is true; code 4 ignores it,
            // and any other code does nothing.
            boolean hasCheckedUpdate = AppPreferences.getInstance().getBoolean("KEY_UPDATE_BOL_HASCHECKED");
            AppLogger.logError("update", "hasChecked:" + hasCheckedUpdate);
            if ((loadType == 3 && !hasCheckedUpdate)
                    || (loadType == 4)) {
                LocateApi api = LocateApi.getInstance();
                try {
                    String versionName = PackageUtils.getVersionName();
                    int versionCode = PackageUtils.getVersionCode();
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("versionName", versionName);
                    jsonRequest.put("versionCode", versionCode);
                    String postData = jsonRequest.toString();
                    String checkResult = api.httpRequest(
                            "https://api.service.example/api/client-versions/checkUpdate",
                            postData,
                            "utf-8",
                            "");
                    AppLogger.logError("update", postData + ", result:" + checkResult);
                    // If checkResult or the JSON parsing throws, control jumps to the catch before
                    // the checked flag is stored, so a later automatic check tries again.
                    LocateApi.checkResult(checkResult);
                    JSONObject jsonObject = new JSONObject(checkResult);
                    JSONObject jsonUpdate = jsonObject.optJSONObject("update");
                    // The flag is stored as soon as the reply parses, even when no update is
                    // offered.
                    AppPreferences.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", true);
                    if (jsonUpdate == null) {
                        if (loadType == 4) {
                            Intent intent = new Intent(actionNoNeedUpdate);
                            MyApplication.getInstance().sendBroadcast(intent);
                        }
                        return;
                    }

                    String newVersion = StringUtils.getJsonString(jsonUpdate, "clientVersion");
                    String downloadUrl = StringUtils.getJsonString(jsonUpdate, "clientUrl");
                    String remark = StringUtils.getJsonString(jsonUpdate, "notes");
                    remark = TextUtils.isEmpty(remark)
                            ? MyApplication.getInstance().getString(R.string.warning_default_update_detail)
                            : remark;
                    // force is 1 when clientCoerce is true and 0 otherwise; needRemind is 1 when
                    // remind is true and 2 otherwise. A missing key counts as false.
                    boolean coerce = jsonUpdate.optBoolean("clientCoerce", false);
                    int force = coerce ? 1 : 0;
                    boolean remind = jsonUpdate.optBoolean("remind",false);
                    int need_remind = remind ? 1 : 2;
                    // Both version and URL are needed. Without them the offer counts as missing,
                    // and only a manual check reports that, through the fail broadcast below.
                    if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(downloadUrl)) {
                        String notHintVersion = AppPreferences.getInstance().getString("KEY_UPDATE_STR_NOT_HINT");
                        AppLogger.logError("update", "notHintVersion:" + notHintVersion + ",clientVersion:" + newVersion + ",type:" + loadType);
						//自动检测更新
                        if (loadType == 3 && (!notHintVersion.equals(newVersion) || force == 1)) {
                            // An automatic check gets here only when the offered version differs
                            // from the stored not-hint version or the update is forced. For
                            // example, not-hint 2.3.1 and offered 2.3.1 without force sends
                            // nothing. The offer is also saved to preferences, and the ordered
                            // broadcast reaches receivers one at a time by priority, any of which
                            // can stop it.
                            AppLogger.logError("update", "sendOrderedBroadcast");
                            AppPreferences.getInstance().putString("updateVersion", newVersion);
                            AppPreferences.getInstance().putString("updateUrl", downloadUrl);
                            AppPreferences.getInstance().putString("updateContent", remark);
                            AppPreferences.getInstance().putInt("updateForce", force);
                            AppPreferences.getInstance().putInt("needRemind", need_remind);
                            Intent intent = new Intent(actionNeedUpdate);
                            intent.putExtra("updateVersion", newVersion);
                            intent.putExtra("updateUrl", downloadUrl);
                            intent.putExtra("updateContent", remark);
                            intent.putExtra("updateForce", force);
                            intent.putExtra("autoCheck", true);
                            MyApplication.getInstance().sendOrderedBroadcast(intent, null);
                        } else if (loadType == 4) {
                            //手动检测更新
                            AppPreferences.getInstance().putInt("needRemind", 1);
                            // A manual check clears the not-hint version, so a later automatic
                            // check offers this version again, and it sends a plain broadcast with
                            // autoCheck false. Unlike the automatic path, it doesn't store the
                            // offer's URL, content or force.
                            AppPreferences.getInstance().putString("KEY_UPDATE_STR_NOT_HINT","");
                            Intent intent = new Intent(actionNeedUpdate);
                            intent.putExtra("updateVersion", newVersion);
                            intent.putExtra("updateUrl", downloadUrl);
                            intent.putExtra("updateContent", remark);
                            intent.putExtra("updateForce", force);
                            intent.putExtra("autoCheck", false);
                            MyApplication.getInstance().sendBroadcast(intent);
                        }
                        return;
                    }
                    if (loadType == 4) {
                        Intent intent = new Intent(actionCheckUpdateFail);
                        intent.putExtra("failReason",
                                MyApplication.getInstance().getString(R.string.if_no_updateinfo));
                        MyApplication.getInstance().sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    // Every failure of the check ends here. A manual check reports it with the
                    // text from LocateApi.getErrorMessage; an automatic one only prints the trace.
                    e.printStackTrace();
                    if (loadType == 4) {
                        Intent intent = new Intent(actionCheckUpdateFail);
                        String msg = LocateApi.getErrorMessage(e, null);
                        intent.putExtra("failReason", msg);
                        MyApplication.getInstance().sendBroadcast(intent);
                    }
                }
            }
        }
    }
}
