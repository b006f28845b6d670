/*
 * Settings screen with four fixed rows: fake incoming call settings, a privacy/agreement menu,
 * about, and an exit button. onCreate sizes the status bar spacer, wires the back button, and
 * attaches SpacingDecoration and SetAdapter to the RecyclerView. The adapter maps each position to
 * a view type and a click action. The exit row asks for confirmation, then calls the static
 * logout, returns RESULT_OK and goes back. logout clears stored login state, empties the account
 * list, broadcasts logout and account change, starts IMService, and requests phone info for
 * one-click login only while OneClickLogin.loginStarted is still false.
 */
package com.obvetro.loc.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.OneClickLogin;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.BottomMenuDialog;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.SuccessDialog;

import java.util.ArrayList;
import java.util.List;

public class SetActivity extends BaseActivity implements View.OnClickListener {
	private LoadingDialog loadingDialog;

	private RecyclerView recyclerView;
	private SetAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		loadingDialog = new LoadingDialog(this);

		// The v_adjust spacer gets the status bar height only when setStatusBarColor returns true,
		// so the title sits below the transparent bar rather than under it.
		boolean bScreenChanged = ScreenUtil.setStatusBarColor(this, 0x00FFFFFF);
		ScreenUtil.setLightStatusBar(this, true);
		// 手机顶部状态条高度调整
		if (bScreenChanged) {
			View adjustView = findViewById(R.id.v_adjust);
			int height = ScreenUtil.getStatusBarHeight(this);
			ViewGroup.LayoutParams lp = adjustView.getLayoutParams();
			lp.height = height;
		}

