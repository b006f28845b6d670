/*
 * Checks PathActivity, the track-history screen: the login and VIP gates on the own and a friend's
 * track, the date-time wheels, the query's checks, and how traces become a polyline and a stop
 * list. underTheGate builds the screen and leaves it under an unanswered VIP request, so its own
 * controls can be driven. pick turns a picker's wheels to a Calendar and confirms, stop scrolls a
 * row into view, and trace formats a record for the test server. Each test starts from
 * ProfileSteps.reset.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.jobs.ProfileSteps.dialog;
import static com.obvetro.loc.jobs.ProfileSteps.find;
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
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.ui.LoginActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MemberActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.PathActivity;
import com.obvetro.loc.widget.wheel.WheelView;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Track history (PathActivity): behind login and the VIP gate; its own code: the time wheels and the trace query. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, qualifiers = "h1600dp")
public class TrackJobsTest {

	@Before
	public void setUp() {
		ProfileSteps.reset();
	}

	/** The screen the intent opens asks for that screen for a result; the answer is handed back. */
	private static IntentForResult asks(Activity screen, Class<?> next, int code) {
		// Consumes the next for-result start and checks its class and request code, which tell
		// login (0) from VIP (1).
		IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(next.getName(), asked.intent.getComponent().getClassName());
		assertEquals(code, asked.requestCode);
		return asked;
	}

	@Test
	public void tracksOfMeAndOfAFriendAreBehindLoginAndTheVipGate() throws Exception {
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		map.findViewById(R.id.tv_path).performClick();
		Intent own = shadowOf(map).getNextStartedActivity();
		PathActivity path = Robolectric.buildActivity(PathActivity.class, own).setup().get();
		// Logged out, the own track first asks for LoginActivity with code 0.
		IntentForResult login = asks(path, LoginActivity.class, 0);
		TestServers.login("13150000031");
		// After the login, answering RESULT_OK moves the screen on to the VIP request with code 1.
		shadowOf(path).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		IntentForResult vip = asks(path, MemberActivity.class, 1);
		// The source extra is compared exactly as the screen sends it.
		assertEquals("PathActiviy", vip.intent.getStringExtra("source"));
		assertFalse(path.isFinishing());
		// Before the answer the screen stays open; cancelling the VIP screen finishes it.
		shadowOf(path).receiveResult(vip.intent, Activity.RESULT_CANCELED, null);
		assertTrue(path.isFinishing());

		// a friend's track, from the friend panel of the map
		String me = TestServers.login("13150000032");
		// Logging in the friend and then the first account again leaves that account signed in
		// with both ids known.
		String friend = TestServers.login("13150000033");
		TestServers.login("13150000032");
		TestServers.http().load("{\"relationships\": [{\"userId\": " + me + ", \"relatedUserId\": " + friend + "}],"
				+ " \"traces\": [{\"userId\": " + friend + ", \"traceTime\": -60000, \"gis\": \"116.4 39.9\"}]}");
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
		final RecyclerView friends = map.findViewById(R.id.rcv);
		// Waits until the friend list has at least one row bound.
		waitFor(() -> friends.getChildCount() > 0);
		friends.getChildAt(0).performClick();
		map.findViewById(R.id.tv_pathFri).performClick();
		Intent ofFriend = shadowOf(map).getNextStartedActivity();
		// The friend-track intent carries the selected friend's id.
		assertEquals(friend, ofFriend.getStringExtra("EXTRA_STR_USERID"));
		path = Robolectric.buildActivity(PathActivity.class, ofFriend).setup().get();
		// With a user already signed in, the first request is the VIP gate.
		vip = asks(path, MemberActivity.class, 1);
		shadowOf(path).receiveResult(vip.intent, Activity.RESULT_CANCELED, null);
		assertTrue(path.isFinishing());
	}

	/** The own track screen as the map opens it, left under the VIP screen (given no answer): its own code. */
	private static PathActivity underTheGate(String userId) {
		Intent intent = new Intent(MyApplication.getInstance(), PathActivity.class);
		// Only a friend's track carries a user id; position and place are added for both.
		if (userId != null) intent.putExtra("EXTRA_STR_USERID", userId);
		PathActivity path = Robolectric.buildActivity(PathActivity.class, intent.putExtra("lat", 39.9).putExtra("lon", 116.4).putExtra("loc", "Here")).setup().get();
		// The VIP request is consumed but never answered, so the screen stays open.
		asks(path, MemberActivity.class, 1);
		return path;
	}

	private static WheelView wheel(Dialog picker, int id) {
		return picker.findViewById(id);
	}

	/** Turns the wheels of the field's picker to the time and confirms. */
	private static void pick(PathActivity path, int field, Calendar c) {
		path.findViewById(field).performClick();
		Dialog picker = dialog();
		// The year wheel starts 100 years before the current year, so its index is the year minus
		// that base; if the current year were 2025, 2024 would be index 99.
		wheel(picker, R.id.year).setCurrentItem(c.get(Calendar.YEAR) - (Calendar.getInstance().get(Calendar.YEAR) - 100));
		wheel(picker, R.id.month).setCurrentItem(c.get(Calendar.MONTH));
		// Calendar days start at 1 but the wheel starts at 0; months go in as Calendar's 0-based
		// values, and hour, minute and second as they are.
		wheel(picker, R.id.day).setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		wheel(picker, R.id.hour).setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
		wheel(picker, R.id.minute).setCurrentItem(c.get(Calendar.MINUTE));
		wheel(picker, R.id.sec).setCurrentItem(c.get(Calendar.SECOND));
		// Confirming writes the time into the field as yyyy-MM-dd HH:mm:ss.
		picker.findViewById(R.id.tv_ok).performClick();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The row of the list at that position, scrolled into the (small) panel. */
	private static View stop(RecyclerView stops, int position) {
		// Rows outside the small panel have no view holder until scrolled to; 100 ms of looper
		// time lets the list lay them out.
		stops.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return stops.findViewHolderForAdapterPosition(position).itemView;
	}

	private static Calendar at(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return c;
	}

	@Test
	public void timeWheelsSetTheRangeAndRefuseAnEmptyOrReversedOne() throws Exception {
		TestServers.login("13150000034");
		PathActivity path = underTheGate(null);
		// the wheels: 29 Feb 2024, then the year turned to 2023, which has no 29 Feb
		path.findViewById(R.id.tv_start_time).performClick();
		Dialog picker = dialog();
		int base = Calendar.getInstance().get(Calendar.YEAR) - 100;
		wheel(picker, R.id.year).setCurrentItem(2024 - base);
		wheel(picker, R.id.month).setCurrentItem(1);
		// Month index 1 is February and day index 28 is the 29th.
		wheel(picker, R.id.day).setCurrentItem(28);
		wheel(picker, R.id.hour).setCurrentItem(9);
		wheel(picker, R.id.minute).setCurrentItem(7);
		wheel(picker, R.id.sec).setCurrentItem(0);
		// Turning the year after the day makes the day 28, since 2023 has no 29 February, as the
		// asserted text shows.
		wheel(picker, R.id.year).setCurrentItem(2023 - base);
		picker.findViewById(R.id.tv_ok).performClick();
		assertEquals("2023-02-28 09:07:00", text(path, R.id.tv_start_time));
		Calendar end = Calendar.getInstance();
		// One second before the start, so the range is reversed.
		end.set(2023, Calendar.FEBRUARY, 28, 9, 6, 59);
		pick(path, R.id.tv_end_time, end);
		assertEquals("2023-02-28 09:06:59", text(path, R.id.tv_end_time));
		path.findViewById(R.id.tv_query).performClick();
		assertEquals(str(R.string.customtoast_start_over_end), toast());

		((TextView) path.findViewById(R.id.tv_end_time)).setText("");
		// With only the end empty, its own toast is shown.
		path.findViewById(R.id.tv_query).performClick();
		assertEquals(str(R.string.customtoast_slt_end_time), toast());
		((TextView) path.findViewById(R.id.tv_start_time)).setText("");
		// With both fields empty the start message is shown, so the start is checked first.
		path.findViewById(R.id.tv_query).performClick();
		assertEquals(str(R.string.customtoast_slt_start_time), toast());
	}

	private static String trace(String user, long time, String gis, String place) {
		// User and time go in unquoted as numbers; gis is longitude then latitude, the order the
		// polyline check reads back.
		return "{\"userId\": " + user + ", \"traceTime\": " + time + ", \"gis\": \"" + gis + "\", \"locationDesc\": \"" + place + "\"}";
	}

	@Test
	public void traceQueryDrawsTheTrackAndListsTheStops() throws Exception {
		String me = TestServers.login("13150000035");
		// t0 is ten minutes ago, so even the latest trace, t0 + 340000, is still in the past.
		long t0 = System.currentTimeMillis() - 10 * 60000;
		// Before is an hour earlier than t0; the two Home traces are 30 s apart at one place, then
		// Shop and Park follow.
		TestServers.http().load("{\"traces\": [" + trace(me, t0 - 3600000, "116.3 39.8", "Before") + ", " + trace(me, t0, "116.40 39.90", "Home")
				+ ", " + trace(me, t0 + 30000, "116.40 39.90", "Home") + ", " + trace(me, t0 + 300000, "116.41 39.91", "Shop")
				+ ", " + trace(me, t0 + 340000, "116.42 39.92", "Park") + "]}");
		final PathActivity path = underTheGate(null);
		// The start is one minute before t0, so Before falls outside the range; the end is left as
		// the screen set it.
		pick(path, R.id.tv_start_time, at(t0 - 60000));
		path.findViewById(R.id.tv_query).performClick();
		final TencentMap map = ((MapView) path.findViewById(R.id.map)).getMap();
		// Waits for the line to be drawn and the loading dialog to close.
		waitFor(() -> map.getPolylines().size() == 1 && !dialog().isShowing());

		// oldest first; the stay at Home is one point; the gap after it is more than a minute
		List<String> line = new ArrayList<>();
		// Coordinates come back as doubles, so 116.40 prints as 116.4.
		for (LatLng p : map.getPolylines().get(0).getPoints()) line.add(p.getLongitude() + " " + p.getLatitude());
		assertEquals(java.util.Arrays.asList("116.4 39.9", "116.41 39.91", "116.42 39.92"), line);
		// the stops, newest first, under the current position
		RecyclerView stops = path.findViewById(R.id.rcv);
		// Four rows: the current position, then Park, Shop and Home, newest first, so Park is at 1
		// and Home at 3.
		assertEquals(4, stops.getAdapter().getItemCount());
		assertNotNull(find(stop(stops, 1), "Park"));
		View home = stop(stops, 3);
		// The two Home traces 30000 ms apart give a stay of 30 seconds.
		assertEquals(str(R.string.path_stay_time) + ": 30" + str(R.string.path_sec), text(home, R.id.tv_stay));
		home.performClick();
		// Tapping a stop adds a marker there; the newest marker sits at Home's latitude 39.9.
		assertEquals(39.9, map.getMarkers().get(map.getMarkers().size() - 1).getPosition().getLatitude(), 1e-9);
	}

	@Test
	public void traceQueryOfNoTracesHintsAndOfAnUnsharedUserWarns() throws Exception {
		TestServers.login("13150000036");
		String stranger = TestServers.login("13150000037");
		TestServers.login("13150000036");
		PathActivity path = underTheGate(null);
		path.findViewById(R.id.tv_query).performClick();
		// With no traces on the server, the query ends in the no-trace toast.
		waitFor(() -> str(R.string.customtoast_no_trace_hint).equals(toast()));

		path = underTheGate(stranger);
		path.findViewById(R.id.tv_query).performClick();
		// For a user who shares nothing with the account, the server's message is shown as a
		// warning, exactly as sent.
		waitFor(() -> "this user doesn't share the location with you".equals(warning()));
	}
}
