/*
 * Shows a centered custom toast built from the application context, replacing any toast this class
 * showed before. The static toast field keeps the latest one so the next call can cancel it first.
 * The view gets a white rounded background with a 1 dp stroke and 10 dp corners. Reflection on the
 * toast's internals sets a custom window animation when those fields exist.
 */
package com.obvetro.loc.widget;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.loc.R;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

public final class ToastUtil {
	
	private static Toast toast;

	public static void showToast(String text) {
		MyApplication app = MyApplication.getInstance();

		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = new Toast(app);

		View viewToast = View.inflate(app, R.layout.toast_custom, null);
		LinearLayout ll = (LinearLayout) viewToast.findViewById(R.id.ll_bg);
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(0xffffffff);
		gd.setStroke(ScreenUtil.dp2px(1.0f), 0xfff5f0f0);
		gd.setCornerRadius(ScreenUtil.dp2px(10.0f));
		UiUtils.setViewBackground(ll, gd);

		TextView tvMessage = (TextView) viewToast.findViewById(R.id.tv_message);
		tvMessage.setText(text);
		// 13 on small screens and 15 otherwise, in scaled pixels, TextView's default unit.
		tvMessage
				.setTextSize(ScreenUtil.isSmallScreen() ? 13.0f : 15.0f);

		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(viewToast);
		try {
			// use a custom window animation through the toast's hidden params
			Object mTN;
			mTN = CommonUtils.getFieldValue(toast, "mTN");
			if (mTN != null) {
				Object mParams = CommonUtils.getFieldValue(mTN, "mParams");
				// If either field is missing or is not LayoutParams, the toast keeps its default
				// animation; any reflection error is printed and the toast is still shown.
				if (mParams != null && mParams instanceof WindowManager.LayoutParams) {
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;
					params.windowAnimations = R.style.ToastAnim;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// More than 10 characters gives the long duration: "Copied" (6 characters) shows short,
		// and an 11-character message shows long.
		toast.setDuration(text.length() > 10 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}
}
