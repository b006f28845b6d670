/*
 * Reads the app's manifest meta-data and its version from the package manager, using the
 * application instance. Lookup failures are printed and turned into defaults: "", 0 or null.
 */
package com.obvetro.loc.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obvetro.loc.ui.MyApplication;

/**
 * 与 AndroidManifest.xml 配置相关的工具
 */
public final class PackageUtils {

    /**
     * 获取AndroidManifest.xml中的meta-data, String 类型
     *
     * @param key meta-data的name属性
     */

    public static String getMetaDataString(String key) {
        String result = "";
        try {
            // Locks on an interned string literal, which serialises these lookups with any other
            // code that synchronizes on the same literal.
            synchronized ("SYN_PKGMNG") {
                ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager()
                        .getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
                result = appInfo.metaData.getString(key);

                if (null == result) {
                    // When the value is not a string it is read as an int. A missing key also
                    // lands here and yields "0", since Bundle.getInt defaults to 0.
                    result = String.valueOf(appInfo.metaData.getInt(key));
                }
            }
            if (TextUtils.isEmpty(result)) {
                result = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取AndroidManifest.xml中的meta-data, int 类型
     *
     * @param key meta-data的name属性
     */

    public static int getMetaDataInt(String key) {
        int result = 0;
        try {
            ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager()
                    .getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            // Returns 0 for a missing key or a value that is not an int, because Bundle.getInt
            // falls back to its default.
            result = appInfo.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getVersionName() {
        PackageManager mPackageManager = MyApplication.getInstance().getPackageManager();
        try {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            return mPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Null if the package lookup fails.
            return null;
        }
    }

    public static int getVersionCode() {
        PackageManager mPackageManager = MyApplication.getInstance().getPackageManager();
        try {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            return mPackageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 if the package lookup fails.
            return 0;
        }
    }
}
