/*
 * Drives the location-share screen end to end under Robolectric. It logs in an account, seeds the
 * HTTP server with two incoming requests and one outgoing relationship, and reaches
 * LocShareActivity from the map through the profile screen. Each answer is a tap on a row button
 * followed by confirming its dialog, after which the asker's ChatPeer must receive a chat message.
 * Server state is checked through LocateApi, called as another user through FriendJobsKit.as. A
 * broadcast receiver counts friend-refresh broadcasts. FriendJobsKit.reset before each test and
 * ChatPeer.closeAll after it keep kit state and peer connections from carrying over between tests.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.TestServers.account;
import static com.obvetro.loc.jobs.FriendJobsKit.as;
import static com.obvetro.loc.jobs.FriendJobsKit.click;
import static com.obvetro.loc.jobs.FriendJobsKit.dialog;
import static com.obvetro.loc.jobs.FriendJobsKit.next;
import static com.obvetro.loc.jobs.FriendJobsKit.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.ui.LocShareActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.WoActivity;
import com.obvetro.loc.util.LocateApi;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Location-share requests: the requests to see one's location and one's own, against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class LocShareJobsTest {
	@Before
	public void setUp() {
		FriendJobsKit.reset();
		// the device can play R.raw.tick, which IMService loads
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void tearDown() throws Exception {
		ChatPeer.closeAll();
	}

	/** Answers the request of that row with the button, confirmed in the dialog saying confirm; the message the asker gets. */
	private static JSONObject answer(RecyclerView list, String row, int button, String confirm, ChatPeer asker) throws Exception {
		// The row click must come first, because the confirm dialog looked up by its text only
		// appears after it.
		click(FriendJobsKit.row(list, row), button);
		click(dialog(confirm).getWindow().getDecorView(), R.id.btn_ok);
		// Blocks on the asker's peer for the next chat it receives, so each answer has to send
		// exactly one message before the next answer is read.
		JSONObject message = asker.nextChat();
		assertEquals(2, message.getInt("cmd"));
		return message;
	}

	@Test
	public void requestsAreAgreedStoppedAndDeletedAndTheFriendsOfBothSidesChange() throws Exception {
		// Only me is logged in; the other three accounts exist on the server so that relationships
		// can point at them.
		String me = TestServers.login("13140000021");
		String asker = account("13140000022"), followed = account("13140000023"), withdrawn = account("13140000024");
		// Two users asked to see my location (REQUESTED), and one relationship from me to followed
		// fills the second tab. The ids are spliced in unquoted, so they must be numeric strings.
		TestServers.http().load("{\"relationships\": [{\"userId\": " + asker + ", \"relatedUserId\": " + me + ", \"relationshipType\": \"REQUESTED\"},"
				+ " {\"userId\": " + withdrawn + ", \"relatedUserId\": " + me + ", \"relationshipType\": \"REQUESTED\"},"
				+ " {\"userId\": " + me + ", \"relatedUserId\": " + followed + "}]}");
		Application app = RuntimeEnvironment.getApplication();
		// This is a one-element array so the anonymous receiver can increment it; the final
		// assertion expects a count of 1.
		int[] friendsChanged = {0};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				friendsChanged[0]++;
			}
		}, new IntentFilter(MapActivity.ACTION_REFRESH_FRIEND));
		// the IM service the screen binds, running as the app runs it
		ChatPeer.startIm(new Intent(app, IMService.class));

		{
			// The peer connects before the screen opens, so the messages sent by the answers reach
			// it.
			ChatPeer askerPhone = new ChatPeer(asker);
			MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
			click(map.getWindow().getDecorView(), R.id.tv_self);
			// Each screen is built from the intent the previous screen started, so extras and the
			// path match real navigation.
			WoActivity wo = Robolectric.buildActivity(WoActivity.class, next(map, WoActivity.class)).setup().get();
			// the screen starts only when the manifest declares it, as on a device
			shadowOf(app).checkActivities(true);
			// Manifest checking is on only for this tap and is switched off again straight after,
			// so the later builds are not checked.
			FriendJobsKit.tap(wo.getWindow().getDecorView(), wo.getString(R.string.wo_menu_loc_share));
			shadowOf(app).checkActivities(false);
			LocShareActivity share = Robolectric.buildActivity(LocShareActivity.class, next(wo, LocShareActivity.class)).setup().get();

			// who wants to see my location: agreed, then stopped; each time the asker's phone is told
			RecyclerView requests = share.findViewById(R.id.child1).findViewById(R.id.rcv);
			// rows is given the expected count of 2, and the first row must be the asker's
			// request.
			assertTrue(rows(requests, 2).get(0), rows(requests, 2).get(0).contains("13140000022 wants to see your location"));
			// a request its asker took back meanwhile: the server's reason, the request as it was
			String taken = as(withdrawn, () -> LocateApi.getInstance().getFollowingList()).get(0).id;
			as(withdrawn, () -> {
				LocateApi.getInstance().deleteFriends(Collections.singletonList(taken));
				return null;
			});
			click(FriendJobsKit.row(requests, "13140000024"), R.id.tv_agree);
			click(dialog(share.getString(R.string.warning_sure_to_add_friend, "13140000024")).getWindow().getDecorView(), R.id.btn_ok);
			// The server's error text must appear in a dialog. The row must still offer the agree
			// button, which shows the request was left as it was.
			dialog("no such relationship");
			assertTrue(FriendJobsKit.texts(FriendJobsKit.row(requests, "13140000024")).contains(share.getString(R.string.locshare_agree) + "|"));

			// Agreeing sends the asker a message from me, and afterwards the asker's first friend
			// has me as related user.
			JSONObject agreed = answer(requests, "13140000022", R.id.tv_agree, share.getString(R.string.warning_sure_to_add_friend, "13140000022"), askerPhone);
			assertEquals(35, agreed.getInt("msgType"));
			assertEquals(me, agreed.getString("from"));
			// The label changes only once the server has answered, hence the wait.
			FriendJobsKit.waitFor("the agreed request", () -> FriendJobsKit.texts(requests).contains(share.getString(R.string.locshare_agreed)));
			List<TrackedContact> askersFriends = as(asker, () -> LocateApi.getInstance().getFriendList());
			assertEquals(Integer.parseInt(me), askersFriends.get(0).relatedUserId);

			// Stopping the share sends a message with a different msgType. It removes the row,
			// leaving only the withdrawn request, and empties the asker's friend list.
			JSONObject stopped = answer(requests, "13140000022", R.id.tv_not_share, share.getString(R.string.warning_not_share_my_pos, "13140000022"), askerPhone);
			assertEquals(36, stopped.getInt("msgType"));
			rows(requests, 1);
			assertEquals(0, as(asker, () -> LocateApi.getInstance().getFriendList()).size());

			// whom I asked: the other tab; deleting the follow ends my view of that friend
			click((ViewGroup) share.findViewById(R.id.ctw), ((ViewGroup) share.findViewById(R.id.ctw)).getChildAt(1).getId());
			RecyclerView follows = share.findViewById(R.id.child2).findViewById(R.id.rcv);
			assertTrue(rows(follows, 1).get(0), rows(follows, 1).get(0).contains("You asked 13140000023 to share"));
			// This call runs as me, with no as wrapper, so followed is my only friend before the
			// delete.
			assertEquals(1, LocateApi.getInstance().getFriendList().size());
			click(FriendJobsKit.row(follows, "13140000023"), R.id.tv_not_share);
			click(dialog(share.getString(R.string.warning_not_attend_he, "13140000023")).getWindow().getDecorView(), R.id.btn_ok);
			rows(follows, 0);
			// The count is checked only here, so the agree and stop answers above raised no
			// friend-refresh broadcast and this delete raised exactly one.
			assertEquals(1, friendsChanged[0]);
			assertEquals(0, LocateApi.getInstance().getFriendList().size());
		}
	}
}
