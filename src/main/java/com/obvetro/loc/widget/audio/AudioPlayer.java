/*
 * Plays one audio file at a time through a single static MediaPlayer, created on first use and
 * reset before each new path. The last path given to play is kept, so isPlaying can tell whether
 * that file is the one now sounding.
 */
package com.obvetro.loc.widget.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class AudioPlayer {

    public static MediaPlayer player;
    private static String currentPath;

    public static void play(final String path, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (player == null) {
            player = new MediaPlayer();
            // On a playback error the player is reset. Returning false lets MediaPlayer go on to
            // call the completion listener.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    player.reset();
                    return false;
                }
            });
        } else {
            player.reset();
        }
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(onCompletionListener);
            currentPath = path;
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {

        }

    }

    public static boolean isPlaying(String path) {
        return player != null && player.isPlaying() && path.equals(currentPath);
    }
}
