/*
 * Runs IMService under Robolectric against the in-process IM server from TestServers. Other phones
 * are Peer objects that log in over raw sockets and queue each JSON line the server sends them. A
 * receiver registered in setUp records every HeartBeatClient broadcast action, and the tests
 * assert on counts of those actions and on the rows written to the messages table. Sockets and IM
 * threads run in real time, so waitFor alternates idling the main looper with short sleeps.
 * tearDown destroys the service and closes every peer's socket.
 */
package com.obvetro.loc.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.obvetro.loc.TestServers.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.obvetro.loc.TestServers;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.im.HeartBeatClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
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
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * IMService and its HeartBeatClient against the replacement IM server, in-process. The other user
 * (another phone) speaks the protocol on a plain socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class IMServiceTest {
	/**
	 * Every broadcast action received since setUp, in arrival order; count scans this list.
	 */
	private final List<String> actions = new CopyOnWriteArrayList<>();
	/**
	 * Each Peer created by peer is kept here so tearDown can close its socket.
	 */
	private final List<Peer> peers = new ArrayList<>();
	private ServiceController<IMService> controller;
	private IMService.ImBinder binder;

	@Before
	public void setUp() {
		TestServers.start();
		// AppPreferences outlives a test's application: start logged out
		AppPreferences.getInstance().preferences.edit().clear().commit();
		// the device can play R.raw.tick, which IMService loads
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {HeartBeatClient.ACTION_IM_CONNECTED, HeartBeatClient.ACTION_RECEIVE_NEW_MSG,
				HeartBeatClient.ACTION_SEND_SUC, HeartBeatClient.ACTION_SEND_FAIL, HeartBeatClient.ACTION_FORCE_DOWNLINE}) {
			filter.addAction(action);
		}
		// Registered on the application, so the actions are recorded whatever context in the app
		// sends them.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.destroy();
		}
		for (Peer peer : peers) {
			peer.socket.close();
		}
	}

	/** The app logged in as the number's user, as the login screen leaves it. */
	private static String logIn(String phone) throws Exception {
		// The id that account returns for the number becomes the logged-in user id.
		String id = account(phone);
		AppPreferences.getInstance().putString("KEY_STR_USERID", id);
		AppPreferences.getInstance().putBoolean("KEY_BOL_LOGINED", true);
		return id;
	}

	/** Started and bound as MapActivity does. */
	private void startService() {
		// onStartCommand runs after create; onBind then returns the binder that the tests send
		// through.
		controller = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
		binder = (IMService.ImBinder) controller.get().onBind(new Intent());
	}

	private static ChatMessage text(String to, String text) throws Exception {
		ChatMessage message = new ChatMessage();
		ChatMessage.MessageContent content = message.new MessageContent();
		content.text = text;
		// Type 1 with an empty avatar and name; only the recipient id and the text matter to these
		// tests.
		message.fillOutgoing(content, 1, "", to, "");
		return message;
	}

	/** Runs the main looper until done (real time passes for the sockets and the IM threads). */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// The limit is 750 tries of 20 ms sleep plus idling, at least fifteen seconds.
			assertTrue("timed out waiting for " + what, i < 750);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private int count(String action) {
		int n = 0;
		for (String a : actions) {
			n += a.equals(action) ? 1 : 0;
		}
		return n;
	}

	/** "state|body" of each message stored with the friend, oldest first. */
	private static List<String> rows(String friendId) {
		MessageDatabase db = new MessageDatabase(RuntimeEnvironment.getApplication()).open();
		List<String> rows = new ArrayList<>();
		// Reads the state and body columns straight from the table through the helper's db field,
		// ordered by id.
		try (Cursor c = db.db.rawQuery("select state, body from messages where friendId=? order by id", new String[] {friendId})) {
			while (c.moveToNext()) {
				rows.add(c.getString(0) + "|" + c.getString(1));
			}
		}
		db.close();
		return rows;
	}

	private Peer peer(String userId, String device) throws Exception {
		Peer peer = new Peer(userId, device);
		peers.add(peer);
		// The first line the server sends a peer after its login must have cmd 4, so a peer is
		// returned only after that reply.
		assertEquals(4, peer.next().getInt("cmd"));
		return peer;
	}

	/** Another phone: logs in as the user and keeps what the server sends it. */
	private final class Peer {
		final Socket socket;
		/**
		 * Filled by the reader thread and drained by next on the test thread.
		 */
		final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

		Peer(String userId, String device) throws Exception {
			socket = new Socket("127.0.0.1", TestServers.im().getPort());
			// Reads line-delimited JSON until the socket closes; the exception raised when
			// tearDown closes the socket just ends the thread.
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
					for (String line; (line = in.readLine()) != null; ) {
						inbox.add(new JSONObject(line));
					}
				} catch (Exception closed) {
				}
			});
			// Daemon, so a blocked read never keeps the JVM alive.
			reader.setDaemon(true);
			reader.start();
			// The login line carries cmd 1, the user id and a client id built from the user id and
			// device name, so two devices of one user send different ids.
			send("{\"cmd\":1,\"userId\":" + userId + ",\"clientId\":\"ANDROID_" + userId + "_" + device + "_1\"}");
		}

		void send(String json) throws Exception {
			// Each message is one JSON line ending in CRLF, which the server reads line by line.
			socket.getOutputStream().write((json + "\r\n").getBytes(UTF_8));
		}

		void chat(String from, String to, String text, long createTime) throws Exception {
			send(new JSONObject().put("content", text).put("status", 1).put("msgType", 1).put("from", Long.parseLong(from))
					.put("to", Long.parseLong(to)).put("cmd", 2).put("createTime", createTime).put("extras", new JSONObject()).toString());
		}

		JSONObject next() throws Exception {
			// Uses the outer waitFor, so the main looper keeps running while a peer waits, under
			// the same time limit.
			waitFor("a message to " + socket.getLocalPort(), () -> !inbox.isEmpty());
			// Never null here, since only this method removes items and the loop above saw one.
			return inbox.poll();
		}
	}

	@Test
	public void textFromOneUserReachesTheOtherIsStoredAndTheSendersCopyTurnsAcknowledged() throws Exception {
		String me = logIn("13900007001");
		String friendId = account("13900007002");
		// The friend is connected before the service starts, so the relayed message can go
		// straight to its socket.
		Peer friend = peer(friendId, "friendphone");
		startService();

		// sent before the connection has logged in: kept until ACTION_IM_CONNECTED, then sent
		ChatMessage out = text(friendId, "hello friend");
		binder.sendMessage(out);
		// The friend receives the relayed chat with cmd 2 and the logged-in user as from.
		JSONObject relayed = friend.next();
		assertEquals(2, relayed.getInt("cmd"));
		assertEquals("hello friend", relayed.getString("content"));
		assertEquals(me, relayed.getString("from"));
		friend.send("{\"userId\":\"" + friendId + "\",\"cmd\":6}");
		waitFor("the server's ack", () -> count(HeartBeatClient.ACTION_SEND_SUC) == 1);
		List<String> stored = rows(friendId);
		assertEquals(1, stored.size());
		// Exactly one row, and its state column reads 3 after the send-success broadcast.
		assertTrue(stored.get(0), stored.get(0).startsWith("3|") && stored.get(0).contains("hello friend"));

		// The ack back to the friend is matched by this createTime: the server answers with cmd 5
		// echoing 1234.
		friend.chat(friendId, me, "hello back", 1234L);
		JSONObject ack = friend.next();
		assertEquals(5, ack.getInt("cmd"));
		assertEquals(1234L, ack.getLong("createTime"));
		waitFor("the received message", () -> rows(friendId).size() == 2);
		// The received message is stored with state 0, after the sent one.
		assertTrue(rows(friendId).get(1), rows(friendId).get(1).startsWith("0|") && rows(friendId).get(1).contains("hello back"));
		waitFor("its broadcast", () -> count(HeartBeatClient.ACTION_RECEIVE_NEW_MSG) == 1);
	}

	@Test
	public void messagesToAnOfflineUserArriveInOneBatchAtItsNextLogin() throws Exception {
		String me = logIn("13900007011");
		String friendId = account("13900007012");
		Peer friend = peer(friendId, "friendphone");
		// Both chats go out while the app is not connected; each is acknowledged to the friend by
		// its createTime before the friend's socket closes.
		friend.chat(friendId, me, "while you were away", 1000L);
		friend.chat(friendId, me, "and later", 2000L);
		assertEquals(1000L, friend.next().getLong("createTime"));
		assertEquals(2000L, friend.next().getLong("createTime"));
		friend.socket.close();

		startService();
		// Both arrive once the service logs in, stored in send order with state 0.
		waitFor("the batch", () -> rows(friendId).size() == 2);
		assertTrue(rows(friendId).toString(), rows(friendId).get(0).startsWith("0|") && rows(friendId).get(0).contains("while you were away"));
		assertTrue(rows(friendId).toString(), rows(friendId).get(1).startsWith("0|") && rows(friendId).get(1).contains("and later"));

		// the app's message to the friend, now offline, is acknowledged and kept for it
		binder.sendMessage(text(friendId, "see you"));
		waitFor("the server's ack", () -> count(HeartBeatClient.ACTION_SEND_SUC) == 1);
		// The friend logs in again from the same device; after its cmd 4 reply it gets one cmd 3
		// line whose offline array holds the app's message.
		JSONObject batch = peer(friendId, "friendphone").next();
		assertEquals(3, batch.getInt("cmd"));
		assertEquals(1, batch.getJSONArray("offline").length());
		assertEquals("see you", batch.getJSONArray("offline").getJSONObject(0).getString("content"));
	}

	@Test
	public void aSecondLoginForcesTheFirstOfflineAndItsMessagesThenFailAfterAMinute() throws Exception {
		String me = logIn("13900007021");
		String friendId = account("13900007022");
		startService();
		// Waiting for the connected broadcast ensures the service's login is done before a second
		// login for the same user arrives.
		waitFor("the login", () -> count(HeartBeatClient.ACTION_IM_CONNECTED) == 1);

		// The same user logging in from another device must produce exactly one forced-offline
		// broadcast in the app.
		Peer otherPhone = peer(me, "otherphone");
		waitFor("the forced offline", () -> count(HeartBeatClient.ACTION_FORCE_DOWNLINE) == 1);
		Peer friend = peer(friendId, "friendphone");
		friend.chat(friendId, me, "to the new login", 3000L);
		// The friend's chat now reaches the other phone's login.
		assertEquals("to the new login", otherPhone.next().getString("content"));

		ChatMessage late = text(friendId, "too late");
		binder.sendMessage(late);
		// the client times its messages by the wall clock: as if sent 59 s ago, then 61 s ago
		late.sequenceNo -= 59_000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, count(HeartBeatClient.ACTION_SEND_FAIL));
		late.sequenceNo -= 2_000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, count(HeartBeatClient.ACTION_SEND_FAIL));
		assertEquals(0, count(HeartBeatClient.ACTION_SEND_SUC));
	}
}
