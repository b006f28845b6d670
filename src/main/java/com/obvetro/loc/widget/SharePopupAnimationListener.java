/*
 * When the animation it listens to ends, slides the share grid's cells and the cancel text up into
 * place. onAnimationEnd builds a 150 ms bounce translation from 100 px below to the resting
 * position. It runs that translation on the grid as a layout animation and attaches it to
 * tv_cancel. It reads popup.popupWindow, so the popup's constructor must have created the window.
 */
package com.obvetro.loc.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.TextView;

import com.obvetro.loc.R;

public final class SharePopupAnimationListener implements Animation.AnimationListener {
	public SharePopupAnimationListener(SharePopup popup) {
		this.popup = popup;
	}
	final SharePopup popup;

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
				0f, Animation.ABSOLUTE, 100f, Animation.ABSOLUTE, 0f);
		ta.setDuration(150);
		ta.setRepeatCount(0);
		ta.setInterpolator(new BounceInterpolator());

		View v = popup.popupWindow.getContentView();
		GridView glMenu = (GridView) v.findViewById(R.id.gv_platforms);

		LayoutAnimationController lac = new LayoutAnimationController(ta);
		lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
		// Each grid child starts 0.1 of the 150 ms duration, that is 15 ms, after the one before
		// it, in normal order.
		lac.setDelay(0.1f);
		glMenu.setLayoutAnimation(lac);

		TextView tvCancel = (TextView) v.findViewById(R.id.tv_cancel);
		tvCancel.setAnimation(ta);
	}
}
