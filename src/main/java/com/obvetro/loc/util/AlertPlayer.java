/*
 * Plays the device's default ringtone when the ringer mode is normal, and runs a repeating
 * vibration when the KEY_BOL_SHAKE preference is set, until stop() is called. The vibrator, audio
 * manager and ringtone are fetched on first use and kept, so stop() acts on the same objects that
 * alert() started.
 */
package com.obvetro.loc.util;

import android.app.Service;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.obvetro.loc.ui.MyApplication;

public final class AlertPlayer {

	private AudioManager audioManager;
	private Ringtone ringtone;
	protected Vibrator vibrator;

	public final void alert() {
		try {
			if (AppPreferences.getInstance().getBoolean("KEY_BOL_SHAKE")) {
				if (vibrator == null) {
					vibrator = (Vibrator) MyApplication.getInstance().getSystemService(Service.VIBRATOR_SERVICE);
				}
				// The pattern alternates a 1000 ms pause with 1000 ms of vibration; repeat index 0
				// loops it until cancel().
				long[] pattern = { 1000, 1000 };
				vibrator.vibrate(pattern, 0); // 0表示从头循环振动
			}
			if (isRingerNormal()) {
				if (ringtone == null) {
					Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);// 获取系统默认铃声
					ringtone = RingtoneManager.getRingtone(MyApplication.getInstance(), ringUri);
					if (ringtone == null) return;
				}
				// The isPlaying check keeps repeated alert() calls from restarting the ringtone.
				if (!ringtone.isPlaying()) {
					ringtone.play();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.logErrorWithThrowable(AppLogger.location2, "", e);
		}
	}

	public final void stop() {
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (ringtone != null) {
			ringtone.stop();
		}
	}

	public final boolean isRingerNormal() {
		if (audioManager == null) {
			audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Service.AUDIO_SERVICE);
		}
		int ringerMode = audioManager.getRingerMode();
		AppLogger.logError(AppLogger.location, "ringerMode:" + ringerMode);
		// Only RINGER_MODE_NORMAL counts, so silent or vibrate mode suppresses the ringtone but
		// not the vibration.
		return ringerMode == AudioManager.RINGER_MODE_NORMAL;
	}
}
