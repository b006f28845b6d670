// Stand-in: the replacement of the app's HTTP backend (the real one can't be had). JDK only
// (com.sun.net.httpserver), in-memory; every reply is computed from what clients sent and from the data file.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's backend: accounts, location-share relationships, traces, system parameters, sell packages,
 * orders (never paid by itself), the update check and stored files.
 *
 * <p>The caller is the account whose id the request's {@code X-User-Id} header carries (the app sends its
 * stored user id). Errors are replied with a 4xx status and {@code {"reason": "..."}}. Times in replies are
 * {@code yyyy-MM-dd'T'HH:mm:ss.SSSZ}; trace times and query ranges are epoch milliseconds.
 * <pre>
 * POST   /api/users/huawei-login           {token:"phone:&lt;number&gt;"} creates or finds that phone's account -&gt; account
 * GET    /api/users/&lt;id&gt;                   account (another user's without vip fields)
 * PUT    /api/users                        {id, nickName?, headImgUrl?} (own id only) -&gt; account
 * POST   /api/user-relationships           {relatedUserId | phoneNumber}: caller asks to see that user's location -&gt; relationship
 * PUT    /api/user-relationships           {id, relationshipType:"AGREED"|"REFUSED"} (the asked user only), {id, memoName} -&gt; relationship
 * DELETE /api/user-relationships/&lt;id&gt;     either side
 * GET    /api/user-relationships/friends   users whose location the caller sees (AGREED), each with its latest "userTrace"
 * GET    /api/user-relationships/followers relationships where the caller is asked; .../following: where the caller asked
 * GET    /api/user-traces?userId=&amp;beginTime=&amp;endTime=   traces in the range (own or of a friend)
 * GET    /api/user-traces/latest?userId=   the newest trace
 * GET    /api/sys-params, /api/sell-packages
 * POST   /api/orders                       {payType:"ALIPAY"|"WX", packageId, userId} -&gt; unpaid order with "orderInfo"
 * POST   /api/client-versions/checkUpdate  {versionName, versionCode} -&gt; {update:{clientVersion, clientUrl, notes, clientCoerce, remind}} or {}
 * GET    /api/upload-tokens                {accessKeyId, accessKeySecret, securityToken, expiration}
 * PUT    /files/&lt;dir&gt;/&lt;name&gt; (raw body) -&gt; {objectKey, url}; GET and DELETE /files/&lt;objectKey&gt;
 *        (url: on the resource host the app names, http://res.example/files/&lt;objectKey&gt;, as the storage
 *        service would give; the app fetches it through LocateApi.localUrl, so it comes here)
 * </pre>
 * A relationship as seen by a caller: {id, userId (who asked), relatedUserId (who was asked), relationshipType
 * (1 asked, 2 agreed, 3 refused), createTime, phoneNumber, nickName, headImgUrl (of the other side), memoName
 * (the caller's own memo for the other side)}.
 *
 * <p>Data file (JSON; every part optional; a time is epoch ms, or, when negative, ms before the server's start):
 * <pre>
 * {"accounts": [{"id": 1, "phoneNumber": "13800000001", "countryCode": 86, "nickName": "Mum", "headImgUrl": "",
 *                "createTime": -86400000}],   (no VIP: it comes only with a paid order, and no order is paid here)
 *  "relationships": [{"id": 10, "userId": 1, "relatedUserId": 2, "relationshipType": "AGREED"|"REQUESTED"|"REFUSED",
 *                     "memoName": "memo of user 1", "relatedMemoName": "memo of user 2", "createTime": -3600000}],
 *  "traces": [{"userId": 2, "traceTime": -60000, "gis": "lon lat", "locationDesc": "...", "battery": 0.8,
 *              "todayMovingSteps": 1200, "curSpeed": 1.5, "networkDesc": "WIFI"}],
 *  "sellPackages": [{"id": 1, "months": 12, "price": 198}],
 *  "sysParams": {"ADR_PAY_CHANNEL": "wechat/alipay", "SHARE_IMG_URL": "...", "ADR_USER_SERVICE_QQ": "qq:.../wechat:.../email:..."},
 *  "clientVersions": [{"versionCode": 2, "versionName": "1.1", "notes": "...", "coerce": false, "remind": true,
 *                      "apk": "path of the apk, relative to the data file"}]}
 * </pre>
 */
public class LocateServer {
	/** The resource host of stored files' URLs, as the app names it (WoActivity takes object keys from it). */
	static final String RES_HOST = "http://res.example/";

	private static final List<String> TYPES = java.util.Arrays.asList("REQUESTED", "AGREED", "REFUSED");

	private final HttpServer http;
	private final long startTime = System.currentTimeMillis();
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1;
	private final Map<Long, Map<String, Object>> accounts = new LinkedHashMap<>();
	private final Map<Long, Map<String, Object>> relationships = new LinkedHashMap<>();
	private final List<Map<String, Object>> traces = new ArrayList<>();
	private final Map<String, Object> sysParams = new LinkedHashMap<>();
	private final Map<Long, Map<String, Object>> sellPackages = new LinkedHashMap<>();
	private final List<Map<String, Object>> clientVersions = new ArrayList<>();
	private final Map<Long, Map<String, Object>> orders = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final Map<String, String> fileTypes = new LinkedHashMap<>();

	private LocateServer(HttpServer http) {
		this.http = http;
	}

	public static LocateServer start(int port, File dataFile) throws IOException {
		LocateServer server = new LocateServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
		if (dataFile != null) {
			server.load(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), dataFile.getAbsoluteFile().getParentFile());
		}
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Adds the parts of a data document (the data file's format; "apk" paths relative to the working directory). */
	public void load(String json) throws IOException {
		load(json, new File("."));
	}

	/** --http &lt;port&gt; (default 18080) --im &lt;port&gt; (default 8200) --data &lt;file&gt;: starts this server and the IM server. */
	public static void main(String[] args) throws IOException {
		int httpPort = 18080, imPort = 8200;
		File data = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--http")) httpPort = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--im")) imPort = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--data")) data = new File(args[i + 1]);
			else throw new IllegalArgumentException("unknown option " + args[i]);
		}
		LocateServer server = start(httpPort, data);
		ImServer im = ImServer.start(imPort);
		System.out.println("LocateServer at " + server.getBaseUrl() + ", ImServer at 127.0.0.1:" + im.getPort());
	}

	@SuppressWarnings("unchecked")
	private synchronized void load(String json, File dir) throws IOException {
		Map<String, Object> data = (Map<String, Object>) new Json(json).read();
		for (Map<String, Object> a : maps(data.get("accounts"))) {
			a.put("createTime", time(a.get("createTime")));
			a.remove("vipExpireDate"); // VIP comes only with a paid order, and no order is paid here
			accounts.put(id(a), a);
		}
		for (Map<String, Object> r : maps(data.get("relationships"))) {
			r.put("userId", num(r.get("userId")));
			r.put("relatedUserId", num(r.get("relatedUserId")));
			r.putIfAbsent("relationshipType", "AGREED");
			if (!TYPES.contains(r.get("relationshipType"))) throw new IllegalArgumentException("relationshipType of " + r);
			r.put("createTime", time(r.get("createTime")));
			relationships.put(id(r), r);
		}
		for (Map<String, Object> t : maps(data.get("traces"))) {
			t.put("userId", num(t.get("userId")));
			t.put("traceTime", time(t.get("traceTime")));
			traces.add(t);
		}
		for (Map<String, Object> p : maps(data.get("sellPackages"))) sellPackages.put(id(p), p);
		if (data.get("sysParams") != null) sysParams.putAll((Map<String, Object>) data.get("sysParams"));
		for (Map<String, Object> v : maps(data.get("clientVersions"))) {
			if (v.get("apk") != null) {
				File apk = new File((String) v.get("apk"));
				apk = apk.isAbsolute() ? apk : new File(dir, apk.getPath());
				v.put("objectKey", "apk/" + apk.getName());
				files.put("apk/" + apk.getName(), Files.readAllBytes(apk.toPath()));
				fileTypes.put("apk/" + apk.getName(), "application/vnd.android.package-archive");
			}
			clientVersions.add(v);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> maps(Object list) {
		List<Map<String, Object>> out = new ArrayList<>();
		if (list != null) for (Object o : (List<Object>) list) out.add((Map<String, Object>) o);
		return out;
	}

	/** The record's id, or a new one; later new ids stay above it. */
	private long id(Map<String, Object> record) {
		long id = record.get("id") == null ? nextId : num(record.get("id"));
		nextId = Math.max(nextId, id + 1);
		record.put("id", id);
		return id;
	}

	private long time(Object t) {
		long ms = t == null ? 0 : num(t);
		return ms > 0 ? ms : startTime + ms;
	}

	private static long num(Object o) {
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			return Long.parseLong(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, "not a number: " + o);
		}
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(ms));
	}

	/** An error reply: its status and reason. */
	static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			synchronized (this) {
				if (path.startsWith("/files/") && method.equals("GET")) {
					out = files.get(path.substring(7));
					if (out == null) throw new Fail(404, "no such file: " + path);
					type = fileTypes.get(path.substring(7));
				} else {
					out = Json.write(route(ex, method, path, body)).getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Fail f) {
			status = f.status;
			out = Json.write(error(f.getMessage())).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 400;
			out = Json.write(error("bad request: " + e)).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, Object> error(String reason) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("reason", reason);
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) for (String p : raw.split("&")) {
			int eq = p.indexOf('=');
			if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(byte[] body) {
		Object o = new Json(new String(body, StandardCharsets.UTF_8)).read();
		if (!(o instanceof Map)) throw new Fail(400, "a JSON object is expected");
		return (Map<String, Object>) o;
	}

	private Object route(HttpExchange ex, String method, String path, byte[] body) {
		String call = method + " " + path;
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (call.equals("POST /api/users/huawei-login")) return login(json(body));
		if (call.equals("POST /api/client-versions/checkUpdate")) return checkUpdate(json(body));
		if (call.equals("GET /api/sys-params")) return sysParams;
		if (call.equals("GET /api/sell-packages")) return new ArrayList<>(sellPackages.values());
		if (path.startsWith("/files/") && path.length() > 7) return file(ex, method, path.substring(7), body);
		Map<String, Object> me = accounts.get(ex.getRequestHeaders().getFirst("X-User-Id") == null ? null
				: num(ex.getRequestHeaders().getFirst("X-User-Id")));
		if (me == null) throw new Fail(401, "not logged in");
		long myId = num(me.get("id"));
		switch (call) {
			case "PUT /api/users": return updateAccount(me, json(body));
			case "POST /api/user-relationships": return ask(myId, json(body));
			case "PUT /api/user-relationships": return updateRelationship(myId, json(body));
			case "GET /api/user-relationships/friends":
			case "GET /api/user-relationships/followers":
			case "GET /api/user-relationships/following": return relationshipList(myId, path.substring(path.lastIndexOf('/') + 1));
			case "GET /api/user-traces": {
				long user = visibleUser(myId, q.get("userId")), begin = num(q.get("beginTime")), end = num(q.get("endTime"));
				List<Object> list = new ArrayList<>();
				for (Map<String, Object> t : traces) {
					long time = num(t.get("traceTime"));
					if (num(t.get("userId")) == user && time >= begin && time <= end) list.add(traceJson(t));
				}
				return list;
			}
			case "GET /api/user-traces/latest": {
				Map<String, Object> t = latestTrace(visibleUser(myId, q.get("userId")));
				if (t == null) throw new Fail(404, "no location of this user yet");
				return traceJson(t);
			}
			case "POST /api/orders": return order(myId, json(body));
			case "GET /api/upload-tokens": {
				Map<String, Object> token = new LinkedHashMap<>();
				token.put("accessKeyId", "user-" + myId);
				token.put("accessKeySecret", randomHex(16));
				token.put("securityToken", randomHex(32));
				token.put("expiration", date(System.currentTimeMillis() + 3600 * 1000L));
				return token;
			}
		}
		if (method.equals("GET") && path.matches("/api/users/\\d+")) {
			Map<String, Object> user = accounts.get(num(path.substring(11)));
			if (user == null) throw new Fail(404, "no such user");
			return accountJson(user, user == me);
		}
		if (method.equals("DELETE") && path.matches("/api/user-relationships/\\d+")) {
			Map<String, Object> r = relationshipOf(myId, path.substring(24));
			relationships.remove(num(r.get("id")));
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("id", r.get("id"));
			reply.put("deleted", true);
			return reply;
		}
		throw new Fail(404, "no such call: " + call);
	}

	private Object file(HttpExchange ex, String method, String key, byte[] body) {
		if (method.equals("PUT")) {
			if (key.indexOf('/') <= 0 || key.endsWith("/")) throw new Fail(400, "an object key is <dir>/<name>");
			files.put(key, body);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			fileTypes.put(key, type == null ? "application/octet-stream" : type);
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("objectKey", key);
			reply.put("url", RES_HOST + "files/" + key);
			return reply;
		}
		if (method.equals("DELETE")) {
			if (files.remove(key) == null) throw new Fail(404, "no such file: " + key);
			fileTypes.remove(key);
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("objectKey", key);
			reply.put("deleted", true);
			return reply;
		}
		throw new Fail(405, method + " is not served for files");
	}

	private Map<String, Object> login(Map<String, Object> req) {
		String token = str(req.get("token"));
		if (!token.startsWith("phone:") || token.length() == 6) throw new Fail(401, "invalid login token");
		String phone = token.substring(6);
		for (Map<String, Object> a : accounts.values()) {
			if (phone.equals(a.get("phoneNumber"))) return accountJson(a, true);
		}
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("phoneNumber", phone);
		// the one-click login signs in with the carrier's number, which is a Chinese one
		a.put("countryCode", 86L);
		a.put("createTime", System.currentTimeMillis());
		accounts.put(id(a), a);
		return accountJson(a, true);
	}

	private Map<String, Object> accountJson(Map<String, Object> a, boolean own) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", a.get("id"));
		m.put("phoneNumber", str(a.get("phoneNumber")));
		m.put("countryCode", a.get("countryCode") == null ? 86L : a.get("countryCode"));
		m.put("nickName", str(a.get("nickName")));
		m.put("headImgUrl", str(a.get("headImgUrl")));
		m.put("createTime", date(num(a.get("createTime"))));
		if (own) {
			String expire = str(a.get("vipExpireDate"));
			boolean vip = expire.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) > 0;
			m.put("vip", vip ? 1 : 0);
			m.put("vipExpireDate", expire);
		}
		return m;
	}

	private Map<String, Object> updateAccount(Map<String, Object> me, Map<String, Object> req) {
		if (req.get("id") == null || num(req.get("id")) != num(me.get("id"))) throw new Fail(403, "only your own account can be changed");
		if (req.containsKey("nickName")) me.put("nickName", str(req.get("nickName")));
		if (req.containsKey("headImgUrl")) me.put("headImgUrl", str(req.get("headImgUrl")));
		return accountJson(me, true);
	}

	private Map<String, Object> ask(long myId, Map<String, Object> req) {
		Map<String, Object> other = null;
		if (req.get("relatedUserId") != null) {
			other = accounts.get(num(req.get("relatedUserId")));
		} else {
			for (Map<String, Object> a : accounts.values()) {
				if (str(a.get("phoneNumber")).equals(str(req.get("phoneNumber")))) other = a;
			}
		}
		if (other == null) throw new Fail(404, "no user with this number");
		long otherId = num(other.get("id"));
		if (otherId == myId) throw new Fail(400, "you can't ask yourself");
		for (Map<String, Object> r : relationships.values()) {
			if (num(r.get("userId")) == myId && num(r.get("relatedUserId")) == otherId) return relationshipJson(r, myId);
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("userId", myId);
		r.put("relatedUserId", otherId);
		r.put("relationshipType", "REQUESTED");
		r.put("createTime", System.currentTimeMillis());
		relationships.put(id(r), r);
		return relationshipJson(r, myId);
	}

	/** The relationship of that id that the caller is a side of. */
	private Map<String, Object> relationshipOf(long myId, Object id) {
		Map<String, Object> r = relationships.get(num(id));
		if (r == null || (num(r.get("userId")) != myId && num(r.get("relatedUserId")) != myId)) {
			throw new Fail(404, "no such relationship");
		}
		return r;
	}

	private Map<String, Object> updateRelationship(long myId, Map<String, Object> req) {
		Map<String, Object> r = relationshipOf(myId, req.get("id"));
		if (req.containsKey("relationshipType")) {
			String type = str(req.get("relationshipType"));
			if (num(r.get("relatedUserId")) != myId) throw new Fail(403, "only the asked user answers a request");
			if (!type.equals("AGREED") && !type.equals("REFUSED")) throw new Fail(400, "relationshipType is AGREED or REFUSED");
			r.put("relationshipType", type);
		}
		if (req.containsKey("memoName")) {
			r.put(num(r.get("userId")) == myId ? "memoName" : "relatedMemoName", str(req.get("memoName")));
		}
		return relationshipJson(r, myId);
	}

	private Map<String, Object> relationshipJson(Map<String, Object> r, long viewer) {
		boolean asker = num(r.get("userId")) == viewer;
		Map<String, Object> other = accounts.get(num(r.get(asker ? "relatedUserId" : "userId")));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", r.get("id"));
		m.put("userId", r.get("userId"));
		m.put("relatedUserId", r.get("relatedUserId"));
		m.put("relationshipType", TYPES.indexOf(r.get("relationshipType")) + 1);
		m.put("createTime", date(num(r.get("createTime"))));
		m.put("phoneNumber", other == null ? "" : str(other.get("phoneNumber")));
		m.put("nickName", other == null ? "" : str(other.get("nickName")));
		m.put("headImgUrl", other == null ? "" : str(other.get("headImgUrl")));
		m.put("memoName", str(r.get(asker ? "memoName" : "relatedMemoName")));
		return m;
	}

	private List<Object> relationshipList(long myId, String which) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> r : relationships.values()) {
			boolean asker = num(r.get("userId")) == myId, asked = num(r.get("relatedUserId")) == myId;
			if (which.equals("friends") && asker && r.get("relationshipType").equals("AGREED")) {
				Map<String, Object> m = relationshipJson(r, myId);
				Map<String, Object> t = latestTrace(num(r.get("relatedUserId")));
				if (t != null) m.put("userTrace", traceJson(t));
				list.add(m);
			} else if ((which.equals("followers") && asked) || (which.equals("following") && asker)) {
				list.add(relationshipJson(r, myId));
			}
		}
		return list;
	}

	/** The user whose traces are asked for: the caller or a user who agreed to share with the caller. */
	private long visibleUser(long myId, String userId) {
		long user = num(userId);
		if (user == myId) return user;
		for (Map<String, Object> r : relationships.values()) {
			if (num(r.get("userId")) == myId && num(r.get("relatedUserId")) == user && r.get("relationshipType").equals("AGREED")) return user;
		}
		throw new Fail(403, "this user doesn't share the location with you");
	}

	private Map<String, Object> latestTrace(long user) {
		Map<String, Object> latest = null;
		for (Map<String, Object> t : traces) {
			if (num(t.get("userId")) == user && (latest == null || num(t.get("traceTime")) > num(latest.get("traceTime")))) latest = t;
		}
		return latest;
	}

	private static Map<String, Object> traceJson(Map<String, Object> t) {
		Map<String, Object> m = new LinkedHashMap<>(t);
		m.remove("userId");
		return m;
	}

	private Map<String, Object> order(long myId, Map<String, Object> req) {
		String payType = str(req.get("payType"));
		Map<String, Object> pkg = sellPackages.get(req.get("packageId") == null ? null : num(req.get("packageId")));
		if (!payType.equals("ALIPAY") && !payType.equals("WX")) throw new Fail(400, "payType is ALIPAY or WX");
		if (pkg == null) throw new Fail(404, "no such sell package");
		if (req.get("userId") == null || num(req.get("userId")) != myId) throw new Fail(403, "orders are made for yourself");
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("userId", myId);
		o.put("packageId", pkg.get("id"));
		o.put("payType", payType);
		o.put("amount", pkg.get("price"));
		o.put("status", "UNPAID");
		long id = id(o);
		String info;
		if (payType.equals("ALIPAY")) {
			// The fields stand bare, with no app_id, method or sign, unlike Alipay's app order
			// string, which wraps such fields in biz_content beside them.
			info = "out_trade_no=" + id + "&total_amount=" + pkg.get("price") + "&subject=VIP " + pkg.get("months") + " months";
		} else {
			// prepayid is this server's own order id, and sign is a SHA-256 of the other fields'
			// JSON text. This is unlike WeChat Pay, whose prepay id comes from its order API and
			// whose sign is taken over the sorted key=value pairs with the merchant key.
			Map<String, Object> wx = new LinkedHashMap<>();
			wx.put("appid", str(sysParams.get("WX_APP_ID")));
			wx.put("partnerid", str(sysParams.get("WX_PARTNER_ID")));
			wx.put("prepayid", String.valueOf(id));
			wx.put("noncestr", randomHex(16));
			wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			wx.put("package", "Sign=WXPay");
			wx.put("sign", sha256(Json.write(wx)));
			info = Json.write(wx);
		}
		o.put("orderInfo", info);
		orders.put(id, o);
		return o;
	}

	private Map<String, Object> checkUpdate(Map<String, Object> req) {
		long code = num(req.get("versionCode"));
		Map<String, Object> best = null;
		for (Map<String, Object> v : clientVersions) {
			if (num(v.get("versionCode")) > code && (best == null || num(v.get("versionCode")) > num(best.get("versionCode")))) best = v;
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		if (best != null) {
			Map<String, Object> u = new LinkedHashMap<>();
			u.put("clientVersion", str(best.get("versionName")));
			u.put("clientUrl", best.get("objectKey") == null ? "" : RES_HOST + "files/" + best.get("objectKey"));
			u.put("notes", str(best.get("notes")));
			u.put("clientCoerce", Boolean.TRUE.equals(best.get("coerce")));
			u.put("remind", Boolean.TRUE.equals(best.get("remind")));
			reply.put("update", u);
		}
		return reply;
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	private static String sha256(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	/** A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object read() {
			Object v = value();
			space();
			if (i != s.length()) throw new Fail(400, "bad JSON at " + i);
			return v;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private char next() {
			if (i >= s.length()) throw new Fail(400, "JSON ends too soon");
			return s.charAt(i++);
		}

		private Object value() {
			space();
			char c = next();
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				boolean object = c == '{';
				char end = object ? '}' : ']';
				space();
				if (i < s.length() && s.charAt(i) == end) {
					i++;
				} else {
					do {
						if (object) {
							space();
							if (next() != '"') throw new Fail(400, "bad JSON at " + i);
							String key = string();
							space();
							if (next() != ':') throw new Fail(400, "bad JSON at " + i);
							m.put(key, value());
						} else {
							l.add(value());
						}
						space();
					} while ((c = next()) == ',');
					if (c != end) throw new Fail(400, "bad JSON at " + i);
				}
				return object ? m : l;
			}
			if (c == '"') return string();
			for (Object word : new Object[] {true, false, null}) {
				if (s.startsWith(String.valueOf(word), i - 1)) {
					i += String.valueOf(word).length() - 1;
					return word;
				}
			}
			int start = --i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			try {
				return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
			} catch (NumberFormatException e) {
				throw new Fail(400, "bad JSON at " + start);
			}
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			for (char c; (c = next()) != '"'; ) {
				if (c != '\\') {
					b.append(c);
					continue;
				}
				c = next();
				if (c == 'u') {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else {
					int k = "bfnrt".indexOf(c);
					b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : c);
				}
			}
			return b.toString();
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(b, v);
			return b.toString();
		}

		private static void write(StringBuilder b, Object v) {
			if (v instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					b.append(sep);
					write(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
					sep = ",";
				}
				b.append('}');
			} else if (v instanceof Collection) {
				b.append('[');
				String sep = "";
				for (Object o : (Collection<?>) v) {
					b.append(sep);
					write(b, o);
					sep = ",";
				}
				b.append(']');
			} else if (v instanceof String) {
				b.append('"');
				for (char c : ((String) v).toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			} else {
				b.append(v);
			}
		}
	}
}
