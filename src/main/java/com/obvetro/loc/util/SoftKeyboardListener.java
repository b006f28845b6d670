/*
 * Detects the soft keyboard opening or closing by checking, on every layout pass of the activity's
 * content view, how far down the window's visible area reaches. Each change is reported to a
 * KeyboardCallback. The listener must be built after the activity's content view is set, because
 * it takes the first child of android.R.id.content.
 */
package com.obvetro.loc.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class SoftKeyboardListener {

	int lastVisibleBottom;
	KeyboardCallback listener;
	View contentView;
	FrameLayout.LayoutParams contentParams;

	/**
	 * @param listener
	 *            记得在不需要的时候需要置null
	 */
	@SuppressWarnings("deprecation")
	public SoftKeyboardListener(Activity activity, KeyboardCallback listener) {
		this.listener = listener;
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		content.setBackgroundColor(Color.WHITE);
		View mChildOfContent = content.getChildAt(0);
		contentView = mChildOfContent;
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);
				// 最底部的坐标
				int visibleBottom = r.bottom;

				// lastVisibleBottom starts at 0, so the first layout pass always reports; after
				// that, only a changed bottom edge does.
				if (visibleBottom != lastVisibleBottom) {
					View rootView = contentView.getRootView();
					int screenHeight = rootView.getHeight();
					// 输入法的高度
					int keyboardHeight = screenHeight - visibleBottom;
					// A gap larger than a quarter of the root height counts as an open keyboard.
					// With a root height of 1920, a bottom at 1200 leaves 720 (shown), while a
					// bottom at 1800 leaves 120 (hidden).
					boolean isHidden = keyboardHeight <= screenHeight / 4;
					if (SoftKeyboardListener.this.listener != null) {
						SoftKeyboardListener.this.listener.onVisibilityChanged(isHidden, visibleBottom, contentParams,
								contentView);
					}
					lastVisibleBottom = visibleBottom;
				}
			}
		});
		// The callback reads contentParams when it runs, not when it is registered, so this
		// assignment made after registration is the value passed.
		contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
	}

	public interface KeyboardCallback {

		/**
		 * 当输入法打开或隐藏时会回调此方法
		 * 
		 * @param hidden
		 *            true表示输入法是隐藏状态
		 * @param visibleBottom
		 *            从顶部到可视区域底部的位置
		 * @param contentParams
		 *            可以通过改变其height属性来适配键盘的高度，使主界面跟随键盘的高度变化（此处的坐标是相对容器而言的，是容器的坐标，非可视区域的坐标）
		 * @param contentView
		 *            activity最外层的那个view，即整个myFrame全部的view，非可视区域的view
		 */
		void onVisibilityChanged(boolean hidden, int visibleBottom, FrameLayout.LayoutParams contentParams,
				View contentView);
	}
}
