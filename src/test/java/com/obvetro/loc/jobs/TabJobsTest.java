/*
 * Runs MainActivity, the tabbed screen, and checks tab switching, the map tab's friend list, the
 * alarm dialog and broadcast messages. FriendJobsKit resets state before the test and supplies
 * clicking, waiting and dialog lookup; shown reports which tab fragments are visible. The test
 * first uses the friend-list button with no friends, then loads one relationship into the test
 * server so the same button lists the friend.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.TestServers.account;
import static com.obvetro.loc.jobs.FriendJobsKit.click;
import static com.obvetro.loc.jobs.FriendJobsKit.dialog;
import static com.obvetro.loc.jobs.FriendJobsKit.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.ui.AddFriendActivity;
import com.obvetro.loc.ui.FamilyFragment;
import com.obvetro.loc.ui.MainActivity;
import com.obvetro.loc.ui.MapFragment;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.PathActivity;
import com.obvetro.loc.ui.WoFragment;
import com.obvetro.loc.util.Broadcasts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tab screen, which nothing in the app starts: started by its intent, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class TabJobsTest {
	@Before
	public void setUp() {
		FriendJobsKit.reset();
	}

	/** The names of the tabs' fragments the screen shows. */
	private static String shown(MainActivity main) {
		// Joins the simple names of the visible fragments with spaces, so one visible tab gives
		// just its name and a second would be appended.
		StringBuilder b = new StringBuilder();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			b.append(f.isVisible() ? f.getClass().getSimpleName() + " " : "");
		}
		return b.toString().trim();
	}

	@Test
	public void tabsSwitchTheMapTabListsTheFriendsAndServerMessagesShow() throws Exception {
		String me = TestServers.login("13140000031");
		String friend = account("13140000032");
		// An explicit component intent naming package and class, so the activity is built as if
		// launched directly.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().setClassName("com.obvetro.loc", MainActivity.class.getName()))
				.setup().get();
		View screen = main.getWindow().getDecorView();
		// Lets pending work finish before checking which tab shows first.
		FriendJobsKit.idle();
		assertEquals(MapFragment.class.getSimpleName(), shown(main));

		// no friends yet: the map tab's friend list opens the add-friend screen
		click(screen, R.id.ll_lokHisPath);
		// The start is asynchronous, so peek waits without consuming it; next then takes it and
		// checks its class.
		FriendJobsKit.waitFor("the add-friend screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		next(main, AddFriendActivity.class);
		// From here the server has one relationship, so the same button shows a dialog listing the
		// friend.
		TestServers.http().load("{\"relationships\": [{\"userId\": " + me + ", \"relatedUserId\": " + friend + "}]}");
		click(screen, R.id.ll_lokHisPath);
		// Tapping the friend's login in that dialog opens PathActivity with that friend's id.
		FriendJobsKit.tap(dialog("13140000032").getWindow().getDecorView(), "13140000032");
		assertEquals(friend, next(main, PathActivity.class).getStringExtra("EXTRA_STR_USERID"));

		// the alarm dialog dials the police
		click(screen, R.id.iv_alarm);
		click(FriendJobsKit.dialogWith(R.id.tv_call).getWindow().getDecorView(), R.id.tv_call);
		Intent dial = shadowOf(main).getNextStartedActivity();
		// Action and data are joined into one string, so a mismatch in either shows both in the
		// failure.
		assertEquals(Intent.ACTION_DIAL + " tel:110", dial.getAction() + " " + dial.getData());

		click(screen, R.id.tv_family);
		assertEquals(FamilyFragment.class.getSimpleName(), shown(main));
		// The family tab loads its friends asynchronously; in the texts dump each text is followed
		// by a bar.
		FriendJobsKit.waitFor("the friend", () -> FriendJobsKit.texts(screen).contains("13140000032|"));
		click(screen, R.id.tv_wo);
		assertEquals(WoFragment.class.getSimpleName(), shown(main));
		// The Wo tab shows the signed-in user's login; the dump itself is the failure message.
		assertTrue(FriendJobsKit.texts(screen), FriendJobsKit.texts(screen).contains("13140000031|"));
		click(screen, R.id.iv_map);
		assertEquals(MapFragment.class.getSimpleName(), shown(main));

		// A broadcast message must surface as a dialog showing exactly that text.
		main.sendBroadcast(new Intent(Broadcasts.ACTION_MESSAGE).putExtra("EXTRA_STR_MSG", "Service pauses at 2:00 tonight"));
		dialog("Service pauses at 2:00 tonight");
	}
}
