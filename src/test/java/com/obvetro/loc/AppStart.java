/*
 * main sets the system properties before JUnitCore runs Run in this JVM, so they are in place when
 * Robolectric creates the app, and exits with the test's outcome. Run.start alternates next and
 * tryNow until no new screen appears within next's wait, then feeds a battery level and a location
 * and prints. The static helpers share the services map, so a service is created once and receives
 * every later start while its application is current; stop clears it.
 */
package com.obvetro.loc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.WelcomeActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.ImServer;
import server.LocateServer;

/**
 * The start: {@link #main} starts the replacement servers (HTTP with a data file, default
 * stubs/server/example-data.json, and IM, on free ports), points the app at them (locate.api, locate.im, and
 * locate.phone = an example account's number) and runs the app under Robolectric, its host ({@link Run}): the
 * runner creates MyApplication, starts the manifest's launcher, answers the consent dialog with "agree", follows
 * the screens the app starts ("try now" on the welcome's last page) and prints the screen it lands on.
 *
 * <p>The host plays the device and the user: it taps "allow" on every permission request, creates the services
 * the app starts, has location on, and can play the app's sounds. StartTest drives the start with the same steps.
 */
public final class AppStart {
	/** The phone number the one-click login signs in with: Mum's, of the example data. */
	static final String PHONE = "13800000001";

	/**
	 * Static helpers only; never instantiated.
	 */
	private AppStart() {
	}

	public static void main(String[] args) throws Exception {
		// An optional first argument replaces the data file path.
		File data = new File(args.length > 0 ? args[0] : "stubs/server/example-data.json");
		// Port 0 asks for a free port; the actual addresses are read back below.
		LocateServer http = LocateServer.start(0, data);
		ImServer im = ImServer.start(0);
		System.setProperty("locate.api", http.getBaseUrl());
		System.setProperty("locate.im", "127.0.0.1:" + im.getPort());
		System.setProperty("locate.phone", PHONE);
		// Tells Robolectric to instrument the Android jars itself rather than use its
		// pre-instrumented ones.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.out.println("Servers: " + http.getBaseUrl() + " (data " + data + "), IM 127.0.0.1:" + im.getPort() + "; locate.phone " + PHONE);
		// Runs in this JVM, so the test sees the properties set above.
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit status is 0 only when the test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The app's run under Robolectric: from the launcher to the screen it lands on, printed. */
	@RunWith(RobolectricTestRunner.class)
	@Config(application = MyApplication.class)
	public static class Run {
		@Test
		public void start() throws Exception {
			Activity screen = launch();
			// Each new screen goes back into next; the loop ends when a screen starts nothing
			// within the wait, leaving screen as the one the app rests on.
			for (Activity next = next(screen); next != null; next = next(screen)) {
				// tryNow returns the welcome itself, whose click then starts the screen the next
				// call picks up.
				screen = next instanceof WelcomeActivity ? tryNow(next) : next;
			}
			// the device reports its battery and its first position fix (Tiananmen, Beijing)
			screen.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(39.9087);
			fix.setLongitude(116.3975);
			fix.setAccuracy(10);
			fix.setTime(System.currentTimeMillis());
			// Time and elapsed-realtime set to now make the location complete and current.
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			// Runs the main looper so listeners receive the battery and location before the screen
			// is described.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.print(describe(screen));
		}
	}

	/**
	 * Keyed by service class name and shared by all runs in the JVM.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/**
	 * Starts the app as the device's launcher does: the package manager's launch intent, its activity built;
	 * a consent dialog is answered with "agree". The launcher.
	 */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device: location on, and the app's sounds (R.raw.tick) can be played
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Gives every media source an empty MediaInfo, so ShadowMediaPlayer accepts any sound
		// instead of rejecting an unknown source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// The intent a home launcher uses, naming the manifest's launcher activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = build(launch);
		// The latest dialog created during setup; only a showing one is answered.
		Dialog consent = ShadowDialog.getLatestDialog();
		if (consent != null && consent.isShowing()) {
			consent.findViewById(R.id.btn_ok).performClick();
		}
		return launcher;
	}

