/*
 * Shows a four-page introduction in a ViewPager, with a row of radio buttons as the page
 * indicator. onCreate builds every page view up front into the shared pages list. For each page it
 * decodes the picture sized to the screen, fills in the texts, paints gradient backgrounds and
 * wires the bottom button. That list then drives the indicator buttons, the PagesAdapter and the
 * "next" handlers, so its order is the page order everywhere. The last page's button records that
 * the introduction was seen and opens MapActivity.
 */
package com.obvetro.loc.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {

	private RelativeLayout rootLayout;
	private ViewPager viewPager;
	private RadioGroup indicatorGroup;
	private PagesAdapter adapter;
	private PageChangeListener pageListener;
	private boolean isSmallScreen = false;
	/**
	 * Filled once in onCreate and never cleared; the adapter hands out these same view objects
	 * instead of inflating new ones.
	 */
	private List<View> pages = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		ScreenUtil.setStatusBarColor(this, 16777215);
		ScreenUtil.setLightStatusBar(this, true);
		isSmallScreen = ScreenUtil.isSmallScreen();
		rootLayout = (RelativeLayout) findViewById(R.id.rl_parent);
		viewPager = (ViewPager) findViewById(R.id.vp_welcome);
		indicatorGroup = (RadioGroup) findViewById(R.id.rg_switch);

		// The three arrays are read with the same index i, so entry i of each belongs to page i,
		// and each must have at least 4 entries for the loop.
		int[] titles = new int[] { R.string.welcome_vp_loc_share, R.string.welcome_vp_im,
				R.string.welcome_vp_fake_incoming, R.string.welcome_vp_sport_rank };
		int[] descriptions = new int[] { R.string.welcome_vp_one, R.string.welcome_vp_two, R.string.welcome_vp_three,
				R.string.welcome_vp_four };
		int[] intros = new int[] { R.mipmap.welcome_loc_share, R.mipmap.welcome_im, R.mipmap.welcome_fake,
				R.mipmap.welcome_sport_rank };

		int screenWidth = ScreenUtil.getScreenWidth();
		int screenHeight = ScreenUtil.getScreenHeight();
		for (int i = 0; i < 4; i++) {
			View view = View.inflate(this, R.layout.viewpager_welcome, null);
			ImageView iv = (ImageView) view.findViewById(R.id.iv);

			int intro = intros[i];
			Context context = MyApplication.getInstance();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), intro, opt);
			Bitmap banner = null;
			if (opt.outWidth > 0 && opt.outHeight > 0) {
				int imageSize = opt.outWidth * opt.outHeight;
				int screenSize = screenWidth * screenHeight;
				// 按图片与屏幕的面积比例计算采样率
				float ratio = (float) Math.sqrt(imageSize * 1.0f / screenSize);
				// The sample size is the whole part of the side ratio. For example, a 2700x4800
				// picture on a 1080x1920 screen has 6.25 times the area, so ratio is 2.5 and scale
				// is 2. A picture no larger than the screen gives a ratio below 1, which is
				// clamped to 1, so it decodes at full size.
				int scale = (int) Math.floor(ratio);
				if (scale <= 0) scale = 1;
				opt.inSampleSize = scale;
				opt.inJustDecodeBounds = false;
				Bitmap temp = BitmapFactory.decodeResource(context.getResources(), intro, opt);
				// A further scale is applied only when the ratio has a fraction left over. In the
				// example above, scale 2 over ratio 2.5 passes 0.8 to BitmapUtils.scaleAndRotate
				// as its first factor. An exact ratio such as 2.0 keeps the decoded bitmap as it
				// is.
				if (temp != null && ratio > scale) {
					float ratioWidth = (float) scale / ratio;
					float ratioHeight = 0;
					banner = BitmapUtils.scaleAndRotate(temp, ratioWidth, ratioHeight);
				} else {
					banner = temp;
				}
			}

			iv.setImageBitmap(banner);
			ViewGroup.LayoutParams params = iv.getLayoutParams();
			// The image takes the full screen width and a height that keeps the bitmap's aspect
			// ratio; for example, a 1080x1350 bitmap on a 720-pixel-wide screen gets a height of
			// 900.
			params.width = screenWidth;
			params.height = (int) ((float) screenWidth * 1.0f / banner.getWidth() * banner.getHeight());
			TextView tvLoc = (TextView) view.findViewById(R.id.tv_loc);
			tvLoc.setText(descriptions[i]);
			int locDrawableRadius = ScreenUtil.dp2px(30);
			int locDrawableColor = Color.WHITE;
			Drawable locDrawable = BitmapUtils.createRoundRectDrawable(locDrawableColor, locDrawableRadius);
			UiUtils.setBackground(tvLoc, locDrawable);

			int theme = UiUtils.getColor(R.color.theme);
			int colorTranslucent = ColorUtils.withAlpha(theme, 0.1f);
			int colorTranslucentThird = ColorUtils.withAlpha(theme, 0.4f);
			int colorTranslucentHalf = ColorUtils.withAlpha(theme, 0.6f);
			int colorTranslucentTwoThird = ColorUtils.withAlpha(theme, 0.9f);
			int backgroundColor = theme;
			int[] colors = new int[] { colorTranslucent, colorTranslucentThird, colorTranslucentHalf,
					colorTranslucentTwoThird, backgroundColor };
			// BOTTOM_TOP puts the first colour at the bottom, so the page fades from the theme
			// colour at 10% alpha at the bottom to the solid theme colour at the top.
			GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
			UiUtils.setBackground(view, backgroundDrawable);
			LinearLayout llBottom = (LinearLayout) view.findViewById(R.id.ll_bottom);
			int transColor = ColorUtils.withAlpha(theme, 0.1f);
			int[] bottomColors = new int[] { transColor, 0 };
			GradientDrawable bottomDrawble = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, bottomColors);
			UiUtils.setBackground(llBottom, bottomDrawble);

			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(titles[i]);
			TextPaint titlePaint = tvTitle.getPaint();
			titlePaint.setFakeBoldText(true);

			TextView tvNext = (TextView) view.findViewById(R.id.tv_next);
			int mainColor = 0xffffffff;
			int anchColor = 0x22ffffff;
			int roundRadius = ScreenUtil.dp2px(9 * 2 + 12);
			ColorStateList ninjaColors = BitmapUtils.createColorStateList(mainColor, anchColor,
					android.R.attr.state_pressed);
			tvNext.setTextColor(ninjaColors);
			pages.add(view);

			// Only the last page (index 3) gets the "try now" action; the button on every other
			// page advances one page.
			if (i == 3) {
				tvNext.setText(R.string.welcome_try_now);
				tvNext.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// The flag is written before the version lookup, so it is stored even
							// if getPackageInfo throws; in that case the version is not stored,
							// but the activity still moves on.
							AppPreferences.getInstance().putBoolean("KEY_BOL_WELCOME_ENTERED", true);
							PackageManager manager = getPackageManager();
							PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
							String version = info.versionName;// 获取版本名称
							AppPreferences.getInstance().putString("KEY_STR_WELCOME_ENTERED_VERSION",
									version);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						Intent intent = new Intent(WelcomeActivity.this, MapActivity.class);
						startActivity(intent);
						// finish closes the introduction, so Back from MapActivity does not return
						// to it; the transition animations apply to this switch.
						finish();
						overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
					}
				});
			} else {
				tvNext.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int currentItem = viewPager.getCurrentItem();
						if (currentItem < pages.size() - 1) {
							currentItem += 1;
							viewPager.setCurrentItem(currentItem);
						}
					}
				});
			}
			tvNext.setTextSize(isSmallScreen ? 15 : 16);
		}

		pageListener = new PageChangeListener();
		viewPager.addOnPageChangeListener(pageListener);
		for (int i = 0; i < pages.size(); i++) {
			RadioButton button = (RadioButton) View.inflate(this, R.layout.welcome_radio_rutton, null);
			button.setId(i);
			if (i == 0) {
				button.setChecked(true);
			}
			// addView must come before getLayoutParams, because the group then gives the button
			// the RadioGroup.LayoutParams that the casts below rely on. Every button but the first
			// gets an 18dp left gap, and all of them are sized 6dp square.
			indicatorGroup.addView(button, i);
			if (i != 0) {
				RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) button.getLayoutParams();
				params.leftMargin = ScreenUtil.dp2px(18);
				button.setLayoutParams(params);
			}
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) button.getLayoutParams();
			params.width = ScreenUtil.dp2px(6);
			params.height = ScreenUtil.dp2px(6);
			button.setLayoutParams(params);
		}

		adapter = new PagesAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * Serves the prebuilt pages. instantiateItem attaches the stored view and returns that same
	 * view as the page key, which is why isViewFromObject compares by identity. destroyItem only
	 * detaches the view, so it stays in pages and can be attached again when the user swipes back.
	 */
	final class PagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(pages.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	/**
	 * Only page selection is handled: onPageSelected checks the indicator child at the same
	 * position, which relies on the buttons having been added in page order. Checking a button
	 * inside a RadioGroup unchecks the one checked before.
	 */
	final class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			((RadioButton) indicatorGroup.getChildAt(position)).setChecked(true);
		}
	}

}
