/*
 * Static Android helpers that choose between newer and older framework calls by SDK level. They
 * cover clipboard copy, opening an app's system details page, app-op name strings, HTML parsing,
 * drawable, color and background access, and checks on whether a fragment or activity can still be
 * used. Resources and services come from the application instance, except where an activity is
 * passed in.
 */
package com.obvetro.loc.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import com.obvetro.loc.R;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.widget.ToastUtil;

/**
 * Fragment/View相关的工具
 */
public final class UiUtils {

    @SuppressWarnings("ALL")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void copyToClipboard(String content) {
        Context context = MyApplication.getInstance();
        // The comparison is strict, so API 11 itself takes the older text clipboard path. The
        // newer path stores a plain-text clip labelled "msg".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("msg", content);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(content);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void openAppDetailSettings(Activity context, String pkgName, String appName, int requestCode) {
        try {
            Intent intent = new Intent();

            final int apiLevel = Build.VERSION.SDK_INT;

            // From API 9 the public details-settings action with a package: URI is used. Older
            // releases target the settings component directly, passing the package under the extra
            // key "pkg" on API 8 and a longer key below that.
            if (apiLevel >= 9) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                final String scheme = "package";
                Uri uri = Uri.fromParts(scheme, pkgName, null);
                intent.setData(uri);
            } else {
                final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra(appPkgName, pkgName);
            }
            // The result arrives in the activity's onActivityResult with requestCode. If starting
            // the activity fails, a toast naming appName is shown instead.
            context.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(context.getString(R.string.apiutil_cannot_open_app_detail, appName));
        }
    }

    @TargetApi(23)
    public static String getCameraPermission() {
        // Each getter below returns an AppOpsManager op name, not a manifest permission name, on
        // API 23 and up. On older releases it returns an empty string.
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_CAMERA;
        return "";
    }
    
    @TargetApi(23)
    public static String getCallPhonePermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_CALL_PHONE;
		return "";
    }
    
    @TargetApi(23)
    public static String getReadCallLogPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_READ_CALL_LOG;
		return "";
    }
    
    @TargetApi(23)
    public static String getWriteCallLogPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_WRITE_CALL_LOG;
		return "";
    }
    
    @TargetApi(23)
    public static String getReadSmsPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_READ_SMS;
		return "";
    }
    
    @TargetApi(23)
    public static String getReadContactsPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_READ_CONTACTS;
		return "";
    }
    
    @TargetApi(23)
    public static String getWriteContactsPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_WRITE_CONTACTS;
		return "";
	}
    
    @TargetApi(23)
    public static String getReadPhoneStatePermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_READ_PHONE_STATE;
        return "";
	}
    
    @TargetApi(23)
    public static String getWriteExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE;
		return "";
    }
    
    @TargetApi(23)
    public static String getReadExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE;
		return "";
    }
    
    @TargetApi(23)
    public static String getRecordAudioPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_RECORD_AUDIO;
		return "";
    }
    
    @TargetApi(23)
    public static String getUseSipPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_USE_SIP;
		return "";
	}

    /**
     * Location follows the same rule, with coarse and fine as separate op names.
     */
    @TargetApi(23)
    public static String getCoarseLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_COARSE_LOCATION;
        return "";
    }

    @TargetApi(23)
    public static String getFineLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.OPSTR_FINE_LOCATION;
        return "";
	}
    
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(String text) {
        // Null or empty text returns null rather than an empty Spanned. The one-argument parser is
        // used on every API level.
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        //noinspection deprecation
        return Html.fromHtml(text);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    public static Drawable getDrawableRes(int resId) {
        Context context = MyApplication.getInstance();
        // The comparison is strict, so API 21 itself uses the Resources call. Newer versions use
        // Context.getDrawable, which applies the application context's theme.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(resId);
        } else {
            return context.getResources().getDrawable(resId);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    public static void setViewBackground(View v, final Drawable background) {
        // setBackground exists from API 16; older releases use setBackgroundDrawable with the same
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(background);
        } else {
            v.setBackgroundDrawable(background);
        }
    }

    public static void setBackground(View v, Drawable background) { setViewBackground(v, background); }

    /**
     * True for a null, detached or removing fragment. A fragment that is merely not yet added
     * counts as available.
     */
    public static boolean isFragmentUnavailable(Fragment fragment) {
        if (fragment == null) {
            return true;
        }

        if (fragment.isDetached()) {
            return true;
        }

        if (fragment.isRemoving()) {
            return true;
        }

        return false;
    }

    /**
     * Activity是否处于结束状态（判断依据参照了源码中的做法）
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityUnavailable(@Nullable Activity activity) {
        if (activity == null) {
            return true;
        }

        if (activity.isFinishing()) {
            return true;
        }
        // isDestroyed exists only from API 17, so on older releases an activity that is not
        // finishing is treated as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        }
        return false;
    }

    @TargetApi(23)
    @SuppressWarnings("deprecation")
    public static int getColorRes(@ColorRes final int color) {
        // Resolves through the application's resources without a theme, via the single-argument
        // getColor.
        return MyApplication.getInstance().getResources().getColor(color);
    }

    public static int getColor(@ColorRes int color) { return getColorRes(color); }
}
