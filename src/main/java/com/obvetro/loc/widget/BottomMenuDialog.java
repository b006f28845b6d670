/*
 * Builds a full-screen dialog with a vertical menu anchored to the bottom, with one row for each
 * string resource ID in the list passed in. A tap on a row dismisses the dialog and then reports
 * that row's ID to the listener, while a tap on the surrounding background only dismisses it. The
 * navigation bar is hidden, and it is hidden again whenever the system UI visibility changes.
 * show() and dismiss() both go through the same Dialog and keep the showing flag in step with it.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.ScreenUtil;

import java.util.List;

public final class BottomMenuDialog
{
	/**
	 * Receives the same string resource ID that labels the tapped row.
	 */
	public interface ItemSelectListener
	{
		public void onItemSelected(int buttonId);
	}
	
	Dialog dialog;
	private boolean showing = false;
	/**
	 * Read only when a row is tapped, so it can be assigned at any point after construction.
	 */
	public ItemSelectListener listener;
	public BottomMenuDialog(final Context context,final List<Integer> items)
	{
		//initial dialog object
		dialog = new Dialog(context, R.style.MyDialog);
		// Back and outside touches are both disabled, so the dialog closes only through dismiss(),
		// which the background and row click handlers call.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		
		//set dialog's style and its content view
		Window window = dialog.getWindow();
		
		window.setContentView(R.layout.dialog_bot_menu);
		window.setWindowAnimations(R.style.BotDialogWindowAnim);
		
		WindowManager.LayoutParams lp = window.getAttributes();
		// The window fills the whole screen, so rl_parent can catch taps anywhere outside the menu
		// rows.
		lp.width = ScreenUtil.getScreenWidth();
		lp.height = ScreenUtil.getScreenHeight();
		lp.dimAmount = 0.75f;
		window.setGravity(Gravity.BOTTOM);
		window.setAttributes(lp);
		//锁屏时也显示
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		//隐藏导航条
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		//去掉padding
		window.getDecorView().setPadding(0, 0, 0, 0);
		
		//添加监听会打开导航条时自动关闭
		window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// The flags are rebuilt from zero on each change, so any flag the system cleared
				// (such as the hidden navigation bar) is applied again.
				int uiFlags = 0x00000000;
				if(Build.VERSION.SDK_INT >= 19)
					uiFlags |= 0x00001000;   //SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				else
					uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
				uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				dialog.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
			}
		});
		
		RelativeLayout rl_parent=(RelativeLayout) window.findViewById(R.id.rl_parent);
		rl_parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		//init each item
		LinearLayout ll_menu = (LinearLayout) window.findViewById(R.id.ll_menu);
		boolean isSmallScreen=ScreenUtil.isSmallScreen();
		// With an empty list, no rows are added and the menu area stays empty.
		for(int i=0; i<items.size(); i++) {
			View item = View.inflate(context, R.layout.dialog_bot_menu_item, null);
			//add view to container
			ll_menu.addView(item);
			
			TextView tv=((TextView)item.findViewById(R.id.tv));
			tv.setText(items.get(i));
			tv.setTextSize(isSmallScreen?13:14);

			final int index=i;//for the anonymous inner class
			//set top space between items
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)item.getLayoutParams();
			// The last row gets a 4dp top gap and middle rows get 2dp, while the first keeps the
			// layout's own margin; a single row counts as the last one and gets 4dp.
			if(i==items.size()-1){
				params.topMargin = ScreenUtil.dpToPx(4f);
			}else if(i!=0){
				params.topMargin = ScreenUtil.dpToPx(2f);
			}
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = ScreenUtil.dpToPx(40f);
			item.setLayoutParams(params);
			//set listener
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing first means the dialog is already closed when the listener runs,
					// even if it opens another dialog.
					dismiss();
					if(listener!=null) {
						listener.onItemSelected(items.get(index));
					}
				}
			});
		}
	}
	
	public final void show()
	{
		try {
			if(dialog != null) {
				//标记显示
				showing = true;
				dialog.getWindow();
				dialog.show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void dismiss()
	{
		try
		{
			if(dialog != null){
				showing = false;
				dialog.dismiss();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
