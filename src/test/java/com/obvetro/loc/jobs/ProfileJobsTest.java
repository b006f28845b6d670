/*
 * Exercises the profile screen reached from the map's me button. It covers the logged-out name row
 * that leads to login, renaming through a dialog, the location-permission row, and the avatar's
 * whole life cycle. The avatar flow chains an album pick or camera shot, a 1:1 CropActivity,
 * upload, replacement, preview and deletion. It builds each activity from the intent the previous
 * one started and feeds results back with receiveResult. Server state is read back through
 * LocateApi.loadFriendInfo, and stored files are checked by their HTTP status.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.jobs.ProfileSteps.click;
import static com.obvetro.loc.jobs.ProfileSteps.dialog;
import static com.obvetro.loc.jobs.ProfileSteps.image;
import static com.obvetro.loc.jobs.ProfileSteps.next;
import static com.obvetro.loc.jobs.ProfileSteps.status;
import static com.obvetro.loc.jobs.ProfileSteps.str;
import static com.obvetro.loc.jobs.ProfileSteps.toast;
import static com.obvetro.loc.jobs.ProfileSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.ui.CropActivity;
import com.obvetro.loc.ui.LoginActivity;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.PicPreviewActivity;
import com.obvetro.loc.ui.WoActivity;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.LocateApi;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Profile (WoActivity): login prompt, nickname, avatar, location-permission entry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ProfileJobsTest {
	@Before
	public void setUp() {
		ProfileSteps.reset();
	}

	/** WoActivity as the map's "me" button opens it. */
	private static WoActivity openProfile() {
		// The map's me button starts the profile, and WoActivity is built from that started intent
		// so it gets the app's own extras.
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		map.findViewById(R.id.tv_self).performClick();
		return Robolectric.buildActivity(WoActivity.class, next(map, WoActivity.class)).setup().get();
	}

	private static String header(WoActivity wo, int id) {
		return ((TextView) wo.findViewById(id)).getText().toString();
	}

	@Test
	public void loginPromptNicknameAndLocationSettings() throws Exception {
		WoActivity wo = openProfile();
		// While logged out, the name row prompts to log in and opens LoginActivity.
		assertEquals(str(R.string.wo_to_login), header(wo, R.id.tv_name));
		wo.findViewById(R.id.tv_name).performClick();
		next(wo, LoginActivity.class);

		String userId = TestServers.login("13150000001");
		// A new WoActivity is built after login, since the one above was set up while logged out.
		wo = openProfile();
		assertEquals("13150000001", header(wo, R.id.tv_number));
		// With no nickname set, the name row shows the wo_name text.
		assertEquals(str(R.string.wo_name), header(wo, R.id.tv_name));

		wo.findViewById(R.id.tv_name).performClick();
		Dialog nick = dialog();
		((EditText) nick.findViewById(R.id.et_input)).setText("Grandpa15");
		nick.findViewById(R.id.tv_confirm).performClick();
		// The success toast marks the rename as done, and the nickname is then read back from the
		// server.
		waitFor(() -> str(R.string.customtoast_modify_suc).equals(toast()));
		assertFalse(nick.isShowing());
		assertEquals("Grandpa15", LocateApi.getInstance().loadFriendInfo(new ArrayList<String>(), userId).nickName);
		final WoActivity shown = wo;
		// The header may refresh after the toast, so it is polled instead of read once.
		waitFor(() -> "Grandpa15".equals(header(shown, R.id.tv_name)));

		// The row is found by its text in the menu list, then clicked on its clickable parent.
		click(wo.findViewById(R.id.rcv), str(R.string.wo_menu_loc_auth_set));
		Intent settings = shadowOf(wo).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals(Uri.parse("package:com.obvetro.loc"), settings.getData());
	}

	private static String headUrl(String userId) {
		// An empty list goes in as the first argument. The test waits on this URL becoming
		// non-empty after an upload and empty again after the delete.
		return LocateApi.getInstance().loadFriendInfo(new ArrayList<String>(), userId).headImgUrl;
	}

	/** Crops what the intent names in CropActivity and hands the result back to the profile. */
	private static void crop(WoActivity wo, Intent cropIntent) {
		// Both aspect ratio extras must be 1 before cropping; 0 would mean an extra is missing.
		assertEquals(1, cropIntent.getIntExtra("aspectRatioX", 0));
		assertEquals(1, cropIntent.getIntExtra("aspectRatioY", 0));
		Activity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
		crop.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// The crop's result reaches WoActivity as the answer to the crop request, and the upload
		// the test then waits for follows from it.
		shadowOf(wo).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
	}

	@Test
	public void avatarFromAlbumAndCameraIsCroppedUploadedReplacedShownAndDeleted() throws Exception {
		// Storage is prepared first, because the camera shot is written under the external files
		// folder that FileProvider must resolve.
		ProfileSteps.storage();
		// Both permissions are granted up front, so neither the album nor the camera stops at a
		// permission prompt.
		shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		final String id = TestServers.login("13150000002");
		WoActivity wo = openProfile();

		// album: picked, cropped 1:1, uploaded
		wo.findViewById(R.id.rl_head).performClick();
		// With no avatar yet, the menu offers no delete entry.
		assertNull(ProfileSteps.find(dialog().getWindow().getDecorView(), str(R.string.botMenu_delete)));
		click(dialog(), R.string.botMenu_album);
		IntentForResult pick = shadowOf(wo).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picture is 300x200, not square, so the crop step is what makes it 1:1.
		File picked = image(new File(MyApplication.getInstance().getFilesDir(), "album.png"), 300, 200);
		// The album result carries a file URI, and the profile turns it into the path extra of the
		// crop request.
		shadowOf(wo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent cropIntent = next(wo, CropActivity.class);
		assertEquals(picked.getAbsolutePath(), cropIntent.getStringExtra("path"));
		crop(wo, cropIntent);
		waitFor(() -> !headUrl(id).isEmpty());
		String first = headUrl(id);
		// first is the assertion message, so a failure shows the URL received.
		assertTrue(first, first.startsWith("http://res.example/files/head/"));
		assertEquals(200, status(first));

		// camera: shot into the .portrait file, cropped, uploaded; the old picture is deleted
		wo.findViewById(R.id.rl_head).performClick();
		click(dialog(), R.string.botMenu_take_photo);
		IntentForResult shot = shadowOf(wo).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// Nothing really shoots here, so the test writes a 200x200 image to the .portrait file in
		// the .portrait external subfolder, where the profile reads the shot.
		image(new File(FileUtil.getExternalFilesSubDir(".portrait"), ".portrait"), 200, 200);
		// The camera result has no data intent, so the profile uses the file it asked the camera
		// to fill.
		shadowOf(wo).receiveResult(shot.intent, Activity.RESULT_OK, null);
		crop(wo, next(wo, CropActivity.class));
		waitFor(() -> !headUrl(id).equals(first));
		String second = headUrl(id);
		assertEquals(200, status(second));
		// Replacing the avatar removes the old file from the server: first now answers 404 while
		// second answers 200.
		assertEquals(404, status(first));

		// see big: the uploaded picture, kept under its URL's hash
		wo.findViewById(R.id.rl_head).performClick();
		click(dialog(), R.string.botMenu_see_big);
		Intent big = next(wo, PicPreviewActivity.class);
		Activity preview = Robolectric.buildActivity(PicPreviewActivity.class, big).setup().get();
		// The preview stays open, showing that it accepted the intent it was given.
		assertFalse(preview.isFinishing());

		// delete: no picture any more, on the account or the server
		wo.findViewById(R.id.rl_head).performClick();
		click(dialog(), R.string.botMenu_delete);
		// Deleting clears the account's URL and removes the stored file, which then answers 404.
		waitFor(() -> headUrl(id).isEmpty());
		assertEquals(404, status(second));
	}
}
