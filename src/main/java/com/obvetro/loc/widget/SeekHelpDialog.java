/*
 * Builds a full-screen, non-cancelable dialog that describes a help request taken from a chat
 * message and stays visible over the lock screen. It then fetches the helper contact and that
 * user's current location on a background thread and posts the result back through a handler. The
 * constructor loads the account synchronously and returns early when none exists, leaving dialog
 * null, which is why show and dismiss null-check it. DataLoadThread sets the shared contact and
 * route fields and sends message 0 (the route) or message 1 (the error text). SeekHelpHandler then
 * updates the views or shows a warning. The dial and navigate buttons read those same fields and
 * do nothing until loading has filled them.
 */
package com.obvetro.loc.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.Trace;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.StringUtils;
import com.obvetro.loc.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 此类描述的是：求救通知界面
 */
public final class SeekHelpDialog {
	/**
	 * Stays null when no account could be loaded.
	 */
	Dialog dialog;
	/**
	 * 加载动画
	 */
	LoadingDialog loading;
	/**
	 * 新消息的基本信息
	 */
	ChatMessage info;
	/**
	 * 当前账户
	 */
	UserSession myContact;
	/**
	 * 求救人的基本信息
	 */
	UserSession contact;
	/**
	 * Current location of the person asking for help; null until the background load succeeds.
	 */
	Trace route;
	/**
	 * Kept as a field so the handler can replace the title once the contact's display name is
	 * known.
	 */
	TextView fromText;
	TextView currentPosText;
	
	public SeekHelpDialog(final Activity activity, ChatMessage msgInfo) {
		loading = new LoadingDialog(activity);
		info = msgInfo;
		List<String> tokenList = new ArrayList<String>();
		
		myContact = LocateApi.getInstance().loadAccount(tokenList);
		// Returning here also skips starting the load thread. The loading spinner was created but
		// never shown, and dismiss is a no-op because dialog is still null.
		if (myContact == null) {
			dismiss();
			return;
		}
		
		dialog = new Dialog(activity, R.style.MyDialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_seekhelp);
		window.setWindowAnimations(R.style.DialogWindowAnim);
		
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ScreenUtil.getScreenWidth();
		lp.height = ScreenUtil.getScreenHeight();
		// Dims whatever is behind the dialog window to 75%.
		lp.dimAmount=0.75f;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		// 保证手机锁屏界面时可见
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		LinearLayout llContent = (LinearLayout) window.findViewById(R.id.ll_content);
		// White background with 20dp rounded corners for the card.
		Drawable drawable = BitmapUtils.createCornerDrawable(0xFFFFFFFF, ScreenUtil.dp2px(20));
		UiUtils.setViewBackground(llContent, drawable);
		
		ImageView ivClose = (ImageView) window.findViewById(R.id.iv_close);
		drawable = BitmapUtils.createPressedAlphaDrawable(60, R.mipmap.warning_close);
		ivClose.setImageDrawable(drawable);
		drawable = BitmapUtils.createOvalDrawable(0xFFFFFFFF);
		UiUtils.setViewBackground(ivClose, drawable);
		ivClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		final ImageView ivPortrait = (ImageView) window.findViewById(R.id.iv_portrait);
		String url = null;
		// Incoming messages show the sender's avatar; otherwise the current account is the one
		// asking for help, so its own avatar is shown.
		if (info.isIncoming) {
			url = info.avatarUrl;
		} else {
			url = myContact.headImgUrl;
		}
		if (!TextUtils.isEmpty(url)) {
			ImageLoader2.getInstance().loadBitmap(url, new ImageLoader2.BitmapCallback() {
				@Override
				public void onError() {
				}
				@Override
				public void onLoaded(Bitmap bmp, String filePath, String url) {
					// Crops the downloaded avatar to a circle before showing it; on error the view
					// keeps its layout default.
					bmp = BitmapUtils.toCircleBitmap(bmp);
					ivPortrait.setImageBitmap(bmp);
				}
			});
		}
		
		drawable = BitmapUtils.createStrokedOutlineOval(0xFFFFFFFF, ScreenUtil.dp2px(2));
		final View vEdge =  window.findViewById(R.id.v_whiteEdge);
		UiUtils.setViewBackground(vEdge, drawable);
		
		fromText = (TextView) window.findViewById(R.id.tv_from);
		String emerString;
		if (info.isIncoming) {
			// nickName may be empty here; the handler swaps in the contact's display name after
			// loading.
			emerString = activity.getString(R.string.seekh_sb_seek_help, info.nickName);
		} else {
			emerString = activity.getString(R.string.seekh_me_seek_help);
		}
		fromText.setText(emerString);
		
		LinearLayout llHistory = (LinearLayout) window.findViewById(R.id.ll_history);
		drawable = BitmapUtils.createCornerDrawable(0xFFF7F7F7, ScreenUtil.dp2px(10));
		UiUtils.setViewBackground(llHistory, drawable);
		
		TextView tvPos = (TextView) window.findViewById(R.id.tv_pos);
		tvPos.setText(activity.getString(R.string.seekh_pos, info.content.locationDesc));
		
		TextView tvTime = (TextView) window.findViewById(R.id.tv_time);
		// createTime is treated as epoch milliseconds and shown as year-month-day
		// hour:minute:second.
		tvTime.setText(activity.getString(R.string.seekh_time, DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(info.createTime))));
		
