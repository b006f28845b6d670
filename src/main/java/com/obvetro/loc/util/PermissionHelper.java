/*
 * Runs runtime permission requests for an activity and routes the outcome to per-request
 * callbacks. requestPermissions reports success at once, asks the system directly, or first shows
 * a WarningDialog built from the tips for permissions still missing. Before each system request it
 * records the callbacks, the activity and the permission list under the request code in four
 * static tables. onRequestPermissionsResult and checkPendingPermissions look these entries up by
 * code and activity, post the chosen callback to the main looper, and clear them.
 */
package com.obvetro.loc.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.obvetro.loc.R;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.widget.WarningDialog;

import java.util.Hashtable;
import java.util.Map;

public final class PermissionHelper {
    /**
     * The four tables share the request code as key; Hashtable rejects null values, which is why
     * each callback is stored only when it is non-null.
     */
    private static Map<Integer, Runnable> successCallbacks = new Hashtable<>();
    private static Map<Integer, Runnable> failCallbacks = new Hashtable<>();
    private static Map<Integer, Activity> pendingActivities = new Hashtable<>();
    private static Map<Integer, String[]> pendingPermissions = new Hashtable<>();

    public static void requestPermissions(final Activity activity, final int requestCode, final String[] tips, final String[] permissions, final Runnable onGranted, final Runnable onDenied){
        // 已经有权限，直接回调
        if (CommonUtils.hasPermissions(activity, permissions) == true){
            // Posting to the main looper keeps the callback on the UI thread and asynchronous,
            // even on this fast path.
            new Handler(Looper.getMainLooper()).post(onGranted);
            return;
        }

        // 未获得权限时，弹出提示dialog
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 收集未处理的权限请求
                String tip = "";
                if (tips != null && permissions != null) {
                    // Only the first min(permissions, tips) pairs are read, and a tip belongs to
                    // the permission at the same index; e.g. with three permissions and two tips,
                    // the third permission gets no tip.
                    for (int i = 0; i < Math.min(permissions.length, tips.length); i++) {
                        // 跳过空的或重复的提示
                        if (TextUtils.isEmpty(tips[i]) == true || tip.contains(tips[i]) == true) {
                            continue;
                        }

                        // Each permission is checked on its own, so the tips for permissions that
                        // are already granted are left out of the dialog.
                        if(CommonUtils.hasPermissions(activity, new String[]{permissions[i]}) == false){
                            tip += tip == "" ? "" : "<br>";
                            tip += tips[i];
                        }
                    }
                }

                // The tip is empty when the tips are absent, empty or duplicated, or when all of
                // them belong to permissions already granted; the system dialog is then requested
                // without an explanation.
                if (TextUtils.isEmpty(tip) == true) {
                    synchronized ("SYN_PERMIT") {
                        if (onGranted != null){
                            // The entries are registered before ActivityCompat.requestPermissions
                            // so that onRequestPermissionsResult finds them for this code. A later
                            // request with the same code overwrites the stored activity and
                            // permissions.
                            successCallbacks.put(requestCode, onGranted);
                        }
                        if (onDenied != null){
                            failCallbacks.put(requestCode, onDenied);
                        }
                        pendingActivities.put(requestCode, activity);
                        pendingPermissions.put(requestCode, permissions);
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                } else {
                    // 显示权限申请TIP
                    WarningDialog dialog = new WarningDialog(activity, "", tip, activity.getString(R.string.warning_open), activity.getString(R.string.warning_cancel));
                    // Centring depends on how many tips were passed in, not on how many ended up
                    // in the message.
                    dialog.setMessageCentered(tips.length == 1 ? true : false);
                    dialog.show();
                    dialog.setCloseVisible(false);
                    dialog.listener = new WarningDialog.WarningListener() {
                        @Override
                        public void onOk() {
                            synchronized ("SYN_PERMIT") {
                                if (onGranted != null){
                                    successCallbacks.put(requestCode, onGranted);
                                }
                                if (onDenied != null){
                                    failCallbacks.put(requestCode, onDenied);
                                }
                                pendingActivities.put(requestCode, activity);
                                pendingPermissions.put(requestCode, permissions);
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling the explanation never reaches the system request, so
                            // nothing is registered and onDenied is posted directly.
                            if (onDenied != null) {
                                new Handler(Looper.getMainLooper()).post(onDenied);
                            }
                        }
                    };
                }
            }
        });
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions) {
        // 判断是否是请求发起的地方，否则权限处理可能有问题
        if (pendingActivities.containsKey(requestCode) == false || pendingActivities.get(requestCode) != activity) {
            return;
        }

        // 判断是否请求失败，引导用户开启权限
        if (CommonUtils.hasPermissions(activity, permissions) == false) {
            // On refusal the app settings screen is opened with the request code and the entries
            // are kept, so checkPendingPermissions can later choose between the success and fail
            // callbacks. onDenied is not run here.
            UiUtils.openAppDetailSettings(activity, MyApplication.getInstance().getPackageName(),
                    MyApplication.getInstance().getString(R.string.app_name), requestCode);

            return;
        }

        // 权限请求处理完成，发送信号
        if (successCallbacks.containsKey(requestCode)) {
            new Handler(Looper.getMainLooper()).post(successCallbacks.get(requestCode));
        }

        if (successCallbacks.containsKey(requestCode)) {
            successCallbacks.remove(requestCode);
        }

        if (failCallbacks.containsKey(requestCode)) {
            failCallbacks.remove(requestCode);
        }

        if(pendingActivities.containsKey(requestCode) == true){
            pendingActivities.remove(requestCode);
        }

        if(pendingPermissions.containsKey(requestCode) == true){
            pendingPermissions.remove(requestCode);
        }
    }

    public static void checkPendingPermissions(Activity activity, int requestCode){
        if (pendingActivities.containsKey(requestCode) == false || pendingActivities.get(requestCode) != activity) {
            return;
        }

        // 查看权限请求是否通过
        if(CommonUtils.hasPermissions(pendingActivities.get(requestCode), pendingPermissions.get(requestCode)) == true){
            if(successCallbacks.containsKey(requestCode)){
                new Handler(Looper.getMainLooper()).post(successCallbacks.get(requestCode));
            }
        }else{
            if(failCallbacks.containsKey(requestCode)){
                new Handler(Looper.getMainLooper()).post(failCallbacks.get(requestCode));
            }
        }

        // 权限请求处理完成，不管失败或成功，移除回调
        if(successCallbacks.containsKey(requestCode)){
            successCallbacks.remove(requestCode);
        }

        if(failCallbacks.containsKey(requestCode)){
            failCallbacks.remove(requestCode);
        }

        if(pendingActivities.containsKey(requestCode) == true){
            pendingActivities.remove(requestCode);
        }

        if(pendingPermissions.containsKey(requestCode) == true){
            pendingPermissions.remove(requestCode);
        }
    }
}
