/*
 * Drives the app's start twice within one Robolectric application. A fresh install goes from the
 * launcher through WelcomeActivity to MapActivity, and a second launch goes straight to the map.
 * setUp and tearDown both wipe the shared preferences and reset the one-click login flag, so a
 * welcome finished by one test cannot turn another test's first start into a later one.
 */
package com.obvetro.loc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.WelcomeActivity;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.OneClickLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start, driven as AppStart's runner drives it: first start through the welcome, later starts to the map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class StartTest {
	@Before
	public void setUp() {
		TestServers.start();
		// AppPreferences outlives a test's application: start as a fresh install
		AppPreferences.getInstance().preferences.edit().clear().commit();
		// The static flag also outlives the application, so a login begun by an earlier test would
		// change how this start runs.
		OneClickLogin.loginStarted = false;
	}

	@After
	public void tearDown() {
		// AppStart's screens are stopped before the preferences are wiped for the next test.
		AppStart.stop();
		AppPreferences.getInstance().preferences.edit().clear().commit();
		OneClickLogin.loginStarted = false;
	}

	@Test
	public void firstStartGoesThroughTheWelcomeToTheMapLaterStartsStraightToTheMap() throws Exception {
		Activity launcher = AppStart.launch();
		Activity welcome = AppStart.next(launcher);
		assertEquals(WelcomeActivity.class, welcome.getClass());
		// the launcher's permission request was answered as the system answers: its next request goes to the system
		launcher.requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launcher).getNextStartedActivity().getAction());
		// Leaving the welcome through tryNow must lead to the map.
		assertEquals(MapActivity.class, AppStart.next(AppStart.tryNow(welcome)).getClass());

		// The preferences now record the finished welcome, so a new launch skips it.
		assertEquals(MapActivity.class, AppStart.next(AppStart.launch()).getClass());
	}
}
