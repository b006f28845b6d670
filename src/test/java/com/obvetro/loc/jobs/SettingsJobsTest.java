/*
 * Walks the settings screens through the intents each row starts. It covers the profile's help and
 * settings rows; SetActivity's fake-call, About and agreement rows; and the agreement and help
 * pages loaded for each locale. It also covers About's contact copying and update check, and the
 * fake call's caller name, ringer and vibration. Each screen is built from the intent the previous
 * one started, so extras carry through as in the app. Results are read from preferences, the
 * clipboard, AudioManager and started intents. The h1600dp qualifier gives a tall screen, so the
 * lists lay out the rows found by text or index.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.jobs.ProfileSteps.click;
import static com.obvetro.loc.jobs.ProfileSteps.dialog;
import static com.obvetro.loc.jobs.ProfileSteps.next;
import static com.obvetro.loc.jobs.ProfileSteps.str;
import static com.obvetro.loc.jobs.ProfileSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.service.BaseService;
import com.obvetro.loc.ui.AboutActivity;
import com.obvetro.loc.ui.AgreementActivity;
import com.obvetro.loc.ui.BellShakeActivity;
import com.obvetro.loc.ui.FakeSetActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.SetActivity;
import com.obvetro.loc.ui.WoActivity;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.PackageUtils;
import com.obvetro.loc.widget.VToggleButton;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings (SetActivity), agreements and help (AgreementActivity), About, the fake call's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, qualifiers = "h1600dp")
public class SettingsJobsTest {

	@Before
	public void setUp() {
		ProfileSteps.reset();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen a row of the list shows with that text opens. */
	private static Intent row(Activity from, int text, Class<?> screen) {
		// Clicks the row showing that text and checks that the next started screen is of the given
		// class.
		click(from.findViewById(R.id.rcv), str(text));
		return next(from, screen);
	}

	private static String page(Intent agreement) {
		// Each call builds a new AgreementActivity from the same intent, so the locale set just
		// before decides the URL its WebView loads.
		return shadowOf((WebView) open(AgreementActivity.class, agreement).findViewById(R.id.wv_help)).getLastLoadedUrl();
	}

	@Test
	public void settingsOpenFakeCallAgreementsHelpAndAboutPagesOfTheLanguage() {
		MapActivity map = open(MapActivity.class, null);
		map.findViewById(R.id.tv_self).performClick();
		WoActivity wo = open(WoActivity.class, next(map, WoActivity.class));
		Intent help = row(wo, R.string.wo_menu_help, AgreementActivity.class);
		SetActivity set = open(SetActivity.class, row(wo, R.string.wo_menu_set, SetActivity.class));
		row(set, R.string.set_fake_incoming, FakeSetActivity.class);
		row(set, R.string.set_about, AboutActivity.class);
		// The privacy row opens a menu dialog, and both of its choices start AgreementActivity
		// with different intents.
		click(set.findViewById(R.id.rcv), str(R.string.set_privacy_agreemtn));
		click(dialog(), R.string.botMenu_agreement);
		Intent eula = next(set, AgreementActivity.class);
		click(set.findViewById(R.id.rcv), str(R.string.set_privacy_agreemtn));
		click(dialog(), R.string.botMenu_privacy);
		Intent privacy = next(set, AgreementActivity.class);

		// The default locale is saved and restored in finally, so later tests keep it even when an
		// assertion fails.
		Locale locale = Locale.getDefault();
		try {
			String docs = "https://www.app-docs.example/locate/";
			Locale.setDefault(Locale.US);
			assertEquals(docs + "EULA.html", page(eula));
			assertEquals(docs + "privacy.html", page(privacy));
			assertEquals(docs + "help/en/index.html", page(help));
			Locale.setDefault(Locale.CHINA);
			assertEquals(docs + "EULA_zhcn.html", page(eula));
			assertEquals(docs + "help/cn/index.html", page(help));
			Locale.setDefault(Locale.TAIWAN);
			assertEquals(docs + "EULA_zhhant.html", page(eula));
			assertEquals(docs + "privacy_zhhant.html", page(privacy));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aboutShowsTheVersionCopiesServiceContactsAndChecksForUpdates() throws Exception {
		// The contacts come as one sysParams string of qq, wechat and email parts joined by
		// slashes. About splits it into the menu's entries.
		TestServers.http().load("{\"sysParams\": {\"ADR_USER_SERVICE_QQ\": \"qq:13150001/wechat:loc1315/email:help1315@loc.example\"}}");
		AboutActivity about = open(AboutActivity.class, null);
		assertEquals(str(R.string.about_current_version, PackageUtils.getVersionName()),
				((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);

		about.findViewById(R.id.llcv_contact).performClick();
		click(dialog(), R.string.middlemenu_wechat);
		// Choosing WeChat copies only the wechat part, loc1315.
		assertEquals("loc1315", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(str(R.string.customtoast_copied_user_service_wechat), toast());

		about.findViewById(R.id.llcv_contact).performClick();
		click(dialog(), R.string.middlemenu_email);
		assertEquals("help1315@loc.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(str(R.string.customtoast_copied_user_service_email), toast());
		// Email also starts a chooser that wraps a send intent with the address in EXTRA_EMAIL.
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList("help1315@loc.example"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		shadowOf(about).clearStartedServices(); // the automatic check of onResume
		about.findViewById(R.id.llcv).performClick();
		// The click starts BaseService with loadType [4]. The clear above makes this the click's
		// own start, not the one from onResume.
		Intent check = shadowOf(about).getNextStartedService();
		assertEquals(BaseService.class.getName(), check.getComponent().getClassName());
		assertEquals(Arrays.asList(4), check.getSerializableExtra("loadType"));
	}

	@Test
	public void fakeCallSettingsStoreTheCallersNameRingerAndVibration() {
		FakeSetActivity fake = open(FakeSetActivity.class, null);
		RecyclerView rows = fake.findViewById(R.id.rcv);
		// The first row edits the caller name in an input dialog. OK stores it under
		// KEY_STR_INCOME_NAME and refreshes the row's subtitle.
		rows.getChildAt(0).performClick();
		((EditText) dialog().findViewById(R.id.et_input)).setText("Uncle 1315");
		((Button) dialog().findViewById(R.id.btn_ok)).performClick();
		assertEquals("Uncle 1315", AppPreferences.getInstance().getString("KEY_STR_INCOME_NAME"));
		assertEquals("Uncle 1315", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_subTitle)).getText().toString());

		rows.getChildAt(1).performClick();
		BellShakeActivity bell = open(BellShakeActivity.class, next(fake, BellShakeActivity.class));
		RecyclerView toggles = bell.findViewById(R.id.rcv);
		AudioManager audio = (AudioManager) bell.getSystemService(Context.AUDIO_SERVICE);
		VToggleButton ringer = toggles.getChildAt(0).findViewById(R.id.vtb);
		VToggleButton shake = toggles.getChildAt(1).findViewById(R.id.vtb);
		// With preferences freshly cleared, both ringer and vibration start switched on.
		assertTrue(ringer.checked);
		assertTrue(shake.checked);
		ringer.performClick();
		shake.performClick();
		// Switching the ringer off sets the device's ringer mode to silent, and switching shake
		// off writes false to KEY_BOL_SHAKE.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertFalse(AppPreferences.getInstance().getBoolean("KEY_BOL_SHAKE"));
		assertFalse(ringer.checked);
		assertFalse(shake.checked);
		ringer.performClick();
		// Switching the ringer back on restores RINGER_MODE_NORMAL.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertTrue(ringer.checked);
	}
}
