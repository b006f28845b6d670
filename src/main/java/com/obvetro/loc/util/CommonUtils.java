/*
 * Static helpers that share no state. Each map launcher builds a route URI from a Trace, limits it
 * to one package and hands it to startOrOfferApp, which falls back to that package's store page.
 * launchApp and shareFile use the same start-and-catch pattern. isFreeChannel reads the account
 * through LocateApi; the rest are view and reflection helpers.
 */
package com.obvetro.loc.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obvetro.loc.model.Trace;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.ui.MyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Permission and VIP checks, intents to other apps, and small view helpers.
 */
public final class CommonUtils {

    /**
     * A null array counts as granted, and so does an empty one, since the loop never runs.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The VIP gate: true (a free user, sent to MemberActivity) unless the logged-in account, as
     * the server returns it, has a VIP expiry date that has not passed. An account that fails to
     * load counts as free.
     */
    public static boolean isFreeChannel() {
        List<String> errors = new ArrayList<>();
        UserSession account = LocateApi.getInstance().loadAccount(errors);
        return account == null || !errors.isEmpty() || TextUtils.isEmpty(account.getVipExpireDate());
    }

    // ---------------------------------------------------------------- other apps

    /**
     * Starts the intent; when no app takes it, opens the store page of the package that should
     * (returns false if that fails as well).
     */
    private static boolean startOrOfferApp(Context context, Intent intent, String packageName, String appName) {
        // The map helpers pass the application context; without FLAG_ACTIVITY_NEW_TASK, starting
        // from a non-activity context throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(AppLogger.TAG, appName + " (" + packageName + ") is not installed");
        }
        // Reached only after the first start failed; the result is false even when the store page
        // opens.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(AppLogger.TAG, "no app store for " + packageName);
        }
        return false;
    }

    /** Opens the app of the package at its start screen. */
    public static boolean launchApp(Context context, String packageName, String appName) {
        // Null when the package has no launcher entry or is not installed; the explicit
        // MAIN/LAUNCHER intent then fails in startOrOfferApp, which offers the store page.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(packageName).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return startOrOfferApp(context, intent, packageName, appName);
    }

    private static String placeName(Trace trace) {
        // Uses the description if there is one, else "lat,lon"; for example 39.9 and 116.4 give
        // "39.9,116.4", encoded as "39.9%2C116.4".
        return Uri.encode(TextUtils.isEmpty(trace.locationDesc) ? trace.lat + "," + trace.lon : trace.locationDesc);
    }

    /** Route to the trace's position (GCJ-02, as the app's positions are) in Baidu Maps. */
    public static boolean openBaiduMap(Trace trace) {
        if (trace == null) {
            return false;
        }
        Context context = MyApplication.getInstance();
        Uri uri = Uri.parse("baidumap://map/direction?destination=latlng:" + trace.lat + "," + trace.lon
                + "|name:" + placeName(trace) + "&coord_type=gcj02&mode=driving&src=" + context.getPackageName());
        // setPackage limits the intent to that one app, so when it is missing the start fails and
        // the store page is offered.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.baidu.BaiduMap");
        return startOrOfferApp(context, intent, "com.baidu.BaiduMap", "Baidu Maps");
    }

    /** Route to the trace's position in Amap (which takes GCJ-02 with dev=0). */
    public static boolean openAmap(Trace trace) {
        if (trace == null) {
            return false;
        }
        Context context = MyApplication.getInstance();
        Uri uri = Uri.parse("amapuri://route/plan/?dlat=" + trace.lat + "&dlon=" + trace.lon
                + "&dname=" + placeName(trace) + "&dev=0&t=0&sourceApplication=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.autonavi.minimap");
        return startOrOfferApp(context, intent, "com.autonavi.minimap", "Amap");
    }

    /** Route to the trace's position in Tencent Maps. */
    public static boolean openTencentMap(Trace trace) {
        if (trace == null) {
            return false;
        }
        Context context = MyApplication.getInstance();
        // Unlike the other two URIs, this one puts the name in "to" and the coordinates in
        // "tocoord".
        Uri uri = Uri.parse("qqmap://map/routeplan?type=drive&to=" + placeName(trace)
                + "&tocoord=" + trace.lat + "," + trace.lon + "&referer=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.tencent.map");
        return startOrOfferApp(context, intent, "com.tencent.map", "Tencent Maps");
    }

    /**
     * Lets the user send a mail (to the given addresses, if any) with the subject and text, and
     * the file attached when there is one.
     */
    public static boolean shareFile(Context context, File file, String text, String subject, String[] addresses) {
        Intent intent;
        if (file != null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            // The authority must match a FileProvider declared as packageName + ".fileProvider"; a
            // file outside its configured paths makes getUriForFile throw.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Without a file, ACTION_SENDTO with mailto: limits the choice to mail apps.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        }
        if (addresses != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is the intent actually started, so it is the one that gets the new-task
        // flag.
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLogger.logErrorWithThrowable(AppLogger.TAG, "no app to send mail", e);
            return false;
        }
    }

    // ---------------------------------------------------------------- views

    /** An unread count badge: hidden at 0, else the number. */
    public static void setBadgeCount(TextView badge, int count) {
        // Negative counts hide the badge as well as 0.
        if (count <= 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setText(String.valueOf(count));
        badge.setVisibility(View.VISIBLE);
    }

    public static void setBoldText(TextView textView) {
        textView.getPaint().setFakeBoldText(true);
    }

    public static void setTitleStyle(TextView textView) {
        setBoldText(textView);
    }

    /** The value of the named field, declared in the object's class or a superclass, private or not. */
    public static Object getFieldValue(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // Walks up from the runtime class, so a subclass field hides a superclass field of the
        // same name; it gives up only after Object has been searched.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
