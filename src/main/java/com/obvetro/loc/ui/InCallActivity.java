/*
 * Shows a simulated incoming-call screen with a ringing alert. After the answer button is pressed,
 * it shows an in-call screen with a running duration counter. Two layouts share the activity:
 * ll_incall is visible first and ll_answer replaces it on answer. The duration is kept only in
 * durationView's text; TimerHandler reads that text each second, adds one second and writes it
 * back. When CommonUtils.isFreeChannel() is true, the activity opens MemberActivity instead and
 * finishes before any alert or timer is set up.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.AlertPlayer;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

import java.lang.ref.WeakReference;

public class InCallActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Stays null when onCreate returns early for the free channel, which is why onDestroy checks
     * it.
     */
    private AlertPlayer alertPlayer;
    /**
     * While a call is answered, it posts message 0 to itself once a second.
     */
    private TimerHandler timerHandler;
    private LinearLayout callLayout, answerLayout;
    private TextView durationView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incall);
        // Returns before timerHandler and alertPlayer are created; onDestroy tolerates the null
        // player.
        if(CommonUtils.isFreeChannel()){
            Intent intent = new Intent(this, MemberActivity.class);
            // The enum constant's name is passed as the entry source.
            intent.putExtra("source", MemberActivity.EntrySource.InCallActivity.name());
            startActivity(intent);
            finish();
            return;
        }
        ScreenUtil.setStatusBarColor(this, 0xffffff);
        timerHandler = new TimerHandler(this);

        callLayout = (LinearLayout)findViewById(R.id.ll_incall);
        callLayout.setVisibility(View.VISIBLE);
        // The caller's name comes from a stored preference and is shown on both layouts.
        String name = AppPreferences.getInstance().getString("KEY_STR_INCOME_NAME");
        TextView nameView = (TextView)findViewById(R.id.tv_name);
        nameView.setText(name);
        TextView addressView = (TextView)findViewById(R.id.tv_address);
        TextView remindView = (TextView)findViewById(R.id.tv_remindMe);
        TextView messageView = (TextView)findViewById(R.id.tv_message);
        //end
        ImageView endView = (ImageView)findViewById(R.id.iv_end);

        StateListDrawable bg1 = BitmapUtils.createOvalStateDrawable(0xffe84d3d, 0x88e84d3d, android.R.attr.state_pressed);
        UiUtils.setViewBackground(endView, bg1);
        endView.setOnClickListener(this);
        TextView refuseView = (TextView)findViewById(R.id.tv_refuse);
        ImageView answerView = (ImageView)findViewById(R.id.iv_answer);
        //answer
        StateListDrawable bg2 = BitmapUtils.createOvalStateDrawable(0xff69c466, 0x8869c466, android.R.attr.state_pressed);
        UiUtils.setViewBackground(answerView, bg2);
        answerView.setOnClickListener(this);
        TextView answerTextView = (TextView)findViewById(R.id.tv_answer);

        answerLayout = (LinearLayout)findViewById(R.id.ll_answer);
        answerLayout.setVisibility(View.GONE);
        TextView nameOneView = (TextView)findViewById(R.id.tv_nameOne);
        nameOneView.setText(name);
        TextView addressOneView = (TextView)findViewById(R.id.tv_addressOne);
        durationView = (TextView)findViewById(R.id.tv_dur);
        //mute
        ImageView muteView = (ImageView)findViewById(R.id.iv_mute);
        // The toggle buttons use state_selected rather than state_pressed. onClick's setSelected
        // therefore switches their background and icon, and the look stays after the finger lifts.
        StateListDrawable bg3 = BitmapUtils.createOvalStateDrawable(0x22ffffff, 0xffffffff, android.R.attr.state_selected);
        UiUtils.setViewBackground(muteView, bg3);
        StateListDrawable imgMute = BitmapUtils.createStateDrawable(Color.TRANSPARENT, Color.BLACK, R.mipmap.incall_mute, R.mipmap.incall_mute, android.R.attr.state_selected);
        muteView.setImageDrawable(imgMute);
        muteView.setOnClickListener(this);
        TextView muteTextView = (TextView)findViewById(R.id.tv_mute);
        //notepad
        ImageView notepadView = (ImageView)findViewById(R.id.iv_notepad);
        StateListDrawable bg4 = BitmapUtils.createOvalStateDrawable(0x22ffffff, 0xffffffff, android.R.attr.state_selected);
        UiUtils.setViewBackground(notepadView, bg4);
        StateListDrawable imgNote = BitmapUtils.createStateDrawable(Color.TRANSPARENT, Color.BLACK, R.mipmap.incall_notepad, R.mipmap.incall_notepad, android.R.attr.state_selected);
        notepadView.setImageDrawable(imgNote);
        notepadView.setOnClickListener(this);
        TextView notepadTextView = (TextView)findViewById(R.id.tv_notepad);
        //speaker
        ImageView speakerView = (ImageView)findViewById(R.id.iv_speaker);
        StateListDrawable bg5 = BitmapUtils.createOvalStateDrawable(0x22ffffff, 0xffffffff, android.R.attr.state_selected);
        UiUtils.setViewBackground(speakerView, bg5);
        StateListDrawable imgSpeaker = BitmapUtils.createStateDrawable(Color.TRANSPARENT, Color.BLACK, R.mipmap.incall_speaker, R.mipmap.incall_speaker, android.R.attr.state_selected);
        speakerView.setImageDrawable(imgSpeaker);
        speakerView.setOnClickListener(this);
        TextView speakerTextView = (TextView)findViewById(R.id.tv_speaker);
        //add
        ImageView addView = (ImageView)findViewById(R.id.iv_add);
        StateListDrawable imgAdd = BitmapUtils.createStateDrawable(Color.TRANSPARENT, Color.BLACK, R.mipmap.incall_add, R.mipmap.incall_add, android.R.attr.state_selected);
        addView.setImageDrawable(imgAdd);
        StateListDrawable bg6 = BitmapUtils.createOvalStateDrawable(0x22ffffff, 0xffffffff, android.R.attr.state_selected);
        UiUtils.setViewBackground(addView, bg6);
        addView.setOnClickListener(this);
        TextView addTextView = (TextView)findViewById(R.id.tv_add);
        //camera
        ImageView faceTimeView = (ImageView)findViewById(R.id.iv_faceTime);
        StateListDrawable imgFacetime = BitmapUtils.createStateDrawable(Color.TRANSPARENT, Color.BLACK, R.mipmap.incall_camera, R.mipmap.incall_camera, android.R.attr.state_selected);
        faceTimeView.setImageDrawable(imgFacetime);
        StateListDrawable bg7 = BitmapUtils.createOvalStateDrawable(0x22ffffff, 0xffffffff, android.R.attr.state_selected);
        UiUtils.setViewBackground(faceTimeView, bg7);
        faceTimeView.setOnClickListener(this);
        TextView faceTimeTextView = (TextView)findViewById(R.id.tv_faceTime);
        //contact
        ImageView contactView = (ImageView)findViewById(R.id.iv_contact);
        StateListDrawable imgContact = BitmapUtils.createStateDrawable(Color.TRANSPARENT, Color.BLACK, R.mipmap.incall_contact, R.mipmap.incall_contact, android.R.attr.state_selected);
        contactView.setImageDrawable(imgContact);
        StateListDrawable bg8 = BitmapUtils.createOvalStateDrawable(0x22ffffff, 0xffffffff, android.R.attr.state_selected);
        UiUtils.setViewBackground(contactView, bg8);
        contactView.setOnClickListener(this);
        TextView contactTextView = (TextView)findViewById(R.id.tv_contact);
        //end2
        ImageView endOneView = (ImageView)findViewById(R.id.iv_endOne);
        StateListDrawable bg9 = BitmapUtils.createOvalStateDrawable(0xffe84d3d, 0x88e84d3d, android.R.attr.state_pressed);
        UiUtils.setViewBackground(endOneView, bg9);
        endOneView.setOnClickListener(this);

        // Ringing starts as soon as the screen is built. It is stopped by answer, by either end
        // button, or by onDestroy.
        alertPlayer = new AlertPlayer();
        alertPlayer.alert();

        // setTextSize(float) takes sp, and on small screens each label is 2sp smaller.
        boolean isSmall = ScreenUtil.isSmallScreen();
        nameView.setTextSize(isSmall?24:26);
        addressView.setTextSize(isSmall?13:15);
        remindView.setTextSize(isSmall?10:12);
        messageView.setTextSize(isSmall?10:12);
        refuseView.setTextSize(isSmall?12:14);
        answerTextView.setTextSize(isSmall?12:14);
        nameOneView.setTextSize(isSmall?24:26);
        addressOneView.setTextSize(isSmall?13:15);
        durationView.setTextSize(isSmall?13:15);
        muteTextView.setTextSize(isSmall?12:14);
        notepadTextView.setTextSize(isSmall?12:14);
        speakerTextView.setTextSize(isSmall?12:14);
        addTextView.setTextSize(isSmall?12:14);
        faceTimeTextView.setTextSize(isSmall?12:14);
        contactTextView.setTextSize(isSmall?12:14);
    }

    @Override
    protected void onDestroy() {
        // alertPlayer is null when onCreate returned early for the free channel.
        if(alertPlayer != null){
            alertPlayer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_end:
            case R.id.iv_endOne:
                // Pending ticks are removed so the counter stops before the activity goes back.
                alertPlayer.stop();
                timerHandler.removeMessages(0);
                onBackPressed();
                break;
            case R.id.iv_answer:
                alertPlayer.stop();
                callLayout.setVisibility(View.GONE);
                answerLayout.setVisibility(View.VISIBLE);
                // Reset to 00:00 because the timer parses this text as its starting value, so the
                // first tick shows 00:01 one second later.
                durationView.setText("00:00");
                timerHandler.sendEmptyMessageDelayed(0, 1000);
                break;
            case R.id.iv_mute:
            case R.id.iv_notepad:
            case R.id.iv_speaker:
            case R.id.iv_add:
            case R.id.iv_faceTime:
            case R.id.iv_contact:
                // Clicking only flips the selected state; nothing else happens for these buttons.
                if(v.isSelected()){
                    v.setSelected(false);
                } else {
                    v.setSelected(true);
                }
                break;
        }
    }

    /**
     * Pads 0 to 9 with a leading zero, for example 7 gives 07; char plus String concatenates.
     * Values of 10 and above, and negatives, are returned unchanged.
     */
    private static String padTwoDigits(int d){
        if(d < 10 && d >= 0) {
            return '0' + Integer.toString(d);
        } else {
            return String.valueOf(d);
        }
    }

    /**
     * Static and holding the activity only weakly, so queued ticks do not keep a finished activity
     * alive.
     */
    static final class TimerHandler extends Handler {
        private WeakReference<InCallActivity> activityRef;
        TimerHandler(InCallActivity activity){
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            InCallActivity activity = activityRef.get();
            // Returning here skips the reschedule below, so the tick chain ends once
            // UiUtils.isActivityUnavailable reports true.
            if(UiUtils.isActivityUnavailable(activity)) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // Rescheduled first so the next tick is queued before the text is updated.
                    // Apart from the unavailable check, removeMessages(0) in onClick is the only
                    // way the chain stops.
                    sendEmptyMessageDelayed(0, 1000);
                    // Parses mm:ss or hh:mm:ss as base-60 digits, rightmost first. Example:
                    // 01:02:03 gives 3 + 2*60 + 1*3600 = 3723 seconds.
                    String[] words = activity.durationView.getText().toString().split(":");
                    double time = 0;
                    for(int i=words.length-1; i>=0; i--) {
                        time += Integer.valueOf(words[i]) * Math.pow(60, words.length - 1 - i);
                    }
                    // One second per tick.
                    time += 1;
                    int ts = (int)time;
                    String text = "00:00";
                    if(ts <= 0) {
                        text = "00:00";
                    } else {
                        // Under an hour the text is mm:ss. Example: 59:59 parses to 3599 and
                        // becomes 3600, so min is 60 and it moves to the hour branch, showing
                        // 01:00:00.
                        int min = ts / 60;
                        if(min < 60) {
                            int sec = ts % 60;
                            text = InCallActivity.padTwoDigits(min) + ':' + InCallActivity.padTwoDigits(sec);
                        } else {
                            int hour = min / 60;
                            // hour reaches 100 only when 99:59:59 itself ticks (359999 + 1 =
                            // 360000 seconds, hour 100), so from then on the display stays at
                            // 99:59:59.
                            if (hour > 99) {
                                text = "99:59:59";
                            } else {
                                min = min % 60;
                                // Seconds left after whole hours and minutes. Example: 3723
                                // seconds gives hour 1, min 62 % 60 = 2 and sec 3723 - 3600 - 120
                                // = 3, shown as 01:02:03.
                                int sec = ts - hour * 3600 - min * 60;
                                text = InCallActivity.padTwoDigits(hour) + ':' + InCallActivity.padTwoDigits(min) + ':' + InCallActivity.padTwoDigits(sec);
                            }
                        }
                    }
                    activity.durationView.setText(text);
                    break;
            }
        }
    }
}
