/*
 * Drives the VIP purchase screen through Robolectric against the test servers. Each test logs in
 * with its own number and reaches MemberActivity through one of its gates: the fake call, a direct
 * open, or the map's seek-help and reminder actions. It then checks that no client-side path
 * grants VIP unless the server records it. setUp resets servers and preferences and loads two sell
 * packages into the HTTP server. tearDown puts back the pay status and API address that single
 * tests change. Asynchronous results are awaited with waitFor, which runs the main looper, and
 * read through the shared toast, dialog and warning helpers.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.jobs.ProfileSteps.dialog;
import static com.obvetro.loc.jobs.ProfileSteps.find;
import static com.obvetro.loc.jobs.ProfileSteps.next;
import static com.obvetro.loc.jobs.ProfileSteps.str;
import static com.obvetro.loc.jobs.ProfileSteps.toast;
import static com.obvetro.loc.jobs.ProfileSteps.waitFor;
import static com.obvetro.loc.jobs.ProfileSteps.warning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.ui.InCallActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MemberActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.CommonUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The VIP screen (MemberActivity) and the gate of every VIP job. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class MemberJobsTest {

	@Before
	public void setUp() throws Exception {
		// reset runs TestServers.start and clears preferences, and only after it are the packages
		// loaded.
		ProfileSteps.reset();
		// The prices 198 and 68 are what the tests wait to see in the package list, and months 12
		// and 3 become its one-year and three-month labels.
		TestServers.http().load("{\"sellPackages\": [{\"id\": 1501, \"months\": 12, \"price\": 198}, {\"id\": 1502, \"months\": 3, \"price\": 68}]}");
	}

	@After
	public void tearDown() {
		// PayTask's result status is set through a static call, so a status changed by one test,
		// such as "9000" in the paid-answer test, would leak into the next without this.
		PayTask.setResultStatus("6001");
		// packagesThatFailToLoadLeaveNothingToPay points locate.api at an unreachable address, and
		// a system property outlives the test, so the HTTP server's base URL is put back here.
		System.setProperty("locate.api", TestServers.http().getBaseUrl());
	}

	/** The fake call's gate: the map's "fake" button, InCallActivity sends a free user to the VIP screen. */
	private static Intent gateOfFakeCall() {
		// The fake button on the map starts InCallActivity, and that screen is built from the very
		// intent the map started, so it gets the app's own extras.
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		map.findViewById(R.id.tv_fake).performClick();
		Activity call = Robolectric.buildActivity(InCallActivity.class, next(map, InCallActivity.class)).setup().get();
		// A free user never gets the fake call: the screen is already finishing once set up.
		assertTrue(call.isFinishing());
		Intent member = next(call, MemberActivity.class);
		// Each gate marks itself in the source extra, and the tests check its value for every
		// gate.
		assertEquals("InCallActivity", member.getStringExtra("source"));
		return member;
	}

	private static boolean isVip() {
		// The KEY_BOL_ACC_LOADED flag is cleared before asking CommonUtils.isFreeChannel; VIP here
		// means the account is not on the free channel.
		AppPreferences.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
		return !CommonUtils.isFreeChannel();
	}

	@Test
	public void vipScreenSellsServerPackagesAndPayingLeavesTheAccountUnpaid() throws Exception {
		// Each test logs in with a number no other test uses.
		TestServers.login("13150000011");
		final MemberActivity member = Robolectric.buildActivity(MemberActivity.class, gateOfFakeCall()).setup().get();
		final RecyclerView list = member.findViewById(R.id.rcv);
		// The packages arrive asynchronously, so waitFor idles the looper until both prices show
		// in the list rows.
		waitFor(() -> find(list, "198") != null && find(list, "68") != null);
		assertNotNull(find(list, str(R.string.member_one_year)));
		assertNotNull(find(list, str(R.string.member_three_month)));
		TextView pay = member.findViewById(R.id.tv_charge);

		// The agreement starts ticked: one click clears it, so paying only shows the agree hint.
		// The second click ticks it again.
		member.findViewById(R.id.iv_agree).performClick();
		pay.performClick();
		assertEquals(str(R.string.login_agree_hint), toast());
		member.findViewById(R.id.iv_agree).performClick();

		// Choosing WeChat ends at a warning that the app is not installed. That dialog is
		// dismissed so the next warning check reads a new one.
		member.findViewById(R.id.ll_wx).performClick();
		pay.performClick();
		assertEquals(str(R.string.warning_wx_app_not_installed), warning());
		dialog().dismiss();

		// Alipay: an order from the server, handed to the pay stand-in, which answers unpaid
		member.findViewById(R.id.ll_ali).performClick();
		pay.performClick();
		// The order round trip is asynchronous, so the test waits until the cancel warning is on
		// screen.
		waitFor(() -> dialog().isShowing() && str(R.string.customtoast_pay_cancel).equals(warning()));
		assertEquals(str(R.string.warning_pay), ((TextView) dialog().findViewById(R.id.btn_ok)).getText().toString());
		// A pay button whose text starts with VIP would mean the screen treats the account as VIP.
		assertFalse(pay.getText().toString().startsWith("VIP"));
		assertFalse(isVip());
	}

	@Test
	public void evenAPaidAnswerOfThePayAppGrantsNoVipTheServerDidNotRecord() throws Exception {
		TestServers.login("13150000012");
		// "9000" is the answer this test treats as paid, but the server never records an order, so
		// nothing may unlock.
		PayTask.setResultStatus("9000");
		MemberActivity member = Robolectric.buildActivity(MemberActivity.class, gateOfFakeCall()).setup().get();
		final RecyclerView list = member.findViewById(R.id.rcv);
		waitFor(() -> find(list, "198") != null);
		// The flag is a one-element array so that the anonymous receiver can set it while the
		// captured local stays effectively final.
		final boolean[] unlocked = {false};
		// Any ACTION_PAY_SUCCESS broadcast sent through the application marks the screen as
		// unlocked.
		MyApplication.getInstance().registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context c, Intent i) {
				unlocked[0] = true;
			}
		}, new android.content.IntentFilter(MemberActivity.ACTION_PAY_SUCCESS));
		member.findViewById(R.id.tv_charge).performClick();
		// the screen asks the server for the account every 3 s (for a minute): for a second, many times
		final long until = System.currentTimeMillis() + 1000;
		waitFor(() -> {
			// Each pass moves the looper clock 3 s, one poll interval, and passes repeat for about
			// one real second, so many polls run. The condition turns true after that second, well
			// inside waitFor's 5 s limit.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			return System.currentTimeMillis() > until;
		});
		assertFalse(unlocked[0]);
		// The screen neither closes nor relabels its pay button after the polls.
		assertFalse(member.isFinishing());
		assertFalse(((TextView) member.findViewById(R.id.tv_charge)).getText().toString().startsWith("VIP"));
		assertFalse(isVip());
	}

	@Test
	public void packagesThatFailToLoadLeaveNothingToPay() throws Exception {
		TestServers.login("13150000013");
		// No server is expected at this address, so every request fails.
		System.setProperty("locate.api", "http://127.0.0.1:1");
		MemberActivity member = Robolectric.buildActivity(MemberActivity.class,
				new Intent(MyApplication.getInstance(), MemberActivity.class).putExtra("source", "WoActivity")).setup().get();
		// The failed package request shows as a warning dialog whose message starts with Network
		// error.
		waitFor(() -> dialog().isShowing() && warning().startsWith("Network error"));
		dialog().dismiss();
		// With no packages loaded nothing is selected, so paying only toasts the select-a-package
		// hint.
		member.findViewById(R.id.tv_charge).performClick();
		assertEquals(str(R.string.customtoast_select_sellpck), toast());
	}

	@Test
	public void reminderAndSeekHelpSendAFreeUserToTheVipScreen() throws Exception {
		// The second login, me, is the user the screens act as, and friend is the related user in
		// the data loaded below.
		String friend = TestServers.login("13150000015");
		String me = TestServers.login("13150000014");
		// The relationship links me to friend, and the friend's single trace gives the map's
		// friend list a row.
		TestServers.http().load("{\"relationships\": [{\"userId\": " + me + ", \"relatedUserId\": " + friend + "}],"
				+ " \"traces\": [{\"userId\": " + friend + ", \"traceTime\": -60000, \"gis\": \"116.4 39.9\", \"locationDesc\": \"Park\"}]}");
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		final RecyclerView friends = map.findViewById(R.id.rcv);
		waitFor(() -> friends.getChildCount() > 0);
		// The first friend row is selected before the seek-help and reminder actions are used.
		friends.getChildAt(0).performClick();

		map.findViewById(R.id.tv_seekHelp).performClick();
		// Seek help starts MemberActivity for a result with request code 6, while the other gates
		// start it plainly.
		IntentForResult seek = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(MemberActivity.class.getName(), seek.intent.getComponent().getClassName());
		assertEquals("MapActivity", seek.intent.getStringExtra("source"));
		assertEquals(6, seek.requestCode);

		map.findViewById(R.id.tv_remind).performClick();
		// The reminders are listed in a dialog that fills asynchronously. Sending one from a free
		// account starts the VIP screen.
		final RecyclerView reminders = dialog().findViewById(R.id.rcv);
		waitFor(() -> reminders.getChildCount() > 0);
		reminders.getChildAt(0).findViewById(R.id.iv_send).performClick();
		Intent remind = next(map, MemberActivity.class);
		assertEquals("DialogRemind", remind.getStringExtra("source"));
		assertFalse(isVip());
	}
}
