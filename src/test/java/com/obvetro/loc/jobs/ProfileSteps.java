/*
 * Static helpers shared by the job tests, all driving Robolectric's main looper and shadows. reset
 * and storage prepare the servers, preferences and external storage. waitFor, dialog, toast and
 * warning read the app's asynchronous UI. find, click and next walk view trees and started
 * intents, while image and status make test pictures and probe stored files. Most helpers idle the
 * main looper first, so posted work has run before they read. Tests call reset in setUp, and
 * storage before any step that needs files on external storage.
 */
package com.obvetro.loc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.LocateApi;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps the job tests share: servers, waiting, finding and clicking views, toasts. */
final class ProfileSteps {
	private ProfileSteps() {
	}

	/** Servers up, prefs cleared (AppPreferences outlives a test's application). */
	static void reset() {
		TestServers.start();
		// commit is synchronous, so the cleared preferences are written before the test body runs.
		AppPreferences.getInstance().preferences.edit().clear().commit();
	}

	/**
	 * A device's storage: mounted, the app's files under its root (where FileProvider's external-path
	 * looks). FileProvider keeps the roots it found in a static cache: cleared, as each test has new folders.
	 */
	static void storage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String files = MyApplication.getInstance().getExternalFilesDir(null).getPath();
		// The storage root is the files path cut before /Android/data/; for example,
		// /x/Android/data/pkg/files gives /x.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(files.substring(0, files.indexOf("/Android/data/"))));
		// sCache is a private static field of FileProvider, reached by reflection.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	static String str(int id, Object... args) {
		// Formats the resource with args through the application, so assertions compare against
		// the app's own text.
		return MyApplication.getInstance().getString(id, args);
	}

	/** Runs the main looper (and its frames) until the condition holds; fails after 5 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The 5 s limit is wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Each pass advances the looper clock 20 ms, so posted and delayed work runs. The 10
			// ms sleep gives background threads real time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked only after idling, so even the first check sees work posted
			// before the call.
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(10);
		}
	}

	/** The text of the app's latest (custom) toast, or null. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Reads tv_message from the toast's custom view, so the app's toasts must carry that
		// layout.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.tv_message)).getText().toString();
	}

	/** The latest dialog, after what the main looper had queued. */
	static Dialog dialog() {
		// Idling first lets a dialog that is posted but not yet shown count as the latest.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The message of the latest dialog if it is a WarningDialog, else null. */
	static String warning() {
		TextView message = dialog().findViewById(R.id.tv_message);
		return message == null ? null : message.getText().toString();
	}

	static View find(View root, String text) {
		// Depth-first search in child order: the first TextView whose whole text equals text wins,
		// and null is returned when none matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** Clicks the view showing the text, or the nearest parent that takes clicks. */
	static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	static void click(Dialog d, int textId) {
		// Searches the dialog's whole window through its decor view.
		click(d.getWindow().getDecorView(), str(textId));
	}

	/** The next screen a started, checked to be of that class. */
	static Intent next(Activity a, Class<?> screen) {
		// Each call takes one intent from the activity's shadow queue, so consecutive calls see
		// consecutive starts.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	static File image(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a blank w-by-h bitmap as PNG. PNG is lossless, so the quality value 100 has
			// no effect.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The HTTP status of a stored file's URL at the replacement server. */
	static int status(String url) throws Exception {
		// LocateApi.localUrl turns the stored URL into one the test can reach. The code is, for
		// example, 200 while the file is kept and 404 once it is removed.
		HttpURLConnection c = (HttpURLConnection) new URL(LocateApi.localUrl(url)).openConnection();
		return c.getResponseCode();
	}
}
