/*
 * Hold-to-talk button. A long press starts the shared VoiceRecorder, whose start callback posts
 * WHAT_PREPARED; the handler then opens the RecordDialog and launches a timer thread. The timer
 * adds 0.1 s every 100 ms and posts volume, countdown and finish messages back to the handler.
 * Finger moves switch between the recording state and the release-to-cancel state. Lifting the
 * finger rejects a take under 0.6 s, reports a kept take through OnRecordFinishListener, or
 * deletes a cancelled one. reset returns the flags and the button's look to normal.
 */
package com.obvetro.loc.widget.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.obvetro.loc.R;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ButtonAudioRecorder extends Button {

    /**
     * Holds one of the STATE_* values below; changeState keeps the background and text in step
     * with it.
     */
    private int state = STATE_NORMAL;
    private OnRecordFinishListener finishCallback;
    private VoiceRecorder voiceRecorder;
    /**
     * Seconds recorded so far. The timer thread advances it in 0.1 steps, the UI side reads it,
     * and reset puts it back to 0.
     */
    private float recordTime;
    /**
     * Limits in seconds. At maxDuration the take finishes by itself; from minDuration on, the
     * dialog shows the seconds left.
     */
    private int maxDuration = 60;
    private int minDuration = 10;
    private static final int STATE_NORMAL = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_RELEASECANCEL = 3;
    private static final int STATE_COUNTDOWN = 4;
    /**
     * True only between a long click and reset. An ACTION_UP without it is treated as a plain
     * click.
     */
    private boolean longPressed;
    private boolean recording = false;
    private RecordDialog recordDialog;
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs until reset clears recording; each pass is one 100 ms tick.
            while (recording) {
                try {
                    Thread.sleep(100);
                    recordTime += 0.1f;
                    if(recordTime >= minDuration){
                        // Rounds to one decimal with US symbols, so the dot separator always
                        // parses back. The rounded value minus its truncated integer is 0 at whole
                        // seconds: for example, 12.02 gives 12.0 − 12 = 0. This refreshes the
                        // countdown about once per second rather than on every tick.
                        DecimalFormat df=new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
                        float num=Float.parseFloat(df.format(recordTime));
                        int i= (int) recordTime;
                        float result=num-i;
                        // hasMessages keeps a second countdown message from being queued while one
                        // is still pending.
                        if(result==0&&!handler.hasMessages(WHAT_COUNTDOWN)){
                            handler.sendEmptyMessage(WHAT_COUNTDOWN);
                        }
                    }
                    // Once maxDuration is reached, each tick posts WHAT_FINISH (276) instead of a
                    // volume update. The finish handling calls reset, which clears recording and
                    // ends this loop.
                    if (recordTime >= maxDuration) {
                        handler.sendEmptyMessage(276);
                    } else {
                        handler.sendEmptyMessage(WHAT_VOLUME_CHANGED);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    private static final int WHAT_PREPARED = 272;
    private static final int WHAT_VOLUME_CHANGED = 273;
    private static final int WHAT_PREPARE_FAIL = 274;
    private static final int WHAT_COUNTDOWN = 275;
    private static final int WHAT_FINISH = 276;
    /**
     * Created on the thread that builds the view, so the timer thread's messages run there, where
     * the dialog and button are changed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PREPARE_FAIL:
                    recordDialog.dismiss();
                    break;
                // Sent from VoiceRecorder.start through the start listener. recording becomes true
                // only here, after the recorder has really begun.
                case WHAT_PREPARED:
                    recordDialog.showDialog();
                    recording = true;
                    new Thread(timerRunnable).start();
                    break;
                case WHAT_VOLUME_CHANGED:
                    recordDialog.showVolume(voiceRecorder.getVolume());
                    break;
                // Automatic finish at maxDuration. It follows the same too-short and save rules as
                // lifting the finger but does not look at the cancel state, then calls reset.
                case WHAT_FINISH:
                    if (longPressed) {
                        // Shows the hint and drops the file, then closes the dialog one second
                        // later through WHAT_PREPARE_FAIL.
                        if (!recording||recordTime < 0.6f) {// 时间太短
                            recordDialog.showTooShort();
                            voiceRecorder.cancel();
                            handler.sendEmptyMessageDelayed(WHAT_PREPARE_FAIL, 1000);
                        } else {
                            recordDialog.dismiss();
                            voiceRecorder.stopRecording();
                            if (finishCallback != null) {
                                finishCallback.onFinish(recordTime, voiceRecorder.filePath);
                            }
                        }
                    }
                    reset();
                    break;
                case WHAT_COUNTDOWN:
                        // While the finger is outside the button, the cancel hint stays instead of
                        // the countdown.
                        if (state != STATE_RELEASECANCEL) {
                            changeState(STATE_COUNTDOWN);
                        }
                        break;
            }
            super.handleMessage(msg);
        }
    };

    public ButtonAudioRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        recordDialog = new RecordDialog(context);
        voiceRecorder = VoiceRecorder.getInstance();
        // VoiceRecorder is one shared instance, so this replaces any listener another view set
        // (RecordButton does the same). The view built last receives the start events.
        voiceRecorder.listener=new VoiceRecorder.OnRecordStartListener() {
            @Override
            public void onStart() {
                    handler.sendEmptyMessage(WHAT_PREPARED);
            }
        };

        setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                longPressed = true;
                // Recording starts here rather than on ACTION_DOWN, so a quick tap never starts
                // the recorder.
                voiceRecorder.start();
                return false;
            }
        });
    }

    public ButtonAudioRecorder(Context context) {
        this(context, null);
    }

    public void setFinishRecorderCallBack(OnRecordFinishListener listener) {
        finishCallback = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (!longPressed) {// Just a click.
                    reset();
                    return super.onTouchEvent(event);
                } else if (!recording||recordTime < 0.6f){// time too short
                    recordDialog.showTooShort();
                    voiceRecorder.cancel();
                    handler.sendEmptyMessageDelayed(WHAT_PREPARE_FAIL, 1000);
                } else if(state==STATE_RECORDING||state==STATE_COUNTDOWN){
                    recordDialog.dismiss();
                    voiceRecorder.stopRecording();
                    if (finishCallback != null) {
                        finishCallback.onFinish(recordTime, voiceRecorder.filePath);
                    }
                } else if(state==STATE_RELEASECANCEL){
                    recordDialog.dismiss();
                    voiceRecorder.cancel();
                }
                // Each long-press release ends in reset, which also stops the timer thread by
                // clearing recording.
                reset();
                break;
            case MotionEvent.ACTION_DOWN:
                changeState(STATE_RECORDING);
                break;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    // Outside means left or right of the button, or more than 50 px above or below
                    // it.
                    boolean outTouch = (x < 0 || x > getWidth() || y < -50 || y > getHeight() + 50);
                    if (outTouch) {
                        changeState(STATE_RELEASECANCEL);
                    } else {
                        // From minDuration on, moving back inside shows the countdown again.
                        // changeState accepts a repeated STATE_COUNTDOWN, so the seconds shown
                        // stay current.
                        if(recordTime >= minDuration){
                            setText(R.string.widget_recbtn_recording);
                            changeState(STATE_COUNTDOWN);
                        }else {
                            changeState(STATE_RECORDING);
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void reset() {
        recording = false;
        recordTime = 0;
        longPressed = false;
        changeState(STATE_NORMAL);
    }

    private void changeState(int state) {
        // Other states are applied only when they change. STATE_COUNTDOWN is re-applied every time
        // so the dialog's remaining seconds update.
        if (this.state != state||state==STATE_COUNTDOWN) {
            this.state = state;
            switch (state) {
                case STATE_NORMAL:
                    UiUtils.setViewBackground(this, BitmapUtils.createStrokeDrawable(0xFFFFFFFF,0xFF9B9B9B,1,new float[]{ScreenUtil.dp(3)}));
                    setText(R.string.widget_recbtn_normal);
                    break;
                case STATE_RECORDING:
                    UiUtils.setViewBackground(this,BitmapUtils.createStrokeDrawable(0xFFEEEEEE,0xFF9B9B9B,1,new float[]{ScreenUtil.dp(3)}));
                    setText(R.string.widget_recbtn_recording);
                    // On ACTION_DOWN recording is still false, so only the button is restyled. The
                    // dialog text changes only once the take is running.
                    if (recording) {
                        recordDialog.showRecording();
                    }
                    break;
                case STATE_RELEASECANCEL:
                    UiUtils.setViewBackground(this,BitmapUtils.createStrokeDrawable(0xFFEEEEEE,0xFF9B9B9B,1,new float[]{ScreenUtil.dp(3)}));
                    recordDialog.showCancel();
                    setText(R.string.widget_recdialog_releasecancel);
                    break;
                case STATE_COUNTDOWN:
                    // Whole seconds left: for example, maxDuration 60 and recordTime 52.7 give 60
                    // − 52 = 8.
                    int remainTime=maxDuration-(int)recordTime;
                    recordDialog.showCountdown(remainTime);
                    break;
            }
        }
    }

    public interface OnRecordFinishListener {
        void onFinish(float time, String path);
    }
}
