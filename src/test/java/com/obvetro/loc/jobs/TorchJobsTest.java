/*
 * Drives the map's anti-wolf dialog and checks its torch and blink buttons against the
 * CameraManager shadow, moving the main looper clock by hand to step the blinking. setUp starts
 * the test servers and clears preferences; after runs the tasks due within a time span. The single
 * test covers a missing camera, steady on and off, blinking every 300 ms, the steady torch taking
 * over from blinking, and closing while blinking, then destroys the activity.
 */
package com.obvetro.loc.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppPreferences;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

/** The torch, from the map's "anti-wolf" button through the camera service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class TorchJobsTest {
	@Before
	public void setUp() {
		TestServers.start();
		AppPreferences.getInstance().preferences.edit().clear().commit();
	}

	private static void after(long ms) {
		// idleFor runs every task due within the span, so after(0) runs only what is due now and
		// after(300) one blink step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void theTorchTurnsOnAndOffAndBlinksUntilStoppedOrClosed() {
		// CAMERA is granted before the map is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class).setup();
		MapActivity map = screen.get();
		map.findViewById(R.id.tv_antiWolf).performClick();
		// Runs posted work so the dialog is showing before it is looked up.
		after(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView torch = dialog.findViewById(R.id.tv_torch);
		TextView flash = dialog.findViewById(R.id.tv_flash);
		CameraManager cameras = (CameraManager) map.getSystemService(Context.CAMERA_SERVICE);

		// a device without camera "0": the light can't be set, the button stays as it was
		torch.performClick();
		assertEquals(map.getString(R.string.torch_open_torch), torch.getText().toString());

		// Adds camera 0 with default characteristics; the torch can be set on it from now on.
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		torch.performClick();
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertEquals(map.getString(R.string.torch_close_torch), torch.getText().toString());
		torch.performClick();
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals(map.getString(R.string.torch_open_torch), torch.getText().toString());

		// blinking: on and off every 300 ms until stopped
		flash.performClick();
		// The first blink step is posted, so the looper must run once before the light is on.
		after(0);
		assertEquals(map.getString(R.string.torch_close_flash), flash.getText().toString());
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		// Each 300 ms step flips the light: on at 0, off at 300, on again at 600.
		after(300);
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		after(300);
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		flash.performClick();
		// Stopping puts the light out at once, without any looper time.
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		// 900 ms is three blink periods; the light staying off shows no step is still scheduled.
		after(900);
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals(map.getString(R.string.torch_open_flash), flash.getText().toString());

		// the steady torch opened while it blinks stops the blinking and stays on
		flash.performClick();
		after(0);
		torch.performClick();
		// Three periods pass with the light steadily on, so the blinking was cancelled and the
		// flash button shows its open label again.
		after(900);
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertEquals(map.getString(R.string.torch_open_flash), flash.getText().toString());
		torch.performClick();
		assertFalse(shadowOf(cameras).getTorchMode("0"));

		// closing the dialog while it blinks puts the light out for good
		flash.performClick();
		after(0);
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		dialog.findViewById(R.id.iv_close).performClick();
		assertFalse(dialog.isShowing());
		// Off right after closing and still off three periods later, so no blink step survives the
		// dialog.
		after(0);
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		after(900);
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		// Takes the activity through its end states so nothing it started outlives the test.
		screen.pause().stop().destroy();
	}
}
