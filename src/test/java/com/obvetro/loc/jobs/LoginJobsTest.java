/*
 * Exercises the account lifecycle through real screens and the IM service. It covers one-click
 * login from the profile, logout from settings, choosing whether to switch to a different number,
 * and being forced offline when the same user logs in on another connection. The number the login
 * flow receives comes from the system property locate.phone. Preferences, the OneClickLogin flags
 * and that property are static state, so setUp and tearDown reset them. The Choreographer is
 * paused with a 16 ms frame delay so that frames advance only with the looper clock. waitFor both
 * advances that clock and sleeps, giving background threads time to answer. Results are checked in
 * stored preferences, the cached .account file, broadcast actions and started intents.
 */
package com.obvetro.loc.jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ita.ItaPhoneAuthManager;
import com.huawei.ita.ItaUIConfig;
import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.ui.LoginActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.SetActivity;
import com.obvetro.loc.ui.WoActivity;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.OneClickLogin;
import com.obvetro.loc.util.im.HeartBeatClient;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** One-click login, logout and forced offline, against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class LoginJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppPreferences prefs = AppPreferences.getInstance();
	/**
	 * Set only by tests that start the service, so tearDown destroys it only when present; it
	 * stays null otherwise.
	 */
	private ServiceController<IMService> im;
	/**
	 * A raw IM socket opened as the same user. tearDown closes it so the server connection does
	 * not outlive the test.
	 */
	private Socket otherPhone;

	@Before
	public void setUp() {
		TestServers.start();
		// AppPreferences outlives a test's application: start logged out
		prefs.preferences.edit().clear().commit();
		// These static flags survive between tests. Clearing them makes each login flow start from
		// its first step, and tearDown clears them again.
		OneClickLogin.loginStarted = false;
		OneClickLogin.preLoginDone = false;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// frames at the display's pace, as on a device: WarningDialog re-lays itself out on every layout pass
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
	}

	@After
	public void tearDown() throws Exception {
		// Cleared so that a later test's login flow gets no number unless that test sets one.
		System.clearProperty("locate.phone");
		OneClickLogin.loginStarted = false;
		OneClickLogin.preLoginDone = false;
		if (im != null) {
			im.destroy();
		}
		if (otherPhone != null) {
			otherPhone.close();
		}
	}

	@Test
	public void oneClickLoginFromTheProfileShowsTheAccountAndLogoutClearsItEverywhere() throws Exception {
		System.setProperty("locate.phone", "13110000001");
		WoActivity wo = Robolectric.buildActivity(WoActivity.class).setup().get();
		// The header is RecyclerView item 0, which does not exist until it is laid out, hence the
		// wait.
		waitFor("the profile header", () -> header(wo, R.id.tv_name) != null);
		assertEquals(app.getString(R.string.wo_to_login), header(wo, R.id.tv_name).getText().toString());
		header(wo, R.id.tv_name).performClick();
		// Building LoginActivity from this started intent keeps whatever extras the profile put on
		// it.
		Intent toLogin = shadowOf(wo).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		// the sign-in stand-in hands over its number's token: the account is stored, a toast, RESULT_OK
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		// The login runs asynchronously and the screen finishes itself on success.
		waitFor("the login", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(app.getString(R.string.login_login_suc), toast());
		// The account is stored as JSON in .account under the cache directory, and its id must
		// equal the stored user id.
		JSONObject account = new JSONObject(new String(Files.readAllBytes(new File(app.getCacheDir(), ".account").toPath()), UTF_8));
		assertEquals("13110000001", account.getString("phoneNumber"));
		assertEquals(account.getString("id"), prefs.getString("KEY_STR_USERID"));
		assertTrue(prefs.getBoolean("KEY_BOL_LOGINED"));
		// getNextStartedService removes this entry, so the check after logout sees the next start
		// of IMService, not this one.
		assertEquals(IMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// the profile the login was asked from now shows the account
		waitFor("the number on the profile", () -> "13110000001".contentEquals(header(wo, R.id.tv_number).getText()));

		// the home map shows the account's family
		String kid = TestServers.account("13110000002");
		// Seeds one friend with a trace a minute old, so exactly one marker is expected on the
		// map.
		TestServers.http().load("{\"relationships\":[" + MapJobsTest.friendship(account.getString("id"), kid, "Kid") + "],\"traces\":["
				+ MapJobsTest.trace(kid, 60_000, 39.91, 116.40, "School") + "]}");
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		TencentMap marks = ((MapView) map.findViewById(R.id.map)).getMap();
		waitFor("the family on the map", () -> marks.getMarkers().size() == 1);

		// the IM service the login started, online as the account
		im = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
		waitFor("the IM login", () -> broadcasts().contains(HeartBeatClient.ACTION_IM_CONNECTED));

		// settings → "log out" → confirm
		RecyclerView menu = wo.findViewById(R.id.rcv);
		// Scrolls first because view holders exist only for positions that have been laid out;
		// position 5 is the settings row.
		menu.scrollToPosition(5);
		waitFor("the settings row", () -> menu.findViewHolderForAdapterPosition(5) != null);
		menu.findViewHolderForAdapterPosition(5).itemView.performClick();
		SetActivity set = Robolectric.buildActivity(SetActivity.class, shadowOf(wo).getNextStartedActivity()).setup().get();
		RecyclerView rows = set.findViewById(R.id.rcv);
		waitFor("the exit row", () -> rows.findViewHolderForAdapterPosition(3) != null);
		rows.findViewHolderForAdapterPosition(3).itemView.performClick();
		// Records the count now, so only the broadcasts caused by the confirm click are compared
		// below.
		int sent = broadcasts().size();
		// The confirm takes effect synchronously, since isFinishing and the cleared preferences
		// are asserted without any wait.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_continue).performClick();
		assertTrue(set.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		assertEquals("", prefs.getString("KEY_STR_USERID"));
		assertFalse(prefs.getBoolean("KEY_BOL_LOGINED"));
		assertFalse(prefs.getBoolean("KEY_BOL_ACC_LOADED"));
		List<String> after = broadcasts().subList(sent, broadcasts().size());
		// Exactly these two actions must follow the confirm, in this order, with nothing else in
		// between.
		assertEquals(List.of(MapActivity.ACTION_LOGOUT, MapActivity.ACTION_ACCOUNT_CHANGED), after);
		// the system hands the IM service its start: logged out, it goes offline
		assertEquals(IMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A second start, with startId 2, is delivered after logout; the service's connection must
		// then report user id "-1".
		im.startCommand(0, 2);
		HeartBeatClient connection = connection(im.get());
		waitFor("the IM disconnect", () -> "-1".equals(connection.getUserId()));
		// the map no longer shows the old account's family
		waitFor("the map emptied", () -> marks.getMarkers().isEmpty());
		assertEquals(View.GONE, map.findViewById(R.id.rcv).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.ll_addParent).getVisibility());
		// the profile shows the logged-out state again
		waitFor("the profile logged out", () -> header(wo, R.id.tv_number).getVisibility() == View.GONE);
		assertEquals(app.getString(R.string.wo_to_login), header(wo, R.id.tv_name).getText().toString());
	}

	@Test
	public void anotherUserThanTheStoredOneIsAskedBeforeSwitching() throws Exception {
		String before = TestServers.login("13110000011");
		// The number is set after the login, so LoginActivity receives a different number than the
		// one stored.
		System.setProperty("locate.phone", "13110000012");
		Intent intent = new Intent(app, LoginActivity.class).putExtra("source", LoginActivity.Source.LocShareActivity.name());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

		// "cancel" keeps the account before, the screen stays
		Dialog ask = switchDialog(null);
		assertTrue(((TextView) ask.findViewById(R.id.tv_message)).getText().toString().contains("13110000012"));
		// In this dialog btn_ok keeps the old account and btn_cancel switches, as the assertions
		// after each click show.
		ask.findViewById(R.id.btn_ok).performClick();
		assertEquals(before, prefs.getString("KEY_STR_USERID"));
		assertFalse(login.isFinishing());

		// asked again from the login button: "switch" logs the other user in
		login.findViewById(R.id.tv_login).performClick();
		// Passing the first dialog makes the wait require a new dialog instance, so the earlier
		// one still showing cannot satisfy it.
		switchDialog(ask).findViewById(R.id.btn_cancel).performClick();
		waitFor("the switch", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNotEquals(before, prefs.getString("KEY_STR_USERID"));
		JSONObject account = new JSONObject(new String(Files.readAllBytes(new File(app.getCacheDir(), ".account").toPath()), UTF_8));
		assertEquals("13110000012", account.getString("phoneNumber"));
		assertEquals(account.getString("id"), prefs.getString("KEY_STR_USERID"));
	}

	@Test
	public void aLoginOnAnotherPhoneSendsTheMapToTheLoginScreenLoggedOutWhereNoNumberLogsNobodyIn() throws Exception {
		String me = TestServers.login("13110000021");
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		im = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
		waitFor("the IM login", () -> broadcasts().contains(HeartBeatClient.ACTION_IM_CONNECTED));

		// A second client for the same user under a different clientId, written in the same
		// line-delimited login frame that MapJobsTest's peer uses.
		otherPhone = new Socket("127.0.0.1", TestServers.im().getPort());
		otherPhone.getOutputStream().write(("{\"cmd\":1,\"userId\":" + me + ",\"clientId\":\"ANDROID_" + me + "_otherphone_1\"}\r\n").getBytes(UTF_8));
		Intent[] toLogin = new Intent[1];
		// started consumes the map's started intents until it finds a LoginActivity one; the array
		// lets the lambda hand that intent out.
		waitFor("the login screen", () -> (toLogin[0] = started(map, LoginActivity.class)) != null);
		assertEquals(app.getString(R.string.warning_force_down_hint), toLogin[0].getStringExtra("notice"));
		assertEquals("", prefs.getString("KEY_STR_USERID"));
		assertFalse(prefs.getBoolean("KEY_BOL_LOGINED"));

		// the login screen shows the notice; the sign-in stand-in has no number: nobody is logged in
		Locale locale = Locale.getDefault();
		// The locale is changed only while the login screen is built, so its page is configured
		// for Taiwan. It is restored in finally so that a failure does not leak the locale into
		// later tests.
		Locale.setDefault(Locale.TAIWAN);
		LoginActivity login;
		try {
			login = Robolectric.buildActivity(LoginActivity.class, toLogin[0]).setup().get();
		} finally {
			Locale.setDefault(locale);
		}
		// its page links the traditional Chinese agreement and privacy pages
		Field config = ItaPhoneAuthManager.class.getDeclaredField("themeConfig"), values = ItaUIConfig.class.getDeclaredField("values");
		config.setAccessible(true);
		values.setAccessible(true);
		Map<?, ?> page = (Map<?, ?>) values.get(config.get(ItaPhoneAuthManager.getInstance()));
		assertEquals("http://www.vendor.example/locate/EULA_zhhant.html", ((String[]) page.get("AppPrivacyOne"))[1]);
		assertEquals("http://www.vendor.example/locate/privacy_zhhant.html", ((String[]) page.get("AppPrivacyTwo"))[1]);
		TextView notice = login.findViewById(R.id.tv_notice);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(app.getString(R.string.warning_force_down_hint), notice.getText().toString());
		// Two seconds of looper time with no number: the screen must stay open, nobody is logged
		// in and no toast appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(login.isFinishing());
		assertEquals("", prefs.getString("KEY_STR_USERID"));
		assertFalse(prefs.getBoolean("KEY_BOL_LOGINED"));
		assertNull(toast());
	}

	/** The view of the profile's header (RecyclerView position 0); null before it is laid out. */
	private static TextView header(WoActivity wo, int id) {
		// findViewHolderForAdapterPosition returns null until item 0 is bound and laid out, and
		// callers wait on that null.
		RecyclerView.ViewHolder head = ((RecyclerView) wo.findViewById(R.id.rcv)).findViewHolderForAdapterPosition(0);
		return head == null ? null : head.itemView.findViewById(id);
	}

	/** The switch-account dialog shown after the one given. */
	private static Dialog switchDialog(Dialog earlier) throws InterruptedException {
		// The latest dialog is compared with earlier by identity, so a second dialog is required
		// even while the first is still showing.
		waitFor("the switch-account dialog", () -> ShadowDialog.getLatestDialog() != earlier && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		// The shadow keeps every broadcast sent during the test in order, which lets callers slice
		// the list from a recorded size.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private static Intent started(Activity from, Class<?> screen) {
		// getNextStartedActivity removes each intent it returns, so intents started before the
		// match are discarded. It returns null once the queue is empty.
		for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
				return next;
			}
		}
		return null;
	}

	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// Reads the text from the tv_message view of the toast's layout; returns null when no
		// toast has been shown.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString();
	}

	private static HeartBeatClient connection(IMService service) throws Exception {
		// IMService keeps its client in the private field connection, which reflection reads here.
		Field field = IMService.class.getDeclaredField("connection");
		field.setAccessible(true);
		return (HeartBeatClient) field.get(service);
	}

	/** Runs the main looper (its clock too) until done, at most 5 s of real time. */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds, each advancing the looper clock by 20 ms and sleeping 20 ms. Unlike
		// MapJobsTest.waitFor, it moves the clock, so delayed tasks and the paused Choreographer's
		// frames run too.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out waiting for " + what, i < 250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
