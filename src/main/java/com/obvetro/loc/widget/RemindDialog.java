/*
 * Shows a full-screen dialog that cannot be cancelled by back or outside taps and lists preset
 * reminder texts from a string array. Each row's send button either opens the membership screen
 * (free channel) or sends that row's text as a chat message to the tracked contact through the
 * bound IMService binder. Showing the dialog binds the service and registers SendReceiver;
 * dismissing it undoes both. A payment-success broadcast re-clicks the send button pressed before
 * membership, so the send is retried. A send-success broadcast shows a toast. Sends made before
 * onServiceConnected sets the binder are dropped.
 */
package com.obvetro.loc.widget;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.ui.MemberActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.util.im.HeartBeatClient;

import java.text.SimpleDateFormat;

/**
 * 快捷提醒的弹窗
 */
public final class RemindDialog {

	/**
	 * The only handle for showing the dialog, since the class has no show method of its own.
	 */
	public Dialog dialog;
	private RecyclerView recyclerView;

	/**
	 * Set in onServiceConnected and cleared on dismiss; while null, sendReminder builds the
	 * message but does not send it.
	 */
	IMService.ImBinder binder;
	/**
	 * Holds the result of bindService, so true means an unbind is still owed when the dialog is
	 * dismissed.
	 */
	private boolean bound;
	/**
	 * The adapter position indexes into this array both for the row text and for the text that
	 * sendReminder sends.
	 */
	String[] reminders;
	/**
	 * Supplies relatedUserId as the receiver, plus the avatar URL and display name written into
	 * each outgoing message.
	 */
	TrackedContact info;

