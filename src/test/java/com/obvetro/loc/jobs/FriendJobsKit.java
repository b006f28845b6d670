/*
 * Shared helpers for the Robolectric job tests: one reset for setUp, plus polling, view-finding
 * and tapping steps that let the real app code and the test servers make progress. Most helpers
 * wait by alternating 20 ms of main-looper time with 20 ms of real sleep, so the app's threads and
 * the servers can answer while frames and posted callbacks run. The finders walk the view tree by
 * visible text; dialog, rows, row and tap build on them, and tap then climbs to the nearest
 * ancestor with a click listener. Because AppPreferences is a process-wide singleton, reset and as
 * change what every later call sees.
 */
package com.obvetro.loc.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.util.AppPreferences;

import android.support.v7.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps the friend, location-share and tab job tests share. */
final class FriendJobsKit {
	/**
	 * Holds only static steps; never instantiated.
	 */
	private FriendJobsKit() {
	}

	/**
	 * The servers up, the app logged out (AppPreferences outlives a test's application), frames at the display's
	 * pace as on a device (WarningDialog lays itself out again on every layout pass).
	 */
	static void reset() {
		TestServers.start();
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// commit writes synchronously, so the cleared state holds before the test's first read.
		AppPreferences.getInstance().preferences.edit().clear().commit();
	}

	/** What call answers for another user (the server knows the caller by the stored user id). */
	static <T> T as(String userId, Callable<T> call) throws Exception {
		AppPreferences prefs = AppPreferences.getInstance();
		// The current id is saved first and restored in finally, even when call throws, so later
		// requests go out as the logged-in user again.
		String me = prefs.getString("KEY_STR_USERID");
		prefs.putString("KEY_STR_USERID", userId);
		try {
			return call.call();
		} finally {
			prefs.putString("KEY_STR_USERID", me);
		}
	}

	/** Runs the main looper until done (real time passes for the servers and the app's threads), at most 5 s. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// The check comes before each round, so a condition already true costs only the final
		// idle; the 250th failed check ends the test after 5 s of sleeps and 5 s of looper time.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out waiting for " + what, i < 250);
			idle();
			Thread.sleep(20);
		}
		// One more idle after success lets work queued by whatever made done true, such as a
		// layout pass, run before the caller looks.
		idle();
	}

	/** The main looper's work of the next 20 ms, frames included. */
	static void idle() {
		// With frames paused at 16 ms each, one call runs one or two frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The next activity the screen started (within 5 s) that is of that class (others it started are passed over). */
	static Intent next(Activity from, Class<?> screen) {
		// Unlike waitFor, the bound is wall-clock time and there is no sleep, so it keeps idling
		// the looper until 5 s pass.
		long end = System.currentTimeMillis() + 5000;
		do {
			// Draining the queue drops every intent that does not match, for good, and skips
			// intents with no component.
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					return i;
				}
			}
			idle();
		} while (System.currentTimeMillis() < end);
		throw new AssertionError(screen.getSimpleName() + " was not started");
	}

	/** The texts under the view, joined by "|". */
	static String texts(View v) {
		// A TextView ends the walk even when hidden; only groups are checked for visibility, so a
		// hidden layout's texts are left out, but a hidden TextView inside a visible layout is
		// not.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** The showing dialog with that text. */
	static Dialog dialog(String text) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		waitFor("a dialog saying " + text, () -> {
			// Scans every shown dialog each round and keeps the last match, so when two match, the
			// later one in getShownDialogs' order wins.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// The decor view covers the title and buttons as well as the content.
				if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The showing dialog with a view of that id. */
	static Dialog dialogWith(int id) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		waitFor("a dialog with " + id, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.findViewById(id) != null) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The texts of each row the list shows, once it shows n rows. */
	static List<String> rows(RecyclerView list, int n) throws InterruptedException {
		// Exactly n children: with more rows it keeps waiting. The child count is the laid-out
		// rows, not the adapter size.
		waitFor(n + " rows", () -> list.getChildCount() == n);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	/** The row of the list showing that text. */
	static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Uses contains, so text inside a longer text matches; the first such row is taken.
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text);
	}

	/** The view under root showing that text. */
	static View withText(View root, String text) {
		// Whole-text equality, depth first, first match wins; null when nothing matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The text of the latest toast (ToastUtil shows it in its own view). */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Reads tv_message from the toast's own view; a toast built without that view would throw.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.tv_message)).getText().toString();
	}

	/** A tap on the view with that text, taken by the nearest view that listens for taps. */
	static void tap(View root, String text) throws InterruptedException {
		// Waits until the text is on screen, then looks it up again because the lambda keeps no
		// result.
		waitFor(text, () -> withText(root, text) != null);
		View v = withText(root, text);
		// Climbs parents until one has a click listener; the view root's parent is not a View, so
		// the climb ends with null.
		while (v != null && !v.hasOnClickListeners()) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		assertNotNull("nothing to tap for " + text, v);
		v.performClick();
		idle();
	}

	static void click(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull(v);
		// performClick returns false when the view has no click listener, so a dead button fails
		// here.
		assertTrue(v.performClick());
		idle();
	}
}
