/*
 * Shows a dialog anchored to the bottom with six wheels for year, month, day, hour, minute and
 * second. They start at the given time in milliseconds, or at the current time when that value is
 * not positive. Each wheel index maps to its value by a fixed offset: year minus startYear, month
 * and day minus one, and the time fields unchanged. Change listeners on the year and month wheels
 * rebuild the day wheel so it offers 28 to 31 days. OK converts the indexes back, formats them and
 * passes them to OnTimeSetListener; cancel only closes the dialog.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.StringUtils;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.wheel.NumericWheelAdapter;
import com.obvetro.loc.widget.wheel.OnWheelChangedListener;
import com.obvetro.loc.widget.wheel.WheelView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class TimePickerDialog implements View.OnClickListener {
	public Dialog dialog;

	/**
	 * Offset between year wheel indexes and calendar years, read again by the year change listener
	 * and the OK handler.
	 */
	private int startYear;
	private OnTimeSetListener listener;

	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private WheelView secondWheel;

	/**
	 * Used by both buttons; exceptions while dismissing are printed and ignored.
	 */
	private void dismiss() {
		try {
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public TimePickerDialog(Context context, int startYear, int endYear, long time, OnTimeSetListener listener) {
		this.listener = listener;
		this.startYear = startYear;

		dialog = new Dialog(context, R.style.MyDialog);
		dialog.setCanceledOnTouchOutside(false);
		// Only the cancel and OK buttons close the dialog.
		dialog.setCancelable(false);

		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_pick_time);
		window.setWindowAnimations(R.style.BotDialogWindowAnim);

		WindowManager.LayoutParams wl = window.getAttributes();
		// Full screen width, anchored to the bottom, with the background dimmed by 0.75.
		wl.width = ScreenUtil.getScreenWidth();
		wl.dimAmount = 0.75f;
		window.setGravity(Gravity.BOTTOM);
		window.setAttributes(wl);

		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// The navigation bar is hidden at first. The listener below hides it again whenever system
		// UI visibility changes, using sticky immersive mode from API 19 and low profile plus
		// hidden navigation on older versions.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// Zero decor padding lets the panel reach the screen edges.
		window.getDecorView().setPadding(0, 0, 0, 0);
		window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				int uiOpt = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				if (Build.VERSION.SDK_INT >= 19)
					uiOpt = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				dialog.getWindow().getDecorView().setSystemUiVisibility(uiOpt);
			}
		});

		Calendar calendar = Calendar.getInstance();
		// A time of zero or less leaves the Calendar at the current moment.
		if (time > 0)
			calendar.setTime(new Date(time));

		int curYear = calendar.get(Calendar.YEAR);
		int curMonth = calendar.get(Calendar.MONTH) + 1; //通过Calendar算出的月数要+1
		int curDate = calendar.get(Calendar.DATE);
		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		int curMinute = calendar.get(Calendar.MINUTE);
		int curSecond = calendar.get(Calendar.SECOND);

		// 在大月的数组
		final String[] largeArr = { "1", "3", "5", "7", "8", "10", "12" };
		// 在小月的数组
		final String[] smallArr = { "4", "6", "9", "11" };
		// Month numbers are matched as strings through String.valueOf. For example, month 9 gives
		// "9", which is in the 30-day list. February is the only month in neither list.
		final List<String> largeList = Arrays.asList(largeArr);
		final List<String> smallList = Arrays.asList(smallArr);

		int themeColor = UiUtils.getColorRes(R.color.theme);

		yearWheel = (WheelView) window.findViewById(R.id.year);
		NumericWheelAdapter panelAdapter = new NumericWheelAdapter(startYear, endYear);
		yearWheel.setAdapter(panelAdapter);// 设置"年"的显示数据
		yearWheel.setCyclic(true);// 可循环滚动
		yearWheel.setLabel("");
		// Index of the initial year, e.g. startYear 2000 and a time in 2024 give index 24.
		yearWheel.setCurrentItem(curYear - startYear);// 初始化时显示的数据
		yearWheel.setValueTextColor(themeColor);

		monthWheel = (WheelView) window.findViewById(R.id.month);
		panelAdapter = new NumericWheelAdapter(1, 12, "%02d");
		monthWheel.setAdapter(panelAdapter);
		monthWheel.setCyclic(true);
		monthWheel.setLabel("");
		monthWheel.setCurrentItem(curMonth - 1);
		monthWheel.setValueTextColor(themeColor);

		dayWheel = (WheelView) window.findViewById(R.id.day);
		dayWheel.setCyclic(true);
		dayWheel.setValueTextColor(themeColor);

		// The initial day count follows the same rule as the change listeners: 31 or 30 from the
		// lists, or for February 29 in leap years and 28 otherwise.
		if (largeList.contains(String.valueOf(curMonth))) {
			panelAdapter = new NumericWheelAdapter(1, 31, "%02d");
			dayWheel.setAdapter(panelAdapter);
		} else if (smallList.contains(String.valueOf(curMonth))) {
			panelAdapter = new NumericWheelAdapter(1, 30, "%02d");
			dayWheel.setAdapter(panelAdapter);
		} else {
			// 闰年
			if ((curYear % 4 == 0 && curYear % 100 != 0) || (curYear % 400 == 0))
				panelAdapter = new NumericWheelAdapter(1, 29, "%02d");
			else
				panelAdapter = new NumericWheelAdapter(1, 28, "%02d");
			dayWheel.setAdapter(panelAdapter);
		}
		dayWheel.setLabel("");
		// Day 1 sits at index 0, so the day of month is shifted down by one.
		dayWheel.setCurrentItem(curDate - 1);

		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			@Override
			public void onChanged(int newValue) {
				// newValue is the new year index, so adding startYear gives the calendar year; the
				// month comes from the month wheel's current index plus one.
				int year_num = newValue + TimePickerDialog.this.startYear;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (largeList.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
					NumericWheelAdapter panelAdapter = new NumericWheelAdapter(1, 31, "%02d");
					dayWheel.setAdapter(panelAdapter);
				} else if (smallList.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
					NumericWheelAdapter panelAdapter = new NumericWheelAdapter(1, 30, "%02d");
					dayWheel.setAdapter(panelAdapter);
				} else {
					// Leap-year rule: 2024 is divisible by 4 and not by 100, so it gets 29 days.
					// 1900 is divisible by 100 but not by 400, so it gets 28. 2000 is divisible by
					// 400, so it gets 29.
					if ((year_num % 4 == 0 && year_num % 100 != 0) || (year_num % 400 == 0)) {
						NumericWheelAdapter panelAdapter = new NumericWheelAdapter(1, 29, "%02d");
						dayWheel.setAdapter(panelAdapter);
					} else {
						NumericWheelAdapter panelAdapter = new NumericWheelAdapter(1, 28, "%02d");
						dayWheel.setAdapter(panelAdapter);
					}
				}
			}
		};

		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			@Override
			public void onChanged(int newValue) {
				// Month index 0 to 11 becomes month 1 to 12; for February the year is read from
				// the year wheel index plus startYear.
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (largeList.contains(String.valueOf(month_num))) {
					NumericWheelAdapter panelAdapter = new NumericWheelAdapter(1, 31, "%02d");
					dayWheel.setAdapter(panelAdapter);
				} else if (smallList.contains(String.valueOf(month_num))) {
					NumericWheelAdapter panelAdapter = new NumericWheelAdapter(1, 30, "%02d");
					dayWheel.setAdapter(panelAdapter);
				} else {
					// 闰年
					if (((yearWheel.getCurrentItem() + TimePickerDialog.this.startYear) % 4 == 0 && (yearWheel.getCurrentItem() + TimePickerDialog.this.startYear) % 100 != 0) || ((yearWheel.getCurrentItem() + TimePickerDialog.this.startYear) % 400 == 0)) {
						NumericWheelAdapter panelAdapter = new NumericWheelAdapter(1, 29, "%02d");
						dayWheel.setAdapter(panelAdapter);
					} else {
						NumericWheelAdapter panelAdapter = new NumericWheelAdapter(1, 28, "%02d");
						dayWheel.setAdapter(panelAdapter);
					}
				}
			}
		};

		// Only year and month affect the number of days, so the time wheels get no change
		// listener.
		yearWheel.addChangingListener(wheelListener_year);
		monthWheel.addChangingListener(wheelListener_month);

		hourWheel = (WheelView) window.findViewById(R.id.hour);
		panelAdapter = new NumericWheelAdapter(0, 23, "%02d");
		hourWheel.setAdapter(panelAdapter);
		hourWheel.setCyclic(true);
		hourWheel.setLabel("");
		// Hours 0 to 23, and minutes and seconds 0 to 59, use their value directly as the index.
		hourWheel.setCurrentItem(curHour);
		hourWheel.setValueTextColor(themeColor);

		minuteWheel = (WheelView) window.findViewById(R.id.minute);
		panelAdapter = new NumericWheelAdapter(0, 59, "%02d");
		minuteWheel.setAdapter(panelAdapter);
		minuteWheel.setCyclic(true);
		minuteWheel.setLabel("");
		minuteWheel.setCurrentItem(curMinute);
		minuteWheel.setValueTextColor(themeColor);

		secondWheel = (WheelView) window.findViewById(R.id.sec);
		secondWheel.setCyclic(true);
		secondWheel.setValueTextColor(themeColor);

		panelAdapter = new NumericWheelAdapter(0, 59, "%02d");
		secondWheel.setAdapter(panelAdapter);
		secondWheel.setLabel("");
		secondWheel.setCurrentItem(curSecond);

		TextView cancel = (TextView) window.findViewById(R.id.tv_cancel);
		// Black text that turns translucent black while pressed.
		cancel.setTextColor(BitmapUtils.createColorStateList(0xFF000000, 0x44000000, android.R.attr.state_pressed));
		cancel.setOnClickListener(this);
		TextView ok = (TextView) window.findViewById(R.id.tv_ok);
		ok.setTextColor(BitmapUtils.createColorStateList(0xFF000000, 0x44000000, android.R.attr.state_pressed));
		ok.setOnClickListener(this);

		boolean isSmallScreen = ScreenUtil.isSmallScreen();
		cancel.setTextSize(isSmallScreen ? 14 : 15);
		ok.setTextSize(isSmallScreen ? 14 : 15);
		// Wheel text sizes are in pixels, converted from 15 dp on small screens and 18 dp
		// otherwise.
		yearWheel.textSize = isSmallScreen ? ScreenUtil.dpToPx(15) : ScreenUtil.dpToPx(18);
		monthWheel.textSize = isSmallScreen ? ScreenUtil.dpToPx(15) : ScreenUtil.dpToPx(18);
		dayWheel.textSize = isSmallScreen ? ScreenUtil.dpToPx(15) : ScreenUtil.dpToPx(18);
		hourWheel.textSize = isSmallScreen ? ScreenUtil.dpToPx(15) : ScreenUtil.dpToPx(18);
		minuteWheel.textSize = isSmallScreen ? ScreenUtil.dpToPx(15) : ScreenUtil.dpToPx(18);
		secondWheel.textSize = isSmallScreen ? ScreenUtil.dpToPx(15) : ScreenUtil.dpToPx(18);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_cancel:
				dismiss();
				break;
			case R.id.tv_ok:
				// Each wheel index is turned back into its value before formatting, e.g. year
				// index 24 with startYear 2000 gives 2024 and month index 0 gives month 1.
				String year = StringUtils.padTwoDigits(yearWheel.getCurrentItem() + startYear);
				String month = StringUtils.padTwoDigits(monthWheel.getCurrentItem() + 1);
				String date = StringUtils.padTwoDigits(dayWheel.getCurrentItem() + 1);
				String hour = StringUtils.padTwoDigits(hourWheel.getCurrentItem());
				String minute = StringUtils.padTwoDigits(minuteWheel.getCurrentItem());
				String second = StringUtils.padTwoDigits(secondWheel.getCurrentItem());
				AppLogger.logError(AppLogger.location, year + "," + month + "," + date + "," + hour + "," + minute + "," + second);
				// The values are logged and handed to the listener as strings, and the dialog
				// closes whether or not a listener was given.
				if (listener != null)
					listener.onTimeSet(year, month, date, hour, minute, second);
				dismiss();
				break;
		}
	}

	public interface OnTimeSetListener {
		void onTimeSet(String year, String month, String date, String hour, String minute, String second);
	}
}
