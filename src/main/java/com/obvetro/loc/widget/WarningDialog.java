/*
 * Builds a cancelable confirmation dialog from a title, an HTML message and optional OK and Cancel
 * labels, styled in the app's theme color. An empty label hides its button, and each button's
 * margins depend on whether the other button is shown and on ScreenUtil.isSmallScreen. Either
 * button dismisses the dialog first and then calls the matching WarningListener method; the close
 * icon, back key and outside touch only dismiss it. The setters look up views in the same window
 * and change them in place.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

/**
 * 显示警告对话框，可以通过参数设置提示内容、两个按钮是否出现、两个按钮的文字内容以及两个按钮单击时的响应函数。
 */
public final class WarningDialog
{
    public interface WarningListener
    {
        void onCancel();

        void onOk();
    }

    public Dialog dialog;
    /**
     * Read at click time; when it is null, both buttons only dismiss.
     */
    public WarningListener listener;

    public WarningDialog(Context context, String title, String message, String strOk, String strCancel)
    {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_warning);
        window.setWindowAnimations(R.style.DialogWindowAnim);// 设置win的动画
        // 锁屏时也显示
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // 4.4及以上设置透明状态栏
        if (Build.VERSION.SDK_INT >= 19)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        boolean isSmallScreen = ScreenUtil.isSmallScreen();

        TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
        // An empty or null title falls back to the warning_hint string.
        tvTitle.setText(TextUtils.isEmpty(title) ? context.getString(R.string.warning_hint) : title);

        RelativeLayout rlClose = (RelativeLayout) window.findViewById(R.id.rl_close);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        int color = UiUtils.getColorRes(R.color.theme);
        drawable.setColor(color);
        // 179 of 255 is about 70% opacity.
        drawable.setAlpha(179);
        UiUtils.setViewBackground(rlClose, drawable);

        ImageView ivClose = (ImageView) window.findViewById(R.id.iv_close);
        ivClose.setImageDrawable(BitmapUtils.createStateDrawable(0xFFFFFFFF, ColorUtils.adjustAlpha(color, 0.7f), R.mipmap.warning_close, R.mipmap.warning_close, android.R.attr.state_pressed));

        // Clicks are caught by this surrounding layout; the icon itself has no listener.
        RelativeLayout rlCloseClick = (RelativeLayout) window.findViewById(R.id.rl_close_click);
        rlCloseClick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        TextView tvMessage = (TextView) window.findViewById(R.id.tv_message);
        // message must not be null; newlines become <br> because HTML parsing treats a raw newline
        // as plain whitespace.
        tvMessage.setText(UiUtils.fromHtml(message.replace("\n", "<br>")));
        tvMessage.setGravity(Gravity.CENTER);

        RelativeLayout rlOk = (RelativeLayout) window.findViewById(R.id.rl_ok);
        Button btnOk = (Button) window.findViewById(R.id.btn_ok);
        btnOk.setText(strOk);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is dismissed before onOk runs, and no callback is made when listener
                // is null.
                dismiss();

