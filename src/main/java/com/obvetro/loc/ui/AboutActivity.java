/*
 * Builds the about page: a header adjusted for the status bar, the app version, an update check, a
 * customer-contact row and a hidden user id. onCreate wires every clickable view to this activity,
 * and onClick dispatches by view id. The contact parameters are loaded once into contactInfo
 * during onCreate and read again on each contact tap, where the configured channels decide between
 * acting directly and offering a menu. The UpdateChecker is created in onCreate, asked to check on
 * every onResume and released in onDestroy, so it must exist before the first resume.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.service.BaseService;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.PackageUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.StringUtils;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.util.UpdateChecker;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.MiddleMenuDialog;
import com.obvetro.loc.widget.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	// 控制器
	private UpdateChecker pageLifecycle;
	/**
	 * Holds the activity only through a weak reference; see AboutHandler.
	 */
	private AboutHandler handler;
	// 视图对象
	/**
	 * 用户id
	 */
	private TextView idText;
	/**
	 * 加载中对话框
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Parameter map from LocateApi, possibly null; the contact row is shown only when it holds a
	 * non-empty ADR_USER_SERVICE_QQ entry, which onClick later splits into channels.
	 */
	private HashMap<String, String> contactInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// ---------------------- 初始化 ----------------------
		handler = new AboutHandler(this);
		// ---------------------- 页面生命周期 ----------------------
		loadingDialog = new LoadingDialog(this);
		// Must be built here, before onResume calls checkUpdate on it and before the update row
		// can be tapped, since onClick shows its progress view.
		pageLifecycle = new UpdateChecker(this);
		// ---------------------- 状态栏 ----------------------
		boolean notchParams = ScreenUtil.hasNotch(this, 0xFFFFFF);
		ScreenUtil.setStatusBarTransparent(this, true);
		// On notched screens the spacer view is stretched to the status bar height, so the header
		// content starts below the now transparent status bar.
		if (notchParams) {
			View vAdjust = findViewById(R.id.v_adjust);
			int statusBarHeight2 = ScreenUtil.getStatusBarHeight(this);
			vAdjust.getLayoutParams().height = statusBarHeight2;
		}
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		// 返回按钮
		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);
		// A state list built from the same back icon with two colours, the second tied to
		// state_pressed, gives the back button visible pressed feedback.
		StateListDrawable d = BitmapUtils.createStateDrawable(Color.BLACK, 0x88000000, R.mipmap.back, R.mipmap.back,
				android.R.attr.state_pressed);
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setImageDrawable(d);
		CommonUtils.setBoldText(tvTitle);
		// --------------------------------------------------
		// 应用名称
		TextView tvAppName = (TextView) findViewById(R.id.tv_appName);
		// 版本号
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		// The version name is formatted into the localized string resource.
		tvVersion.setText(getString(R.string.about_current_version, PackageUtils.getVersionName()));
		// 检查更新
		LinearLayout llUpdate = (LinearLayout) findViewById(R.id.llcv);
		llUpdate.setOnClickListener(this);
		TextView tvUpdate = (TextView) findViewById(R.id.tv_update);
		// Pressed text uses the half-transparent white value instead of plain white.
		tvUpdate.setTextColor(BitmapUtils.createColorStateList(Color.WHITE, 0x88ffffff, android.R.attr.state_pressed));
		// 联系方式
		LinearLayout llContact = (LinearLayout) findViewById(R.id.llcv_contact);
		llContact.setOnClickListener(this);
		// An empty list is passed to loadSysParams; the returned map may be null, which is handled
		// below.
		contactInfo = LocateApi.getInstance().loadSysParams(new ArrayList<>());
		// The row stays GONE both when no map came back and when the contact entry is empty, so
		// the contact branch of onClick only runs with a non-null map and a non-empty value.
		if (contactInfo != null) {
			String value = contactInfo.get("ADR_USER_SERVICE_QQ");
			if (!TextUtils.isEmpty(value)) {
				llContact.setVisibility(View.VISIBLE);
			} else {
				llContact.setVisibility(View.GONE);
			}
		} else {
			llContact.setVisibility(View.GONE);
		}
		TextView tvContact = (TextView) findViewById(R.id.tv_contact);
		tvContact.setTextColor(BitmapUtils.createColorStateList(Color.WHITE, 0x88ffffff, android.R.attr.state_pressed));
		// 底部
		TextView tvBottom = (TextView) findViewById(R.id.tv_bottom);
		tvBottom.setOnClickListener(this);
		idText = (TextView) findViewById(R.id.tv_id);
		// ---------------------- 设置字体大小 ----------------------
		boolean smallScreen = ScreenUtil.isSmallScreen();
		float appNameFontSize = smallScreen ? 17f : 19f;
		tvAppName.setTextSize(appNameFontSize);
		float versionFontSize = smallScreen ? 12f : 14f;
		tvVersion.setTextSize(versionFontSize);
		float updateFontSize = smallScreen ? 12f : 14f;
		tvUpdate.setTextSize(updateFontSize);
		float contactFontSize = smallScreen ? 12f : 14f;
		tvContact.setTextSize(contactFontSize);
		float bottomFontSize = smallScreen ? 8f : 10f;
		tvBottom.setTextSize(bottomFontSize);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.llcv:// 检查更新
			// Shows the checker's progress view, then starts BaseService with a loadType extra
			// list holding the single value 4.
			pageLifecycle.getProgressView().show();
			Intent service = new Intent(AboutActivity.this, BaseService.class);
			ArrayList<Integer> ddcts = new ArrayList<Integer>();
			ddcts.add(Integer.valueOf(4));
			service.putExtra("loadType", ddcts);
			startService(service);
			break;
		case R.id.tv_bottom:
			// Tapping the bottom text reveals the id view; if no account loads, the view is shown
			// with whatever text it already had.
			UserSession loadAccount = LocateApi.getInstance().loadAccount(new ArrayList<>());
			if (null != loadAccount) {
				idText.setText(String.valueOf(loadAccount.userId));
			}
			idText.setVisibility(View.VISIBLE);
			break;
		case R.id.llcv_contact:// 客服
			// All four channels are parsed out of the single parameter string by key; any value
			// that comes back null or empty is treated as absent below.
			final String qqText = contactInfo.get("ADR_USER_SERVICE_QQ");
			final String qq = StringUtils.extractValueByKey("qq", qqText);
			final String wechat = StringUtils.extractValueByKey("wechat", qqText);
			final String email = StringUtils.extractValueByKey("email", qqText);
			final String qqqun = StringUtils.extractValueByKey("qqqun", qqText);
			// count is how many channels have a value, e.g. qq and email set gives 2 and leads to
			// the menu.
			int count = 0;
			if (!TextUtils.isEmpty(qq)) {
				count++;
			}
			if (!TextUtils.isEmpty(wechat)) {
				count++;
			}
			if (!TextUtils.isEmpty(email)) {
				count++;
			}
			if (!TextUtils.isEmpty(qqqun)) {
				count++;
			}
			// With exactly one channel the action runs at once, checked in the order qq, wechat,
			// email, qqqun; any other count, including 0, goes to the menu branch.
			if (count == 1) {
				if (!TextUtils.isEmpty(qq)) {
					// Each messaging action launches the target app by package name, copies the id
					// to the clipboard and shows a toast saying it was copied.
					CommonUtils.launchApp(this, "com.tencent.mobileqq", "QQ");
					// 复制名称
					UiUtils.copyToClipboard(qq);
					// 提示
					ToastUtil.showToast(getString(R.string.customtoast_copied_user_service_qq));
				} else if (!TextUtils.isEmpty(wechat)) {
					CommonUtils.launchApp(this, "com.tencent.mm", getString(R.string.middlemenu_wechat));
					// 给出复制微信号的提示
					UiUtils.copyToClipboard(wechat);
					// 提示
					ToastUtil.showToast(getString(R.string.customtoast_copied_user_service_wechat));
				} else if (!TextUtils.isEmpty(email)) {
					String[] os = new String[] { email };
					String subject = null;
					UserSession loadAccount2 = LocateApi.getInstance().loadAccount(new ArrayList<>());
					if (loadAccount2 != null) {
						// The subject gets the user id in brackets when an account loads, e.g.
						// user 42 gives "问题反馈[42]"; otherwise it is the plain prefix.
						subject = "问题反馈[" + loadAccount2.userId + "]";
					} else {
						subject = "问题反馈";
					}
					// The address is passed as the only entry of the recipient array and is also
					// copied to the clipboard.
					CommonUtils.shareFile(this, null, "", subject, os);
					// 复制邮箱
					UiUtils.copyToClipboard(email);
					// 提示
					ToastUtil.showToast(getString(R.string.customtoast_copied_user_service_email));
				} else if (!TextUtils.isEmpty(qqqun)) {
					CommonUtils.launchApp(this, "com.tencent.mobileqq", "QQ");
					// 复制名称
					UiUtils.copyToClipboard(qqqun);
					// 提示
					ToastUtil.showToast(getString(R.string.customtoast_copied_user_service_qqqun));
				}
			} else {
				// Menu entries are added in the order qq, group, email, wechat, and carry their
				// string resource ids so the listener can switch on them.
				List<Integer> items = new ArrayList<Integer>();
				if (!TextUtils.isEmpty(qq)) {
					items.add(R.string.middlemenu_qq);
				}
				if (!TextUtils.isEmpty(qqqun)) {
					items.add(R.string.middlemenu_qqun);
				}
				if (!TextUtils.isEmpty(email)) {
					items.add(R.string.middlemenu_email);
				}
				if (!TextUtils.isEmpty(wechat)) {
					items.add(R.string.middlemenu_wechat);
				}
				MiddleMenuDialog dlg = new MiddleMenuDialog(items, AboutActivity.this);
				// Any exception from showing the dialog is caught and printed, so it does not
				// propagate out of the click.
				try {
					if (null != dlg.dialog) {
						dlg.dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The listener is attached after show; each case repeats the matching
				// single-channel action using the final values captured above.
				dlg.listener = new MiddleMenuDialog.MiddleMenuListener() {
					@Override
					public void onItemSelected(int resId) {
						switch (resId) {
						case R.string.middlemenu_qq:
							CommonUtils.launchApp(AboutActivity.this, "com.tencent.mobileqq", "QQ");
							// 复制名称
							UiUtils.copyToClipboard(qq);
							// 提示
							ToastUtil.showToast(getString(R.string.customtoast_copied_user_service_qq));
							break;
						case R.string.middlemenu_qqun:
							CommonUtils.launchApp(AboutActivity.this, "com.tencent.mobileqq", "QQ");
							// 复制名称
							UiUtils.copyToClipboard(qqqun);
							// 提示
							ToastUtil.showToast(getString(R.string.customtoast_copied_user_service_qqqun));
							break;
						case R.string.middlemenu_email:
							String[] os = new String[] { email };
							String subject = null;
							UserSession loadAccount2 = LocateApi.getInstance()
									.loadAccount(new ArrayList<>());
							if (loadAccount2 != null) {
								subject = "问题反馈[" + loadAccount2.userId + "]";
							} else {
								subject = "问题反馈";
							}
							CommonUtils.shareFile(AboutActivity.this, null, "", subject, os);
							// 复制邮箱
							UiUtils.copyToClipboard(email);
							// 提示
							ToastUtil.showToast(getString(R.string.customtoast_copied_user_service_email));
							break;
						case R.string.middlemenu_wechat:
							CommonUtils.launchApp(AboutActivity.this, "com.tencent.mm",
									getString(R.string.middlemenu_wechat));
							// 给出复制微信号的提示
							UiUtils.copyToClipboard(wechat);
							// 提示
							ToastUtil.showToast(getString(R.string.customtoast_copied_user_service_wechat));
							break;
						}
					}
				};
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the page, not only the first.
		pageLifecycle.checkUpdate();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 关闭资源
		pageLifecycle.release();
	}

	/**
	 * 页面消息类
	 */
	static final class AboutHandler extends Handler {
		/**
		 * Weak reference so a pending message does not keep a destroyed activity reachable.
		 */
		private WeakReference<AboutActivity> wrActivity;

		AboutHandler(AboutActivity activity) {
			this.wrActivity = new WeakReference<AboutActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AboutActivity activity = wrActivity.get();
			// Returns early when UiUtils reports the activity unavailable.
			if (UiUtils.isActivityUnavailable(activity)) {
				return;
			}
			// No message codes are handled, so every message ends in the default branch.
			switch (msg.what) {

			default:
				break;
			}
		}
	}
}
