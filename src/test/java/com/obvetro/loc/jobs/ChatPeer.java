/*
 * Stands in for the friend's phone in the chat tests. Each instance holds a socket to the test IM
 * server and logs in when it is built. A daemon thread turns every line the server sends into a
 * JSONObject in a blocking inbox. The static helpers do the rest: friend makes the account and the
 * relationship before making a peer, startIm builds the app's IMService and registers its binder,
 * and states and toast read results from the app. Open peers and started services are kept in
 * static lists, so closeAll can release them after each test.
 */
package com.obvetro.loc.jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.loc.R;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.util.LocateApi;

import com.obvetro.loc.TestServers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The friend's phone for the chat jobs: a plain socket client of the replacement IM server, as in
 * IMServiceTest. It logs in as the user, sends chats (cmd 2) and keeps the chats the server relays to it.
 */
final class ChatPeer {
	private static final List<ChatPeer> OPEN = new ArrayList<>();
	private static final List<ServiceController<IMService>> STARTED = new ArrayList<>();
	final String userId;
	private final Socket socket;
	private final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

	ChatPeer(String userId) throws Exception {
		this.userId = userId;
		socket = new Socket("127.0.0.1", TestServers.im().getPort());
		// Reads until the server or closeAll closes the socket. The exception that ends reading is
		// the normal way out and is ignored.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					inbox.add(new JSONObject(line));
				}
			} catch (Exception closed) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		OPEN.add(this);
		// Logs in, then insists that the server's first reply has cmd 4 before the peer is used,
		// so chats cannot race the login.
		send(new JSONObject().put("cmd", 1).put("userId", Long.parseLong(userId)).put("clientId", "ANDROID_" + userId + "_peer_1"));
		assertEquals(4, next().getInt("cmd"));
	}

	private void send(JSONObject json) throws Exception {
		// One JSON object per line ending in CRLF, which readLine on the other side splits.
		socket.getOutputStream().write((json + "\r\n").getBytes(UTF_8));
	}

	/** Sends a chat of the type to the user, as the app's ChatMessage.toJson does; gives its createTime. */
	long chat(String to, int msgType, String content, JSONObject extras) throws Exception {
		long time = System.currentTimeMillis();
		send(new JSONObject().put("content", content).put("status", 1).put("msgType", msgType).put("from", Long.parseLong(userId))
				.put("to", Long.parseLong(to)).put("cmd", 2).put("createTime", time).put("extras", extras));
		// The 5 ms pause gives successive chats distinct createTime values.
		Thread.sleep(5);
		return time;
	}

	/** Stores the file on the server as this phone's app does for a message; gives its URL. */
	String upload(String name, byte[] bytes) throws Exception {
		HttpURLConnection put = (HttpURLConnection) new URL(TestServers.http().getBaseUrl() + "/files/msg/" + name).openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write(bytes);
		try (InputStream in = put.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), UTF_8)).getString("url");
		}
	}

	private JSONObject next() throws Exception {
		waitFor("a message to " + userId, () -> !inbox.isEmpty());
		// Only the test thread takes from the inbox, so once waitFor has seen it non-empty, poll
		// returns an element.
		return inbox.poll();
	}

	/** The next chat relayed to this user (the server's acks of its own chats are skipped); acknowledged. */
	JSONObject nextChat() throws Exception {
		for (JSONObject m = next(); ; m = next()) {
			if (m.getInt("cmd") == 2) {
				// Each relayed chat is answered with cmd 6 before it is returned. Lines of other
				// cmds are dropped.
				send(new JSONObject().put("userId", userId).put("cmd", 6));
				return m;
			}
		}
	}

	/** True when no chat is waiting for this user (acks skipped). */
	boolean noChat() {
		// Lines that are not chats are dropped for good, so a later nextChat will not see them
		// either.
		inbox.removeIf(m -> m.optInt("cmd") != 2);
		return inbox.isEmpty();
	}

	/** Destroys the IM services startIm started and closes the phones' sockets. */
	static void closeAll() throws Exception {
		// Both lists are static and outlive a test, so they are emptied here after each one.
		for (ServiceController<IMService> im : STARTED) {
			im.destroy();
		}
		STARTED.clear();
		for (ChatPeer peer : OPEN) {
			peer.socket.close();
		}
		OPEN.clear();
	}

	/** The phone's account made a friend whose location me sees, and its IM phone logged in. */
	static ChatPeer friend(String me, String phone) throws Exception {
		String id = TestServers.account(phone);
		TestServers.http().load("{\"relationships\":[{\"userId\":" + me + ",\"relatedUserId\":" + id + "}]}");
		return new ChatPeer(id);
	}

	/** IMService started as the intent MapActivity started it with; the screens that bind it get its binder. */
	static ServiceController<IMService> startIm(Intent started) {
		Application app = RuntimeEnvironment.getApplication();
		// Runs create and then one start command (flags 0, start id 1), as the system would after
		// startService.
		ServiceController<IMService> im = Robolectric.buildService(IMService.class, started).create().startCommand(0, 1);
		// Without this registration, the screens' bindService would not receive this service's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), im.get().onBind(started));
		STARTED.add(im);
		return im;
	}

	/** The states of the messages with the friend, oldest first (0 unread, 1 read, 2 sending, 3 sent, 4 failed). */
	static String states(String friendId) {
		MessageDatabase db = new MessageDatabase(RuntimeEnvironment.getApplication()).open();
		StringBuilder states = new StringBuilder();
		// Ordering by id gives arrival order, so new messages add states at the end, which is why
		// tests check with endsWith. For example, "1111111111110" is twelve read texts followed by
		// one unheard voice.
		try (Cursor c = db.db.rawQuery("select state from messages where friendId=? order by id", new String[] {friendId})) {
			while (c.moveToNext()) {
				states.append(c.getString(0));
			}
		}
		db.close();
		return states.toString();
	}

	/** The text of the app's latest toast (its own layout), "" before any. */
	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's toasts use their own layout, so the text is taken from its tv_message view
		// rather than from the toast.
		return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString();
	}

	/** Runs the main looper, its clock and real time (for the sockets and the app's threads) until done, at most 10 s. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds. Each round moves the looper's clock on by 20 ms and sleeps 20 ms of
		// real time, giving about 10 s in all.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out waiting for " + what, i < 500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// One last idle runs whatever the change that ended the wait posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
