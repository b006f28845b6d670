/*
 * Drives LauncherActivity through three starts under Robolectric to check the first-run consent
 * dialog and the startup work that follows agreement. Each start builds a new activity, while
 * AppPreferences and the message database carry over, so the test depends on state from one start
 * reaching the next. Refusing must leave the consent flag unset, agreeing must set it, and the
 * third start must see it and ask nothing. The helpers count rows through fresh database
 * connections, follow a link span into AgreementActivity to read its title, and step the main
 * looper until the launcher starts its next screen.
 */
package com.obvetro.loc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.ui.AgreementActivity;
import com.obvetro.loc.ui.LauncherActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.WelcomeActivity;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.OneClickLogin;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** First start: the consent dialog with its links and "not now", then the startup work. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class FirstStartJobsTest {
	/**
	 * Robolectric's application for this test; every MessageDatabase here opens against it, so the
	 * rows written before the first start are the ones the startup work later finds.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestServers.start();
		// AppPreferences outlives a test's application: start as a fresh install
		AppPreferences.getInstance().preferences.edit().clear().commit();
		// A static flag survives between tests in the same process, so it is cleared on both sides
		// of each test.
		OneClickLogin.loginStarted = false;
		// frames at the display's pace, as on a device: WarningDialog re-lays itself out on every layout pass
		ShadowChoreographer.setPaused(true);
		// With the choreographer paused, frames advance only when the looper is idled for time, so
		// each 100 ms idle in nextScreen runs about six frames (100 / 16).
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
	}

	@After
	public void tearDown() {
		OneClickLogin.loginStarted = false;
	}

	@Test
	public void consentIsAskedUntilAgreedThenStartupSeedsCountriesOnceAndFailsPendingMessages() throws Exception {
		// an earlier run left one message sending (state 2) and one sent (3)
		MessageDatabase db = new MessageDatabase(app).open();
		// The insert ids are kept so the state queries later look up exactly these two rows.
		long sending = message(db, "2");
		long sent = message(db, "3");
		db.close();

		LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// getLatestDialog gives the last dialog Robolectric saw shown, which at this point is the
		// one raised during setup().
		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		TextView text = consent.findViewById(R.id.tv_message);
		// Both phrases must sit in the same tv_message text, each under one link; the titles show
		// which agreement page each link opens.
		assertEquals(app.getString(R.string.agree_title_privacy), openLink(first, text, app.getString(R.string.warning_privacy_msg1)));
		assertEquals(app.getString(R.string.agree_title_agree), openLink(first, text, app.getString(R.string.warning_privacy_msg2)));

		// "not now" closes the app without consent
		consent.findViewById(R.id.btn_cancel).performClick();
		// Only finishing is checked; the controller never moves the activity past setup.
		assertTrue(first.isFinishing());
		// The flag stays unset after refusing, so the next start has to ask again.
		assertFalse(AppPreferences.getInstance().getBoolean("KEY_BOL_SHOW_PRIVACY"));

		// the next start asks again; "agree" stores the consent and starts up
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Dialog again = ShadowDialog.getLatestDialog();
		// A new dialog object shows the second start raised its own dialog rather than finding the
		// first one still open.
		assertNotSame(consent, again);
		assertTrue(again.isShowing());
		again.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppPreferences.getInstance().getBoolean("KEY_BOL_SHOW_PRIVACY"));
		// nextScreen also gives the startup thread real time, so the database checks after it see
		// its work.
		assertEquals(WelcomeActivity.class.getName(), nextScreen(second).getComponent().getClassName());
		int countries = count("select count(*) from countrycode");
		// The count is the failure message; more than 200 rows means a full table was seeded, not
		// a handful.
		assertTrue(String.valueOf(countries), countries > 200);
		assertEquals(1, count("select count(*) from countrycode where country='China' and areacode='86' and timezone='Asia/Shanghai'"));
		// count() returns the first column of the first row, so a state query yields the state
		// itself: the row left sending (2) is now 4, while the sent one (3) is untouched.
		assertEquals(4, count("select state from messages where id=" + sending));
		assertEquals(3, count("select state from messages where id=" + sent));

		// a later start asks nothing and seeds no second time
		LauncherActivity third = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The latest dialog is still the agreed one, now closed, so the third start raised none.
		assertSame(again, ShadowDialog.getLatestDialog());
		assertFalse(again.isShowing());
		nextScreen(third);
		// The same total as after the second start: seeding ran once, not on every start.
		assertEquals(countries, count("select count(*) from countrycode"));
	}

	/**
	 * Writes a row straight into messages, with the state as a string; the returned row id, or -1
	 * if the insert fails, names the row later.
	 */
	private static long message(MessageDatabase db, String state) {
		ContentValues row = new ContentValues();
		row.put("friendId", "13110000901");
		row.put("body", "hello");
		row.put("state", state);
		row.put("time", System.currentTimeMillis());
		return db.db.insert("messages", null, row);
	}

	/**
	 * Opens a new connection for each query so it reads what the app has committed; -1 when the
	 * query yields no row.
	 */
	private int count(String sql) {
		MessageDatabase db = new MessageDatabase(app).open();
		try (Cursor c = db.db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			db.close();
		}
	}

	/** Taps the link over that phrase of the dialog's text; the title of the AgreementActivity it opens. */
	private static String openLink(Activity launcher, TextView text, String phrase) {
		// The cast requires styled text; a plain String message would throw ClassCastException.
		Spanned spanned = (Spanned) text.getText();
		int start = spanned.toString().indexOf(phrase);
		ClickableSpan[] links = spanned.getSpans(start, start + phrase.length(), ClickableSpan.class);
		// Exactly one link must cover the phrase; the phrase is the failure message.
		assertEquals(phrase, 1, links.length);
		// Calling onClick directly skips touch handling; the launch it causes is read back from
		// the launcher's shadow.
		links[0].onClick(text);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AgreementActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the launch, so the intent is replayed into a real
		// AgreementActivity to read what it shows.
		Activity agreement = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
		return ((TextView) agreement.findViewById(R.id.tv_title)).getText().toString();
	}

	/** Lets the startup thread run and the launch screen's time pass (at most 5 s of real time). */
	private static Intent nextScreen(Activity launcher) throws InterruptedException {
		// 250 rounds of 100 ms looper time and 20 ms sleep: 25 s of virtual time for the launch
		// screen's delays, and about 5 s of wall time for the startup thread.
		for (int i = 0; i < 250; i++) {
			Intent next = shadowOf(launcher).getNextStartedActivity();
			if (next != null) {
				// The launcher must finish itself when it moves on.
				assertTrue(launcher.isFinishing());
				return next;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Real sleep lets the startup thread, which idling the looper does not run, make
			// progress.
			Thread.sleep(20);
		}
		throw new AssertionError("the launcher went nowhere");
	}
}
