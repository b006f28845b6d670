/*
 * UserSession gathers the device and app identity when it is built, and the signed-in account from
 * a server JSON reply. The constructor reads the app version, looks up a country calling code by
 * country name in MessageDatabase, and builds a locale tag from the system locale. It also fills
 * the device id, channel and OS fields. loadFromJson then sets the account fields and fails with
 * LocException when no id comes back, while getDisplayName and getVipExpireDate derive display
 * values from those fields.
 */
package com.obvetro.loc.model;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.PackageUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.StringUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class UserSession {

    public String userId;
    public int countryCode;
    public String phoneNumber;
    public String headImgUrl;
    public String nickName;
    public long createTime;
    public String deviceId;

    private String vipExpireDate;
    private boolean vip;

    public String appVersion;
    public String locale;
    public String osVersion;
    public String channel;
    public String platform;
    public String channelName;
    public String osType;
    public String deviceModel;
    public String deviceToken;
    public String region;

    public UserSession() {
        // These first values for appVersion, countryCode and deviceId are replaced further down in
        // this constructor.
        appVersion = "1.1.0";
        countryCode = -1;
        deviceId = "8C5ECAEA-73F5-4D44-8B98-C66B2A5D4A25";

        appVersion = PackageUtils.getVersionName();

        // The database is opened, queried once and closed inside the constructor, so every new
        // session repeats this lookup. The lookup key is the default locale's country name in
        // English, such as "China" for a CN locale.
        MessageDatabase db = new MessageDatabase(MyApplication.getInstance());
        db.open();
        countryCode = db.getAreaCode(Locale.getDefault().getDisplayCountry(Locale.US));
        db.close();

        deviceModel = Build.MODEL;
        region = "";

        Locale current;
        // From API 24 (N) the first of the configured locales is used; older releases only expose
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else{
            current = Resources.getSystem().getConfiguration().locale;
        }
        String l = current.getLanguage();
        if(TextUtils.isEmpty(l)){
            l = "";
        }
        String c = current.getCountry();
        if(TextUtils.isEmpty(c)){
            c = "";
        }
        // Language and country are joined with an underscore only when both are present: "zh" and
        // "CN" give "zh_CN", while "en" with no country gives "en".
        locale = l +(TextUtils.isEmpty(l)||TextUtils.isEmpty(c)?"":"_")+c;

        // deviceToken comes from the same ScreenUtil call, and channel and channelName both read
        // the same manifest meta-data key.
        deviceId = ScreenUtil.getDeviceId();
        platform = "ANDROID";
        channel = PackageUtils.getMetaDataString("BaiduMobAd_CHANNEL");
        osVersion = Build.VERSION.RELEASE;
        osType = "ANDROID";
        channelName = PackageUtils.getMetaDataString("BaiduMobAd_CHANNEL");
        deviceToken = ScreenUtil.getDeviceId();
    }

    public final void loadFromJson(String text) throws LocException {
        try {
            JSONObject json = new JSONObject(text);
            userId = json.optString("id");
            // vip is true only when the vip field is exactly 1, and a missing field reads as 0.
            vip = json.optInt("vip", 0) == 1;
            vipExpireDate = json.optString("vipExpireDate", "");
            countryCode = json.optInt("countryCode");
            phoneNumber = json.optString("phoneNumber", "");
            headImgUrl = StringUtils.getJsonString(json, "headImgUrl");
            nickName = StringUtils.getJsonString(json, "nickName");
            String string = StringUtils.getJsonString(json, "createTime");
            if (!TextUtils.isEmpty(string)) {
                // "HH" is the 24-hour field, so the pattern is for the 24-hour clock.
                createTime = DateUtil.getDateParser("yyyy-MM-dd'T'HH:mm:ss").parse(string).getTime();
            }
            // Fields set above stay set even when this check fails. The message prefers reason,
            // then msg, then a fixed text. Because this throw sits inside the try, the catch below
            // wraps it again with a message from LocateApi.getErrorMessage.
            if (TextUtils.isEmpty(userId)) {
                String text1 = StringUtils.getJsonString(json, "reason");
                if (TextUtils.isEmpty(text1)) {
                    text1 = StringUtils.getJsonString(json, "msg");
                }
                if (TextUtils.isEmpty(text1)) {
                    text1 = "no userId";
                }
                throw new LocException(text1);
            }
        } catch (Exception e) {
            LocateApi.getInstance();
            String errorMessage = LocateApi.getErrorMessage(e, "");
            throw new LocException(errorMessage);
        }
    }

    public final String getDisplayName() {
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        } else if (!TextUtils.isEmpty(phoneNumber)){
            return phoneNumber;
        }
        // String.valueOf turns a null userId into the text "null", so this method never returns
        // null.
        return String.valueOf(userId);
    }


    // Clears the expiry date once it is no longer in the future
    public final String getVipExpireDate() {
        try {
            // An expiry day parses to the start of that day, so on the expiry day itself the date
            // is not after now and gets cleared. A null, empty or malformed value throws and is
            // also cleared. Because the field itself is overwritten, later calls return empty
            // until loadFromJson sets it again.
            Date dateEnd = DateUtil.getDateFormat("yyyy-MM-dd").parse(vipExpireDate);
            if (!dateEnd.after(new Date())) {
                vipExpireDate = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            vipExpireDate = "";
        }

        return vipExpireDate;
    }


}