		TextView tvContent = (TextView) window.findViewById(R.id.tv_content);
		String bgDesc = info.content.text;
		// The description line is hidden entirely when the message carries no text (null or
		// empty).
		if ( TextUtils.isEmpty(bgDesc)) {
			tvContent.setVisibility(View.GONE);
		} else {
			tvContent.setVisibility(View.VISIBLE);
			tvContent.setText(activity.getString(R.string.seekh_content, bgDesc));
		}
		
		currentPosText = (TextView) window.findViewById(R.id.tv_current_pos);
		// Left blank until the background load reports the current location.
		currentPosText.setText("");
		
		TextView tvDial = (TextView) window.findViewById(R.id.tv_dial);
		int color = UiUtils.getColorRes(R.color.theme);
		// Theme color normally, the same color at half alpha while pressed, with 20dp corners.
		drawable = BitmapUtils.createRoundRectStateDrawable(
				color, ColorUtils.adjustAlpha(color, .5f),
				new float[] { ScreenUtil.dp2px(20) }, 
				android.R.attr.state_pressed);
		
		UiUtils.setViewBackground(tvDial, drawable);
		tvDial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Runnable handed to PermissionHelper reads contact, which only the background
				// load sets, so a tap that runs it before loading finishes does nothing.
				String[] permissions = new String[] {Manifest.permission.CALL_PHONE};
				PermissionHelper.requestPermissions(
						activity, 
						5, 
						null, 
						permissions, 
						new Runnable() {
					@Override
					public void run() {
						if (SeekHelpDialog.this.contact == null) {
							return;
						}
						String number = SeekHelpDialog.this.contact.phoneNumber;
						if (TextUtils.isEmpty(number)) {
							ToastUtil.showToast(activity.getString(R.string.customtoast_nonumber));
							return;
						}
						// Reduces the stored number to its phone digits before building the tel:
						// URI.
						number = StringUtils.extractPhoneDigits(number);
						
						PendingIntent contentIntent = null;
						try {
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.fromParts("tel", number, null));
							
							// ACTION_CALL is wrapped in a PendingIntent on the application context
							// and sent immediately. Any failure is only logged.
							contentIntent = PendingIntent.getActivity(
									MyApplication.getInstance(), 0, intent, 0);
						    contentIntent.send();
						} catch (Exception e) {
							AppLogger.logErrorWithThrowable(AppLogger.location, "", e);
						}
					}
				}, null);
			}
		});
		
		TextView tvNav = (TextView) window.findViewById(R.id.tv_nav);
		drawable = BitmapUtils.createRoundRectStateDrawable(
				color, ColorUtils.adjustAlpha(color, .5f),
				new float[] { ScreenUtil.dp2px(20) }, 
				android.R.attr.state_pressed);
		
		UiUtils.setViewBackground(tvNav, drawable);
		tvNav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Navigation needs the located route; taps before the load succeeds are ignored.
				if (SeekHelpDialog.this.route == null) {
					return;
				}
				List<Integer> items = new ArrayList<Integer>();
				items.add(R.string.botMenu_baidu);
				items.add(R.string.botMenu_gaode);
				items.add(R.string.botMenu_tencent);
				// The menu uses the seek-help dialog's own context. Its listener is assigned after
				// show, which still comes before the user can pick an item.
				BottomMenuDialog dialog = new BottomMenuDialog(SeekHelpDialog.this.dialog.getContext(), items);
				dialog.show();
				dialog.listener = new BottomMenuDialog.ItemSelectListener() {
					@Override
					public void onItemSelected(int resStrId) {
						// Each menu entry is identified by its string resource id, which picks the
						// map app that receives the route.
						switch (resStrId) {
						case R.string.botMenu_baidu:
							CommonUtils.openBaiduMap(SeekHelpDialog.this.route);
							break;
						case R.string.botMenu_gaode:
							CommonUtils.openAmap(SeekHelpDialog.this.route);
							break;
						case R.string.botMenu_tencent:
							CommonUtils.openTencentMap(SeekHelpDialog.this.route);
							break;
						default:
							break;
						}
					}
				};
			}
		});
		
		// Started only after fromText and currentPosText are assigned, because the handler writes
		// to them. The thread's constructor shows the spinner on this thread.
		new DataLoadThread().start();
		
		// Small screens get text 2sp smaller throughout.
		final boolean isSmallScreen = ScreenUtil.isSmallScreen();
		fromText.setTextSize(isSmallScreen ? 13 : 15);
		tvPos.setTextSize(isSmallScreen ? 12 : 14);
		tvTime.setTextSize(isSmallScreen ? 12 : 14);
		tvContent.setTextSize(isSmallScreen ? 12 : 14);
		currentPosText.setTextSize(isSmallScreen ? 13 : 15);
		tvDial.setTextSize(isSmallScreen ? 12 : 14);
		tvNav.setTextSize(isSmallScreen ? 12 : 14);
	}
	
	public void show() {
		try {
			if (dialog != null) {
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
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
	
	/**
	 * Static class with a weak reference, so a pending message does not keep the dialog instance
	 * reachable. The no-argument Handler binds to the looper of the thread that builds the dialog.
	 */
	static final class SeekHelpHandler extends Handler {
		private WeakReference<SeekHelpDialog> owner;
		
		private SeekHelpHandler(SeekHelpDialog dialog) {
			owner = new WeakReference<SeekHelpDialog>(dialog);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			SeekHelpDialog instance = owner.get();
			if (instance == null) {
				return;
			}
			// Results that arrive after the dialog was closed are dropped; in that case the
			// loading spinner is not dismissed here.
			if (!instance.dialog.isShowing()) {
				return;
			}
			switch (msg.what) {
			case 0:
				instance.loading.dismiss();
				Trace route = (Trace) msg.obj;
				// On success msg.obj is the Trace fetched in DataLoadThread, and its location text
				// fills the current-position line.
				instance.currentPosText.setText(route.locationDesc);
				
				// For an incoming message without a nickname, the title is rebuilt from the loaded
				// contact's display name.
				if (TextUtils.isEmpty(instance.info.nickName) && 
					instance.info.isIncoming) {
					Context context = instance.dialog.getContext();
					instance.fromText.setText(context.getString(
							R.string.seekh_sb_seek_help, instance.contact.getDisplayName()));
				}
				break;
			// On failure msg.obj holds the LocException message, shown in a WarningDialog with no
			// title and a single acknowledgment button.
			case 1:
				instance.loading.dismiss();
				
				Context context = instance.dialog.getContext();
				WarningDialog dialog = new WarningDialog(
						context, 
						"", 
						(String)msg.obj, 
						context.getString(R.string.warning_i_know), 
						"");
				dialog.show();
				break;
			}
		}
	}
	
	/**
	 * Inner class so run can write the outer contact and route fields directly.
	 */
	final class DataLoadThread extends Thread {
		public DataLoadThread() {
			SeekHelpDialog.this.loading.show();
		}

		@Override
		public void run() {
			super.run();
			// handler is a field initializer, and those run before the constructor body, so it
			// already exists when this thread starts.
			SeekHelpHandler handler = SeekHelpDialog.this.handler;
			Message msg = handler.obtainMessage();
			try {
				// Incoming messages look up the peer; otherwise the current account is both the
				// contact and the located user.
				if (info.isIncoming) {
					// Incoming requests fetch the peer's profile and the peer's location by
					// info.peerId.
					List<String> tokens = new ArrayList<String>();
					contact = LocateApi.getInstance().loadFriendInfo(
							tokens, 
							info.peerId);
					route = LocateApi.getInstance().getCurrentLocation(info.peerId);
				} else {
					// Outgoing requests reuse the already loaded account and locate its own
					// userId.
					contact = SeekHelpDialog.this.myContact;
					route = LocateApi.getInstance().getCurrentLocation(myContact.userId);
				}
				msg.what = 0;
				msg.obj = route;
			} catch (LocException e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = e.getMessage();
			}
			// Delivered on the handler's looper, where all view updates happen.
			handler.sendMessage(msg);
		}
	}
	
	SeekHelpHandler handler = new SeekHelpHandler(this);
}
