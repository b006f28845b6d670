/*
 * Drives the app's update check through Robolectric activities and the BaseService jobs they
 * start, against a LocateServer that each test starts for itself and points the app at through the
 * locate.api system property. Each step opens a screen, runs the queued service intents with
 * runStartedServices, then polls the main looper with waitFor until a toast, dialog, notification
 * or started activity shows the outcome. Preferences are cleared before and after each test, so
 * the once-per-launch flag and any remembered "later" choice never carry over. tearDown closes the
 * screen, stops this test's server and calls TestServers.start again.
 */
package com.obvetro.loc.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.service.BaseService;
import com.obvetro.loc.ui.AboutActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.LocateServer;

/**
 * The update check and the APK download (at launch, and About's manual check). Client versions stay on a
 * server a test has for itself (the shared one's versions are seen by every test of the JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class UpdateJobsTest {
	private Application app;
	private LocateServer server;
	/**
	 * The one activity now open; open and close keep at most one alive, so each screen's lifecycle
	 * ends before the next begins.
	 */
	private ActivityController<?> screen;

	@Before
	public void setUp() throws Exception {
		// The shared servers are started first; the property set below then sends API requests to
		// this test's own server.
		TestServers.start();
		AppPreferences.getInstance().preferences.edit().clear().commit();
		app = RuntimeEnvironment.getApplication();
		// The base URL is read back from the started server, so this code never needs to know the
		// port.
		server = LocateServer.start(0, null);
		System.setProperty("locate.api", server.getBaseUrl());
	}

	@After
	public void tearDown() {
		// The activity's lifecycle is ended while the server it was using is still running.
		close();
		server.stop();
		TestServers.start();
		AppPreferences.getInstance().preferences.edit().clear().commit();
	}

	/**
	 * Polls the condition, idling the main looper and then sleeping 20 ms between tries so results
	 * posted from other threads can land. It gives up with an assertion after 250 tries, at least
	 * five seconds of sleep.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out waiting for " + what, i < 250);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void close() {
		if (screen != null) {
			screen.pause().stop().destroy();
			screen = null;
		}
	}

	/**
	 * Closes any previous screen first; setup runs the activity through create, start and resume
	 * before the typed instance is returned.
	 */
	private <T extends Activity> T open(Class<T> type) {
		close();
		screen = Robolectric.buildActivity(type).setup();
		return type.cast(screen.get());
	}

	/** Runs each BaseService the screens started since the last call; returns how many. */
	private int runStartedServices() {
		int n = 0;
		// Drains every started-service intent in order. Intents for other services are consumed
		// without being counted, so a later call never sees them.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(BaseService.class.getName())) {
				// A fresh service is built for each intent, and that intent is delivered through
				// onStartCommand.
				Robolectric.buildService(BaseService.class, i).create().startCommand(0, 1);
				n++;
			}
		}
		return n;
	}

	/** The warning dialog showing, if any. */
	private static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog counts only while it is showing and only if it has the warning
		// layout's OK button; anything else yields null, so waitFor keeps polling.
		return d != null && d.isShowing() && d.findViewById(R.id.btn_ok) != null ? d : null;
	}

	private static String text(Dialog d, int id) {
		// Assumes the id names a TextView inside the dialog; if it is missing, findViewById
		// returns null and the cast call throws.
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void aManualCheckSaysAlreadyNewestOrWhyItFailed() throws Exception {
		AboutActivity about = open(AboutActivity.class);
		// Drains whatever the screen started on creation, so the count after the click covers only
		// the click.
		runStartedServices();
		about.findViewById(R.id.llcv).performClick();
		// Each click of the check row queues exactly one BaseService job.
		assertEquals(1, runStartedServices());
		waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
		// Nothing has been loaded into this server, so the answer is the already-newest toast.
		assertEquals(about.getString(R.string.customtoast_already_the_newest),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message)).getText().toString());

		// With the server stopped, the same click must end in the warning dialog with a non-empty
		// reason instead of a toast.
		server.stop();
		about.findViewById(R.id.llcv).performClick();
		assertEquals(1, runStartedServices());
		waitFor("the failure dialog", () -> shownDialog() != null && text(shownDialog(), R.id.tv_message).length() > 0);
	}

	@Test
	public void theLaunchCheckOffersANewerVersionRemembersLaterAndInstallsAForcedOne() throws Exception {
		// A 50,000-byte file of seeded random bytes serves as the APK, so the downloaded copy can
		// be compared with it byte for byte.
		File apk = File.createTempFile("loc", ".apk");
		apk.deleteOnExit();
		byte[] bytes = new byte[50_000];
		new Random(12).nextBytes(bytes);
		Files.write(apk.toPath(), bytes);
		// versions above the installed one
		int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// The offered code is the installed versionCode plus one, so it is newer whatever build
		// runs. The apk field is the temp file's absolute path.
		server.load("{\"clientVersions\":[{\"versionCode\":" + (installed + 1) + ",\"versionName\":\"98.1\",\"notes\":\"Faster maps\",\"remind\":true,\"apk\":\""
				+ apk.getAbsolutePath() + "\"}]}");

		MapActivity map = open(MapActivity.class);
		// Opening the map queues exactly one job: the launch check.
		assertEquals(1, runStartedServices());
		waitFor("the update dialog", () -> shownDialog() != null);
		Dialog offer = shownDialog();
		// The title is the version name with the hint string appended.
		assertEquals("98.1" + map.getString(R.string.warning_update_hint), text(offer, R.id.tv_title));
		assertEquals("Faster maps", text(offer, R.id.tv_message));
		assertEquals(map.getString(R.string.warning_update_next), text(offer, R.id.btn_cancel));
		offer.findViewById(R.id.btn_cancel).performClick();
		// Idling lets the dismissal run before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offer.isShowing());

		// once per launch: the map opened again checks nothing
		open(MapActivity.class);
		assertEquals(0, runStartedServices());
		// the next launch (LauncherActivity clears the flag) checks again, and "later" is remembered for 98.1
		AppPreferences.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", false);
		open(MapActivity.class);
		assertEquals(1, runStartedServices());
		// The flag turns true once the check has run. The sleep and idle after it give any dialog
		// time to appear, so a null dialog means 98.1 was skipped and not merely still pending.
		waitFor("the check", () -> AppPreferences.getInstance().getBoolean("KEY_UPDATE_BOL_HASCHECKED"));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shownDialog());

		// a forced 98.2: no "later", and "update now" downloads it and asks to install it
		server.load("{\"clientVersions\":[{\"versionCode\":" + (installed + 2) + ",\"versionName\":\"98.2\",\"coerce\":true,\"apk\":\"" + apk.getAbsolutePath() + "\"}]}");
		// Clearing the flag again stands for a fresh launch, as before.
		AppPreferences.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", false);
		map = open(MapActivity.class);
		assertEquals(1, runStartedServices());
		waitFor("the forced update dialog", () -> shownDialog() != null);
		Dialog forced = shownDialog();
		assertEquals("98.2" + map.getString(R.string.warning_update_hint), text(forced, R.id.tv_title));
		// A forced version hides the whole cancel row and makes the dialog non-cancelable, so Back
		// cannot dismiss it either.
		assertEquals(View.GONE, forced.findViewById(R.id.rl_cancel).getVisibility());
		assertFalse(shadowOf(forced).isCancelable());

		// a device's storage (the app's files under its root), and the downloaded archive is this app, signed as the installed one
		ProfileSteps.storage();
		String pkg = app.getPackageName();
		Signature signer = new Signature("0a0b0c0d");
		// Writes through Robolectric's mutable package info, so the installed app has a signature
		// for the archive's to be compared with.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures = new Signature[] {signer};
		File saved = new File(FileUtil.getExternalFilesSubDir("app"), "Loc98.2.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = pkg;
		archive.applicationInfo = new ApplicationInfo();
		archive.applicationInfo.packageName = pkg;
		archive.signatures = new Signature[] {signer};
		// Registered for the exact path the download is expected to write, so inspecting that
		// archive returns this package info.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), archive);

		// "Update now" queues one download job, and a notification with id 0x10000 exists once
		// that job has started.
		forced.findViewById(R.id.btn_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, runStartedServices());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(0x10000));
		// A one-element array lets the lambda keep the intent it found.
		Intent[] install = new Intent[1];
		// (the map screens also asked for the location permissions)
		waitFor("the installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()));
		// The installer intent is a VIEW of the package-archive type on a content URI from the
		// app's file provider, with read permission granted.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals(pkg + ".fileProvider", install[0].getData().getAuthority());
		assertTrue(install[0].getData().toString().endsWith("/Loc98.2.apk"));
		assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The saved file must equal the served bytes exactly.
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		Notification done = shadowOf(notifications).getNotification(0x10000);
		// When the download is done, the notification's progress equals the file length (50,000)
		// and its text is the click hint.
		assertEquals(bytes.length, done.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(map.getString(R.string.notimana_update_clickhint), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Deleted here, since deleteOnExit covers only the temp source file.
		saved.delete();

		// a later notice to the same screen gets a dialog of its own: 98.3's title, and "later" again
		server.load("{\"clientVersions\":[{\"versionCode\":" + (installed + 3) + ",\"versionName\":\"98.3\",\"remind\":true,\"apk\":\"" + apk.getAbsolutePath() + "\"}]}");
		AppPreferences.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", false);
		// Starts the job on the already open map instead of reopening it, so a second offer has to
		// reach the same activity.
		map.startService(new Intent(map, BaseService.class).putIntegerArrayListExtra("loadType", new ArrayList<>(Arrays.asList(3))));
		assertEquals(1, runStartedServices());
		// Waits for a title starting with 98.3 specifically, so the earlier forced dialog cannot
		// satisfy the condition.
		waitFor("the 98.3 offer", () -> shownDialog() != null && text(shownDialog(), R.id.tv_title).startsWith("98.3"));
		// 98.3 is not forced, so the cancel row is visible again.
		assertEquals(View.VISIBLE, shownDialog().findViewById(R.id.rl_cancel).getVisibility());
	}
}
