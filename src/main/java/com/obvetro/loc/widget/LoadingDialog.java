/*
 * Wraps a cancelable, full-screen dialog styled as a spinning circle. Its show and dismiss calls
 * silently swallow any exception, and showLoading and dismissLoading are plain aliases for them.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.obvetro.loc.R;

public final class LoadingDialog {
	private Dialog dialog;

	public LoadingDialog(Context context) {
		dialog = new Dialog(context, R.style.SpinningCircle);
		final Window window = dialog.getWindow();
		// Full-screen flag, so the spinner window also covers the status bar area.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_spinning_circle);
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		window.getAttributes().gravity = Gravity.CENTER;
	}

	/**
	 * Changes only when the matching Dialog call returns without throwing, so it reflects the last
	 * successful call.
	 */
	private boolean shown = false;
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
	public void showLoading() { show(); }
	public void dismissLoading() { dismiss(); }
}
