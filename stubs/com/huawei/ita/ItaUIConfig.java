// Stand-in for the one-click phone sign-in SDK's ItaUIConfig: the look of the sign-in page, holding the
// values its Builder is given (keyed by the setter's name without "set").
package com.huawei.ita;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.huawei.ita.listener.CustomInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ItaUIConfig {
    private final Map<String, Object> values;
    private final List<View> customViews;

    private ItaUIConfig(Builder builder) {
        values = new HashMap<>(builder.values);
        customViews = new ArrayList<>(builder.customViews);
    }

    /** The underlying sign-in page's configuration. */
    public ShanYanUIConfig getShanYanUIConfig() {
        // Only the login button's width can be read back here, while the SDK's page configuration
        // has getters for its other settings too.
        return new ShanYanUIConfig();
    }

    public final class ShanYanUIConfig {
        /** dp; 0 when not set. */
        public int getLogBtnWidth() {
            Object width = values.get("LogBtnWidth");
            return width == null ? 0 : (Integer) width;
        }
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();
        private final List<View> customViews = new ArrayList<>();

        private Builder put(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setNavColor(int color) {
            return put("NavColor", color);
        }

        public Builder setNavText(String text) {
            return put("NavText", text);
        }

        public Builder setNavTextColor(int color) {
            return put("NavTextColor", color);
        }

        public Builder setNavReturnImgPath(Drawable drawable) {
            return put("NavReturnImgPath", drawable);
        }

        public Builder setNavReturnBtnWidth(int dp) {
            return put("NavReturnBtnWidth", dp);
        }

        public Builder setNavReturnBtnHeight(int dp) {
            return put("NavReturnBtnHeight", dp);
        }

        public Builder setLogoHidden(boolean hidden) {
            return put("LogoHidden", hidden);
        }

        public Builder setNumberColor(int color) {
            return put("NumberColor", color);
        }

        public Builder setNumFieldOffsetY(int dp) {
            return put("NumFieldOffsetY", dp);
        }

        public Builder setNumberSize(int sp) {
            return put("NumberSize", sp);
        }

        public Builder setLogBtnText(String text) {
            return put("LogBtnText", text);
        }

        public Builder setLogBtnTextColor(int color) {
            return put("LogBtnTextColor", color);
        }

        public Builder setLogBtnImgPath(Drawable drawable) {
            return put("LogBtnImgPath", drawable);
        }

        public Builder setLogBtnOffsetBottomY(int dp) {
            return put("LogBtnOffsetBottomY", dp);
        }

        public Builder setLogBtnTextSize(int sp) {
            return put("LogBtnTextSize", sp);
        }

        public Builder setLogBtnHeight(int dp) {
            return put("LogBtnHeight", dp);
        }

        public Builder setLogBtnWidth(int dp) {
            return put("LogBtnWidth", dp);
        }

        public Builder setAppPrivacyOne(String name, String url) {
            return put("AppPrivacyOne", new String[]{name, url});
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            return put("AppPrivacyTwo", new String[]{name, url});
        }

        public Builder setAppPrivacyColor(int baseColor, int privacyColor) {
            return put("AppPrivacyColor", new int[]{baseColor, privacyColor});
        }

        public Builder setPrivacyOffsetBottomY(int dp) {
            return put("PrivacyOffsetBottomY", dp);
        }

        public Builder setUncheckedImgPath(Drawable drawable) {
            return put("UncheckedImgPath", drawable);
        }

        public Builder setCheckedImgPath(Drawable drawable) {
            return put("CheckedImgPath", drawable);
        }

        public Builder setPrivacyState(boolean checked) {
            return put("PrivacyState", checked);
        }

        public Builder setPrivacyOffsetX(int dp) {
            return put("PrivacyOffsetX", dp);
        }

        public Builder setSloganTextColor(int color) {
            return put("SloganTextColor", color);
        }

        public Builder setSloganOffsetY(int dp) {
            return put("SloganOffsetY", dp);
        }

        /** Adds a view of the app's own to the sign-in page. */
        public Builder addCustomView(View view, boolean finishOnClick, boolean keepOnTop, CustomInterface onClick) {
            // finishOnClick, keepOnTop and onClick are dropped here, so tapping the view never
            // calls onClick, unlike the SDK, which hands the tap to it.
            customViews.add(view);
            return this;
        }

        public ItaUIConfig build() {
            return new ItaUIConfig(this);
        }
    }
}
