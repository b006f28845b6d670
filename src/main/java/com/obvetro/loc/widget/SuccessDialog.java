/*
 * Shows a success card placed about a quarter of the way down the screen, with a message and a
 * continue button. Continue dismisses the card and then calls listener, while the close icon only
 * dismisses. The shown flag is set by show and cleared by dismiss and by the dismiss listener, so
 * closing with back or an outside tap also clears it.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

public final class SuccessDialog {
	private Dialog dialog;
	public OnContinueListener listener;

	public SuccessDialog(Context context, String message, String continueText) {
		dialog = new Dialog(context, R.style.MyDialog);

		Window window = dialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_success);
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Covers dismissals that do not go through dismiss(), such as back or an outside
				// tap.
				shown = false;
			}
		});

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.TOP;
		// Offset from the top edge because gravity is TOP, e.g. a 2000px-tall screen where 20dp is
		// 60px gives y = 500 - 60 = 440px.
		lp.y = (int) (ScreenUtil.getScreenHeight() / 4f) - ScreenUtil.dp2px(20);
		// Card width is the screen width minus 60dp.
		lp.width = ScreenUtil.getScreenWidth() - ScreenUtil.dp2px(60);
		window.setAttributes(lp);

		RelativeLayout rlTop = (RelativeLayout) window.findViewById(R.id.rl_top);
		// Only the top-left and top-right corners are rounded here, and the bottom section rounds
		// only its lower corners, so together they form one card.
		int radius = ScreenUtil.dp2px(30);
		Drawable drawable = BitmapUtils.createRoundRectDrawable(0xFFEFFCEF,
				new float[] { radius, radius, radius, radius, 0, 0, 0, 0 });
		UiUtils.setViewBackground(rlTop, drawable);

		ImageView ivClose = (ImageView) window.findViewById(R.id.iv_close);
		drawable = BitmapUtils.createOvalDrawable(0xFFEFFCEF);
		UiUtils.setViewBackground(ivClose, drawable);
		
		final int alphaAnimFlag = 0x7D;
		// Close icon that changes alpha while pressed, drawn on a light green circle.
		drawable = BitmapUtils.createPressedAlphaDrawable(alphaAnimFlag, R.mipmap.success_close);
		ivClose.setImageDrawable(drawable);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		RelativeLayout rlSuc = (RelativeLayout) window.findViewById(R.id.rl_suc);
		drawable = BitmapUtils.createOvalDrawable(0x66FFBA5A);
		UiUtils.setViewBackground(rlSuc, drawable);

		ImageView ivSuc = (ImageView) window.findViewById(R.id.iv_suc);
		drawable = BitmapUtils.createOvalDrawable(0xFFFFBA5A);
		UiUtils.setViewBackground(ivSuc, drawable);

		final TextView tvMsg = (TextView) window.findViewById(R.id.tv_msg);
		tvMsg.setText(message);

		LinearLayout llBottom = (LinearLayout) window.findViewById(R.id.ll_bot);
		drawable = BitmapUtils.createRoundRectDrawable(0xFFFFFFFF,
				new float[] { 0, 0, 0, 0, radius, radius, radius, radius });
		UiUtils.setViewBackground(llBottom, drawable);

		TextView tvContinue = (TextView) window.findViewById(R.id.tv_continue);
		tvContinue.setText(continueText);
		int color = UiUtils.getColorRes(R.color.theme);
		radius = ScreenUtil.dp2px(30);
		drawable = BitmapUtils.createRoundRectStateDrawable(
				color, 
				ColorUtils.adjustAlpha(color, .5f),
				new float[] { radius }, 
				android.R.attr.state_pressed);
		UiUtils.setViewBackground(tvContinue, drawable);
		tvContinue.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dismisses before notifying, so the listener runs with the card already
						// closing.
						dismiss();
						if (listener != null) {
							listener.onContinue();
						}
					}
				});
		
		final boolean isSmallScreen = ScreenUtil.isSmallScreen();
		tvMsg.setTextSize(isSmallScreen ? 14 : 15);
		tvContinue.setTextSize(isSmallScreen ? 12 : 13);
	}

	/**
	 * Set by show and cleared by dismiss or the dismiss listener.
	 */
	boolean shown = false;
	public void show() {
		try {
			dialog.show();
			shown = true;
		} catch (Exception e) { }
	}
	public void dismiss() {
		try {
			dialog.dismiss();
			shown = false;
		} catch (Exception e) { }
	}

	public interface OnContinueListener {
		void onContinue();
	}
}
