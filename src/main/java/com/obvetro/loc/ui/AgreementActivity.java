/*
 * Shows one of three web documents (agreement, privacy or help) chosen by the "type" intent extra
 * and by system language, inside a WebView with a loading dialog. onCreate sets the title and the
 * page from the same type value, configures caching by network class and hides zoom buttons, then
 * loads the address. Back presses and the back icon step through the WebView history before
 * finishing the activity, and touch events hide the older zoom controller when one was found.
 */
package com.obvetro.loc.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.obvetro.loc.R;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.PackageUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.WarningDialog;

import java.lang.reflect.Method;

public class AgreementActivity extends BaseActivity implements View.OnClickListener {
	private WebView webView;

	private LoadingDialog loadingDialog;
	/**
	 * Never set to true in this class, so the default font size below is always 16.
	 */
	private boolean useLargeFont = false;
	/**
	 * Filled only on systems older than Honeycomb, through reflection; null otherwise.
	 */
	private ZoomButtonsController zoomController;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		Intent intent = getIntent();
		// 0 is agreement, 1 privacy, 2 help, and a missing extra falls back to 0; other values
		// leave both the title and the page unset.
		final int type = intent.getIntExtra("type", 0);
		// ------------------------------------------------------------
		boolean notchParams = ScreenUtil.hasNotch(this, 0xFFFFFF);
		ScreenUtil.setStatusBarTransparent(this, true);
		if (notchParams) {
			View vAdjust = findViewById(R.id.v_adjust);
			int statusBarHeight2 = ScreenUtil.getStatusBarHeight(this);
			vAdjust.getLayoutParams().height = statusBarHeight2;
		}
		// ------------------------------------------------------------
		// 标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		// ------------------------------------------------------------
		StateListDrawable d = BitmapUtils.createStateDrawable(Color.BLACK, 0x88000000, R.mipmap.back, R.mipmap.back,
				android.R.attr.state_pressed);
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
		ivBack.setImageDrawable(d);
		// ------------------------------------------------------------
		// 设置标题、内容
		CommonUtils.setBoldText(tvTitle);
		if (type == 0) {
			tvTitle.setText(getString(R.string.agree_title_agree));
		} else if (type == 1) {
			tvTitle.setText(getString(R.string.agree_title_privacy));
		} else if (type == 2) {
			tvTitle.setText(getString(R.string.agree_title_help));
		}
		// ------------------------------------------------------------
		webView = (WebView) findViewById(R.id.wv_help);
		loadingDialog = new LoadingDialog(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog is shown at each page start and dismissed at its finish, so links
				// followed inside the page show it too.
				loadingDialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingDialog.dismiss();
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Only the one channel value named in the check asks the user; every other channel
				// cancels the load at once.
				final String channel = PackageUtils.getMetaDataString("BaiduMobAd_CHANNEL");
				if (channel.equals("google")) {
					WarningDialog warningDialog = new WarningDialog(AgreementActivity.this,
							getString(R.string.warning_hint), getString(R.string.warning_ssl_fail),
							getString(R.string.warning_continue), getString(R.string.warning_cancel));
					warningDialog.show();
					warningDialog.listener = new WarningDialog.WarningListener() {

						@Override
						public void onOk() {
							// Proceed or cancel happens only when the user answers the dialog.
							handler.proceed();
						}

						@Override
						public void onCancel() {
							handler.cancel();
						}
					};
				} else {
					handler.cancel();
				}
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// The app cache is kept in the app's private "cache" directory.
		webSettings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
		webSettings.setAppCacheEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		LocateApi.getInstance();
		// A non-zero network class always fetches fresh pages; zero serves cached pages first and
		// goes to the network only when nothing is cached.
		if (LocateApi.getNetworkClass() != 0) {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// Newer systems hide the zoom buttons through settings; older ones expose the controller
		// only through the reflected getter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		} else {
			// 兼容老的系统(属性反射)
			try {
				Class<?> classType = Class.forName("android.webkit.WebView");
				Method m = classType.getMethod("getZoomButtonsController");
				zoomController = (ZoomButtonsController) m.invoke(webView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Chinese locales pick the traditional or simplified page, every other locale the default
		// page.
		boolean chinese = ScreenUtil.isChinese();
		boolean traditional = ScreenUtil.isTraditional();
		if (type == 0) {
			// 免责声明
			if (chinese) {
				if (traditional) {
					webView.loadUrl("https://www.app-docs.example/locate/EULA_zhhant.html");
				} else {
					webView.loadUrl("https://www.app-docs.example/locate/EULA_zhcn.html");
				}
			} else {
				webView.loadUrl("https://www.app-docs.example/locate/EULA.html");
			}
		} else if (type == 1) {
			// 隐私
			if (chinese) {
				if (traditional) {
					webView.loadUrl("https://www.app-docs.example/locate/privacy_zhhant.html");
				} else {
					webView.loadUrl("https://www.app-docs.example/locate/privacy_zhcn.html");
				}
			} else {
				webView.loadUrl("https://www.app-docs.example/locate/privacy.html");
			}
		} else if (type == 2) {
			// 帮助
			if (chinese) {
				if (traditional) {
					webView.loadUrl("https://www.app-docs.example/locate/help/tc/index.html");
				} else {
					webView.loadUrl("https://www.app-docs.example/locate/help/cn/index.html");
				}
			} else {
				webView.loadUrl("https://www.app-docs.example/locate/help/en/index.html");
			}
		}
		int textSize = useLargeFont ? 13 : 16;
		webSettings.setDefaultFontSize(textSize);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// 用于隐藏放大缩小按钮
		if (zoomController != null) {
			zoomController.setVisible(false);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back walks the web history first and finishes only when none is left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		}
	}

}
