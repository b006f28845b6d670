/*
 * Builds a cancelable 240 dp wide dialog with a top image, a title, two hint lines, an unlock
 * button and a close icon. The unlock button calls the listener the caller sets and then closes
 * the dialog through dismissDialog, while the close icon only closes it. Both of these routes call
 * ScreenUtil.onDialogDismissed after dismissing.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

/**
 * 解锁对话框
 */
public final class UnlockDialog
{
    public interface UnlockListener
    {
        void onUnlock();
    }

    public Dialog dialog;
    /**
     * Assigned by the caller after construction and read only at tap time; when it is null, the
     * unlock button just closes the dialog.
     */
    public UnlockListener listener;

    public UnlockDialog(Context context)
    {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_unlock);
        window.setWindowAnimations(R.style.DialogWindowAnim);// 设置win的动画

        WindowManager.LayoutParams params = window.getAttributes();
        // Only the width is set here; the height keeps whatever value the window attributes
        // already hold.
        params.width = ScreenUtil.dpToPx(240);
        window.setAttributes(params);

        // 锁屏时也显示
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // 4.4及以上设置透明状态栏
        if (Build.VERSION.SDK_INT >= 19)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        LinearLayout llParent = (LinearLayout) window.findViewById(R.id.ll_parent);
        UiUtils.setViewBackground(llParent, BitmapUtils.createCornerDrawable(Color.WHITE, ScreenUtil.dpToPx(10)));

        ImageView ivTopPic = (ImageView) window.findViewById(R.id.iv_topPic);
        RelativeLayout.LayoutParams vpTopPic = (RelativeLayout.LayoutParams) ivTopPic.getLayoutParams();
        // Keeps the picture at a 585:222 width-to-height ratio across the dialog's inner width.
        // For example, 240 dp at 3 px per dp is 720 px; with no side margins, 720 / 585 * 222 =
        // 273.2, truncated to 273 px.
        vpTopPic.height = (int) ((params.width - vpTopPic.leftMargin - vpTopPic.rightMargin) / 585.0f * 222.0f);

        ImageView ivClose = (ImageView) window.findViewById(R.id.iv_close);
        ivClose.setImageDrawable(BitmapUtils.createStateDrawable(0xFFDADADA, 0x00FFFFFF, R.mipmap.close, R.mipmap.close, android.R.attr.state_pressed));
        ivClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismissDialog();
            }
        });

        TextView tvUnlockTitle = (TextView) window.findViewById(R.id.tv_unlockTitle);
        TextView tvUnlockHint1 = (TextView) window.findViewById(R.id.tv_unlockHint1);
        TextView tvUnlockHint2 = (TextView) window.findViewById(R.id.tv_unlockHint2);
        TextView tvUnlock = (TextView) window.findViewById(R.id.tv_unlock);
        Drawable unlockDrawable = BitmapUtils.createGradientStateDrawable(new int[]{0xFFF24F1F, 0xFFFE694E, 0xFFFF7D6F}, new int[]{0x22F24F1F, 0x22FE694E, 0x22FF7D6F}, new float[]{ScreenUtil.dpToPx(20)}, GradientDrawable.Orientation.LEFT_RIGHT);
        UiUtils.setViewBackground(tvUnlock, unlockDrawable);
        tvUnlock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener runs before the dismiss call, while the dialog is still showing.
                if (null != listener)
                    listener.onUnlock();
                dismissDialog();
            }
        });
        tvUnlock.getPaint().setFakeBoldText(true);// 加粗TextView中的文字

        // 设置控件字体大小
        ScreenUtil.setScaledTextSize(tvUnlockTitle, 4f);
        ScreenUtil.setScaledTextSize(tvUnlockHint1, 2.2f);
        ScreenUtil.setScaledTextSize(tvUnlockHint2, 2.2f);
        ScreenUtil.setScaledTextSize(tvUnlock, 3.1f);
    }

    // 销毁弹出框
    public final void dismissDialog()
    {
        try
        {
            // Closing by back key or outside touch does not go through this method, so
            // onDialogDismissed is not called in those cases.
            if (dialog != null)
            {
                dialog.dismiss();
                ScreenUtil.onDialogDismissed();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
