/*
 * Shows a titled list of strings with radio-style markers and reports the selection to listener
 * when OK is pressed. The user picks one entry, or toggles several when multiSelect is true. The
 * constructor trims the preselection to its first element, copies allItems, and puts preselected
 * entries missing from it at the top. The selected list is shared with MenuAdapter, which reads it
 * on every redraw to draw each marker. Clicks change the selection only while a listener is set,
 * and Cancel just closes the dialog.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public final class SelectDialog {
	public Dialog dialog;
	/**
	 * Receives the selected list on OK; while it is null, row clicks are ignored.
	 */
	public OnSelectListener listener;

	List<String> items;
	/**
	 * Shared by the click handler and MenuAdapter; entries are compared with equals.
	 */
	List<String> selected = new ArrayList<String>();
	MenuAdapter adapter;
	
	/**
	 * 是否多选.<br>
	 * 默认为：false（单选）
	 */
	boolean multiSelect = false;

	public SelectDialog(Context context, 
			List<String> selectedItems, 
			List<String> allItems,
			String title) {
		// selectedItems must not be null. When it is non-empty, the caller's list object itself
		// becomes selected and is trimmed in place to its first element, e.g. [a, b, c] becomes
		// [a]. When it is empty, the fresh empty list is kept instead.
		if (selectedItems.size() > 0) {
			selected = selectedItems;
			if (selected != null && selected.size() > 1) {
				while (selected.size() > 1) {
					selected.remove(selected.size() - 1);
				}
			}
		}
		dialog = new Dialog(context, R.style.MyDialog);

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_select);
		window.setWindowAnimations(R.style.DialogWindowAnim);
		WindowManager.LayoutParams lp = window.getAttributes();
		// Width is the screen width minus 40dp, centered.
		lp.width = ScreenUtil.getScreenWidth() - ScreenUtil.dp2px(40);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		// 保证手机锁屏界面时可见
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		LinearLayout llParent = (LinearLayout) window
				.findViewById(R.id.ll_parent);
		int radius = ScreenUtil.dp2px(10);
		Drawable corner = BitmapUtils
				.createCornerDrawable(0xFFFFFFFF, radius);
		UiUtils.setViewBackground(llParent, corner);
		
		final TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
		tvTitle.setText(title);

		ListView lvMenu = (ListView) window.findViewById(R.id.lv_menu);
		// A copy, so prepending below never changes the caller's allItems.
		items = new ArrayList<String>();
		for (int i = 0; i < allItems.size(); i++) {
			items.add(allItems.get(i));
		}
		// A preselected value not offered in allItems is added at the top, e.g. all [x, y] with
		// selected [z] gives [z, x, y].
		for (String item : selected) {
			if (!items.contains(item)) {
				items.add(0, item);
			}
		}
		adapter = new MenuAdapter(items, context);
		lvMenu.setAdapter(adapter);
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null) {
					String item = items.get(position);
					// Multi-select toggles membership and puts new picks first; single-select
					// replaces the whole selection with the tapped item.
					if (multiSelect) {
						if (selected.contains(item)) {
							selected.remove(item);
						} else {
							selected.add(0, item);
						}
					} else {
						selected.clear();
						selected.add(item);
					}
					// Redraws rows so the markers follow the updated selection.
					adapter.notifyDataSetChanged();
				}
			}
		});

		TextView tvCancel = (TextView) window.findViewById(R.id.tv_cancel);

		radius = ScreenUtil.dp2px(10);
		int bgColor = 0xFFAFAFAF;
		// Grey button with all four corners rounded by 10dp (eight values, an x and a y radius per
		// corner), fading to half alpha when pressed.
		corner = BitmapUtils.createRoundRectStateDrawable(
				bgColor, 
				ColorUtils.adjustAlpha(bgColor, .5f),
				new float[] { radius, radius, radius, radius, radius, radius,
						radius, radius }, 
				android.R.attr.state_pressed);
		UiUtils.setViewBackground(tvCancel, corner);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView tvOk = (TextView) window.findViewById(R.id.tv_ok);

		int color = UiUtils.getColorRes(R.color.theme);
		corner = BitmapUtils.createRoundRectStateDrawable(color, 
				ColorUtils.adjustAlpha(color, .5f),
				new float[] { radius, radius, radius, radius, radius, radius,
						radius, radius }, 
				android.R.attr.state_pressed);
		UiUtils.setViewBackground(tvOk, corner);
		tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then hands the listener the live selected list rather than a
				// copy.
				SelectDialog.this.dismiss();
				if (listener != null) {
					listener.onConfirm(selected);
				}
			}
		});
		
		final boolean isSmallScreen = ScreenUtil.isSmallScreen();
		tvTitle.setTextSize(isSmallScreen ? 15 : 17);
		tvCancel.setTextSize(isSmallScreen ? 14 : 16);
		tvOk.setTextSize(isSmallScreen ? 14 : 16);
	}

	public void dismiss() {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public interface OnSelectListener {
		void onConfirm(List<String> selected);
	}

	/**
	 * 快捷菜单列表Adapter
	 */
	final class MenuAdapter extends BaseAdapter {
		/**
		 * Same list object as the outer items, so the prepended entries appear here too.
		 */
		private Context context;
		private List<String> items;

		private MenuAdapter(List<String> lst, Context ctx) {
			items = lst;
			context = ctx;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are addressed only by position; the click handler reads the outer items
			// directly instead of calling getItem.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the views cached in its tag, so only the text and markers are
			// reset.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.listview_dialog_select, null);
				holder.text = (TextView) convertView.findViewById(R.id.tv_menu);
				holder.container = (LinearLayout) convertView
						.findViewById(R.id.ll_parent);
				holder.selectBox = (RelativeLayout) 
						convertView.findViewById(R.id.rl_select);
				holder.indicator = convertView.findViewById(R.id.view_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String item = items.get(position);
			holder.text.setText(item);

			Drawable state = null;
			// Transparent normally with a faint dark tint when pressed.
			state = BitmapUtils.createRoundRectStateDrawable(0x00FFFFFF, 
					0x11000000,
					null,
					android.R.attr.state_pressed);

			UiUtils.setViewBackground(holder.container, state);

			// A selected row gets a theme-colored outline with a filled dot; any other row gets a
			// grey outline with a transparent dot.
			if (selected.contains(item)) {
				int color = UiUtils.getColorRes(R.color.theme);
				GradientDrawable drawable = BitmapUtils.createStrokedOutlineOval(color, 
						ScreenUtil.dp2px(1));
				UiUtils.setViewBackground(holder.selectBox, drawable);

				drawable = BitmapUtils.createOvalDrawable(color);
				UiUtils.setViewBackground(holder.indicator, drawable);
			} else {
				int color = 0xFFB3B3B3;
				GradientDrawable drawable = BitmapUtils.createStrokedOutlineOval(color, 
						ScreenUtil.dp2px(1));
				UiUtils.setViewBackground(holder.selectBox, drawable);

				drawable = BitmapUtils.createOvalDrawable(0x00FFFFFF);
				UiUtils.setViewBackground(holder.indicator, drawable);
			}
			
			final boolean isSmallScreen = ScreenUtil.isSmallScreen();
			holder.text.setTextSize(isSmallScreen ? 13.5f : 15.5f);

			return convertView;
		}

		final class ViewHolder {
			TextView text;
			LinearLayout container;
			RelativeLayout selectBox;
			View indicator;
		}
	}
}
