package com.obvetro.loc.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obvetro.loc.ui.MyApplication;

import java.util.Locale;
import java.util.UUID;

/**
 * Screen, status bar, keyboard, device and locale helpers. Calls without a Context use the
 * application's.
 */
public final class ScreenUtil {

    /** Vendor push registers only while this is on. */
    public static boolean pushEnabled = true;

    private static DisplayMetrics metrics() {
        return MyApplication.getInstance().getResources().getDisplayMetrics();
    }

    // ---------------------------------------------------------------- sizes

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dpToPx(MyApplication.getInstance(), dp);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int pxToDp(int px) {
        return (int) (px / metrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** Below VGA: the shorter side has fewer than 480 pixels. */
    public static boolean isSmallScreen() {
        return Math.min(getScreenWidth(), getScreenHeight()) < 480;
    }

    /** The platform's default text size, 14sp, in pixels. */
    public static float getDefaultTextSize() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics());
    }

    /** Sets the text size to the given percentage of the screen's longer side, in pixels. */
    public static void setTextSize(TextView textView, float percent) {
        float px = Math.max(getScreenWidth(), getScreenHeight()) * percent / 100f;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public static void setTextSizeDp(TextView textView, float percent) {
        setTextSize(textView, percent);
    }

    public static void setScaledTextSize(TextView textView, float percent) {
        setTextSize(textView, percent);
    }

    private static int systemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    // ---------------------------------------------------------------- status bar

    /**
     * Lays the window out under the status bar and colours the bar. Returns true when the content
     * now starts at the top of the screen, so the caller sizes its spacer to the status bar height.
     */
    public static boolean setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(color);
        return true;
    }

    public static boolean applyStatusBarColor(Activity activity, int color) {
        return setStatusBarColor(activity, color);
    }

    public static boolean applyFullScreenFlags(Activity activity, int color) {
        return setStatusBarColor(activity, color);
    }

    public static boolean checkImmersive(Activity activity, int color) {
        return setStatusBarColor(activity, color);
    }

    public static boolean needStatusBarPadding(Activity activity, int color) {
        return setStatusBarColor(activity, color);
    }

    public static boolean needsStatusBarPadding(Activity activity, int color) {
        return setStatusBarColor(activity, color);
    }

    public static boolean needsTopAdjust(Activity activity, int color) {
        return setStatusBarColor(activity, color);
    }

    public static boolean hasNotch(Activity activity, int color) {
        return setStatusBarColor(activity, color);
    }

    public static boolean hasNavigationBar(Activity activity, int color) {
        return setStatusBarColor(activity, color);
    }

    public static boolean isCompactLayout(Activity activity, int color) {
        return setStatusBarColor(activity, color);
    }

    /** Dark status bar icons (for a light bar) when dark is true, light icons otherwise. */
    public static void setStatusBarLightMode(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static void setLightStatusBar(Activity activity, boolean dark) {
        setStatusBarLightMode(activity, dark);
    }

    public static void setStatusBarDarkText(Activity activity, boolean dark) {
        setStatusBarLightMode(activity, dark);
    }

    public static void setStatusBarMode(Activity activity, boolean dark) {
        setStatusBarLightMode(activity, dark);
    }

    public static void setStatusBarTranslucent(Activity activity, boolean dark) {
        setStatusBarLightMode(activity, dark);
    }

    public static void setStatusBarTransparent(Activity activity, boolean dark) {
        setStatusBarLightMode(activity, dark);
    }

    public static void setTranslucent(Activity activity, boolean dark) {
        setStatusBarLightMode(activity, dark);
    }

    public static void setTransparentStatusBar(Activity activity, boolean dark) {
        setStatusBarLightMode(activity, dark);
    }

    public static void setImmersive(Activity activity, boolean dark) {
        setStatusBarLightMode(activity, dark);
    }

    // ---------------------------------------------------------------- keyboard

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showSoftInput(View view) {
        showKeyboard(view);
    }

    // ---------------------------------------------------------------- device

    /** Battery level in percent from the sticky battery broadcast, 0 when unknown. */
    public static int getBatteryPercent() {
        Intent battery = MyApplication.getInstance().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale > 0 ? level * 100 / scale : 0;
    }

    /**
     * The id kept under the given preference key; the first call stores ANDROID_ID there, or a
     * random UUID where the device has none.
     */
    private static synchronized String storedId(String key) {
        AppPreferences prefs = AppPreferences.getInstance();
        String id = prefs.getString(key);
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            prefs.putString(key, id);
        }
        return id;
    }

    public static String getDeviceId() {
        return storedId("KEY_STR_UUID");
    }

    public static String getOaid() {
        return storedId("KEY_STR_OAID");
    }

    private static boolean isManufacturer(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isHuaweiDevice() {
        return isManufacturer("huawei") || isManufacturer("honor");
    }

    public static boolean isOppoDevice() {
        return isManufacturer("oppo");
    }

    public static boolean isXiaomi() {
        return isManufacturer("xiaomi");
    }

    public static boolean isMeizu() {
        return isManufacturer("meizu");
    }

    public static boolean isVivo() {
        return isManufacturer("vivo");
    }

    // ---------------------------------------------------------------- locale

    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /** Chinese in traditional script: the Hant script or a Taiwan, Hong Kong or Macau region. */
    public static boolean isTraditional() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return isChinese() && ("Hant".equals(locale.getScript())
                || "TW".equals(country) || "HK".equals(country) || "MO".equals(country));
    }

    public static boolean isTraditionalChinese() {
        return isTraditional();
    }

    public static boolean isSimplifiedChinese() {
        return isChinese() && !isTraditional();
    }
}
