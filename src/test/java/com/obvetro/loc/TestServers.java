package com.obvetro.loc;

import java.io.IOException;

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

	public static synchronized void start() {
		if (http == null) {
			try {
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
}
