/*
 * Shows a full-screen dialog for editing a name that the back key and outside touches cannot
 * close. With a null contact it edits the signed-in account's nickname, read through LocateApi;
 * otherwise it edits that contact's memo name. Submit starts UpdateNickThread or UpdateMemoThread,
 * which show the loading dialog on the calling thread, send a PUT request in the background and
 * post one Message to DialogHandler. The handler treats what 0 as success: it closes both dialogs
 * and passes the new name to listener. It treats what 1 as failure: it shows the error in a
 * WarningDialog and leaves the editor open.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ModifyNickDialog {
	Dialog dialog;// 当前窗
	/**
	 * Built in a field initializer with no Looper argument, so it binds to the Looper of the
	 * thread that constructs the dialog; the worker threads post their results here so the views
	 * are only touched on that thread.
	 */
	DialogHandler handler = new DialogHandler(this);
	EditText input;
	/**
	 * Shared by both worker threads: shown in their constructors before start() and dismissed by
	 * DialogHandler for both result codes.
	 */
	LoadingDialog loading;

	public ModifyNickDialog(Context context, final TrackedContact contact) {
		loading = new LoadingDialog(context);
		dialog = new Dialog(context, R.style.MyDialog);
		// Neither the back key nor a touch outside closes the dialog; only the close button or a
		// successful submit does.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_modifynick);
		window.setWindowAnimations(R.style.DialogWindowAnim);

		WindowManager.LayoutParams wl = window.getAttributes();
		// The window covers the whole screen and dims what is behind it by 0.75; the rounded white
		// card inside the layout is the visible part.
		wl.width = ScreenUtil.getScreenWidth();
		wl.height = ScreenUtil.getScreenHeight();
		wl.dimAmount = 0.75f;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(wl);

		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		LinearLayout root = (LinearLayout) window.findViewById(R.id.ll_content);
		UiUtils.setViewBackground(root, BitmapUtils.createCornerDrawable(0xFFFFFFFF, ScreenUtil.dpToPx(20)));

		final ImageView close = (ImageView) window.findViewById(R.id.iv_close);
		close.setImageDrawable(BitmapUtils.createPressedAlphaDrawable(60, R.mipmap.warning_close));
		UiUtils.setViewBackground(close, BitmapUtils.createOvalDrawable(0xFFFFFFFF));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Exactly one branch below fills these: session is set only when no contact is given, and
		// the nickname prefill further down relies on that pairing.
		UserSession session = null;
		String url = null;
		if (contact == null) {
			final ArrayList<String> errors = new ArrayList<>();
			// Reads the current account; if none is returned the dialog is dismissed and
			// construction stops before any further view is bound.
			session = LocateApi.getInstance().loadAccount(errors);
			if (session != null) {
				url = session.headImgUrl;
			} else {
				dismiss();
				return;
			}
		} else {
			url = contact.getHeadImgUrl();
		}

		final ImageView portrait = (ImageView) window.findViewById(R.id.iv_portrait);
		if (!TextUtils.isEmpty(url)) {
			// Loads the avatar asynchronously and crops it to a circle; on error nothing is set,
			// so the image from the layout stays.
			ImageLoader2.getInstance().loadBitmap(url, new ImageLoader2.BitmapCallback() {
				@Override
				public void onError() {
				}

				@Override
				public void onLoaded(Bitmap bmp, String path, String url) {
					portrait.setImageBitmap(BitmapUtils.toCircleBitmap(bmp));
				}
			});
		}
		final View whiteEdge = window.findViewById(R.id.v_whiteEdge);
		UiUtils.setViewBackground(whiteEdge, BitmapUtils.createStrokedOutlineOval(0xFFFFFFFF, ScreenUtil.dpToPx(2)));

		input = (EditText) window.findViewById(R.id.et_input);
		String nick;
		// The prefill comes from the contact's memoName in contact mode and from the account's
		// nickName otherwise.
		if (contact != null) {
			nick = contact.memoName;
		} else {
			nick = session.nickName;
		}
		input.setText(nick);
		// Puts the cursor after the last character, e.g. a 5-character name gives selection 5;
		// skipped for null or empty text.
		if (!TextUtils.isEmpty(nick)) {
			input.setSelection(nick.length());
		}
		input.requestFocus();

		// Captured so the nickname request sends the current avatar URL back unchanged alongside
		// the new name.
		final String imgUrl = url;
		final GradientDrawable dr = BitmapUtils.createCornerDrawable(0xFFF1F1F1, ScreenUtil.dpToPx(30));
		UiUtils.setViewBackground(input, dr);

		TextView tv_submit = (TextView) window.findViewById(R.id.tv_confirm);
		int themeColor = UiUtils.getColorRes(R.color.theme);
		UiUtils.setViewBackground(tv_submit, BitmapUtils.createRoundRectStateDrawable(themeColor, ColorUtils.adjustAlpha(themeColor, 0.5f), new float[] { ScreenUtil.dpToPx(30) }, android.R.attr.state_pressed));
		tv_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is sent as typed; an empty string is passed on and not checked here.
				String nick = input.getText().toString();
				if (contact == null) {
					new UpdateNickThread(imgUrl, nick).start();
				} else {
					new UpdateMemoThread(contact, nick).start();
				}
			}
		});

		boolean isSmallScreen = ScreenUtil.isSmallScreen();
		// Sizes are in scaled pixels: 13 on small screens, 15 otherwise, for both the field and
		// the button.
		input.setTextSize(isSmallScreen ? 13 : 15);
		tv_submit.setTextSize(!isSmallScreen ? 15 : 13);
	}

	/**
	 * Any exception from showing is printed and swallowed, so callers never receive it.
	 */
	public void show() {
		try {
			if (dialog != null)
				dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismiss() {
		try {
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the dialog weakly so a message still queued after the dialog is released does not keep
	 * it alive; messages that arrive when the dialog is gone or no longer showing are dropped.
	 */
	static final class DialogHandler extends Handler {
		private WeakReference<ModifyNickDialog> ref;

		private DialogHandler(ModifyNickDialog dlg) {
			ref = new WeakReference<>(dlg);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ModifyNickDialog dlg = ref.get();
			if (dlg == null)
				return;

			if (!dlg.dialog.isShowing())
				return;

			switch (msg.what) {
				// msg.obj carries the submitted name, which the listener receives before the
				// editor closes.
				case 0:// update nick完成
					dlg.loading.dismiss();
					ToastUtil.showToast(dlg.dialog.getContext().getString(R.string.customtoast_modify_suc));
					if (dlg.listener != null) {
						dlg.listener.onSubmit((String) msg.obj);
					}
					dlg.dismiss();
					break;
				// msg.obj is the error text; only the loading dialog closes, so the user can
				// change the name and submit again.
				case 1:// 更新nick发生error
					dlg.loading.dismiss();
					Context context = dlg.dialog.getContext();
					new WarningDialog(context, "", (String) msg.obj,
							context.getString(R.string.warning_i_know), "").show();
					break;
			}
		}
	}

	public OnSubmitListener listener;

	public interface OnSubmitListener {
		public void onSubmit(String nick);
	}

	final class UpdateNickThread extends Thread {
		private String headImgUrl;
		private String nickName;

		public UpdateNickThread(String headImgUrl, String nickName) {
			this.headImgUrl = headImgUrl;
			this.nickName = nickName;
			// Runs on the thread calling the constructor, the click handler, before start(), so
			// the loading dialog is up before the request begins.
			loading.show();
		}

		public void run() {
			super.run();

			// The message is taken from the handler up front and sent exactly once at the end:
			// what 0 with the name on success, or what 1 with the error text on failure.
			Message msg = handler.obtainMessage();
			try {
				LocateApi api = LocateApi.getInstance();
				ArrayList<String> errors = new ArrayList<>();
				UserSession session = LocateApi.getInstance().loadAccount(errors);
				// Any error collected while loading the account aborts the update with the first
				// error's text.
				if (errors.size() > 0) {
					throw new LocException(errors.get(0));
				}
				JSONObject body = new JSONObject();
				try {
					body.put("id", session.userId);
					body.put("headImgUrl", headImgUrl);
					body.put("nickName", nickName);
					String result = api.sendRequest("https://backend.example/api/users", body.toString(), "utf-8", "PUT");
					AppLogger.logError(AppLogger.http, body.toString());
					AppLogger.logError(AppLogger.http, result);
					new UserSession().loadFromJson(result);
					// 缓存最新的账户信息
					FileUtil.saveString(result, ".account");
					// KEY_BOL_ACC_LOADED is set only after the response was parsed and saved
					// without throwing.
					AppPreferences.getInstance().putBoolean("KEY_BOL_ACC_LOADED", true);
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof LocException) {
						throw (LocException) e;
					}
					throw new LocException(LocateApi.getErrorMessage(e, null));
				}

				msg.what = 0;
				msg.obj = nickName;
			} catch (LocException e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = e.getMessage();
			}
			handler.sendMessage(msg);
		}
	}

	final class UpdateMemoThread extends Thread {
		private TrackedContact target;
		private String memoName;

		public UpdateMemoThread(TrackedContact target, String memoName) {
			this.target = target;
			this.memoName = memoName;
			loading.show();
		}

		public void run() {
			super.run();

			Message msg = handler.obtainMessage();
			try {
				LocateApi api = LocateApi.getInstance();
				// Only the contact's id and the new memoName are sent; unlike the nickname update,
				// no account is loaded first.
				long id = target.id;
				JSONObject body = new JSONObject();
				try {
					body.put("id", id);
					body.put("memoName", memoName);
					String result = api.sendRequest("https://backend.example/api/user-relationships", body.toString(), "utf-8",
							"PUT");
					AppLogger.logError(AppLogger.http,
							"https://backend.example/api/user-relationships," + body.toString());
					AppLogger.logError(AppLogger.http, result);
				} catch (Exception e) {
					e.printStackTrace();
					if (e instanceof LocException) {
						throw (LocException) e;
					}
					throw new LocException(LocateApi.getErrorMessage(e, null));
				}

				msg.what = 0;
				msg.obj = memoName;
			} catch (LocException e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = e.getMessage();
			}
			handler.sendMessage(msg);
		}
	}
}