	public RemindDialog(final Context context, TrackedContact info) {
		this.info = info;
		reminders = context.getResources().getStringArray(R.array.reminds);

		dialog = new Dialog(context, R.style.MyDialog);
		// With both flags off, the close icon's dismiss is the only way shown here to close the
		// dialog and run the cleanup in the dismiss listener.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// Unbinding is gated on the bind made in onShow, so it is undone also when the
				// dialog closes before onServiceConnected arrives.
				if (bound) {
					// Cleared before unbinding, so a second dismiss does not unbind the same
					// connection again.
					bound = false;
					RemindDialog.this.dialog.getContext()
									.getApplicationContext()
									.unbindService(serviceConnection);
					// Dropped here so a later click on a still-visible row cannot send through a
					// released binder.
					binder = null;
				}
				// Null when the dialog was never shown; after unregistering it is nulled so a
				// repeated dismiss skips this step.
				if (receiver != null) {
					context.getApplicationContext().unregisterReceiver(
									receiver);
					receiver = null;
				}
			}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dia) {
				Context context = RemindDialog.this.dialog.getContext();

				Intent intent = new Intent(context, IMService.class);
				// bindService reports whether the bind was started; onDismiss relies on that flag
				// to decide whether to unbind.
				bound = context.getApplicationContext().bindService(intent,
								serviceConnection,
								Context.BIND_AUTO_CREATE);

				// A fresh receiver is made on every show, so a dialog shown again after a dismiss
				// registers again.
				receiver = new SendReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(MemberActivity.ACTION_PAY_SUCCESS);
				filter.addAction(HeartBeatClient.ACTION_SEND_SUC);
				registerAppReceiver(context.getApplicationContext(), receiver,
								filter);
			}
		});
		Window window = dialog.getWindow();

		window.setContentView(R.layout.dialog_remind);
		window.setWindowAnimations(R.style.DialogWindowAnim);

		WindowManager.LayoutParams wl = window.getAttributes();
		// Window sized to the full screen, with the area behind it dimmed to 75%.
		wl.width = ScreenUtil.getScreenWidth();
		wl.height = ScreenUtil.getScreenHeight();
		wl.dimAmount = .75f;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(wl);
		// Lets the dialog window appear over the lock screen.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		ImageView close = (ImageView) window.findViewById(R.id.iv_close);
		int imgRes = R.mipmap.warning_close;
		// Close icon gets a pressed-state drawable over a white oval background.
		Drawable closeDrawable = BitmapUtils
						.createPressedAlphaDrawable(60, imgRes);
		close.setImageDrawable(closeDrawable);

		Drawable bg = BitmapUtils.createOvalDrawable(Color.WHITE);
		UiUtils.setViewBackground(close, bg);

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		recyclerView = (RecyclerView) window.findViewById(R.id.rcv);
		// SpacingDecoration gives each row side margins and a bottom gap, plus extra top space for
		// the first row only.
		recyclerView.addItemDecoration(new SpacingDecoration());
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(
						context, LinearLayoutManager.VERTICAL, false);

		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(new RemindAdapter());
	}

	/**
	 * The RECEIVER_NOT_EXPORTED flag is passed only on API 33 and above; older releases use the
	 * two-argument overload.
	 */
	private static void registerAppReceiver(Context context,
					BroadcastReceiver receiver, IntentFilter filter) {
		// Context.RECEIVER_NOT_EXPORTED
		final int receiverNotExported = 0x4;
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, receiverNotExported);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Reacts to the two actions registered in onShow; null intents and empty actions are ignored.
	 */
	final class SendReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}

			if (action.equals(MemberActivity.ACTION_PAY_SUCCESS)) {
				if (pendingView != null) {
					// performClick re-runs the send listener, which checks isFreeChannel again: if
					// the user is still on the free channel, the membership screen opens again;
					// otherwise the reminder is sent.
					pendingView.performClick();
				}
			} else if (action.equals(HeartBeatClient.ACTION_SEND_SUC)) {
				Application app = MyApplication.getInstance();
				ToastUtil.showToast(app.getString(R.string.customtoast_sendsuc));
			}
		}
	}

	/**
	 * 开通会员成功后需要重新点击的发送按钮
	 */
	View pendingView;
	/**
	 * Non-null only between onShow and onDismiss.
	 */
	SendReceiver receiver;

	final class RemindAdapter extends RecyclerView.Adapter {

		private SimpleDateFormat dateFormat = DateUtil.getFormat("yyyy-MM-dd HH:mm");

		private Drawable icon = UiUtils.getDrawableRes(R.mipmap.family_men);

		@Override
		public RemindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
							R.layout.recycler_dialog_remind, parent, false);
			RemindViewHolder vh = new RemindViewHolder(v);

			StateListDrawable sendDrawable = BitmapUtils
							.createPressedAlphaDrawable(40, R.mipmap.helpme_send);
			vh.sendButton.setImageDrawable(sendDrawable);

			GradientDrawable nameLayoutBg = BitmapUtils.createCornerDrawable(
							Color.WHITE, ScreenUtil.dp(25));
			UiUtils.setViewBackground(vh.itemView, nameLayoutBg);

			boolean smallScreen = ScreenUtil.isSmallScreen();

			vh.nameText.setTextSize(smallScreen ? 13 : 14);
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			RemindViewHolder finder = (RemindViewHolder) holder;

			// Row text comes straight from the reminders array at the bound position.
			String reminder = reminders[position];
			finder.nameText.setText(reminder);

			// The listener keeps no position; the row's position is worked out at click time, so a
			// recycled row sends the text it currently shows.
			finder.sendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Free channel: open the membership screen and remember this button, so
					// SendReceiver can click it again after payment succeeds.
					if (CommonUtils.isFreeChannel()) {
						Context context = dialog.getContext();
						Intent intent = new Intent(context,
										MemberActivity.class);
						intent.putExtra("source",
										MemberActivity.EntrySource.DialogRemind
														.name());
						context.startActivity(intent);
						pendingView = v;
					} else {
						/**
						 * 找到外层View
						 */
						View layout = null;
						// Walks up from the button until a view with id ll_parent is found, which
						// is the row view RecyclerView knows; if the walk runs out of View
						// parents, the click is ignored.
						while (v.getParent() instanceof View) {
							View p = (View) v.getParent();
							int id = p.getId();
							if (id == R.id.ll_parent) {
								layout = p;
								break;
							}
							v = p;
						}
						if (layout == null) {
							return;
						}
						int pos = recyclerView.getChildAdapterPosition(layout);
						// getChildAdapterPosition returns NO_POSITION (-1) when the row is no
						// longer attached to an adapter position, so nothing is sent.
						if (pos < 0) {
							return;
						}
						int userId = info.relatedUserId;
						sendReminder(userId, pos);
					}
				}
			});
		}

		/**
		 * 发送提醒
		 * @param receiver 接收者id
		 * @param idx 提醒内容的下标
		 */
		private void sendReminder(int receiver, int idx) {
			// Builds an outgoing ChatMessage whose text is reminders[idx], addressed to the
			// contact id as a string. A LocException is only printed, so a failed send is silent;
			// if the binder is still null, nothing is sent.
			try {
				ChatMessage chatInfo = new ChatMessage();

				ChatMessage.MessageContent content = chatInfo.new MessageContent();
				content.text = reminders[idx];

				String headImgUrl = info.getHeadImgUrl();
				String receiverName = info.getDisplayName();
				chatInfo.fillOutgoing(content,
								1,
								headImgUrl, String.valueOf(receiver),
								receiverName);

				if (binder != null) {
					binder.sendMessage(chatInfo);
				}
			} catch (LocException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			// One row per reminder string.
			return reminders.length;
		}

		final class RemindViewHolder extends RecyclerView.ViewHolder {

			private TextView nameText;
			private ImageView sendButton;

			RemindViewHolder(View v) {
				super(v);
				nameText = (TextView) v.findViewById(R.id.tv_name);
				sendButton = (ImageView) v.findViewById(R.id.iv_send);
			}
		}
	}

	/**
	 * Every row gets 50dp left and right and 30dp below; only position 0 also gets 15dp on top.
	 * For example, row 0 gets (50, 15, 50, 30) dp and row 1 gets (50, 0, 50, 30) dp.
	 */
	public final class SpacingDecoration extends RecyclerView.ItemDecoration {

		@Override
		public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state) {
			int pos = parent.getChildAdapterPosition(v);
			int downSpace = ScreenUtil.dp(30);
			int sideMargin = ScreenUtil.dp(50);
			RecyclerView.Adapter adapter = parent.getAdapter();
			int count = adapter.getItemCount();
			if (pos == 0) {
				int topSpace = ScreenUtil.dp(15);
				outRect.set(sideMargin, topSpace, sideMargin, downSpace);
			} else {
				outRect.set(sideMargin, 0, sideMargin, downSpace);
			}
		}
	}

	/**
	 * Stores the binder once connected; onServiceDisconnected leaves the stored binder unchanged.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			IMService.ImBinder binder = ((IMService.ImBinder) service);
			RemindDialog.this.binder = binder;
		}
	};
}
