/*
 * Drives LocateApi end to end against the in-process servers that TestServers starts: login and
 * account caching, error replies, relationships from both sides, traces, file upload, packages,
 * orders and the update check. Each test starts the servers, wipes AppPreferences and takes the
 * LocateApi singleton. The user a call acts for is the user id stored in AppPreferences, so use()
 * switches identity between calls. Fixtures come either from logging numbers in, which makes
 * accounts, or from a JSON data set handed to TestServers.http().load.
 */
package com.obvetro.loc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvetro.loc.TestServers;
import com.obvetro.loc.model.ContactInfo;
import com.obvetro.loc.model.Tally;
import com.obvetro.loc.model.Trace;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.ui.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** LocateApi against the replacement server, in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class LocateApiTest {
	/**
	 * The relationship endpoint, sent PUT bodies directly to answer a request or set a memo name,
	 * in the form the screens send.
	 */
	private static final String REL = "https://service.example/api/user-relationships";
	private LocateApi api;

	@Before
	public void setUp() {
		TestServers.start();
		// AppPreferences is a singleton that outlives a test's application: start each test logged out
		AppPreferences.getInstance().preferences.edit().clear().commit();
		api = LocateApi.getInstance();
	}

	/** Logs in with the one-click token of the number, as the login screen does, and stores the user id. */
	private UserSession login(String phone) throws Exception {
		UserSession user = new UserSession();
		// The token is the number behind a "phone:" prefix; a bare number is refused as an invalid
		// token.
		user.loadFromJson(api.loginByHuawei("phone:" + phone));
		use(user);
		return user;
	}

	private static void use(UserSession user) {
		// Overwriting this key switches the acting user without logging in again.
		AppPreferences.getInstance().putString("KEY_STR_USERID", user.userId);
	}

	/**
	 * Returns the LocException the call throws and fails the test when none is thrown; runtime
	 * exceptions propagate.
	 */
	private static LocException thrown(Call call) {
		try {
			call.run();
		} catch (LocException e) {
			return e;
		}
		fail("no LocException");
		// Never reached, because fail throws; it only satisfies the compiler.
		return null;
	}

	/**
	 * A lambda target that may throw the checked LocException, which Runnable can't.
	 */
	private interface Call {
		void run() throws LocException;
	}

	@Test
	public void loginFindsTheNumbersAccountAndLoadAccountCachesAndReloadsIt() throws Exception {
		List<String> errs = new ArrayList<>();
		// Logged out, loadAccount returns null and records one error message instead of throwing.
		assertNull(api.loadAccount(errs));
		assertEquals(1, errs.size());

		UserSession first = login("13900000001");
		assertEquals("13900000001", first.phoneNumber);
		// A second login with the same number gives the same user id, so the account is found, not
		// made anew.
		assertEquals(first.userId, login("13900000001").userId);

		errs.clear();
		UserSession loaded = api.loadAccount(errs);
		assertEquals(0, errs.size());
		assertEquals("13900000001", loaded.phoneNumber);
		// A successful load sets the loaded flag and writes a .account file in the cache
		// directory.
		assertTrue(AppPreferences.getInstance().getBoolean("KEY_BOL_ACC_LOADED"));
		assertTrue(new File(MyApplication.getInstance().getCacheDir(), ".account").exists());
		// A new account has no VIP expiry, given as the empty string.
		assertEquals("", loaded.getVipExpireDate());

		// the nick name change as the profile dialog sends it; the server's copy is reloaded once the flag is cleared
		String body = new JSONObject().put("id", first.userId).put("nickName", "Mum").toString();
		api.sendRequest("https://backend.example/api/users", body, "utf-8", "PUT");
		// While the loaded flag is set, the cached copy is returned, so the new nick name doesn't
		// show yet.
		assertEquals("", api.loadAccount(errs).nickName);
		AppPreferences.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
		assertEquals("Mum", api.loadAccount(errs).nickName);
		assertEquals(0, errs.size());
	}

	@Test
	public void errorRepliesBecomeLocExceptionsWithTheServersReason() throws Exception {
		// Without the "phone:" prefix the token is rejected with the server's reason.
		assertEquals("invalid login token", thrown(() -> api.loginByHuawei("13900000002")).getMessage());
		// setUp cleared the preferences, so no user id is stored.
		assertEquals("not logged in", thrown(() -> api.getFriendList()).getMessage());
		login("13900000002");
		assertEquals("no user with this number", thrown(() -> api.addFriend("13900009999")).getMessage());
		// checkResult throws with the reply's reason field as its message.
		assertEquals("boom", thrown(() -> LocateApi.checkResult("{\"reason\":\"boom\"}")).getMessage());
		List<String> errs = new ArrayList<>();
		// loadFriendInfo reports into the list instead of throwing, and returns null.
		assertNull(api.loadFriendInfo(errs, "999999"));
		assertEquals(Collections.singletonList("no such user"), errs);
	}

	@Test
	public void relationshipsAreSeenFromBothSides() throws Exception {
		UserSession a = login("13900000011");
		UserSession b = login("13900000012");
		use(a);
		api.addFriend("13900000012");
		ContactInfo asked = api.getFollowingList().get(0);
		// Type 1 is a pending request; once the asked user answers AGREED, both sides see type 2.
		assertEquals(1, asked.relationshipType);
		assertEquals("13900000012", asked.getDisplayName());
		// A pending request is in neither user's friend list and isn't among the asker's
		// followers.
		assertEquals(0, api.getFriendList().size());
		assertEquals(0, api.getFollowerList().size());

		use(b);
		ContactInfo request = api.getFollowerList().get(0);
		assertEquals(a.userId, request.userId);
		assertEquals("13900000011", request.getDisplayName());
		// only the asked side answers, as the follow-me screen does
		String agree = new JSONObject().put("id", request.id).put("relationshipType", "AGREED").toString();
		use(a);
		assertEquals("only the asked user answers a request", thrown(() -> api.httpRequest(REL, agree, "utf-8", "PUT")).getMessage());
		use(b);
		api.httpRequest(REL, agree, "utf-8", "PUT");
		assertEquals(2, api.getFollowerList().get(0).relationshipType);

		// a memo name is the setter's own
		use(a);
		// Here the relationship id goes as a number, while the AGREED body sent it as the string
		// request.id; the server takes both.
		api.sendRequest(REL, new JSONObject().put("id", Long.parseLong(request.id)).put("memoName", "Bee").toString(), "utf-8", "PUT");
		TrackedContact friend = api.getFriendList().get(0);
		// Only the asker's friend list holds the agreed relationship; the memo "Bee" set by a
		// names b there, while b still sees a under a's number.
		assertEquals(Integer.parseInt(b.userId), friend.relatedUserId);
		assertEquals("Bee", friend.getDisplayName());
		assertEquals(2, api.getFollowingList().get(0).relationshipType);
		use(b);
		assertEquals("13900000011", api.getFollowerList().get(0).getDisplayName());
		// b agreed, yet b's friend list stays empty: it lists only relationships b asked for.
		assertEquals(0, api.getFriendList().size());

		// either side ends it
		api.deleteFriends(Collections.singletonList(request.id));
		// b deleted by the relationship id, and the relationship is gone for a as well.
		use(a);
		assertEquals(0, api.getFollowingList().size());
		assertEquals(0, api.loadFriends(new ArrayList<String>()).size());
	}

	@Test
	public void friendsCarryTheirLatestTraceAndHistoryIsAnsweredForARange() throws Exception {
		UserSession a = login("13900000021");
		UserSession b = login("13900000022");
		UserSession c = login("13900000023");
		// Two traces for b, two hours and one hour before now.
		long now = System.currentTimeMillis(), t1 = now - 7200000, t2 = now - 3600000;
		// The data set relates a (asker) and b as AGREED, so a may read b's traces but b may not
		// read a's, and c is related to nobody.
		TestServers.http().load("{\"relationships\":[{\"userId\":" + a.userId + ",\"relatedUserId\":" + b.userId
				+ ",\"relationshipType\":\"AGREED\"}],\"traces\":["
				+ "{\"userId\":" + b.userId + ",\"traceTime\":" + t1 + ",\"gis\":\"116.30 39.90\",\"locationDesc\":\"Home\"},"
				+ "{\"userId\":" + b.userId + ",\"traceTime\":" + t2 + ",\"gis\":\"116.40 39.95\",\"locationDesc\":\"School\","
				+ "\"battery\":0.5,\"todayMovingSteps\":1200,\"curSpeed\":1.5,\"networkDesc\":\"WIFI\"}]}");

		use(a);
		List<TrackedContact> friends = api.loadFriends(new ArrayList<String>());
		// The friend row carries the newer trace, t2, with its gis text read as longitude then
		// latitude.
		Trace latest = friends.get(0).trace;
		assertEquals(t2, latest.traceTime);
		assertEquals(116.40, latest.lon, 1e-9);
		assertEquals(39.95, latest.lat, 1e-9);
		assertEquals(1200, latest.todayMovingSteps);
		assertEquals("School", api.getCurrentLocation(b.userId).locationDesc);

		// The range from t1-1s to t2-1s holds only the t1 trace, and t1 to t2 holds both, so both
		// ends of the range are inclusive.
		List<Trace> history = api.getTraceHistory(b.userId, t1 - 1000, t2 - 1000);
		assertEquals(1, history.size());
		assertEquals("Home", history.get(0).locationDesc);
		assertEquals(2, api.getTraceHistory(b.userId, t1, t2).size());
		// the own track needs no relationship; a stranger's is refused, the one who agreed can't see the asker's
		assertEquals(0, api.getTraceHistory(a.userId, t1, now).size());
		assertEquals("this user doesn't share the location with you",
				thrown(() -> api.getTraceHistory(c.userId, t1, now)).getMessage());
		use(b);
		thrown(() -> api.getCurrentLocation(a.userId));
	}

	@Test
	public void uploadedFileDownloadsByItsUrlUntilDeleted() throws Exception {
		login("13900000031");
		// refreshUploadToken stores a non-empty security token, which the upload below follows.
		api.refreshUploadToken();
		assertTrue(AppPreferences.getInstance().getString("KEY_STR_SECURITY_TOKEN").length() > 0);
		File file = File.createTempFile("portrait", ".jpg");
		byte[] bytes = {1, 2, 3, 4, 5};
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		// The returned URL lies under the head folder of the resource host; localUrl maps it to
		// the in-process server for the direct requests below.
		String url = api.uploadFile(file, "head", true);
		assertTrue(url, url.startsWith("http://res.example/files/head/"));

		HttpURLConnection get = (HttpURLConnection) new URL(LocateApi.localUrl(url)).openConnection();
		assertEquals("image/jpeg", get.getContentType());
		try (InputStream in = get.getInputStream()) {
			byte[] read = new byte[16];
			// Exactly five bytes come back in a 16-byte buffer, so nothing was added to the file.
			assertEquals(5, in.read(read));
			assertArrayEquals(bytes, java.util.Arrays.copyOf(read, 5));
		}
		// Each request takes a new connection, because an HttpURLConnection sends only one
		// request.
		HttpURLConnection delete = (HttpURLConnection) new URL(LocateApi.localUrl(url)).openConnection();
		delete.setRequestMethod("DELETE");
		assertEquals(200, delete.getResponseCode());
		assertEquals(404, ((HttpURLConnection) new URL(LocateApi.localUrl(url)).openConnection()).getResponseCode());
	}

	@Test
	public void packagesAndVersionsComeFromTheDataAndOrdersStayUnpaid() throws Exception {
		// One sell package 501 (12 months, price 198), a pay-channel parameter, and a forced
		// client version 9.0 with code 900001.
		TestServers.http().load("{\"sellPackages\":[{\"id\":501,\"months\":12,\"price\":198}],"
				+ "\"sysParams\":{\"ADR_PAY_CHANNEL\":\"alipay\"},"
				+ "\"clientVersions\":[{\"versionCode\":900001,\"versionName\":\"9.0\",\"coerce\":true}]}");
		login("13900000041");
		assertEquals("alipay", api.loadSysParams(new ArrayList<String>()).get("ADR_PAY_CHANNEL"));
		Tally pkg = null;
		// Packages come back as Tally objects: timestamp holds the package id, total the months
		// and count the price.
		for (Tally t : api.getSellPackages()) {
			if (t.timestamp == 501) pkg = t;
		}
		assertEquals(12, (int) pkg.total);
		assertEquals(198, (int) pkg.count);

		List<String> errs = new ArrayList<>();
		String userId = api.loadAccount(errs).userId;
		// The Alipay order is a query string carrying the price as total_amount; the WeChat order
		// is JSON with a 64-character sign.
		assertTrue(api.payOrder("ALIPAY", pkg.timestamp, userId).contains("total_amount=198"));
		JSONObject wx = new JSONObject(api.payOrder("WX", pkg.timestamp, userId));
		assertEquals(64, wx.getString("sign").length());
		// Making orders doesn't pay them, so a fresh load from the server still has no VIP expiry.
		AppPreferences.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
		assertEquals("", api.loadAccount(errs).getVipExpireDate());

		// the update check as BaseService sends it
		JSONObject update = new JSONObject(api.httpRequest("https://api.service.example/api/client-versions/checkUpdate",
				"{\"versionName\":\"1.0\",\"versionCode\":1}", "utf-8", "")).getJSONObject("update");
		// Code 1 is below 900001, so version 9.0 is offered, flagged as forced because of coerce.
		assertEquals("9.0", update.getString("clientVersion"));
		assertTrue(update.getBoolean("clientCoerce"));
		// A versionCode above the newest one gets an empty object with no update key.
		assertEquals("{}", api.httpRequest("https://api.service.example/api/client-versions/checkUpdate",
				"{\"versionName\":\"9.9\",\"versionCode\":990000000}", "utf-8", ""));
	}
}
