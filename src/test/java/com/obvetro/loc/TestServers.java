/*
 * Starts, once per JVM and on first call, an HTTP server and an IM server, and on every call
 * points the app's two system properties at them. account and login create or find accounts
 * through the app's own LocateApi login call. account only resolves the user id. login also writes
 * the preferences and the cached account file that mark the app as logged in.
 */
package com.obvetro.loc;

import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.LocateApi;
import java.io.IOException;
import org.json.JSONObject;

import server.ImServer;
import server.LocateServer;

/**
 * The replacement servers for tests: one LocateServer and one ImServer per JVM on free ports, started by the
 * first {@link #start()}, which also points {@code locate.api} and {@code locate.im} at them.
 *
 * <p>Accounts: log in over HTTP ({@code LocateApi.loginByHuawei("phone:<number>")} creates or finds the account
 * of that number; the reply's "id" is the user id to store as KEY_STR_USERID). Relationships, traces, sell
 * packages, system parameters and client versions: {@code http().load("{...}")} with the data file's format
 * (see LocateServer's javadoc), using the ids of accounts made so. The servers are shared by every test of the
 * JVM: use phone numbers of your own.
 */
public final class TestServers {
	private static LocateServer http;
	private static ImServer im;

	private TestServers() {
	}

	/**
	 * Synchronized so that concurrent first calls start only one pair of servers. The properties
	 * are set again on every call, so a test that changed them gets them back.
	 */
	public static synchronized void start() {
		if (http == null) {
			try {
				// Port 0 asks for a free port, and getBaseUrl and getPort then report the one that
				// was taken.
				http = LocateServer.start(0, null);
				im = ImServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("locate.api", http.getBaseUrl());
		System.setProperty("locate.im", "127.0.0.1:" + im.getPort());
	}

	public static LocateServer http() {
		return http;
	}

	public static ImServer im() {
		return im;
	}

	/** The user id of that phone number's account, made on first use; the app's login stays as it is. */
	public static String account(String phone) throws Exception {
		start();
		// get and String.valueOf accept the id whether the reply holds it as a number or as a
		// string.
		return String.valueOf(new JSONObject(LocateApi.getInstance().loginByHuawei("phone:" + phone)).get("id"));
	}

	/**
	 * Logs the app in as the account of that phone number (created on first use), storing it as
	 * LoginActivity.loginWithAccount does; returns the user id.
	 */
	public static String login(String phone) throws Exception {
		start();
		String json = LocateApi.getInstance().loginByHuawei("phone:" + phone);
		String userId = String.valueOf(new JSONObject(json).get("id"));
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.putString("KEY_STR_USERID", userId);
		// The whole login reply is cached as the account file. The flags then say the account is
		// loaded and the friends still need loading.
		FileUtil.writeStringToCacheFile(json, ".account");
		prefs.putBoolean("KEY_BOL_ACC_LOADED", true);
		prefs.putBoolean("KEY_BOL_FRIEND_LOADED", false);
		prefs.putBoolean("KEY_BOL_LOGINED", true);
		return userId;
	}
}
