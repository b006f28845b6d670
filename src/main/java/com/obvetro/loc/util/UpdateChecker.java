/*
 * Connects activities to the update check that BaseService runs in the background. Each instance
 * registers a receiver for the service's three result broadcasts and joins a static list. The
 * static progress and redownload methods act on every listed instance, so all live screens show
 * the same download state. An update notice comes either from a broadcast's extras or from values
 * saved in AppPreferences. The dialog's buttons either start the download through BaseService or
 * mark the version as not to be shown again. release() must be called once per instance to
 * unregister and leave the list.
 */
package com.obvetro.loc.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.service.BaseService;
import com.obvetro.loc.ui.AboutActivity;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.ToastUtil;
import com.obvetro.loc.widget.WarningDialog;

import java.util.ArrayList;

public final class UpdateChecker {

	Activity activity;
	WarningDialog updateDialog;
	private PopupWindow popup;
	private TextView popupText;
	private LoadingDialog progressView;
	private UpdateReceiver receiver;

	private PopupWindow getPopup() {
		initPopup();
		return popup;
	}

	public final LoadingDialog getProgressView() {
		if (progressView == null) {
			progressView = new LoadingDialog(activity);
		}
		return progressView;
	}

	/**
	 * Shared by all instances and the static methods. Every access locks on the "SYN_UPDATE"
	 * literal, which Java interns, so all those blocks use one lock object. The list is null
	 * whenever no instance is registered.
	 */
	private static ArrayList<UpdateChecker> instances;