	/**
	 * Lets the screen work (its threads, its timers, the user allowing what it asks, the services it starts)
	 * until it starts another screen, which is built and returned; null when none comes within 5 s.
	 */
	public static Activity next(Activity screen) throws Exception {
		// 250 rounds, each advancing the main looper by 100 ms and sleeping 20 ms: about 25 s of
		// app time and 5 s of real time for background threads.
		for (int i = 0; i < 250; i++) {
			// Started services run first, before the screen's started intents are checked.
			startServices();
			Intent next = shadowOf(screen).getNextStartedActivity();
			// A permission request is answered and the loop goes on; any other started intent ends
			// it.
			if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				allowPermissions(screen, next);
			} else if (next != null) {
				return build(next);
			}
			// Advances the paused main looper's clock, running due timers and posted messages.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return null;
	}

	/** Swipes the welcome to its last page and taps "try now" there. */
	public static Activity tryNow(Activity welcome) {
		ViewPager pages = welcome.findViewById(R.id.vp_welcome);
		// Jumps to the last page directly; idle lets the pager lay it out.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		String tryNow = welcome.getString(R.string.welcome_try_now);
		// Every page's views are children of the pager, so only a shown tv_next with the try-now
		// text qualifies.
		for (TextView text : texts(pages)) {
			if (text.getId() == R.id.tv_next && text.isShown() && tryNow.contentEquals(text.getText())) {
				text.performClick();
				return welcome;
			}
		}
		// No matching button means the welcome's layout or text is not what this host expects.
		throw new IllegalStateException("no \"" + tryNow + "\" on the welcome's last page");
	}

	/** The screen: its activity and the texts shown on it and on its open dialogs. */
	public static String describe(Activity screen) {
		StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getName() + "\n");
		for (TextView text : texts(screen.getWindow().getDecorView())) {
			// Newlines flattened so each text is one output line.
			out.append("  ").append(text.getText().toString().replace("\n", " ")).append('\n');
		}
		// Every dialog shown so far; closed ones are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				out.append("Dialog:\n");
				for (TextView text : texts(dialog.getWindow().getDecorView())) {
					out.append("  ").append(text.getText().toString().replace("\n", " ")).append('\n');
				}
			}
		}
		return out.toString();
	}

	/** Destroys the services the runs created. */
	public static void stop() {
		// Each service is destroyed once; clearing the map makes the next run create fresh ones.
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
	}

	private static Activity build(Intent intent) throws Exception {
		// Only explicit intents name a class this host can build.
		if (intent.getComponent() == null) {
			throw new IllegalStateException("the app started a screen of another app: " + intent);
		}
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the screen through its full start lifecycle with the intent.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The user taps "allow" on the system's permission request, when it is this screen's (not a left one's). */
	private static void allowPermissions(Activity screen, Intent ask) {
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// A request left by an earlier screen has different permissions, so mismatches stay
		// unanswered.
		if (request == null || !Arrays.equals(request.requestedPermissions, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))) {
			return;
		}
		// Grants the permissions to the app as well, so later permission checks pass.
		shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		// the system's answer comes back as the request's activity result, which ends the request on the screen
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	/** The system creates the services the app starts (once each) and hands them every start. */
	private static void startServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Drains every start queued since the last call.
		for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
			String name = start.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			// A controller from an earlier Application belongs to a torn-down app, so a new
			// service is built.
			if (service == null || service.get().getApplication() != app) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
				services.put(name, service);
			}
			// Flags 0 and start id 1 for every start.
			service.withIntent(start).startCommand(0, 1);
		}
	}

	private static List<TextView> texts(View view) {
		List<TextView> out = new ArrayList<>();
		// Only shown, non-empty TextViews, buttons included; hidden groups are still entered, but
		// isShown rules out their children.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			out.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
