/*
 * Single shared recorder that captures microphone audio to a new AMR narrowband file per take.
 * Each file is named by the current time in milliseconds, in an external "voice" folder. start
 * publishes the file path and, once recording runs, calls the registered OnRecordStartListener on
 * the caller's thread. getVolume reads the input level; stopRecording or cancel ends the take, and
 * cancel also deletes its file.
 */
package com.obvetro.loc.widget.audio;

import android.media.MediaRecorder;

import com.obvetro.loc.util.FileUtil;

import java.io.File;

public class VoiceRecorder {

    private static VoiceRecorder instance;
    private MediaRecorder recorder;
    private boolean recording;
    public String filePath;
    public OnRecordStartListener listener;

    private VoiceRecorder() {
    }

    public static VoiceRecorder getInstance() {
        if (instance == null) {
            synchronized (VoiceRecorder.class) {
                if (instance == null) {
                    instance = new VoiceRecorder();
                }
            }
        }
        return instance;
    }

    public void start() {
        try {
            // Cleared first, so getVolume reports the minimum of 1 if this take fails before
            // starting.
            recording = false;
            File file = new File(FileUtil.getExternalFilesSubDir("voice"), String.valueOf(System.currentTimeMillis()) + ".amr");
            // Set before preparing, so filePath names the new file even if setup throws.
            filePath = file.getAbsolutePath();
            recorder = new MediaRecorder();
            recorder.setOutputFile(file.getAbsolutePath());
            // 声音的来源：麦克风
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置音频的输出格式为AMR_NB
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            //设置音频的编码为AMR_NB
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            //准备，开始
            recorder.prepare();
            recorder.start();
            recording = true;
            // Called only after start succeeded; the views post their start message from here.
            if (listener != null) {
                listener.onStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getVolume() {
        int db = 1;
        if (recording) {

            try {
                // Maps the peak amplitude since the last call (0 to 32767) to 1..7 in integer
                // math. For example, 16384 gives 1 + 114688 / 32768 = 1 + 3 = 4, and 32767 gives
                // 7.
                db = 1 + 7 * recorder.getMaxAmplitude() / 32768;
            } catch (Exception e) {
                e.printStackTrace();
                return db;
            }
        }
        return db;
    }

    public interface OnRecordStartListener {
        void onStart();
    }

    /**
     * A RuntimeException (such as stopping before any audio arrived) leaves recorder non-null.
     */
    public void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.reset();
                recorder = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }
    }

    public void cancel() {
        stopRecording();
        // Deleting the file and nulling filePath leave no path for a caller to report as a
        // finished take.
        if (filePath != null) {
            new File(filePath).delete();
            filePath = null;
        }

    }
}