	public UpdateChecker(Activity activity) {
		this.activity = activity;
		receiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter(BaseService.actionNeedUpdate);
		filter.addAction(BaseService.actionCheckUpdateFail);
		filter.addAction(BaseService.actionNoNeedUpdate);
		if (activity instanceof AboutActivity) {
			filter.setPriority(100);
		} else {
			filter.setPriority(50);
		}
		// 为广播设置优先级，当有多个广播接收器都在监听该广播时，优先级高者优先接收广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Registered on the application context rather than the activity, so it stays
			// registered until release() unregisters it.
			activity.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.getApplicationContext().registerReceiver(receiver, filter);
		}
		synchronized ("SYN_UPDATE") {
			if (instances == null) {
				instances = new ArrayList<UpdateChecker>();
			}
			instances.add(this);
		}
	}

	/**
	 * Builds the progress popup only once; the null check on popupText makes later calls do
	 * nothing, so getPopup and showProgress can call it freely.
	 */
	private void initPopup() {
		if (popupText == null) {
			popupText = new TextView(activity);
			popupText.setGravity(Gravity.CENTER);
			boolean isSmallScreen = ScreenUtil.isSmallScreen();
			int textSize = isSmallScreen ? 14 : 16;
			popupText.setTextSize(textSize);
			int paddingHorizontal = ScreenUtil.dp2px(8);
			int paddingVertical = ScreenUtil.dp2px(3);
			popupText.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

			int fontColor = Color.WHITE;
			popupText.setTextColor(fontColor);

			int backgroundColor = 0x44000000;
			float corner = ScreenUtil.dp2px(8);
			GradientDrawable gd = BitmapUtils.createRoundRectDrawable(backgroundColor, corner);
			UiUtils.setBackground(popupText, gd);

			popup = new PopupWindow(popupText, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setOutsideTouchable(false);
			popup.setFocusable(false);
			popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	public final void checkUpdate() {
		int needRemind = AppPreferences.getInstance().getInt("needRemind");
		int forceUpdate = AppPreferences.getInstance().getInt("updateForce");
		AppLogger.logError("update", "needRemind:" + needRemind + ",forceUpdate:" + forceUpdate);
		// A pending notice saved by an earlier check is shown at once, replacing any open update
		// dialog.
		if (needRemind == 1 || forceUpdate == 1) {
			if (updateDialog != null) updateDialog.dismiss();
			updateDialog = showUpdateDialog(activity, null);
		}
		// BaseService is asked for a check (load type 3) only while "KEY_UPDATE_BOL_HASCHECKED" is
		// false; its answer comes back to UpdateReceiver.
		if (!AppPreferences.getInstance().getBoolean("KEY_UPDATE_BOL_HASCHECKED")) {
			Intent serviceIntent = new Intent(activity, BaseService.class);
			ArrayList<Integer> types = new ArrayList<Integer>();
			types.add(3);
			serviceIntent.putExtra("loadType", types);
			activity.startService(serviceIntent);
		}
	}

	/**
	 * Unregisters the receiver once, since the field is nulled afterwards, and removes this
	 * instance, setting the list to null when it becomes empty.
	 */
	public final void release() {
		if (receiver != null) {
			activity.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}

		synchronized ("SYN_UPDATE") {
			instances.remove(this);
			if (instances.size() == 0) {
				instances = null;
			}
		}
	}

	/**
	 * progress is a fraction: 0.456 rounds to 46 and the popup reads "46%". Each checker's popup
	 * is shown at the top-left of its window and then given the new text; any exception is only
	 * printed.
	 */
	public static void showProgress(float progress) {
		try {
			synchronized ("SYN_UPDATE") {
				if (instances != null) {
					for (int i = 0; i < instances.size(); i++) {
						UpdateChecker checker = instances.get(i);
						checker.getPopup().showAtLocation(checker.activity.getWindow().getDecorView(), Gravity.TOP
								| Gravity.LEFT, 0, 0);
						int intProgress = Math.round(progress * 100);
						String text = intProgress + "%";
						checker.initPopup();
						checker.popupText.setText(text);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void dismissProgress() {
		synchronized ("SYN_UPDATE") {
			if (instances != null) {
				for (int i = 0; i < instances.size(); i++) {
					// getPopup builds the popup if needed, so dismissing works even if no progress
					// was ever shown.
					instances.get(i).getPopup().dismiss();
				}
			}
		}
	}

	/**
	 * Each registered screen gets its own dialog showing failReason. OK asks BaseService to
	 * download again (load type 5) with the given url and version; cancel does nothing.
	 */
	public static void showRedownloadDialog(String failReason, final String updateUrl, final String updateVersion) {
		synchronized ("SYN_UPDATE") {
			if (instances != null) {
				for (int i = 0; i < instances.size(); i++) {
					final UpdateChecker checker = instances.get(i);
					checker.getPopup().dismiss();
					final WarningDialog dialog = new WarningDialog(checker.activity, "", failReason, checker.activity
							.getString(R.string.warning_redownload_hint), "");
					dialog.showDialog();
					dialog.listener = new WarningDialog.WarningListener() {

						@Override
						public void onOk() {
							Intent serviceIntent = new Intent(checker.activity, BaseService.class);
							ArrayList<Integer> types = new ArrayList<Integer>();
							types.add(5);
							serviceIntent.putExtra("loadType", types);
							serviceIntent.putExtra("updateUrl", updateUrl);
							serviceIntent.putExtra("updateVersion", updateVersion);
							checker.activity.startService(serviceIntent);
						}

						@Override
						public void onCancel() {
						}
					};
				}
			}
		}
	}

	/**
	 * Each instance's receiver handles the broadcast for its own activity, so every live screen
	 * reacts. For a needed update, the remind flags are read from preferences while the notice is
	 * read from the intent. "autoCheck" defaults to true; false means a manual check whose loading
	 * dialog must now close. Failure and no-update results also close that dialog, then show the
	 * reason or a toast.
	 */
	final class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)) {
					if (action.equals(BaseService.actionNeedUpdate)) {
						int needRemind = AppPreferences.getInstance().getInt("needRemind");
						int forceUpdate = AppPreferences.getInstance().getInt("updateForce");
						AppLogger.logError("update", "ACTION_NEED_UPDATE--needRemind:" + needRemind
								+ ",forceUpdate:" + forceUpdate);
						if (needRemind == 1 || forceUpdate == 1) {
							if (updateDialog != null) updateDialog.dismiss();
							updateDialog = showUpdateDialog(activity, intent);
						}
						boolean autoCheck = intent.getBooleanExtra("autoCheck", true);
						if (!autoCheck) {
							getProgressView().dismiss();
						}
					} else if (action.equals(BaseService.actionCheckUpdateFail)) {
						getProgressView().dismiss();
						String failReason = intent.getStringExtra("failReason");
						WarningDialog dialog = new WarningDialog(activity, "", failReason, activity
								.getString(R.string.warning_i_know), "");
						dialog.showDialog();
					} else if (action.equals(BaseService.actionNoNeedUpdate)) {
						getProgressView().dismiss();
						ToastUtil.showToast(activity.getString(R.string.customtoast_already_the_newest));
					}
				}
			}
		}

	}

	/**
	 * Takes the notice from the intent's extras, or from the saved preferences when intent is
	 * null. Returns null without showing anything if the version or download url is empty.
	 */
	final WarningDialog showUpdateDialog(Context context, Intent intent) {
		String clientVersion;
		String downloadUrl;
		String updateContent;
		int forceUpdate;
		if (intent != null) {
			clientVersion = intent.getStringExtra("updateVersion");
			downloadUrl = intent.getStringExtra("updateUrl");
			updateContent = intent.getStringExtra("updateContent");
			forceUpdate = intent.getIntExtra("updateForce", 0);
		} else {
			clientVersion = AppPreferences.getInstance().getString("updateVersion");
			downloadUrl = AppPreferences.getInstance().getString("updateUrl");
			updateContent = AppPreferences.getInstance().getString("updateContent");
			forceUpdate = AppPreferences.getInstance().getInt("updateForce");
		}
		if (TextUtils.isEmpty(clientVersion) || TextUtils.isEmpty(downloadUrl)) {
			return null;
		}
		String notHintVersion = AppPreferences.getInstance().getString("KEY_UPDATE_STR_NOT_HINT");
		AppLogger.logError("update", "notHintVersion:" + notHintVersion + ",clientVersion:" + clientVersion
				+ ",downloadUrl:" + downloadUrl + "," + updateContent);
		// A version the user postponed with "next" is skipped unless the notice is forced.
		if (notHintVersion.equals(clientVersion)) {
			if (forceUpdate != 1) return null;
		}
		// Clearing needRemind stops checkUpdate from showing the same notice again.
		AppPreferences.getInstance().putInt("needRemind", 0);

		String title = clientVersion + context.getString(R.string.warning_update_hint);
		// Windows line breaks in the notes become <br/> tags.
		String message = updateContent.replace("\r\n", "<br/>");
		final String buttonText = forceUpdate == 1 ? context.getString(R.string.warning_update_now) : context
				.getString(R.string.warning_update_back);
		// For a forced update (forceUpdate 1) the cancel text is empty and setBackCancelable gets
		// false; otherwise the user may postpone the update.
		final String cancelText = forceUpdate == 1 ? "" : context.getString(R.string.warning_update_next);
		final String clientVersion1 = clientVersion;
		final String downloadUrl1 = downloadUrl;
		final int forceUpdate1 = forceUpdate;
		AppLogger.logError("update", "forceUpdate:" + forceUpdate1 + ",clientVersion:" + clientVersion1
				+ ",downloadUrl:" + downloadUrl1);
		// The callers dismiss the dialog of an earlier notice; a new one is built, so that its title,
		// buttons and download address are those of this notice.
		updateDialog = null;
		if (updateDialog == null) {
			updateDialog = new WarningDialog(context, title, message, buttonText, cancelText);
			updateDialog.setBackCancelable(forceUpdate1 != 1);
			updateDialog.listener = new WarningDialog.WarningListener() {

				@Override
				public void onOk() {
					// Starts the download (load type 5) and clears the saved notice so it is not
					// offered again. Cancel also clears the saved notice, and additionally records
					// the version under "KEY_UPDATE_STR_NOT_HINT".
					Intent serviceIntent = new Intent(context, BaseService.class);
					ArrayList<Integer> types = new ArrayList<Integer>();
					types.add(5);
					serviceIntent.putExtra("loadType", types);
					serviceIntent.putExtra("updateUrl", downloadUrl1);
					serviceIntent.putExtra("updateVersion", clientVersion1);
					context.startService(serviceIntent);

					AppPreferences.getInstance().putString("updateVersion", "");
					AppPreferences.getInstance().putString("updateUrl", "");
					AppPreferences.getInstance().putString("updateContent", "");
					AppPreferences.getInstance().putInt("updateForce", 0);
				}

				@Override
				public void onCancel() {
					AppPreferences.getInstance().putString("KEY_UPDATE_STR_NOT_HINT", clientVersion1);
					AppPreferences.getInstance().putString("updateVersion", "");
					AppPreferences.getInstance().putString("updateUrl", "");
					AppPreferences.getInstance().putString("updateContent", "");
					AppPreferences.getInstance().putInt("updateForce", 0);
				}
			};
		} else {
			updateDialog.setMessage(message);
		}
		AppLogger.logError("update", activity + ",show");
		updateDialog.showDialog();
		return updateDialog;
	}

}
