// Stand-in: the replacement IM server (the app's own IM backend can't be had). In-memory, JDK only
// (sockets and threads). It speaks the protocol util/im/HeartBeatClient shows: one JSON text per
// line ending in "\r\n" both ways; login cmd 1 -> cmd 4 (+ the waiting messages as one cmd 3 batch),
// chat cmd 2 -> cmd 5 (createTime) to the sender and cmd 2 to the peer (or kept until its next
// login), cmd 6 from a client acks the oldest delivery to it, a second login of a user from another
// device -> cmd 7 to the earlier connection (a new connection of the same device, clientId
// "ANDROID_<userId>_<deviceId>_<time>", replaces the earlier one silently, as the app replaces its own
// client). The client sends no heartbeat, so none is answered.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImServer {
	private final ServerSocket serverSocket;
	/** userId -> its current (latest logged-in) connection. */
	private final Map<String, Connection> online = new HashMap<>();
	/** userId -> messages (JSON texts) kept until its next login. */
	private final Map<String, List<String>> offline = new HashMap<>();
	private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

	private ImServer(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
		Thread acceptor = new Thread(this::acceptLoop, "ImServer-accept-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public static ImServer start(int port) throws IOException {
		return new ImServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		for (Connection c : connections) {
			c.close();
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Connection c = new Connection(serverSocket.accept());
				connections.add(c);
				c.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private synchronized void handle(Connection c, Map<String, Object> msg, String line) {
		String cmd = key(msg.get("cmd"));
		if ("1".equals(cmd)) {
			login(c, key(msg.get("userId")), key(msg.get("clientId")));
		} else if ("2".equals(cmd)) {
			if (c.userId == null || online.get(c.userId) != c) {
				return; // not logged in, or forced offline
			}
			route(key(msg.get("to")), List.of(line));
			c.send("{\"cmd\":5,\"createTime\":" + json(msg.get("createTime")) + "}");
		} else if ("6".equals(cmd)) {
			c.unacked.pollFirst();
		}
	}

	private void login(Connection c, String userId, String clientId) {
		if (c.userId != null && online.get(c.userId) == c) {
			online.remove(c.userId);
		}
		c.userId = userId;
		c.device = clientId == null ? null : clientId.substring(0, Math.max(clientId.lastIndexOf('_'), 0));
		Connection earlier = online.put(userId, c);
		if (earlier != null && earlier != c && (c.device == null || !c.device.equals(earlier.device))) {
			earlier.send("{\"cmd\":7,\"userId\":" + json(userId) + "}");
		}
		c.send("{\"cmd\":4,\"userId\":" + json(userId) + "}");
		List<String> waiting = offline.remove(userId);
		if (waiting != null && !waiting.isEmpty()) {
			c.deliver("{\"cmd\":3,\"offline\":[" + String.join(",", waiting) + "]}", waiting);
		}
	}

	/** Relays chat messages (each a cmd 2 text) to the user's connection, or keeps them. */
	private void route(String to, List<String> messages) {
		Connection target = online.get(to);
		if (target != null && !target.closed) {
			for (String m : messages) {
				target.deliver(m, List.of(m));
			}
		} else {
			offline.computeIfAbsent(to, k -> new ArrayList<>()).addAll(messages);
		}
	}

	private synchronized void closed(Connection c) {
		connections.remove(c);
		if (c.userId == null) {
			return;
		}
		if (online.get(c.userId) == c) {
			online.remove(c.userId);
		}
		// deliveries the client never acknowledged (cmd 6) wait for the user again
		List<String> again = new ArrayList<>();
		for (List<String> delivery : c.unacked) {
			again.addAll(delivery);
		}
		c.unacked.clear();
		if (!again.isEmpty()) {
			route(c.userId, again);
		}
	}

	private final class Connection extends Thread {
		private final Socket socket;
		private final OutputStream out;
		/** What was sent to this client and not yet acknowledged with cmd 6, oldest first. */
		final Deque<List<String>> unacked = new ArrayDeque<>();
		String userId;
		/** The clientId without its last "_<time>" part. */
		String device;
		volatile boolean closed;

		Connection(Socket socket) throws IOException {
			super("ImServer-conn-" + socket.getPort());
			setDaemon(true);
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty()) {
						continue;
					}
					Object parsed;
					try {
						parsed = new JsonReader(line).readValue();
					} catch (RuntimeException e) {
						continue; // not a JSON text
					}
					if (parsed instanceof Map) {
						@SuppressWarnings("unchecked")
						Map<String, Object> msg = (Map<String, Object>) parsed;
						handle(this, msg, line);
					}
				}
			} catch (IOException ignored) {
			} finally {
				close();
				closed(this);
			}
		}

		void deliver(String text, List<String> messages) {
			unacked.addLast(new ArrayList<>(messages));
			send(text);
		}

		synchronized void send(String text) {
			if (closed) {
				return;
			}
			try {
				out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			closed = true;
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** A number's or string's text, as ids are compared (5 and "5" are the same user). */
	private static String key(Object value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		return value == null ? null : value.toString();
	}

	private static String json(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof BigDecimal || value instanceof Boolean) {
			return value.toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : value.toString().toCharArray()) {
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}

	/** Minimal JSON reader: objects (Map), arrays (List), strings, numbers (BigDecimal), true/false/null. */
	private static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Object readValue() {
			skipSpace();
			char ch = s.charAt(i);
			if (ch == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				skipSpace();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				do {
					skipSpace();
					String name = readString();
					skipSpace();
					expect(':');
					map.put(name, readValue());
					skipSpace();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') {
					throw new IllegalArgumentException("} expected at " + i);
				}
				return map;
			}
			if (ch == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				skipSpace();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				do {
					list.add(readValue());
					skipSpace();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') {
					throw new IllegalArgumentException("] expected at " + i);
				}
				return list;
			}
			if (ch == '"') {
				return readString();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			return new BigDecimal(s.substring(start, i));
		}

		private String readString() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			char ch;
			while ((ch = s.charAt(i++)) != '"') {
				if (ch == '\\') {
					ch = s.charAt(i++);
					switch (ch) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: sb.append(ch);
					}
				} else {
					sb.append(ch);
				}
			}
			return sb.toString();
		}

		private void expect(char ch) {
			if (s.charAt(i++) != ch) {
				throw new IllegalArgumentException(ch + " expected at " + (i - 1));
			}
		}

		private void skipSpace() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}
}