                if (null != listener)
                    listener.onOk();
            }
        });

        float radii = ScreenUtil.dpToPx(5);
        // The pressed state is the theme color at half alpha; both buttons share it and the 5 dp
        // corner radius.
        int pressed = ColorUtils.adjustAlpha(color, 0.5f);
        Drawable shadow = BitmapUtils.createRoundRectStateDrawable(color, pressed, new float[]{radii}, android.R.attr.state_pressed);
        UiUtils.setViewBackground(btnOk, shadow);

        // Visibility is set on the wrapping layout, so an empty label removes the button together
        // with its margins.
        if (!TextUtils.isEmpty(strOk))
            rlOk.setVisibility(View.VISIBLE);
        else
            rlOk.setVisibility(View.GONE);

        RelativeLayout rlCancel = (RelativeLayout) window.findViewById(R.id.rl_cancel);
        Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        btnCancel.setText(strCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();

                if (null != listener)
                    listener.onCancel();
            }
        });

        Drawable shadow2 = BitmapUtils.createRoundRectStateDrawable(color, pressed, new float[]{radii}, android.R.attr.state_pressed);
        // Only the Cancel background gets the 179 alpha, so it draws lighter than OK in the same
        // color.
        shadow2.setAlpha(179);
        UiUtils.setViewBackground(btnCancel, shadow2);

        if (!TextUtils.isEmpty(strCancel))
            rlCancel.setVisibility(View.VISIBLE);
        else
            rlCancel.setVisibility(View.GONE);

        // Sizes in sp, small screen first: title 14 or 17, message 13 or 15, buttons 14 or 16.
        tvTitle.setTextSize(isSmallScreen ? 0x0E : 0x11);
        tvMessage.setTextSize(isSmallScreen ? 0x0D : 0x0F);
        btnOk.setTextSize(isSmallScreen ? 0x0E : 0x10);
        btnCancel.setTextSize(isSmallScreen ? 0x0E : 0x10);

        LinearLayout llParent = (LinearLayout) window.findViewById(R.id.ll_parent);
        UiUtils.setViewBackground(llParent, BitmapUtils.createCornerDrawable(Color.WHITE, ScreenUtil.dpToPx(10)));

        FrameLayout.LayoutParams lvp = (FrameLayout.LayoutParams) llParent.getLayoutParams();
        int screenW = ScreenUtil.getScreenWidth();
        // On a 1080 px wide screen: 1080 * 0.71 = 766.8, giving 766 px on small screens, and 1080
        // * 0.81 = 874.8, giving 874 px otherwise.
        if (isSmallScreen)
            lvp.width = (int) (screenW * 0.71);
        else
            lvp.width = (int) (screenW * 0.81);

        // The close circle is 18 dp with 6 dp padding on small screens and 23 dp with 8 dp padding
        // otherwise, with top and right margins of 13 or 10 dp.
        if (isSmallScreen)
        {
            RelativeLayout.LayoutParams vp = (RelativeLayout.LayoutParams) rlClose.getLayoutParams();
            vp.height = ScreenUtil.dpToPx(18);
            vp.width = ScreenUtil.dpToPx(18);
            vp.topMargin = ScreenUtil.dpToPx(13);
            vp.rightMargin = ScreenUtil.dpToPx(13);
            rlClose.setLayoutParams(vp);

            int pg = ScreenUtil.dpToPx(6);
            rlClose.setPadding(pg, pg, pg, pg);
        }
        else
        {
            RelativeLayout.LayoutParams vp = (RelativeLayout.LayoutParams) rlClose.getLayoutParams();
            vp.height = ScreenUtil.dpToPx(23);
            vp.width = ScreenUtil.dpToPx(23);
            vp.topMargin = ScreenUtil.dpToPx(10);
            vp.rightMargin = ScreenUtil.dpToPx(10);
            rlClose.setLayoutParams(vp);

            int pg = ScreenUtil.dpToPx(8);
            rlClose.setPadding(pg, pg, pg, pg);
        }

        LinearLayout llNotTitle = (LinearLayout) window.findViewById(R.id.ll_notTitle);
        if (isSmallScreen)
        {
            LinearLayout.LayoutParams llvp = (LinearLayout.LayoutParams) llNotTitle.getLayoutParams();
            llvp.bottomMargin = ScreenUtil.dpToPx(10);
            llNotTitle.setLayoutParams(llvp);
        }
        else
        {
            LinearLayout.LayoutParams llvp = (LinearLayout.LayoutParams) llNotTitle.getLayoutParams();
            llvp.bottomMargin = ScreenUtil.dpToPx(15);
            llNotTitle.setLayoutParams(llvp);
        }

        if (isSmallScreen)
        {
            LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) tvMessage.getLayoutParams();
            int p = ScreenUtil.dpToPx(18);
            vp.setMargins(p, 0, p, 0);
            tvMessage.setLayoutParams(vp);
        }
        else
        {
            LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) tvMessage.getLayoutParams();
            int p = ScreenUtil.dpToPx(15);
            vp.setMargins(p, 0, p, 0);
            tvMessage.setLayoutParams(vp);
        }

        // The line count is known only after layout, so button spacing is set here. This listener
        // is never removed and runs on every layout pass; it asks for a new layout only when the
        // margin changes.
        tvMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Window window = dialog.getWindow();
                LinearLayout llButtons = (LinearLayout) window.findViewById(R.id.ll_buttons);

                TextView tvMessage = (TextView) window.findViewById(R.id.tv_message);

                LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) llButtons.getLayoutParams();
                int oldMargin = vp.topMargin;

                int line = tvMessage.getLayout().getLineCount();
                if (line <= 1)
                    vp.topMargin = ScreenUtil.dpToPx(20);

                else if (line <= 2)
                    vp.topMargin = ScreenUtil.dpToPx(25);
                else
                    vp.topMargin = ScreenUtil.dpToPx(18);

                // Without this check, every pass would request another layout and fire this
                // listener again without end.
                if (vp.topMargin != oldMargin)
                    llButtons.setLayoutParams(vp);
            }
        });

        // Each button's side margins depend on the other button. With both shown, OK gets a small
        // left and large right margin and Cancel the reverse (6 and 20 dp, or 8 and 23 dp on small
        // screens). A button shown alone gets 50 dp, or 53 dp, on both sides.
        int left, right;
        if (isSmallScreen)
        {
            if (!TextUtils.isEmpty(strCancel))
            {
                left = ScreenUtil.dpToPx(8);
                right = ScreenUtil.dpToPx(23);
            }
            else
            {
                left = ScreenUtil.dpToPx(53);
                right = ScreenUtil.dpToPx(53);
            }
            LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) rlOk.getLayoutParams();
            vp.setMargins(left, 0, right, 0);
            rlOk.setLayoutParams(vp);
        }
        else
        {
            if (!TextUtils.isEmpty(strCancel))
            {
                left = ScreenUtil.dpToPx(6);
                right = ScreenUtil.dpToPx(20);
            }
            else
            {
                left = ScreenUtil.dpToPx(50);
                right = ScreenUtil.dpToPx(50);
            }
            LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) rlOk.getLayoutParams();
            vp.setMargins(left, 0, right, 0);
            rlOk.setLayoutParams(vp);
        }

        if (isSmallScreen)
        {
            if (!TextUtils.isEmpty(strOk))
            {
                left = ScreenUtil.dpToPx(23);
                right = ScreenUtil.dpToPx(8);
            }
            else
            {
                left = ScreenUtil.dpToPx(53);
                right = ScreenUtil.dpToPx(53);
            }
            LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) rlCancel.getLayoutParams();
            vp.setMargins(left, 0, right, 0);
            rlCancel.setLayoutParams(vp);
        }
        else
        {
            if (!TextUtils.isEmpty(strOk))
            {
                left = ScreenUtil.dpToPx(20);
                right = ScreenUtil.dpToPx(6);
            }
            else
            {
                left = ScreenUtil.dpToPx(50);
                right = ScreenUtil.dpToPx(50);
            }
            LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) rlCancel.getLayoutParams();
            vp.setMargins(left, 0, right, 0);
            rlCancel.setLayoutParams(vp);
        }
    }

    /**
     * Whatever the argument, this turns off back-key and outside-touch cancel, so from the UI the
     * dialog then closes only through its buttons or, when visible, the close icon.
     */
    public final void setCloseVisible(boolean visible)
    {
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();

        RelativeLayout rlClose = (RelativeLayout) window.findViewById(R.id.rl_close);
        if (visible)
            rlClose.setVisibility(View.VISIBLE);
        else
            rlClose.setVisibility(View.GONE);
    }

    /**
     * Left-aligns the message; the constructor centers it.
     */
    public final void setMessageLeft()
    {
        Window window = dialog.getWindow();

        TextView tvMessage = (TextView) window.findViewById(R.id.tv_message);
        tvMessage.setGravity(Gravity.LEFT);
    }

    /**
     * False keeps the back key and outside touches from closing the dialog; the buttons still do.
     */
    public final void setBackCancelable(boolean cancelable)
    {
        dialog.setCancelable(cancelable);
    }

    /**
     * Replaces the message with the same newline-to-<br> HTML handling as the constructor and
     * leaves gravity unchanged; the layout listener then resets the button spacing for the new
     * line count.
     */
    public final void setMessage(String msg)
    {
        Window window = dialog.getWindow();

        TextView tvMessage = (TextView) window.findViewById(R.id.tv_message);
        String message = msg.replace("\n", "<br>");
        tvMessage.setText(UiUtils.fromHtml(message));
    }

    /**
     * Only true has an effect, centering the message again; false leaves the current gravity as it
     * is.
     */
    public final void setMessageCentered(boolean leftEmpty)
    {
        Window window = dialog.getWindow();

        TextView tvMessage = (TextView) window.findViewById(R.id.tv_message);
        if (leftEmpty)
            tvMessage.setGravity(Gravity.CENTER);
    }

    /**
     * Any exception from showing is printed and swallowed, so a failed show leaves the dialog
     * hidden without telling the caller.
     */
    public final void show()
    {
        try
        {
            if (null != dialog)
                dialog.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Alias for show.
     */
    public final void showDialog() { show(); }

    /**
     * Unlike show, this has no try block, so exceptions from dismissing reach the caller.
     */
    public final void dismiss()
    {
        if (null != dialog)
            dialog.dismiss();
    }
}
