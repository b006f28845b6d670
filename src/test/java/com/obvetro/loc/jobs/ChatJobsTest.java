/*
 * Runs end-to-end chat scenarios against the shared test servers under Robolectric, with ChatPeer
 * as the friend's phone. Each test logs in its own account, links friends through the HTTP server
 * and opens MapActivity. It then starts the IMService the map asked for, so relayed chats reach
 * the app. Screens are driven by clicks and raw touch events. The checks cover rows, badges and
 * the message states stored in the database. Anything that depends on sockets or worker threads is
 * awaited with waitFor, while settle and idle only run the main looper.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.jobs.ChatPeer.friend;
import static com.obvetro.loc.jobs.ChatPeer.startIm;
import static com.obvetro.loc.jobs.ChatPeer.states;
import static com.obvetro.loc.jobs.ChatPeer.toast;
import static com.obvetro.loc.jobs.ChatPeer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.MediaInfo;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.ui.AlbumActivity;
import com.obvetro.loc.ui.CameraActivity;
import com.obvetro.loc.ui.ChatDetailActivity;
import com.obvetro.loc.ui.ChatsActivity;
import com.obvetro.loc.ui.LoginActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.PicPreviewActivity;
import com.obvetro.loc.ui.PositionActivity;
import com.obvetro.loc.ui.ShowPositionActivity;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.im.HeartBeatClient;
import com.obvetro.loc.widget.RCVPullToRefresh;
import com.obvetro.loc.widget.audio.AudioPlayer;
import com.obvetro.loc.widget.audio.VoiceRecorder;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The chat jobs from the home map between two friends: the chat list, the chat, the quick voice dialog and
 * receiving in the background. The friend's phone is a plain socket client of the IM server (ChatPeer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChatJobsTest {
	private Application app;
	/**
	 * Set by openMap. The background test reads the service's tick player from it, and
	 * ChatPeer.closeAll destroys it.
	 */
	private ServiceController<IMService> im;

	@Before
	public void setUp() {
		TestServers.start();
		AppPreferences.getInstance().preferences.edit().clear().commit();
		// Every media source gets an empty info, so Robolectric's MediaPlayer can prepare and play
		// the tick and voice files instead of rejecting unknown sources.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		ChatPeer.closeAll();
	}

	private MapActivity openMap() {
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// The map asks for IMService on creation. Robolectric does not run a started service by
		// itself, so it is built here from that very intent.
		im = startIm(shadowOf(map).getNextStartedService());
		return map;
	}

	/** "name|preview|unread" of the conversation shown at the position (1 = the top). */
	private static String conversation(RecyclerView list, int position) {
		// Returns "" while the row is not laid out, so waitFor can poll until it appears. For
		// example, mum with two unread reads as her phone, the position label and 2.
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		if (holder == null) {
			return "";
		}
		TextView unread = holder.itemView.findViewById(R.id.tv_newMSGHint);
		return ((TextView) holder.itemView.findViewById(R.id.tv_name)).getText() + "|"
				+ ((TextView) holder.itemView.findViewById(R.id.tv_latestMSG)).getText() + "|"
				+ (unread.getVisibility() == View.VISIBLE ? unread.getText() : "");
	}

	@Test
	public void chatListShowsConversationsNewestFirstWithPreviewsAndUnreadMarksLiveAndOpensTheChat() throws Exception {
		// Without a login, the chat list sends the user to LoginActivity, names itself as the
		// source and finishes.
		ChatsActivity loggedOut = Robolectric.buildActivity(ChatsActivity.class).setup().get();
		Intent login = shadowOf(loggedOut).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("ChatsActivity", login.getStringExtra("source"));
		assertTrue(loggedOut.isFinishing());

		String me = TestServers.login("13130000001");
		ChatPeer mum = friend(me, "13130000002");
		ChatPeer dad = friend(me, "13130000003");
		MapActivity map = openMap();
		mum.chat(me, 1, "dinner at 7", new JSONObject());
		// Type 3 shows as the picture label in the list and type 5 as the position label, as the
		// assertions below expect.
		dad.chat(me, 3, "http://res.example/files/msg/a.jpg", new JSONObject().put("width", 10).put("height", 10));
		mum.chat(me, 5, "http://res.example/files/msg/b.png", new JSONObject().put("lat", 39.9).put("lon", 116.4).put("desc", "home"));
		TextView badge = map.findViewById(R.id.tv_newMSGHint);
		waitFor("3 unread on the map", () -> badge.getText().toString().equals("3"));

		map.findViewById(R.id.tv_msg).performClick();
		ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		RecyclerView list = chats.findViewById(R.id.rcv_chatList);
		String pos = "|" + chats.getString(R.string.chats_pos) + "|", voc = "|" + chats.getString(R.string.chats_voc) + "|";
		String asks = "13130000004|" + chats.getString(R.string.chats_require_for_loc) + "|1";
		// Mum's position was sent last, so she is on top with two unread, and dad is below with
		// one.
		waitFor("the conversations", () -> conversation(list, 1).equals("13130000002" + pos + "2"));
		assertEquals("13130000003|" + chats.getString(R.string.chats_pic) + "|1", conversation(list, 2));

		// live: dad's voice moves him to the top, aunt's first request adds her there
		dad.chat(me, 2, "http://res.example/files/msg/c.amr", new JSONObject().put("audioLength", 4));
		waitFor("dad's voice", () -> conversation(list, 1).equals("13130000003" + voc + "2"));
		assertEquals("13130000002" + pos + "2", conversation(list, 2));
		ChatPeer aunt = friend(me, "13130000004");
		// Aunt takes the top with one unread, and the badge becomes 5: two from mum, two from dad
		// and one from aunt.
		aunt.chat(me, 34, "", new JSONObject().put("gis", "116.4 39.9").put("locationDesc", "park"));
		waitFor("aunt's request", () -> conversation(list, 1).equals(asks));
		assertEquals("13130000003" + voc + "2", conversation(list, 2));
		assertEquals("13130000002" + pos + "2", conversation(list, 3));
		waitFor("5 unread on the map", () -> badge.getText().toString().equals("5"));

		// Position 2 is dad, since aunt's row took the top.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		Intent open = shadowOf(chats).getNextStartedActivity();
		assertEquals(ChatDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(dad.userId, open.getStringExtra(ChatDetailActivity.EXTRA_FRIEND_ID));
		assertEquals("13130000003", open.getStringExtra(ChatDetailActivity.EXTRA_FRIEND_NICK));
		ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, open).setup().get();
		// his picture is read, his voice stays unheard
		waitFor("dad's picture read", () -> badge.getText().toString().equals("4"));
		waitFor("the list reloaded", () -> conversation(list, 2).equals("13130000003" + voc + "1"));
		((EditText) chat.findViewById(R.id.et_input)).setText("on my way");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("on my way", dad.nextChat().getString("content"));
		// My text becomes dad's preview and lifts him back to the top. His count stays 1 for the
		// unheard voice.
		waitFor("my message on top", () -> conversation(list, 1).equals("13130000003|on my way|1"));
		assertEquals(asks, conversation(list, 2));

		// the IM client gives the message up (no answer within its minute): the row marks the failed send
		Intent sending = null;
		// The last ACTION_SEND_MSG broadcast carries the message just sent. Its serialized message
		// is fed back as a send failure.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			sending = HeartBeatClient.ACTION_SEND_MSG.equals(sent.getAction()) ? sent : sending;
		}
		app.sendBroadcast(new Intent(HeartBeatClient.ACTION_SEND_FAIL).setPackage(app.getPackageName())
				.putExtra(HeartBeatClient.SEND_FAIL_IMSG, sending.getSerializableExtra(HeartBeatClient.SEND_MSG_IMESSAGE)));
		settle();
		View failed = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals(View.VISIBLE, failed.findViewById(R.id.tv_fail).getVisibility());
		assertEquals(View.GONE, failed.findViewById(R.id.pb_loading).getVisibility());
	}

	/** The message row that many rows before the newest (0 = the newest). */
	private static View row(RecyclerView list, int fromEnd) {
		// Counts from the end of the adapter, so a row keeps its index when older history is put
		// in front.
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1 - fromEnd);
		return holder == null ? null : holder.itemView;
	}

	private static void settle() {
		// Advances the main looper's clock by a second, which runs delayed posts without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * A long drag straight down from near the top, with every event sharing one timestamp. The
	 * caller first scrolls the list to position 0 so the pull can load older messages.
	 */
	private static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1500, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1500, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1500, 0));
	}

	/** Holds the view until the recorder runs for a second, the microphone's bytes written (or none), and lets go. */
	private static void record(View hold, byte[] spoken) throws Exception {
		// The previous path tells a new recording from an old one: the recorder has started once
		// its path changes.
		String before = VoiceRecorder.getInstance().filePath;
		long t = SystemClock.uptimeMillis();
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		waitFor("the recorder", () -> VoiceRecorder.getInstance().filePath != null && !VoiceRecorder.getInstance().filePath.equals(before));
		long start = System.currentTimeMillis();
		// Over 1100 ms of real time pass. Voices recorded this way are sent with an audioLength of
		// 1.
		waitFor("a second", () -> System.currentTimeMillis() - start > 1100);
		if (spoken != null) {
			// The bytes replace whatever the recorder wrote, so the upload can be compared with
			// known content. With null the file is left as the recorder made it.
			try (FileOutputStream out = new FileOutputStream(VoiceRecorder.getInstance().filePath)) {
				out.write(spoken);
			}
		}
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static File picture(String name) throws Exception {
		// A 40 by 30 PNG in the app's external DCIM folder. The camera and album results point at
		// it by path.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM"), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static byte[] stored(String url) throws Exception {
		// The content URL goes through LocateApi.localUrl before it is opened, and all its bytes
		// are read so they can be compared with what was sent.
		try (InputStream in = new URL(LocateApi.localUrl(url)).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void chatReadsTheHistorySendsTextEmojiPicturesPositionAndVoiceAndShowsReplies() throws Exception {
		String me = TestServers.login("13130000011");
		ChatPeer son = friend(me, "13130000012");
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MapActivity map = openMap();
		// Twelve texts and one voice arrive, so thirteen unread states are awaited.
		for (int i = 1; i <= 12; i++) {
			son.chat(me, 1, "line " + i, new JSONObject());
		}
		son.chat(me, 2, son.upload("hello.amr", new byte[] {'#', '!', 'A', 'M', 'R', '\n', 9}), new JSONObject().put("audioLength", 2));
		waitFor("13 unread", () -> states(son.userId).equals("0000000000000"));

		RecyclerView friends = map.findViewById(R.id.rcv);
		waitFor("the friend", () -> friends.findViewHolderForAdapterPosition(0) != null);
		friends.findViewHolderForAdapterPosition(0).itemView.performClick();
		map.findViewById(R.id.tv_im).performClick();
		Intent open = shadowOf(map).getNextStartedActivity();
		assertEquals(son.userId, open.getStringExtra(ChatDetailActivity.EXTRA_FRIEND_ID));
		ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, open).setup().get();
		// the texts are read, the voice waits to be heard; the 11 newest are shown, older ones on pull
		assertEquals("1111111111110", states(son.userId));
		RCVPullToRefresh list = chat.findViewById(R.id.rcvPullToRefresh);
		waitFor("the history", () -> row(list, 1) != null);
		assertEquals(12, list.getAdapter().getItemCount());
		// Row 1 is the last text, which sits just above the voice in row 0.
		assertEquals("line 12", ((TextView) row(list, 1).findViewById(R.id.tv_friTXT)).getText().toString());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.v_readState).getVisibility());
		View heard = row(list, 0).findViewById(R.id.tv_friTXT);
		// The voice row gets its click handler only once the voice has been downloaded.
		waitFor("the voice downloaded", heard::hasOnClickListeners);
		heard.performClick();
		assertTrue(AudioPlayer.player.isPlaying());
		// Hearing the voice turns its state from 0 to 1, so all thirteen are read.
		assertEquals("1111111111111", states(son.userId));
		list.scrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(list);
		// The two oldest texts are loaded, which raises the count from 12 to 14.
		waitFor("the two oldest", () -> list.getAdapter().getItemCount() == 14);

		// an emoji and a text: pending, sent over IM, sent on the server's ack; an empty text sends nothing
		chat.findViewById(R.id.iv_smile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_faceContainer).getVisibility());
		ViewPager faces = chat.findViewById(R.id.vp_face);
		GridView page = null;
		// The visible page of the face pager is the child whose left edge equals the pager's
		// scroll offset. Clicking its first cell puts that face into the input.
		for (int i = 0; i < faces.getChildCount(); i++) {
			page = faces.getChildAt(i).getLeft() == faces.getScrollX() ? (GridView) faces.getChildAt(i) : page;
		}
		page.performItemClick(page.getChildAt(0), 0, 0);
		EditText input = chat.findViewById(R.id.et_input);
		input.append(" ok");
		chat.findViewById(R.id.btn_send).performClick();
		// The new message is stored as sending (2) after the thirteen read ones. The server's ack
		// turns it into sent (3).
		assertTrue(states(son.userId).endsWith("12"));
		assertEquals(new String(Character.toChars(128512)) + " ok", son.nextChat().getString("content"));
		waitFor("the ack", () -> states(son.userId).endsWith("13"));
		// The send cleared the input, so the next click finds it empty and must send nothing.
		assertEquals("", input.getText().toString());
		chat.findViewById(R.id.btn_send).performClick();
		settle();
		assertTrue(son.noChat());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.pb_loading).getVisibility());

		// a picture from the camera, then one from the album: uploaded and sent with their URL
		chat.findViewById(R.id.rl_add).performClick();
		GridView more = chat.findViewById(R.id.gv_more);
		// Cell 0 of the more grid opens the camera, cell 1 the album and cell 2 the position
		// picker.
		more.performItemClick(more.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		File photo = picture("shot.png");
		// The camera's result names the picture file by its picpath extra.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent(camera).putExtra("picpath", photo.getPath()));
		JSONObject shot = son.nextChat();
		assertEquals(3, shot.getInt("msgType"));
		assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), stored(shot.getString("content")));
		more.performItemClick(more.getChildAt(1), 1, 1);
		Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		AlbumActivity albumScreen = Robolectric.buildActivity(AlbumActivity.class, album).setup().get();
		ListView folders = albumScreen.findViewById(R.id.lv_directories);
		waitFor("the folders", () -> folders.getAdapter() != null);
		assertEquals(1, folders.getAdapter().getCount()); // all photos, of which the device has none
		MediaInfo chosen = new MediaInfo();
		chosen.path = picture("old.png").getPath();
		shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent(album).putExtra("selections", new ArrayList<>(Arrays.asList(chosen))));
		assertEquals(3, son.nextChat().getInt("msgType"));
		// The newest received message stays read, followed by the emoji text, the camera picture
		// and the album picture, all sent.
		waitFor("both sent", () -> states(son.userId).endsWith("1333"));
		settle();
		// Row 1 is the camera picture, just above the album picture.
		View shown = row(list, 1).findViewById(R.id.iv_selfPic);
		waitFor("the picture shown", shown::hasOnClickListeners);
		shown.performClick();
		Intent preview = shadowOf(chat).getNextStartedActivity();
		assertEquals(PicPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertTrue(!Robolectric.buildActivity(PicPreviewActivity.class, preview).setup().get().isFinishing());

		// the current position with a snapshot of the map
		more.performItemClick(more.getChildAt(2), 2, 2);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		PositionActivity position = Robolectric.buildActivity(PositionActivity.class, pick).setup().get();
		position.findViewById(R.id.iv_backToCur).performClick(); // no fix yet: nothing to go back to
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.5);
		here.setLongitude(116.7);
		here.setTime(System.currentTimeMillis());
		// The location manager reports a GPS fix at these coordinates.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		position.findViewById(R.id.iv_search).performClick();
		// An empty search only shows a toast asking for input.
		assertEquals(position.getString(R.string.position_pls_input), toast());
		position.findViewById(R.id.rl_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(position.isFinishing());
		// Robolectric does not pass a result between separately built activities, so the position
		// screen's code and intent are handed to the chat by hand.
		shadowOf(chat).receiveResult(pick, shadowOf(position).getResultCode(), shadowOf(position).getResultIntent());
		JSONObject sent = son.nextChat();
		assertEquals(5, sent.getInt("msgType"));
		assertEquals(39.5, sent.getJSONObject("extras").getDouble("lat"), 0);
		assertEquals(116.7, sent.getJSONObject("extras").getDouble("lon"), 0);
		assertEquals(0x89, stored(sent.getString("content"))[0] & 0xff); // a PNG
		// The position message is also acked and sent.
		waitFor("the position sent", () -> states(son.userId).endsWith("13333"));
		settle();
		row(list, 0).findViewById(R.id.ll_selfLoc).performClick();
		ShowPositionActivity show = Robolectric.buildActivity(ShowPositionActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		// The position screen's first marker sits at the coordinates that were sent.
		LatLng pin = ((MapView) show.findViewById(R.id.map)).getMap().getMarkers().get(0).getPosition();
		assertEquals(39.5, pin.getLatitude(), 0);
		assertEquals(116.7, pin.getLongitude(), 0);

		// voice: a recording that left no file fails its upload and is marked failed; the next is sent
		chat.findViewById(R.id.iv_yuyin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View hold = chat.findViewById(R.id.audioRecBtn);
		assertEquals(View.VISIBLE, hold.getVisibility());
		// Without bytes, the recording leaves no file to upload, so the newest row shows the fail
		// mark.
		record(hold, null);
		waitFor("the failed mark", () -> row(list, 0) != null && row(list, 0).findViewById(R.id.tv_fail).getVisibility() == View.VISIBLE);
		byte[] spoken = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};
		record(hold, spoken);
		JSONObject voice = son.nextChat();
		assertEquals(2, voice.getInt("msgType"));
		assertEquals(1, voice.getJSONObject("extras").getInt("audioLength"));
		assertArrayEquals(spoken, stored(voice.getString("content")));
		waitFor("the voice sent", () -> states(son.userId).endsWith("133333"));

		// the friend's reply shows at once and is read
		son.chat(me, 1, "see you", new JSONObject());
		waitFor("the reply", () -> row(list, 0) != null && row(list, 0).findViewById(R.id.tv_friTXT) != null);
		assertEquals("see you", ((TextView) row(list, 0).findViewById(R.id.tv_friTXT)).getText().toString());
		// The reply arrives while its chat is open, so it is stored already read.
		assertTrue(states(son.userId).endsWith("1333331"));
	}

	@Test
	public void aChatOpenedWithoutAFriendHasNoInputAndIgnoresTheSendsItHears() throws Exception {
		TestServers.login("13130000015");
		// Built with no extras, the chat has no friend, and its input bar is gone.
		ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class).setup().get();
		assertEquals(View.GONE, chat.findViewById(R.id.ll_bottom).getVisibility());
		RecyclerView list = chat.findViewById(R.id.rcvPullToRefresh);
		int rows = list.getAdapter().getItemCount();
		ChatMessage sent = new ChatMessage();
		sent.peerId = "7";
		// A send and a failure are broadcast for peer 7. The row count must not change.
		app.sendBroadcast(new Intent("ACTION_SEND_MSG").putExtra("EXTRA_SERIAL_MSG", sent));
		app.sendBroadcast(new Intent(HeartBeatClient.ACTION_SEND_FAIL).putExtra(HeartBeatClient.SEND_FAIL_IMSG, sent));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rows, list.getAdapter().getItemCount());
	}

	@Test
	public void quickVoiceDialogListsTheVoicesRecordsAndSendsAndShowsNewOnes() throws Exception {
		String me = TestServers.login("13130000021");
		ChatPeer gran = friend(me, "13130000022");
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		gran.chat(me, 2, "http://res.example/files/msg/old.amr", new JSONObject().put("audioLength", 3));
		gran.chat(me, 1, "no voice", new JSONObject());
		MapActivity map = openMap();
		// Both messages are stored unread before the dialog opens.
		waitFor("both stored", () -> states(gran.userId).equals("00"));
		RecyclerView friends = map.findViewById(R.id.rcv);
		waitFor("the friend", () -> friends.findViewHolderForAdapterPosition(0) != null);
		friends.findViewHolderForAdapterPosition(0).itemView.performClick();
		map.findViewById(R.id.tv_voiceCall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		RCVPullToRefresh list = dialog.findViewById(R.id.rcv);
		waitFor("the stored voice", () -> list.getAdapter().getItemCount() == 2 && row(list, 0) != null);
		// Row 0 is gran's stored voice, labelled with its 3-second length.
		assertEquals(map.getString(R.string.chatdetail_fri_audiotime, "3\""), ((TextView) row(list, 0).findViewById(R.id.tv_friTXT)).getText());

		byte[] spoken = {'#', '!', 'A', 'M', 'R', '\n', 4, 5, 6};
		// Holding the dialog's record area records a voice and sends it to gran.
		record(dialog.findViewById(R.id.rl_progress), spoken);
		JSONObject voice = gran.nextChat();
		assertEquals(2, voice.getInt("msgType"));
		assertEquals(1, voice.getJSONObject("extras").getInt("audioLength"));
		assertArrayEquals(spoken, stored(voice.getString("content")));
		// My voice adds a third row, and its spinner hides once the message is sent.
		waitFor("my voice listed and sent", () -> list.getAdapter().getItemCount() == 3 && row(list, 0) != null
				&& row(list, 0).findViewById(R.id.pb_loading).getVisibility() == View.GONE);
		assertEquals(map.getString(R.string.chatdetail_self_audiotime, "1\""), ((TextView) row(list, 0).findViewById(R.id.tv_selfTXT)).getText());
		gran.chat(me, 2, "http://res.example/files/msg/new.amr", new JSONObject().put("audioLength", 2));
		// Gran's new voice arrives as a fourth row at the end.
		waitFor("gran's voice listed", () -> list.getAdapter().getItemCount() == 4 && row(list, 0).findViewById(R.id.tv_friTXT) != null);
	}

	@Test
	public void receivingInTheBackgroundStoresTicksOrVibratesCountsAndReloadsFriendsOnAnAnswer() throws Exception {
		String me = TestServers.login("13130000031");
		ChatPeer pal = friend(me, "13130000032");
		MapActivity map = openMap();
		TextView badge = map.findViewById(R.id.tv_newMSGHint);
		RecyclerView friends = map.findViewById(R.id.rcv);
		waitFor("the friend", () -> friends.getAdapter() != null && friends.getAdapter().getItemCount() == 1);

		pal.chat(me, 1, "ping", new JSONObject());
		// In the normal ringer mode, the service plays its tick sound for a received chat.
		waitFor("the message", () -> states(pal.userId).equals("0") && badge.getText().toString().equals("1"));
		// tickPlayer is private to IMService, so it is read through reflection.
		Field tick = IMService.class.getDeclaredField("tickPlayer");
		tick.setAccessible(true);
		assertTrue(((MediaPlayer) tick.get(im.get())).isPlaying());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		pal.chat(me, 1, "buzz", new JSONObject());
		waitFor("the second", () -> badge.getText().toString().equals("2"));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertArrayEquals(new long[] {200, 200, 300, 300}, shadowOf(vibrator).getPattern());

		// a user agrees to share its location: the friends are reloaded
		ChatPeer neighbour = friend(me, "13130000033");
		neighbour.chat(me, 35, "", new JSONObject().put("gis", "116.4 39.9").put("locationDesc", "next door"));
		// The friend list is reloaded and now shows two friends.
		waitFor("the new friend", () -> friends.getAdapter().getItemCount() == 2);
	}
}
