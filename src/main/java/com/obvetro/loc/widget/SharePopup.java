/*
 * Builds a full-screen share sheet that lists the fixed share targets in a grid and sends the
 * constructor's ShareContent to whichever target is tapped. The constructor builds platforms from
 * the parallel name and icon arrays and sorts them. It then inflates the popup and gives the list
 * to PlatformAdapter, whose cells hold all the click logic. A click closes the sheet and checks
 * that the needed app is installed. It then either finishes on its own (clipboard, SMS, email) and
 * reports through ShareListener straight away, or starts QQShareActivity and reports later through
 * a ShareCallback.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.ShareContent;
import com.obvetro.loc.model.SharePlatform;
import com.obvetro.loc.ui.QQShareActivity;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SharePopup {

    Context context;
    List<SharePlatform> platforms;
    ShareContent shareContent;
    public PopupWindow popupWindow;
    /**
     * Cleared both in dismiss and by the window's dismiss listener, so it reads false after any
     * dismissal, including Back presses and outside touches.
     */
    public boolean showing = false;

    /**
     * May stay null; every callback site checks it first, so taps still share without it but
     * report nothing.
     */
    public ShareListener listener;

    /**
     * onShared receives a key from toPlatformKey or the literal "Copy", onWarning a user-facing
     * message, and onCancel comes only through the QQShareActivity callback.
     */
    public interface ShareListener {
        void onShared(String platform);

        void onWarning(String warning);

        void onCancel();
    }

    /**
     * Parallel to platformIconIds: index i gives the label and icon of one target, and i also
     * becomes that target's priority.
     */
    private int[] platformNameIds = { R.string.share_wechat, R.string.share_wechat_moment, R.string.share_qq_zone,
            R.string.share_qq, R.string.share_short_message, R.string.share_email, R.string.share_copy };
    private int[] platformIconIds = { R.mipmap.ssdk_oks_classic_wechat, R.mipmap.ssdk_oks_classic_wechatmoments,
            R.mipmap.ssdk_oks_classic_qzone, R.mipmap.ssdk_oks_classic_qq, R.mipmap.ssdk_oks_classic_shortmessage,
            R.mipmap.ssdk_oks_classic_email, R.mipmap.ssdk_oks_classic_copy };

    /**
     * Only its length is read; a non-empty array lets the constructor build the platform list.
     */
    private int[] placeholderIds = { 0 };
    /**
     * Each table holds a single row, and the constructor reads row 0 only.
     */
    private int[][] nameTable = { platformNameIds };
    private int[][] iconTable = { platformIconIds };

    /**
     * If the platform list ends up empty, popupWindow and shareContent stay null;
     * SharePopupAnimationListener reads popupWindow without a check, so it needs a popup whose
     * constructor got past that return.
     */
    public SharePopup(Context context, ShareContent content) {
        this.context = context;

        // platforms
        if (placeholderIds.length > 0) {
            platforms = new ArrayList<SharePlatform>();
            for (int i = 0; i < nameTable[0].length; i++) {
                SharePlatform platform = new SharePlatform();
                // Labels are resolved here with the constructor's context, and toPlatformKey and
                // the click handler compare them against fresh getString results, so both must see
                // the same locale.
                platform.name = context.getString(nameTable[0][i]);
                platform.level = iconTable[0][i];
                platform.priority = i;
                platforms.add(platform);
            }
            // Uses SharePlatform's natural ordering; the adapter shows cells in this sorted order.
            Collections.sort(platforms);
        }

        // check
        if (platforms.size() == 0) {
            // Returns before shareContent and popupWindow are assigned, so dismiss then does
            // nothing.
            ToastUtil.showToast("no QQ or Wechat installed");
            return;
        }

        shareContent = content;

        // view
        View view = View.inflate(context, R.layout.popup_share, null);
        // -1 is MATCH_PARENT for both width and height, so the inflated layout fills the whole
        // screen.
        popupWindow = new PopupWindow(view, -1, -1);
        // A fully transparent but non-null background which, with setFocusable, lets the window
        // react to Back presses and outside touches by dismissing itself.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showing = false;
            }
        });
        // IMMERSIVE_STICKY exists only from KitKat (API 19), so older devices keep their default
        // system UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        RelativeLayout rlParent = (RelativeLayout) view.findViewById(R.id.rl_parent);
        // A tap on the root layout that no child consumes closes the popup.
        rlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        GridView gridView = (GridView) view.findViewById(R.id.gv_platforms);
        int size = platforms.size();
        int columns;
        // Chooses 3 columns for 1-3 or 5-6 targets and 4 for exactly 4 or for 7 or more; the 7
        // entries built above give 4 columns. The 0-column case cannot arise here because an empty
        // list returned earlier.
        if (size > 0 && size < 4 || size > 4 && size <= 6) {
            columns = 3;
        } else if (size == 4 || size > 6) {
            columns = 4;
        } else {
            columns = 0;
        }
        gridView.setNumColumns(columns);
        // PlatformAdapter reads platforms directly, so the list must not change while the grid is
        // shown.
        gridView.setAdapter(new PlatformAdapter());

        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ScreenUtil.setTextSizeDp(tvCancel, 2.4f);
    }

    /**
     * Does nothing when popupWindow is null; any exception from PopupWindow.dismiss is printed and
     * swallowed, so the share callbacks can call it freely.
     */
    public void dismiss() {
        try {
            if (popupWindow != null) {
                showing = false;
                popupWindow.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds cells straight from platforms by position, so getItem and getItemId return fixed
     * values that the click logic never uses.
     */
    class PlatformAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int size = platforms.size();
            // Caps the grid at 8 cells: a list of 10 would show only its first 8, while the 7
            // built here all appear.
            return size >= 8 ? 8 : size;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a cell and caches its child views in a ViewHolder tag only for new views;
            // recycled views reuse the holder, so the text size is set once per inflated view.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(context, R.layout.gridview_platforms, null);
                holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
                holder.name = (TextView) view.findViewById(R.id.tv_name);
                holder.divider = view.findViewById(R.id.view_divider);
                view.setTag(holder);

                ScreenUtil.setTextSizeDp(holder.name, 2.2f);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // level carries the mipmap id stored from iconTable in the constructor.
            final SharePlatform platform = platforms.get(position);
            final int icon = platform.level;
            holder.icon.setImageResource(icon);
            final String platformName = platform.name;
            holder.name.setText(platformName);
            // A fresh listener is set on every bind, so a recycled cell always acts for the
            // platform now at its position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        String platformKey = toPlatformKey(platformName);
                        if (!TextUtils.isEmpty(platformKey)) {
                        }
                    }

                    // dismiss
                    dismiss();

                    // share content
                    final String platform = platformName;
                    // Computed once and captured by the callback registered at the end, so every
                    // report for this tap uses the same key.
                    final String platformKey = toPlatformKey(platform);
                    // The install checks run after the popup is dismissed; a missing app produces
                    // onWarning and stops before any intent starts.
                    if (platform.equals(context.getString(R.string.share_qq))
                            || platform.equals(context.getString(R.string.share_qq_zone))) {
                        // check qq installed
                        boolean installed = false;
                        try {
                            // getPackageInfo throws NameNotFoundException when the package is
                            // absent, which leaves installed false.
                            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
                            installed = true;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (!installed) {
                            if (listener != null) {
                                listener.onWarning(context.getString(R.string.warning_qq_not_installed));
                            }
                            return;
                        }
                    } else if (platform.equals(context.getString(R.string.share_wechat))
                            || platform.equals(context.getString(R.string.share_wechat_moment))) {
                        // check wechat installed
                        boolean installed = false;
                        try {
                            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                            installed = true;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (!installed) {
                            if (listener != null) {
                                listener.onWarning(context.getString(R.string.warning_wx_app_not_installed));
                            }
                            return;
                        }
                    }

                    // These fields are read from the content passed to the constructor. The local
                    // copy built below is filled in, and the QZone intent carries it, while the
                    // other intents carry the original shareContent.
                    String title = shareContent.title;
                    String titleUrl = shareContent.titleUrl;
                    String text = shareContent.text;
                    String imagePath = shareContent.imagePath;

                    ShareContent content = new ShareContent();
                    // QQ without an image falls back to copying text to the clipboard and opening
                    // the app; it reports "Copy" instead of "QQ" and registers no callback.
                    if (platform.equals(context.getString(R.string.share_qq))) {
                        // QQ
                        if (TextUtils.isEmpty(imagePath)) {
                            // copy text
                            String strToCopy = "";
                            // Empty parts are skipped but the leading space of a later part is
                            // kept: title "A", empty text and url "u" give "A u", while an empty
                            // title and text "t" give " t".
                            if (!TextUtils.isEmpty(title)) {
                                strToCopy += title;
                            }
                            if (!TextUtils.isEmpty(text)) {
                                strToCopy += " " + text;
                            }
                            if (!TextUtils.isEmpty(titleUrl)) {
                                strToCopy += " " + titleUrl;
                            }
                            UiUtils.copyToClipboard(strToCopy);

                            // launch app
                            String packageName = "com.tencent.mobileqq";
                            CommonUtils.launchApp(context, packageName, "QQ");

                            if (listener != null) {
                                listener.onShared("Copy");
                            }
                            return;
                        }

                        content.title = title;
                        content.titleUrl = titleUrl;
                        content.text = text;
                        content.imagePath = imagePath;

                        Intent intent = new Intent(context, QQShareActivity.class);
                        intent.putExtra("shareContent", shareContent);
                        // shareType tells QQShareActivity the target: 0 for QQ, 1 for QZone, 2 for
                        // Wechat and 3 for WechatMoments.
                        intent.putExtra("shareType", 0);
                        context.startActivity(intent);
                    } else if (platform.equals(context.getString(R.string.share_qq_zone))) {
                        // QQ zone
                        content.titleUrl = titleUrl;
                        // QZone always gets non-empty text when a title exists: title "Trip" with
                        // empty text sends text "Trip" and title "", while non-empty text keeps
                        // both fields as they are.
                        if (!TextUtils.isEmpty(text)) {
                            content.text = text;
                            content.title = title;
                        } else {
                            content.text = title;
                            content.title = "";
                        }
                        content.imagePath = imagePath;

                        Intent intent = new Intent(context, QQShareActivity.class);
                        intent.putExtra("shareContent", content);
                        intent.putExtra("shareType", 1);
                        context.startActivity(intent);
                    } else if (platform.equals(context.getString(R.string.share_wechat))
                            || platform.equals(context.getString(R.string.share_wechat_moment))) {
                        // wechat
                        Intent intent = new Intent(context, QQShareActivity.class);
                        // 2 when the label matches share_wechat, otherwise 3 for
                        // share_wechat_moment.
                        intent.putExtra("shareType", platform.equals(context.getString(R.string.share_wechat)) ? 2 : 3);
                        intent.putExtra("shareContent", shareContent);
                        context.startActivity(intent);
                    } else if (platform.equals(context.getString(R.string.share_facebook))) {
                        // facebook
                        if (TextUtils.isEmpty(imagePath)) {
                            content.comment = "SHARE_TEXT";
                            content.text = text;
                        } else {
                            content.comment = "SHARE_WEBPAGE";
                            content.titleUrl = titleUrl;
                        }
                    } else if (platform.equals(context.getString(R.string.share_twitter))) {
                        // twitter
                        if (TextUtils.isEmpty(imagePath)) {
                            content.comment = "SHARE_TEXT";
                            content.text = text;
                        } else {
                            content.comment = "SHARE_IMAGE";
                            content.text = text + " " + titleUrl;
                            content.imagePath = imagePath;
                        }
                    } else if (platform.equals(context.getString(R.string.share_short_message))) {
                        // sms
                        String body = "";
                        // The SMS body prefers text over title and appends the url after a space:
                        // empty text, title "Hi" and url "u" give "Hi u", and a url alone gives "
                        // u".
                        if (!TextUtils.isEmpty(text)) {
                            body = text;
                        } else if (!TextUtils.isEmpty(title)) {
                            body = title;
                        }
                        if (!TextUtils.isEmpty(titleUrl)) {
                            body = body + " " + titleUrl;
                        }
                        // smsto: without a recipient opens a message composer, with the body taken
                        // from the sms_body extra; the share is reported right after the start,
                        // without waiting for a send.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                        intent.putExtra("sms_body", body);
                        context.startActivity(intent);
                        if (listener != null) {
                            listener.onShared(platformKey);
                        }
                        return;
                    } else if (platform.equals(context.getString(R.string.share_email))) {
                        // email
                        String body = "";
                        if (!TextUtils.isEmpty(text)) {
                            body = text;
                        } else if (!TextUtils.isEmpty(title)) {
                            body = title;
                        }
                        if (!TextUtils.isEmpty(titleUrl)) {
                            body = body + " " + titleUrl;
                        }
                        if (!TextUtils.isEmpty(imagePath)) {
                            // copy files without an image extension to share.png
                            if (!imagePath.endsWith(".png") && !imagePath.endsWith(".jpg")
                                    && !imagePath.endsWith(".jpeg")) {
                                String destPath = imagePath.substring(0, imagePath.lastIndexOf(File.separator))
                                        + File.separator + "share.png";
                                FileUtil.copyFile(imagePath, destPath);
                                imagePath = destPath;
                            }
                        }
                        File file = null;
                        if (!TextUtils.isEmpty(imagePath)) {
                            file = new File(imagePath);
                            // A path that is missing or names an empty file is dropped, so the
                            // email carries the text only.
                            if (!file.exists() || file.length() <= 0) {
                                file = null;
                            }
                        }
                        // Reported as shared as soon as shareFile returns; no result comes back
                        // from it.
                        CommonUtils.shareFile(context, file, body, title, null);
                        if (listener != null) {
                            listener.onShared(platformKey);
                        }
                        return;
                    } else if (platform.equals(context.getString(R.string.share_copy))) {
                        // copy text
                        String strToCopy = "";
                        if (!TextUtils.isEmpty(title)) {
                            strToCopy += title;
                        }
                        if (!TextUtils.isEmpty(text)) {
                            strToCopy += " " + text;
                        }
                        if (!TextUtils.isEmpty(titleUrl)) {
                            strToCopy += " " + titleUrl;
                        }
                        // Same joining rule as the QQ fallback, followed by a confirmation toast
                        // and a report under the key "Copy".
                        UiUtils.copyToClipboard(strToCopy);
                        ToastUtil.showToast(context.getString(R.string.customtoast_already_copied_to_clipboard));

                        if (listener != null) {
                            listener.onShared(platformKey);
                        }
                        return;
                    }

                    // set callback
                    QQShareActivity.setShareCallback(new QQShareActivity.ShareCallback() {

                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                listener.onShared(platformKey);
                            }

                            dismiss();
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            if (listener != null) {
                                listener.onWarning(errorMsg);
                            }

                            dismiss();
                        }

                        @Override
                        public void onCancel() {
                            if (listener != null) {
                                listener.onCancel();
                            }

                            dismiss();
                        }
                    });
                }
            });

            // Positions 0-3 show the divider and later ones hide it, which with 4 columns marks
            // only the first row; both branches are needed because recycled cells keep their old
            // visibility.
            if (position > 3) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    /**
     * Maps a localized label back to a fixed English key by comparing it with the current string
     * resources, so keys do not depend on the device language; labels that match nothing map to an
     * empty string.
     */
    String toPlatformKey(String platform) {
        return platform.equals(context.getString(R.string.share_qq)) ? "QQ"
                : platform.equals(context.getString(R.string.share_qq_zone)) ? "QZone"
                        : platform.equals(context.getString(R.string.share_wechat)) ? "Wechat"
                                : platform.equals(context.getString(R.string.share_wechat_moment))
                                        ? "WechatMoments"
                                        : platform.equals(context.getString(R.string.share_facebook)) ? "Facebook"
                                                : platform.equals(context.getString(R.string.share_twitter))
                                                        ? "Twitter"
                                                        : platform.equals(context.getString(R.string.share_copy))
                                                                ? "Copy"
                                                                : platform.equals(
                                                                        context.getString(R.string.share_email))
                                                                                ? "Email"
                                                                                : platform.equals(context.getString(
                                                                                        R.string.share_short_message))
                                                                                                ? "Message" : "";

    }

    /**
     * Per-cell cache of child views, stored in the cell's tag by getView.
     */
    class ViewHolder {
        ImageView icon;
        TextView name;
        View divider;
    }

}
