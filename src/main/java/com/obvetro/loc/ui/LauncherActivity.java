/*
 * Shows the launch screen, gets privacy consent and runtime permissions, runs startup work on a
 * worker thread, then opens the welcome or map screen. onCreate sizes the logo views, may show a
 * timed channel badge, and either shows the privacy dialog or goes straight to PermissionHelper.
 * The permission callbacks post message 1 or 2 to LauncherHandler, which starts a StartupTask.
 * That task sets up login, analytics and push, fills the country code table once, and resets
 * preference flags. It then posts message 0 so the screen stays up at least three seconds, and
 * message 0 picks the next screen and finishes this activity.
 */
package com.obvetro.loc.ui;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.obvetro.loc.R;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.OneClickLogin;
import com.obvetro.loc.util.PackageUtils;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.WarningDialog;
import com.obvetro.loc.widget.AgreementLinkSpan1;
import com.obvetro.loc.widget.AgreementLinkSpan2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Launch activity. Its handler and start time are shared between onCreate on the main thread and
 * the StartupTask thread it starts.
 */
public class LauncherActivity extends BaseActivity {
	/**
	 * Created in onCreate before any permission callback can post to it. StartupTask also uses it
	 * to post the final navigation message.
	 */
	private LauncherHandler handler;
	/**
	 * Taken in onCreate. StartupTask compares it with the time its work finishes to work out how
	 * much longer to keep the launch screen up.
	 */
	private long startTime;

	/**
	 * Turns message codes into actions on the main thread. It is built in onCreate with the
	 * default constructor, so it is bound to that thread's looper, even when a worker thread posts
	 * to it.
	 */
	public static final class LauncherHandler extends Handler {
		/**
		 * Held weakly so a delayed message does not keep a finished activity in memory.
		 */
		private WeakReference<LauncherActivity> activityRef;

		private LauncherHandler(LauncherActivity activity) {
			activityRef = new WeakReference<LauncherActivity>(activity);
		}

		/**
		 * Code 0 goes to the next screen, and codes 1 and 2 start a StartupTask with loginFlag
		 * true or false. Unknown codes are ignored.
		 */
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			LauncherActivity activity = activityRef.get();
			// The activity may be gone or finishing by the time a delayed message arrives. In that
			// case the message is dropped instead of starting screens from a dead context.
			if (UiUtils.isActivityUnavailable(activity)) {
				return;
			}
			switch (msg.what) {
			case 0:
				boolean welcomeEntered = AppPreferences.getInstance()
						.getBoolean("KEY_BOL_WELCOME_ENTERED");
				String welcomeEnteredVersion = AppPreferences.getInstance()
						.getString("KEY_STR_WELCOME_ENTERED_VERSION");
				// The welcome screen shows again when it was never entered or when the saved
				// version sorts before "1.2" as a string. For example, a saved "1.1" gives a
				// positive compareTo and reopens the welcome screen, while "1.2" goes to the map.
				if (!welcomeEntered
						|| "1.2".compareTo(welcomeEnteredVersion) > 0) {
					Intent intent = new Intent(activity, WelcomeActivity.class);
					activity.startActivity(intent);
					activity.finish();
				} else {
					Intent intent = new Intent(activity, MapActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
				break;
			case 1:
				// Uses an inner-class creation expression, so the task can reach the activity's
				// handler and startTime.
				activity.new StartupTask(true).start();
				break;

			case 2:
				activity.new StartupTask(false).start();
				break;
			}
		}

	}

