/*
 * Drives the profile screen's share menu under Robolectric and checks what each platform does. The
 * four platforms whose apps the test device lacks must raise a failure warning, while SMS, mail
 * and clipboard must carry the share text followed by LINK. The share helper opens the popup and
 * taps one entry. The test calls it once per platform on the same WoActivity, so each warning
 * dialog it raises is dismissed before the next round.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.jobs.ProfileSteps.click;
import static com.obvetro.loc.jobs.ProfileSteps.next;
import static com.obvetro.loc.jobs.ProfileSteps.str;
import static com.obvetro.loc.jobs.ProfileSteps.toast;
import static com.obvetro.loc.jobs.ProfileSteps.waitFor;
import static com.obvetro.loc.jobs.ProfileSteps.warning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.PopupWindow;

import com.obvetro.loc.R;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.WoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Sharing the app: WoActivity's share entry, SharePopup's platforms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, qualifiers = "h1600dp")
public class ShareJobsTest {
	/**
	 * Every channel must append this after the share text and one space; the SMS, mail and
	 * clipboard assertions all compare against it exactly.
	 */
	private static final String LINK = "http://a.app.qq.com/o/simple.jsp?pkgname=com.obvetro.loc&ckey=CK1484755775982";

	/** Opens the share popup from the profile's menu and taps the platform. */
	private static void share(WoActivity wo, int platform) throws Exception {
		// Taps the menu row whose text is the share entry's string, inside the profile's
		// RecyclerView.
		click(wo.findViewById(R.id.rcv), str(R.string.wo_menu_share));
		// Read from the application's shadow as the most recent popup, so each call gets the popup
		// it just opened and not one from an earlier round.
		final PopupWindow popup = shadowOf(MyApplication.getInstance()).getLatestPopupWindow();
		// Clicking before the popup shows and has a view with the platform's label would find no
		// target, so this waits for both.
		waitFor(() -> popup.isShowing() && ProfileSteps.find(popup.getContentView(), str(platform)) != null);
		click(popup.getContentView(), str(platform));
	}

	/**
	 * Walks from the map's own-profile button to WoActivity, then shares to every platform in turn
	 * on that one screen.
	 */
	@Test
	public void shareToAppsThatAreMissingBySmsMailAndClipboard() throws Exception {
		// Clears ProfileSteps state and prepares storage before any activity is built.
		ProfileSteps.reset();
		ProfileSteps.storage();
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		map.findViewById(R.id.tv_self).performClick();
		// WoActivity is built from the intent the map started, so it gets whatever extras the map
		// put in.
		WoActivity wo = Robolectric.buildActivity(WoActivity.class, next(map, WoActivity.class)).setup().get();

		// Each pair is a platform label and the warning expected when its app is missing; two
		// platforms share each warning.
		int[][] missing = {{R.string.share_wechat, R.string.warning_wx_app_not_installed}, {R.string.share_wechat_moment, R.string.warning_wx_app_not_installed},
				{R.string.share_qq, R.string.warning_qq_not_installed}, {R.string.share_qq_zone, R.string.warning_qq_not_installed}};
		for (int[] app : missing) {
			share(wo, app[0]);
			// The failure template is formatted with the pair's warning, so a wrong message for
			// any of the four platforms fails here.
			assertEquals(str(R.string.share_failure, str(app[1])), warning());
			// Dismissed so the next round's warning is not confused with this one.
			ProfileSteps.dialog().dismiss();
		}
		String text = str(R.string.share_content) + " " + LINK;

		share(wo, R.string.share_short_message);
		// SMS uses ACTION_SENDTO to an empty smsto: address, with the text in the sms_body extra.
		Intent sms = shadowOf(wo).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:"), sms.getData());
		assertEquals(text, sms.getStringExtra("sms_body"));

		share(wo, R.string.share_email);
		// The started intent wraps the real send intent in EXTRA_INTENT, so the assertions read
		// the inner one.
		Intent mail = shadowOf(wo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(str(R.string.share_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the presence of an attachment is checked, not its content.
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

		share(wo, R.string.share_copy);
		ClipboardManager clipboard = (ClipboardManager) wo.getSystemService(Context.CLIPBOARD_SERVICE);
		// Unlike SMS and mail, the clipboard gets the title, a space, then the same text.
		assertEquals(str(R.string.share_title) + " " + text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(str(R.string.customtoast_already_copied_to_clipboard), toast());
	}
}
