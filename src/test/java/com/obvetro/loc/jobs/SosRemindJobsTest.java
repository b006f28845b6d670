/*
 * Exercises the map's remind and SOS flows for accounts without VIP, with ChatPeer instances
 * acting as the friend side of the chat. setUp starts the test servers, clears preferences and
 * gives the media player shadow an info provider before each test; tearDown closes every peer.
 * Each test logs in, opens the map through openMap, which also starts the messaging service the
 * map requested, and taps through dialogs found by shown. Any send from a gated dialog or button
 * must open MemberActivity with a source naming that place, and must leave the peer with no chat.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.jobs.ChatPeer.friend;
import static com.obvetro.loc.jobs.ChatPeer.startIm;
import static com.obvetro.loc.jobs.ChatPeer.toast;
import static com.obvetro.loc.jobs.ChatPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.ui.AddFriendActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MemberActivity;
import com.obvetro.loc.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Reminders and SOS between two friends, from the home map; the accounts have no VIP (the gate stays). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SosRemindJobsTest {
	/**
	 * Used for the permission grant and the call check, which go through the application's shadow
	 * rather than the activity's.
	 */
	private Application app;
	/**
	 * Set only by openMap, so tests call that helper before reading it.
	 */
	private MapActivity map;

	@Before
	public void setUp() {
		TestServers.start();
		// commit writes synchronously, so no login or setting from an earlier test is seen by the
		// activities built afterwards.
		AppPreferences.getInstance().preferences.edit().clear().commit();
		// Without this, ShadowMediaPlayer rejects data sources it has no info for; here every
		// source gets empty info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// Closes every peer opened during the test, so no connection carries into the next one.
		ChatPeer.closeAll();
	}

	/** The home map with its friends loaded and IMService running. */
	private RecyclerView openMap() throws Exception {
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// The map's first started service is handed to startIm, which is what runs the messaging
		// service in this environment.
		startIm(shadowOf(map).getNextStartedService());
		RecyclerView friends = map.findViewById(R.id.rcv);
		// The map shows a dialog while its friends load; the wait ends once the latest dialog is
		// no longer showing.
		waitFor("the friends", () -> !ShadowDialog.getLatestDialog().isShowing());
		return friends;
	}

	/** The latest shown dialog that has the view, or null. */
	private static Dialog shown(int viewId) {
		// Scans from the newest shown dialog back and returns the first that is still showing and
		// contains the view, so dismissed dialogs and dialogs without the id are skipped.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(i);
			if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
				return dialog;
			}
		}
		return null;
	}

	/**
	 * Checks that the intent targets MemberActivity and that its source extra names the gated
	 * place exactly.
	 */
	private void assertMember(Intent started, String source) {
		assertEquals(MemberActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(source, started.getStringExtra("source"));
	}

	/**
	 * A reminder chosen in the remind dialog must send the non-VIP user to MemberActivity instead
	 * of messaging the friend.
	 */
	@Test
	public void aReminderSendsTheUserWithoutVipToMembership() throws Exception {
		String me = TestServers.login("13130000041");
		ChatPeer pal = friend(me, "13130000042");
		RecyclerView friends = openMap();
		// Position 0 is the only friend; selecting it gives the remind button a target.
		friends.findViewHolderForAdapterPosition(0).itemView.performClick();
		map.findViewById(R.id.tv_remind).performClick();
		// The remind dialog is the newest showing dialog with a RecyclerView of id rcv.
		Dialog remind = shown(R.id.rcv);
		RecyclerView reminders = remind.findViewById(R.id.rcv);
		// Waits until position 3 is bound, so at least four reminders are listed before row 0 is
		// read.
		waitFor("the reminders", () -> reminders.findViewHolderForAdapterPosition(3) != null);
		// Row 0 must show the first entry of the reminds array, so the list keeps that array's
		// order.
		assertEquals(map.getResources().getStringArray(R.array.reminds)[0],
				((TextView) reminders.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_name)).getText().toString());
		reminders.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_send).performClick();
		assertMember(shadowOf(map).getNextStartedActivity(), "DialogRemind");
		// Gives any message that might have gone out time to reach the peer before asserting that
		// none did.
		Thread.sleep(300);
		assertTrue(pal.noChat());
	}

	/**
	 * With no friends, SOS leads to AddFriendActivity; with a friend, both help paths hit the VIP
	 * gate; incoming SOS messages open a dialog that dials the sender or toasts when there is no
	 * number.
	 */
	@Test
	public void sos() throws Exception {
		String me = TestServers.login("13130000051");
		RecyclerView friends = openMap();
		map.findViewById(R.id.tv_alarm).performClick();
		assertEquals(AddFriendActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		ChatPeer pal = friend(me, "13130000052");
		// Gives the new friend a trace so the refresh below lists exactly one friend.
		TestServers.http().load("{\"traces\":[{\"userId\":" + pal.userId + ",\"traceTime\":-60000,\"gis\":\"116.4 39.9\",\"locationDesc\":\"Lake Road 1\"}]}");
		map.findViewById(R.id.iv_refresh).performClick();
		waitFor("the friend", () -> friends.getAdapter().getItemCount() == 1);
		map.findViewById(R.id.tv_alarm).performClick();
		// The help-me dialog is recognised by its send-all button.
		Dialog helpMe = shown(R.id.tv_sendAll);
		LinearLayout rows = helpMe.findViewById(R.id.ll_friends);
		// Each child of ll_friends is one friend row; the only row must show the friend's login as
		// its name.
		assertEquals("13130000052", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		rows.getChildAt(0).findViewById(R.id.iv_send).performClick();
		assertMember(shadowOf(map).getNextStartedActivity(), "DialogHelpMe");
		helpMe.dismiss();

		friends.findViewHolderForAdapterPosition(0).itemView.performClick();
		map.findViewById(R.id.tv_seekHelp).performClick();
		// Seek help starts MemberActivity for a result, so it comes from the for-result queue, not
		// the plain one.
		assertMember(shadowOf(map).getNextStartedActivityForResult().intent, "MapActivity");
		Thread.sleep(300);
		assertTrue(pal.noChat());

		// the friend's SOS
		pal.chat(me, 32, "fell over", new JSONObject().put("headImgUrl", "").put("locationDesc", "Lake Road 1").put("nickName", "Pal"));
		// The SOS arrives asynchronously; its dialog is the one with a dial button.
		waitFor("the SOS", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_dial) != null);
		Dialog sos = shown(R.id.tv_dial);
		TextView current = sos.findViewById(R.id.tv_current_pos);
		// The current position is filled in later, so this waits until it reads the place sent
		// with the trace.
		waitFor("the position from the server", () -> current.getText().toString().equals("Lake Road 1"));
		assertEquals(map.getString(R.string.seekh_sb_seek_help, "Pal"), ((TextView) sos.findViewById(R.id.tv_from)).getText().toString());
		// CALL_PHONE is granted only now, just before the dial click.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		sos.findViewById(R.id.tv_dial).performClick();
		// The call is started through the application, so it is awaited and read on the
		// application's shadow.
		waitFor("the call", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial number is the friend's login.
		assertEquals("tel:13130000052", call.getDataString());

		// an SOS from a user without a phone number
		TestServers.http().load("{\"accounts\":[{\"id\":1313000999,\"nickName\":\"Nobody\"}]}");
		// A peer built straight from an account id that has a nickname but no number sends an SOS
		// with empty text and place.
		new ChatPeer("1313000999").chat(me, 32, "", new JSONObject().put("locationDesc", "").put("nickName", "Nobody"));
		// Compared by identity: waits until the newest dialog with a dial button is a different
		// one from the first SOS.
		waitFor("the second SOS", () -> shown(R.id.tv_dial) != sos);
		Dialog second = shown(R.id.tv_dial);
		// its position can't be had (the user shares none with me): the error is shown over it
		waitFor("the error", () -> shown(R.id.rl_ok) != null);
		second.findViewById(R.id.tv_dial).performClick();
		// With no number, tapping dial only toasts instead of starting a call.
		waitFor("the toast", () -> toast().equals(map.getString(R.string.customtoast_nonumber)));
	}
}