	/**
	 * Builds the launch screen and starts the consent and permission flow. All later work is
	 * driven by callbacks that post to handler, so handler must be set before either branch at the
	 * end runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_launcher);

		ScreenUtil.setStatusBarColor(this, 0xffffffff);
		ScreenUtil.setStatusBarLightMode(this, true);

		handler = new LauncherHandler(this);

		// Recorded before any dialog or permission prompt, so the time the user spends in them
		// counts toward the three-second minimum.
		startTime = System.currentTimeMillis();
		int width = ScreenUtil.getScreenWidth();
		RelativeLayout rlLogoBg = (RelativeLayout) findViewById(R.id.rl_logoBg);
		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) rlLogoBg
				.getLayoutParams();
		parms.width = width;
		// Keeps the logo background at a 1000:841 aspect ratio across the full screen width. On a
		// 1080 px screen the height is 908 px, and the next line sets the bottom margin to -181
		// px, which pushes a fifth of it below the parent's bottom edge.
		parms.height = (int) (width / 1000f * 841f);
		parms.bottomMargin = (int) (-parms.height / 5f);

		TextView tvLogo = (TextView) findViewById(R.id.tv_logo);
		parms = (RelativeLayout.LayoutParams) tvLogo.getLayoutParams();
		// Sets the logo text's margin to one sixth of the background height just computed, for
		// example 151 px when the height is 908.
		parms.bottomMargin = (int) (rlLogoBg.getLayoutParams().height / 6f);

		ImageView ivShoufa = (ImageView) findViewById(R.id.iv_shoufa);
		boolean shoufaValid = false;
		final String channel = PackageUtils.getMetaDataString("SFChannel");
		final long shoufaTime = DateUtil.parseToMillis(
				PackageUtils.getMetaDataString("SFTime"), "yyyy-MM-dd");
		final String baiduChannel = PackageUtils
				.getMetaDataString("BaiduMobAd_CHANNEL");
		// The badge shows only when the analytics channel meta-data is present, matches SFChannel,
		// and the SFTime date is still in the future. Any empty value or a past date hides it.
		if (!TextUtils.isEmpty(baiduChannel)
				&& !TextUtils.isEmpty(channel)
				&& baiduChannel.equals(channel) && shoufaTime > System.currentTimeMillis())
			shoufaValid = true;
		if (shoufaValid) {
			int width1 = PackageUtils.getMetaDataInt("SFWidth");
			int height1 = PackageUtils.getMetaDataInt("SFHeight");
			ViewGroup.LayoutParams params = ivShoufa.getLayoutParams();
			// SFWidth and SFHeight are read as dp and turned into pixels for this device.
			params.width = ScreenUtil.dpToPx(width1);
			params.height = ScreenUtil.dpToPx(height1);
			ivShoufa.setVisibility(View.VISIBLE);
		} else {
			ivShoufa.setVisibility(View.GONE);
		}
		// Once set to true, this preference means the user has already agreed to the privacy
		// dialog, so later launches skip it and request permissions directly.
		boolean showPrivacy = AppPreferences.getInstance().getBoolean(
				"KEY_BOL_SHOW_PRIVACY");
		final String[] requestr = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE };
		// Empty rationale strings are passed, one for each requested permission.
		final String[] rationables = new String[] { "", "" };

		if (showPrivacy) {
			PermissionHelper.requestPermissions(this, 0, rationables, requestr,
					new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(1);
						}
					}, new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(2);
						}
					});
		} else {
			final WarningDialog privacyDialog = new WarningDialog(this,
					getString(R.string.warning_hint), "",
					getString(R.string.warning_agree),
					getString(R.string.warning_not_use_now));
			privacyDialog.setCloseVisible(false);
			// All customization goes through the dialog's window views. If the dialog object is
			// null, the dialog is shown without this styling.
			if (privacyDialog.dialog != null) {
				TextView tvMessage = (TextView) privacyDialog.dialog
						.getWindow().findViewById(R.id.tv_message);
				// Without LinkMovementMethod, the clickable agreement spans below would not react
				// to taps.
				tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
				// Caps the message at 0.618 of the screen height, for example 1446 px on a 2340 px
				// screen.
				tvMessage.setMaxHeight((int) (ScreenUtil.getScreenHeight() * 0.618));
				tvMessage.setGravity(Gravity.LEFT);
				tvMessage.setTextColor(0xff616161);
				String msg1 = privacyDialog.dialog
						.getContext()
						.getString(R.string.warning_privacy_msg1);
				String msg2 = privacyDialog.dialog
						.getContext()
						.getString(R.string.warning_privacy_msg2);
				String msg = privacyDialog.dialog.getContext().getString(
						R.string.warning_privacy_msg, msg1, msg2);
				// The two agreement names are found inside the formatted message, so the color and
				// link spans cover exactly where they were substituted.
				int msg1Index = msg.indexOf(msg1);
				int msg2Index = msg.indexOf(msg2);
				SpannableStringBuilder builder = new SpannableStringBuilder(msg);
				int colorDefault = UiUtils.getColorRes(R.color.theme);
				int colorLink = ColorUtils.adjustAlpha(colorDefault, 0.6f);
				// Link text uses the theme color at 0.6 alpha. The two fixed phrases below use the
				// full theme color instead.
				builder.setSpan(new ForegroundColorSpan(colorLink),
						msg1Index, msg1Index + msg1.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setSpan(new ForegroundColorSpan(colorLink),
						msg2Index, msg2Index + msg2.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The lengths 4 and 3 match the two searched phrases. Each span is added only when
				// its phrase is found.
				int index = msg.indexOf("双方安装");
				if (index >= 0) {
					builder.setSpan(new ForegroundColorSpan(colorDefault),
							index, index + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				index = msg.indexOf("加好友");
				if (index >= 0) {
					builder.setSpan(new ForegroundColorSpan(colorDefault),
							index, index + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Clickable spans over the same ranges as the color spans. The dialog and activity
				// are passed to them, and each name gets its own span class.
				builder.setSpan(new AgreementLinkSpan2(privacyDialog, this,
						colorLink), msg1Index, msg1Index + msg1.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				builder.setSpan(new AgreementLinkSpan1(privacyDialog, this,
						colorLink), msg2Index, msg2Index + msg2.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				tvMessage.setText(builder);

				Button btnAgree = (Button) privacyDialog.dialog.getWindow()
						.findViewById(R.id.btn_ok);
				// Agree button background: two theme-color gradients, one running from full to 0.7
				// alpha and the other from 0.7 to 0.35 alpha, left to right, with a 20 dp corner
				// radius.
				Drawable normalBg = BitmapUtils.createGradientStateDrawable(
						new int[] { colorDefault,
								ColorUtils.adjustAlpha(colorDefault, 0.7f) },
						new int[] {
								ColorUtils.adjustAlpha(colorDefault, 0.7f),
								ColorUtils.adjustAlpha(colorDefault, 0.35f) },
						new float[] { ScreenUtil.dpToPx(20f) },
						GradientDrawable.Orientation.LEFT_RIGHT);
				UiUtils.setViewBackground(btnAgree, normalBg);

				Button btnNotAgree = (Button) privacyDialog.dialog.getWindow()
						.findViewById(R.id.btn_cancel);
				// Light rounded background for the decline button, with a second color tied to the
				// pressed state.
				Drawable pressedBg = BitmapUtils.createRoundRectStateDrawable(
						0xfff0f1f2, 0x11f0f1f2,
						new float[] { ScreenUtil.dpToPx(20f) },
						android.R.attr.state_pressed);
				UiUtils.setViewBackground(btnNotAgree, pressedBg);
				btnNotAgree.setTextColor(0xff9e9fa1);
				TextView tvTitle = (TextView) privacyDialog.dialog.getWindow()
						.findViewById(R.id.tv_title);
				tvTitle.getPaint().setFakeBoldText(true);
				tvTitle.setTextColor(0xff131313);
			}
			privacyDialog.show();
			// Both choices leave the dialog flow. Agreeing stores consent, then runs the same
			// permission request as the already-consented branch. Declining closes the launcher.
			privacyDialog.listener = new WarningDialog.WarningListener() {

				@Override
				public void onOk() {
					// Saved before permissions are requested, so consent is kept even if the
					// process ends during the permission prompt.
					AppPreferences.getInstance().putBoolean(
							"KEY_BOL_SHOW_PRIVACY", true);
					PermissionHelper.requestPermissions(LauncherActivity.this,
							0, rationables, requestr, new Runnable() {
								@Override
								public void run() {
									handler.sendEmptyMessage(1);
								}
							}, new Runnable() {
								@Override
								public void run() {
									handler.sendEmptyMessage(2);
								}
							});
				}

				@Override
				public void onCancel() {
					LauncherActivity.this.finish();
				}

			};
		}
	}

	/**
	 * Passes the request code back to PermissionHelper, so a permission flow that left for another
	 * screen can check its pending permissions again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PermissionHelper.checkPendingPermissions(this, requestCode);
	}

	/**
	 * Forwards system permission results to PermissionHelper, which decides which of the two
	 * Runnables given in onCreate to run.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(this, requestCode,
				permissions);
	}

	/**
	 * Worker thread for startup work that should not block the main thread. Its final step posts
	 * message 0 to the handler.
	 */
	final class StartupTask extends Thread {
		private boolean loginFlag = false;

