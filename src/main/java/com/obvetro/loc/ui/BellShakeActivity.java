/*
 * Shows a two-row settings list: row 0 switches the phone ringer between normal and silent, row 1
 * toggles a stored shake preference. The adapter binds each row's toggle and routes clicks to
 * setRingMode or AppPreferences, while the decoration spaces the rows. When changing the ringer
 * fails for lack of Do Not Disturb access, setRingMode opens the system access settings with
 * request code 0, and onActivityResult retries the same change when the user returns, without
 * opening the settings again.
 */
package com.obvetro.loc.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.AlertPlayer;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.VToggleButton;

public class BellShakeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Fetched from the application on the first setRingMode call and reused afterwards.
	 */
	private AudioManager audioManager;
	// 控件
	private LoadingDialog loadingDialog;
	/**
	 * Kept as a field so onActivityResult and the toggle listener can look up row holders.
	 */
	private RecyclerView recyclerView;
	private BellAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bellshake);
		// ------------------------------------------------------------
		// 加载中对话框
		loadingDialog = new LoadingDialog(this);
		// ------------------------------------------------------------
		// 标题栏
		boolean notchParams = ScreenUtil.hasNotch(this, 0xFFFFFF);
		ScreenUtil.setStatusBarTransparent(this, true);
		if (notchParams) {
			View vAdjust = findViewById(R.id.v_adjust);
			int statusBarHeight2 = ScreenUtil.getStatusBarHeight(this);
			vAdjust.getLayoutParams().height = statusBarHeight2;
		}
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		// 返回按钮
		LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);
		StateListDrawable d = BitmapUtils.createStateDrawable(Color.BLACK, 0x88000000, R.mipmap.back, R.mipmap.back,
				android.R.attr.state_pressed);
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setImageDrawable(d);
		CommonUtils.setBoldText(tvTitle);
		// 列表
		recyclerView = (RecyclerView) findViewById(R.id.rcv);
		// 1、定义特定间隔高度
		SpacingDecoration sd = new SpacingDecoration();
		// 2、设置特定间隔
		recyclerView.addItemDecoration(sd);
		// The list size never changes, since getItemCount is fixed at 2.
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(llm);
		adapter = new BellAdapter();
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		}
	}

	// 处理权限申请回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one setRingMode uses when it opens the access settings.
		if (requestCode == 0) {
			AppLogger.logError(AppLogger.location, "requestCode:" + requestCode + ",resultCode:" + resultCode);
			AlertPlayer ap = new AlertPlayer();
			// The flip is computed from the ringer state now, e.g. a silent phone is switched to
			// normal.
			boolean ringerNormal = ap.isRingerNormal();
			// Passing true for fromActivityResult keeps a repeated failure from opening the
			// settings a second time, so the two methods cannot loop.
			boolean flag = setRingMode(!ringerNormal, true);
			if (flag) {
				// Row 0 is the ringer row; its holder is null when off screen, and then only the
				// ringer changes.
				BellAdapter.ItemViewHolder vh = (BellAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
				if (vh != null) {
					vh.toggleButton.setChecked(!ringerNormal, true);
				}
			}
		}
	}

	/**
	 * 设置铃声模式
	 * 
	 * @param flag 是否使用响铃
	 * @param fromActivityResult 是否从设置回调
	 */
	private boolean setRingMode(boolean flag, boolean fromActivityResult) {
		try {
			if (audioManager == null) {
				audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
			}
			if (flag) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			} else {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
			AppLogger.logError(AppLogger.location, "isRingMode:" + flag);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (!fromActivityResult) {
				String message = e.getMessage();
				if (!TextUtils.isEmpty(message)) {
					// Matched on the exception message text; on Android N and later, without
					// policy access, the settings screen is started for result and false is
					// returned while the user decides.
					if (message.contains("Not allowed to change Do Not Disturb state")) {
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							if (!notificationManager.isNotificationPolicyAccessGranted()) {
								Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
								startActivityForResult(intent, 0);
								return false;
							}
						}
					}
				}
			}
		}
		return false;
	}

	// ======================================== 自定义布局
	/**
	 * 间隔分割线
	 */
	public final class SpacingDecoration extends RecyclerView.ItemDecoration {
		/**
		 * With dp(5) as 10px and edgeGap 0, tightGap is (0 - 10) / 3 cast to -3 and looseGap is 10
		 * / 3 cast to 3.
		 */
		private int halfGap = ScreenUtil.dp(5);

		private int edgeGap = ScreenUtil.dp(0);
		private int tightGap = (int) ((edgeGap * 2 - halfGap) / 3f);
		private int looseGap = (int) ((edgeGap + halfGap) / 3f);

		/**
		 * 计算每个item与间隔之间的距离
		 */
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// 位置
			int itemPosition = parent.getChildAdapterPosition(view);
			// 总数
			int totalCount = parent.getAdapter().getItemCount();
			/*
			 * 1、第一个考虑顶部
			 * 2、倒数第二个考虑底部
			 * 3、其余考虑中间紧贴间隔
			 */
			int type = 0;
			// The first matching check wins, so with the two rows here row 0 gets 20dp above and
			// 15dp below, and row 1 matches totalCount - 1 and gets 15dp below; the 25dp case
			// applies only from three rows on.
			if (itemPosition == 0) {
				type = 1;
			} else if (itemPosition == totalCount - 1) {
				type = 2;
			} else if (itemPosition == totalCount - 2) {
				type = 3;
			} else {
				type = 2;
			}
			switch (type) {
			case 1:
				outRect.set(0, ScreenUtil.dp(20), 0, ScreenUtil.dp(15));
				break;
			case 2:
				outRect.set(0, 0, 0, ScreenUtil.dp(15));
				break;
			case 3:
				outRect.set(0, 0, 0, ScreenUtil.dp(25));
				break;
			}
		}
	}

	final class BellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		// ======================================== 方法
		/**
		 * 创建view holder
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ItemViewHolder viewHolder = null;
			View contentView;
			GradientDrawable bg;
			int themeColor;
			boolean smallScreen;
			int h;
			int w;
			// getItemViewType always returns 0, so this case builds every holder.
			switch (viewType) {
			case 0:
				contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_bellshake_item, parent, false);
				viewHolder = new ItemViewHolder(contentView);
				// 内容背景色
				bg = BitmapUtils.createCornerDrawable(Color.WHITE, ScreenUtil.dp(40));
				UiUtils.setViewBackground(viewHolder.itemView, bg);
				// 设置toggle button的背景色
				themeColor = UiUtils.getColorRes(R.color.theme);
				// The toggle's on-colour is the theme colour passed through ColorUtils.adjustAlpha
				// with 125.
				viewHolder.toggleButton.setBgOnColor(ColorUtils.adjustAlpha(themeColor, 125.0F));
				// 设置toggle字体参数、尺寸
				smallScreen = ScreenUtil.isSmallScreen();
				viewHolder.titleView.setTextSize(smallScreen ? 14 : 16);
				// 大屏幕和小屏幕尺寸
				h = smallScreen ? 25 : 28;
				w = smallScreen ? 44 : 50;
				VToggleButton button = viewHolder.toggleButton;
				button.width = ScreenUtil.dpToPx(button.context, w);
				button.height = ScreenUtil.dpToPx(button.context, h);
				button.onThumbX = button.width - button.height / 2.0F;
				button.offThumbX = button.height / 2.0F;
				button.thumbX = button.checked ? button.onThumbX : button.offThumbX;
				button.trackRect = new RectF(0.0F, 0.0F, button.width, button.height);
				// The inner rect is the track inset by shadowRadius on every side.
				button.innerRect = new RectF(button.shadowRadius, button.shadowRadius,
						button.width - button.shadowRadius, button.height - button.shadowRadius);
				button.invalidate();
				break;
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Only positions 0 and 1 exist; row 1 reads the stored shake flag, row 0 the current
			// ringer state.
			if (position == 0 || position == 1) {
				ItemViewHolder vh = (ItemViewHolder) holder;
				vh.titleView.setText(position == 0 ? R.string.bellsh_bell : R.string.bellsh_shake);
				boolean isChecked = false;
				if (position == 1) {
					boolean bolShake = AppPreferences.getInstance().getBoolean("KEY_BOL_SHAKE");
					isChecked = bolShake;
				} else {
					AlertPlayer ap = new AlertPlayer();
					boolean ringerNormal = ap.isRingerNormal();
					isChecked = ringerNormal;
				}
				vh.toggleButton.setChecked(isChecked, false);
				vh.toggleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Walks up from the clicked toggle to the ancestor with id ll_parent,
						// stopping at the top of the tree if none is found.
						View rootParent = null;
						do {
							if (v.getParent() == null) {
								break;
							}
							v = (View) v.getParent();
							if (v.getId() == R.id.ll_parent) {
								rootParent = v;
								break;
							}
						} while (true);
						if (rootParent != null) {
							RecyclerView recyclerView = BellShakeActivity.this.recyclerView;
							// The position comes from the found row at click time rather than the
							// bound position, and a negative result is ignored.
							int childPosition = recyclerView.getChildAdapterPosition(rootParent);
							if (childPosition >= 0) {
								ItemViewHolder vh = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(childPosition);
								if (vh != null) {
									// The shake row flips both the toggle and the stored flag,
									// e.g. a stored false becomes true.
									if (childPosition == 1) {
										AppPreferences p = AppPreferences.getInstance();
										boolean bolShake = p.getBoolean("KEY_BOL_SHAKE");
										vh.toggleButton.setChecked(!bolShake, true);
										// 保存到本地
										AppPreferences.getInstance().putBoolean("KEY_BOL_SHAKE", !bolShake);
									}
									if (childPosition == 0) {
										AlertPlayer ap = new AlertPlayer();
										boolean ringerNormal = ap.isRingerNormal();
										// The ringer toggle flips only if setRingMode succeeded;
										// when the user was sent to settings instead,
										// onActivityResult updates the toggle afterwards.
										boolean setRingMode = setRingMode(!ringerNormal, false);
										if (setRingMode) {
											vh.toggleButton.setChecked(!ringerNormal, true);
										}
									}
								}
							}
						}
					}
				});
			}
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getItemCount() {
			// Fixed at two rows: ringer and shake.
			return 2;
		}

		final class ItemViewHolder extends RecyclerView.ViewHolder {
			/**
			 * These private fields are read directly by the enclosing adapter and activity.
			 */
			private TextView titleView;
			private VToggleButton toggleButton;

			ItemViewHolder(View item) {
				super(item);
				// ---------------------- 名称 ----------------------
				titleView = (TextView) item.findViewById(R.id.tv_title);
				// ---------------------- 开关 ----------------------
				toggleButton = (VToggleButton) item.findViewById(R.id.vtb);
			}
		}
	}
}