		TextView tv = (TextView) findViewById(R.id.tv_title);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_back);
		ll.setOnClickListener(this);
		// The same back mipmap is used for both states, so a press changes only the tint: black
		// normally, 0x22000000 when pressed.
		StateListDrawable sd = BitmapUtils.createIconSelector(Color.BLACK, 0x22000000, R.mipmap.back, R.mipmap.back,
				android.R.attr.state_pressed);

		ImageView iv = (ImageView) findViewById(R.id.iv_back);
		iv.setImageDrawable(sd);

		CommonUtils.setTitleStyle(tv);

		recyclerView = (RecyclerView) findViewById(R.id.rcv);
		SpacingDecoration sd0 = new SpacingDecoration();
		recyclerView.addItemDecoration(sd0);
		// A fixed size is fine here because getItemCount always returns 4.
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager mlm = new LinearLayoutManager(this);
		mlm.setOrientation(LinearLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(mlm);
		adapter = new SetAdapter();
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ll_back:
			onBackPressed();
			break;
		}
	}

	/**
	 * Vertical spacing per row. With the four rows: position 0 gets 20dp above and 15dp below,
	 * position 2 (count - 2, just before exit) gets 25dp below, and positions 1 and 3 get 15dp
	 * below.
	 */
	public final class SpacingDecoration extends RecyclerView.ItemDecoration {
		private int topSpacing = ScreenUtil.dp2px(5);
		private int bottomSpacing = ScreenUtil.dp2px(0);
		private int largeGap, smallGap;

		public SpacingDecoration() {
			largeGap = (int) ((bottomSpacing * 2 - topSpacing) / 3.0f);
			smallGap = (int) ((bottomSpacing + topSpacing) / 3.0f);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view without a
			// bound adapter position; that matches neither branch and falls to the 15dp default.
			int position = parent.getChildAdapterPosition(view);
			int count = parent.getAdapter().getItemCount();
			if (position == 0) {
				outRect.set(0, ScreenUtil.dp2px(20), 0, ScreenUtil.dp2px(15));
				return;
			}

			// 倒数第二项（退出按钮之前）留出更大的间距
			if (position == count - 2) {
				outRect.set(0, 0, 0, ScreenUtil.dp2px(25));
				return;
			}

			outRect.set(0, 0, 0, ScreenUtil.dp2px(15));

		}

	}

	/**
	 * Shows four rows at fixed positions. Positions 0 to 2 are type 1 (settings rows with an
	 * arrow) and position 3 is type 0 (exit button). Positions, view types and the click actions
	 * in onBindViewHolder must be changed together.
	 */
	final class SetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		// 0 退出 1 设置项
		@Override
		public int getItemViewType(int position) {
			if (position == 0 || position == 1 || position == 2) {
				return 1;
			} else if (position == 3) {
				return 0;
			}

			return 1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Stays null for any viewType other than 0 or 1; getItemViewType only returns those
			// two.
			RecyclerView.ViewHolder vh = null;

			switch (viewType) {
			case 0:
				View v0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_set_exit, parent, false);
				vh = new ExitViewHolder(v0);

				int normalColor = UiUtils.getColor(R.color.theme);
				// The pressed state is the theme color at half alpha. Both states are round
				// rectangles with a 30dp corner radius.
				int pressedColor = ColorUtils.adjustAlpha(normalColor, 0.5f);
				StateListDrawable sd = BitmapUtils.createRoundRectStateDrawable(normalColor, pressedColor,
						new float[] { ScreenUtil.dp2px(30) }, android.R.attr.state_pressed);

				UiUtils.setBackground(((ExitViewHolder) vh).titleView, sd);
				// Small screens get 13sp exit text; all others get 14sp.
				if (ScreenUtil.isSmallScreen()) {
					((ExitViewHolder) vh).titleView.setTextSize(13);
				} else {
					((ExitViewHolder) vh).titleView.setTextSize(14);
				}
				break;
			case 1:
				View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_set_item, parent, false);
				vh = new ItemViewHolder(v1);
				// Settings rows get a white background with a 40dp corner radius.
				GradientDrawable gd0 = BitmapUtils.createCornerDrawable(0xFFFFFFFF, ScreenUtil.dp2px(40));
				UiUtils.setBackground(vh.itemView, gd0);

				// The arrow uses a pressed-alpha selector with alpha value 175.
				StateListDrawable sd0 = BitmapUtils.createPressedAlphaDrawable(175, R.mipmap.wo_next);
				((ItemViewHolder) vh).arrowView.setImageDrawable(sd0);
				ScreenUtil.isSmallScreen();
				((ItemViewHolder) vh).titleView.setTextSize(14);
				break;
			}

			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ItemViewHolder ivh;
			// Dispatch is by position, not view type. Each case casts the holder to the class that
			// getItemViewType yields for that position, so a mismatch would throw
			// ClassCastException.
			switch (position) {
			case 0:
				ivh = (ItemViewHolder) holder;
				ivh.titleView.setText(R.string.set_fake_incoming);
				ivh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(SetActivity.this, FakeSetActivity.class);
						startActivity(i);

					}
				});
				break;
			case 1:
				ivh = (ItemViewHolder) holder;
				ivh.titleView.setText(R.string.set_privacy_agreemtn);
				ivh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Menu entries are string resource ids, and the chosen id is passed back
						// to onItemSelected and matched against the same ids.
						List<Integer> menuItems = new ArrayList<Integer>();
						menuItems.add(R.string.botMenu_privacy);
						menuItems.add(R.string.botMenu_agreement);
						BottomMenuDialog bmd = new BottomMenuDialog(SetActivity.this, menuItems);
						bmd.show();
						// The chosen entry sets the "type" extra for AgreementActivity: 0 for the
						// agreement, 1 for privacy.
						bmd.listener = new BottomMenuDialog.ItemSelectListener() {
							@Override
							public void onItemSelected(int item) {
								switch (item) {
								case R.string.botMenu_agreement: {
									Intent i = new Intent(SetActivity.this, AgreementActivity.class);
									i.putExtra("type", 0);
									startActivity(i);
								}
									break;
								case R.string.botMenu_privacy: {
									Intent i = new Intent(SetActivity.this, AgreementActivity.class);
									i.putExtra("type", 1);
									startActivity(i);
								}
									break;
								}
							}
						};
					}
				});
				break;
			case 2:
				ivh = (ItemViewHolder) holder;
				ivh.titleView.setText(R.string.set_about);
				ivh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(SetActivity.this, AboutActivity.class);
						startActivity(i);
					}
				});
				break;
			case 3:
				ExitViewHolder evh = (ExitViewHolder) holder;
				evh.titleView.setText(R.string.set_exit);
				evh.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logout runs only from onContinue, so dismissing the dialog in any other
						// way leaves the session untouched.
						SuccessDialog sd0 = new SuccessDialog(SetActivity.this,
								getString(R.string.success_msg_sure_to_exit), getString(R.string.warning_ok));
						sd0.show();
						sd0.listener = new SuccessDialog.OnContinueListener() {
							@Override
							public void onContinue() {
								loadingDialog.show();
								logout(SetActivity.this);
								loadingDialog.dismiss();

								// RESULT_OK tells the activity that started this screen that
								// logout ran.
								SetActivity.this.setResult(RESULT_OK);
								onBackPressed();
							}
						};

					}
				});
				break;
			}
		}

		@Override
		public int getItemCount() {
			return 4;
		}

		final class ItemViewHolder extends RecyclerView.ViewHolder {
			private TextView titleView;
			private ImageView arrowView;

			private ItemViewHolder(View rootView) {
				super(rootView);
				titleView = (TextView) rootView.findViewById(R.id.tv_title);
				arrowView = (ImageView) rootView.findViewById(R.id.iv_next);
			}
		}

		final class ExitViewHolder extends RecyclerView.ViewHolder {
			private TextView titleView;

			private ExitViewHolder(View rootView) {
				super(rootView);
				titleView = (TextView) rootView.findViewById(R.id.tv_exit);
			}
		}
	}

	/**
	 * Resets the stored session and notifies other parts of the app. It is static so it can run
	 * from any Activity, and it uses that Activity to send broadcasts and start the service.
	 */
	public static void logout(Activity context) {
		// Clears the user id and the logged-in and account-loaded flags, and replaces the loaded
		// accounts with an empty list. The friend-loaded flag is cleared too, so each list is
		// loaded again after the next login.
		AppPreferences.getInstance().putString("KEY_STR_USERID", "");
		AppPreferences.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
		AppPreferences.getInstance().putBoolean("KEY_BOL_LOGINED", false);
		LocateApi.getInstance().loadAccount(new ArrayList<>());
		AppPreferences.getInstance().putBoolean("KEY_BOL_FRIEND_LOADED", false);

		// Two separate broadcasts, logout then account changed, so receivers of either action hear
		// about it.
		Intent i = new Intent(MapActivity.ACTION_LOGOUT);
		context.sendBroadcast(i);

		Intent i1 = new Intent(MapActivity.ACTION_ACCOUNT_CHANGED);
		context.sendBroadcast(i1);

		// startService on a running service delivers a new start command instead of creating a
		// second instance.
		Intent i0 = new Intent(context, IMService.class);
		context.startService(i0);

		OneClickLogin ocl = new OneClickLogin();
		ocl.initAuth();
		// The static flag means the phone-info request is made only if no one-click login has
		// already been marked as started.
		if (!OneClickLogin.loginStarted) {
			OneClickLogin.loginStarted = true;
			ocl.requestPhoneInfo();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