		private StartupTask(boolean loginFlag) {
			this.loginFlag = loginFlag;
		}

		/**
		 * Runs login setup, analytics and push registration, and the database and account work in
		 * that order. It ends by posting message 0 with a delay that tops the launch screen up to
		 * three seconds.
		 */
		@Override
		public final void run() {
			boolean isLogin = AppPreferences.getInstance().getBoolean(
					"KEY_BOL_LOGINED");
			AppLogger.logError("loc", "isLogin: "
					+ String.valueOf(isLogin));
			// One-click login is prepared only when no login has been saved.
			if (!isLogin) {
				OneClickLogin login = new OneClickLogin();
				login.initAuth();
				// The static flag stops a second StartupTask in the same process from starting
				// another phone-info request. initAuth still runs each time.
				if (!OneClickLogin.loginStarted) {
					OneClickLogin.loginStarted = true;
					login.requestPhoneInfo();
				}
			}

			// The OAID is passed to the analytics SDK only when one is available.
			String oaid = ScreenUtil.getOaid();
			if (!TextUtils.isEmpty(oaid)) {
				StatService.setOaid(LauncherActivity.this, oaid);
			}
			// Push setup is skipped when pushEnabled is false. When it is enabled, Huawei and OPPO
			// devices each take their own branch.
			if (ScreenUtil.pushEnabled) {
				// The HMS getToken call runs on this worker thread. An ApiException is only
				// logged, so startup continues.
				if (ScreenUtil.isHuaweiDevice()) {
					try {
						String appId = AGConnectServicesConfig.fromContext(
								LauncherActivity.this).getString(
								"client/app_id");
						String token = HmsInstanceId.getInstance(
								LauncherActivity.this)
								.getToken(appId, "HCM");
						AppLogger.logError("push", "get token suc: "
								+ String.valueOf(token));
					} catch (ApiException e) {
						AppLogger.logErrorWithThrowable("push",
								"get token failed", e);
					}
				}
				// Any exception from OPPO init or registration is caught and logged, so a push
				// failure never stops the startup task.
				try {
					if (ScreenUtil.isOppoDevice()) {
						HeytapPushManager.init(LauncherActivity.this, true);
						HeytapPushManager
								.register(
										LauncherActivity.this,
										"YOUR_OPPO_APP_KEY",
										"YOUR_OPPO_APP_SECRET",
										new ICallBackResultService() {

											@Override
											public void onRegister(
													int responseCode,
													String registerID) {
												// A response code of 0 is treated as success. Every
												// callback only logs its result.
												if (responseCode == 0) {
													AppLogger.logError(
															"push",
															"oppo--注册成功");
												} else {
													AppLogger.logError(
															"push",
															"oppo--注册失败");
												}

												AppLogger
														.logError(
																"push",
																"oppo--onRegister--responseCode: "
																		+ responseCode
																		+ ",registerID: "
																		+ registerID);
											}

											@Override
											public void onUnRegister(
													int responseCode) {
												AppLogger
														.logError(
																"push",
																"oppo--onUnRegister--responseCode: "
																		+ responseCode);
											}

											@Override
											public void onSetPushTime(
													int responseCode,
													String pushTime) {
												AppLogger
														.logError(
																"push",
																"oppo--onSetPushTime--responseCode: "
																		+ responseCode
																		+ ",pushTime: "
																		+ pushTime);
											}

											@Override
											public void onGetPushStatus(
													int responseCode, int status) {
												AppLogger
														.logError(
																"push",
																"oppo--onGetPushStatus--responseCode: "
																		+ responseCode
																		+ ",status: "
																		+ status);
											}

											@Override
											public void onGetNotificationStatus(
													int responseCode, int status) {
												AppLogger
														.logError(
																"push",
																"oppo--onGetNotificationStatus--responseCode: "
																		+ responseCode
																		+ ",status: "
																		+ status);
											}
										});
						HeytapPushManager.requestNotificationPermission();
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppLogger.logErrorWithThrowable("push",
							"oppo--register failed", e);
				}
			}

			// The database is opened before country table seeding and message expiry, and closed
			// after both.
			MessageDatabase db = new MessageDatabase(MyApplication.getInstance());
			db.open();
			// The seed runs only until the flag is set, which happens after every row has been
			// inserted.
			if (!AppPreferences.getInstance().getBoolean(
					"KEY_BOL_INIT_COUNTRYCODE")) {
				// Each entry is "country|areacode|timezone"
				String str = "Angola|244|Africa/Luanda,Afghanistan|93|Asia/Kabul,Albania|355|Europe/Tirane,Algeria|213|Africa/Algiers,Andorra|376|Europe/Andorra,Anguilla|1264|America/Anguilla,Antigua and Barbuda|1268|America/Antigua,Argentina|54|America/Argentina/Buenos_Aires,Armenia|374|Asia/Yerevan,Ascension|247|Europe/Dublin,Australia|61|Australia/Sydney,Austria|43|Europe/Vienna,Azerbaijan|994|Asia/Baku,Bahamas|1242|America/Nassau,Bahrain|973|Asia/Bahrain,Bangladesh|880|Asia/Dhaka,Barbados|1246|America/Barbados,Belarus|375|Europe/Minsk,Belgium|32|Europe/Brussels,Belize|501|America/Belize,Benin|229|Africa/Porto-Novo,Bermuda Is.|1441|Atlantic/Bermuda,Bolivia|591|America/La_Paz,Botswana|267|Africa/Gaborone,Brazil|55|America/Sao_Paulo,Brunei|673|Asia/Brunei,Bulgaria|359|Europe/Sofia,Burkina-faso|226|Africa/Ouagadougou,Burma|95|Asia/Rangoon,Burundi|257|Africa/Bujumbura,Cameroon|237|Africa/Douala,Canada|1|America/Vancouver,Cayman Is.|1345|America/Cayman,Central African Republic|236|Africa/Bangui,Chad|235|Africa/Ndjamena,Chile|56|America/Santiago,China|86|Asia/Shanghai,Colombia|57|America/Bogota,Congo|242|Africa/Brazzaville,Cook Is.|682|Pacific/Rarotonga,Costa Rica|506|America/Costa_Rica,Cuba|53|America/Havana,Cyprus|357|Asia/Nicosia,Czech Republic|420|Europe/Prague,Denmark|45|Europe/Copenhagen,Djibouti|253|Africa/Djibouti,Dominica Rep.|1890|America/Santo_Domingo,Ecuador|593|America/Guayaquil,Egypt|20|Africa/Cairo,Salvador|503|America/El_Salvador,Estonia|372|Europe/Tallinn,Ethiopia|251|Africa/Addis_Ababa,Fiji|679|Pacific/Fiji,Finland|358|Europe/Helsinki,France|33|Europe/Paris,French Guiana|594|America/Cayenne,Gabon|241|Africa/Libreville,Gambia|220|Africa/Banjul,Georgia|995|Asia/Tbilisi,Germany|49|Europe/Berlin,Ghana|233|Africa/Accra,Gibraltar|350|Europe/Gibraltar,Greece|30|Europe/Athens,Guam|1671|Pacific/Guam,Guatemala|502|America/Guatemala,Guinea|224|Africa/Malabo,Guyana|592|America/Guyana,Haiti|509|America/Port-au-Prince,Honduras|504|America/Tegucigalpa,Hongkong|852|Asia/Hong_Kong,Hungary|36|Europe/Budapest,Iceland|354|Atlantic/Reykjavik,India|91|Asia/Kolkata,Indonesia|62|Asia/Jakarta,Iran|98|Asia/Tehran,Iraq|964|Asia/Baghdad,Ireland|353|Europe/Dublin,Israel|972|Asia/Jerusalem,Italy|39|Europe/Rome,Ivory Coast|225|Africa/Abidjan,Jamaica|1876|America/Jamaica,Japan|81|Asia/Tokyo,Jordan|962|Asia/Amman,Kampuchea (Cambodia)|855|Asia/Phnom_Penh,Kazakstan|327|Asia/Almaty,Kenya|254|Africa/Nairobi,Korea|82|Asia/Seoul,Kuwait|965|Asia/Kuwait,Kyrgyzstan|331|Asia/Bishkek,Laos|856|Asia/Vientiane,Latvia|371|Europe/Riga,Lebanon|961|Asia/Beirut,Lesotho|266|Africa/Maseru,Liberia|231|Africa/Monrovia,Libya|218|Africa/Tripoli,Liechtenstein|423|Europe/Vaduz,Lithuania|370|Europe/Vilnius,Luxembourg|352|Europe/Luxembourg,Macao|853|Asia/Macau,Madagascar|261|Indian/Antananarivo,Malawi|265|Africa/Blantyre,Malaysia|60|Asia/Kuala_Lumpur,Maldives|960|Indian/Maldives,Mali|223|Africa/Bamako,Malta|356|Europe/Malta,Mariana Is|1670|Pacific/Guam,Martinique|596|America/Martinique,Mauritius|230|Indian/Mauritius,Mexico|52|America/Mexico_City,Moldova|373|Europe/Chisinau,Monaco|377|Europe/Monaco,Mongolia|976|Asia/Ulaanbaatar,Montserrat Is|1664|America/Montserrat,Morocco|212|Africa/Casablanca,Mozambique|258|Africa/Maputo,Namibia|264|Africa/Windhoek,Nauru|674|Pacific/Nauru,Nepal|977|Asia/Kathmandu,Netheriands Antilles|599|America/Caracas,Netherlands|31|Europe/Amsterdam,New Zealand|64|Pacific/Auckland,Nicaragua|505|America/Managua,Niger|227|Africa/Niamey,Nigeria|234|Africa/Lagos,North Korea|850|Asia/Pyongyang,Norway|47|Europe/Oslo,Oman|968|Asia/Muscat,Pakistan|92|Asia/Karachi,Panama|507|America/Panama,Papua New Cuinea|675|Pacific/Port_Moresby,Paraguay|595|America/Asuncion,Peru|51|America/Lima,Philippines|63|Asia/Manila,Poland|48|Europe/Warsaw,French Polynesia|689|Pacific/Tahiti,Portugal|351|Europe/Lisbon,Puerto Rico|1787|America/Puerto_Rico,Qatar|974|Asia/Qatar,Reunion|262|Indian/Reunion,Romania|40|Europe/Bucharest,Russia|7|Europe/Moscow,Saint Lueia|1758|America/St_Lucia,Saint Vincent|1784|America/St_Vincent,Samoa Eastern|684|Pacific/Pago_Pago,Samoa Western|685|Pacific/Apia,San Marino|378|Europe/San_Marino,Sao Tome and Principe|239|Africa/Sao_Tome,Saudi Arabia|966|Asia/Riyadh,Senegal|221|Africa/Dakar,Seychelles|248|Indian/Mahe,Sierra Leone|232|Africa/Freetown,Singapore|65|Asia/Singapore,Slovakia|421|Europe/Bratislava,Slovenia|386|Europe/Ljubljana,Solomon Is|677|Pacific/Guadalcanal,Somali|252|Africa/Mogadishu,South Africa|27|Africa/Johannesburg,Spain|34|Europe/Madrid,Sri Lanka|94|Asia/Colombo,Sudan|249|Africa/Khartoum,Suriname|597|America/Paramaribo,Swaziland|268|Africa/Mbabane,Sweden|46|Europe/Stockholm,Switzerland|41|Europe/Zurich,Syria|963|Asia/Damascus,Taiwan|886|Asia/Taipei,Tajikstan|992|Asia/Dushanbe,Tanzania|255|Africa/Dar_es_Salaam,Thailand|66|Asia/Bangkok,Togo|228|Africa/Lome,Tonga|676|Pacific/Tongatapu,The Dominican Republic|1809|America/Santo_Domingo,Tunisia|216|Africa/Tunis,Turkey|90|Europe/Istanbul,Turkmenistan|993|Asia/Ashgabat,Uganda|256|Africa/Kampala,Ukraine|380|Europe/Kiev,United Arab Emirates|971|Asia/Dubai,United Kingdom|44|Europe/London,United States of America|1|America/New_York,Uruguay|598|America/Montevideo,Uzbekistan|233|Asia/Tashkent,Venezuela|58|America/Caracas,Vietnam|84|Asia/Ho_Chi_Minh,Yemen|967|Asia/Aden,Yugoslavia|381|Europe/Belgrade,Zimbabwe|263|Africa/Harare,Zaire|243|Africa/Kinshasa,Zambia|260|Africa/Lusaka,Bosnia and Herzegovina|387|Europe/Sarajevo,South Sudan|211|Africa/Juba,Mauritania|222|America/Los_Angeles,Cape Verde|238|Atlantic/Cape_Verde,Equatorial Guinea|240|Africa/Malabo,Guinea-Bissau|245|Asia/Shanghai,Rwanda|250|Africa/Kigali,Comoros|269|Indian/Comoro,Aruba|297|Asia/Shanghai,Faroe Islands|298|Asia/Shanghai,Greenland|299|America/Los_Angeles,Montenegro|382|Europe/Podgorica,Croatia|385|Europe/Zagreb,Macedonia|389|Asia/Shanghai,Guadeloupe|590|Asia/Shanghai,East Timor|670|Asia/Shanghai,Vanuatu|678|Asia/Shanghai,Palau|680|Asia/Shanghai,Kiribati|686|Asia/Shanghai,New Caledonia|687|Asia/Shanghai,Palestinian|970|Asia/Shanghai,Bhutan|975|Asia/Shanghai,Kyrgyzstan|996|Asia/Shanghai,Uzbekistan|998|Asia/Samarkand,Virgin Islands (US)|1284|America/St_Thomas,Virgin Islands (British)|1340|Asia/Shanghai,Grenada|1473|Asia/Shanghai,Turks and Caicos Islands|1649|Asia/Shanghai,Dominica Federation|1767|Asia/Shanghai,Trinidad/Tobago|1868|Asia/Shanghai,Saint Kitts and Nevis|1869|Asia/Shanghai";
				// Splitting on commas gives one entry per country. No country name in the table
				// contains a comma.
				String[] ss = str.split(",");

				for (String item : ss) {
					String country = "";
					String areacode = "";
					String timezone = "";
					// Finds the first two bars. For "China|86|Asia/Shanghai", index1 is 5 and
					// index2 is 8, giving "China", "86" and "Asia/Shanghai".
					int index1 = item.indexOf("|");
					int index2 = item.indexOf("|", index1 + 1);
					// index1 > 0 also needs a non-empty country name. An entry that fails the
					// check is still inserted, with three empty strings.
					if (index1 > 0 && index2 > 0) {
						country = item.substring(0, index1);
						areacode = item.substring(index1 + 1, index2);
						timezone = item.substring(index2 + 1);
					}

					ContentValues cv = new ContentValues();
					cv.put("country", country);
					cv.put("areacode", areacode);
					cv.put("timezone", timezone);
					db.db.insert("countrycode", null, cv);
				}

				AppPreferences.getInstance().putBoolean(
						"KEY_BOL_INIT_COUNTRYCODE", true);
			}
			// Expires pending messages on every startup run, not only on the first one.
			db.expirePendingMessages();
			db.close();

			ArrayList<String> al = new ArrayList<String>();
			// Cleared before loadAccount runs, so any true value seen afterwards was set during
			// this run. It is then passed an empty list.
			AppPreferences.getInstance().putBoolean(
					"KEY_BOL_ACC_LOADED", false);
			LocateApi.getInstance().loadAccount(al);
			// These loaded and update-checked flags are reset to false on every startup run.
			AppPreferences.getInstance().putBoolean(
					"KEY_BOL_FRIEND_LOADED", false);
			AppPreferences.getInstance().putBoolean(
					"KEY_BOL_SYS_LOADED", false);
			AppPreferences.getInstance().putBoolean(
					"KEY_UPDATE_BOL_HASCHECKED", false);

			// Keep the launch screen up for at least three seconds
			long time2 = System.currentTimeMillis();
			long delayTime = 0;
			// If startup took 1200 ms, delayTime is 1800 ms. If it took 3 s or more, the delay
			// stays 0 and navigation happens at once.
			if (time2 - startTime < 3 * 1000) {
				delayTime = 3 * 1000 - (time2 - startTime);
			}
			// The navigation message goes through the handler, so starting the next screen runs on
			// the main thread, and it is dropped if the activity is gone by then.
			handler.sendEmptyMessageDelayed(0, delayTime);
		}
	}
}
