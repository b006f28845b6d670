/*
 * Wraps a Dialog that gives recording feedback: an icon, a volume image and a hint text.
 * showDialog builds and shows a fresh dialog each time, and every other method changes those views
 * only while that dialog is showing. dismiss drops the dialog, so later updates have no effect
 * until showDialog runs again.
 */
package com.obvetro.loc.widget.audio;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.loc.R;

public final class RecordDialog {

    Dialog dialog;
    Context context;
    ImageView speakerIcon;
    ImageView voiceIcon;
    TextView hintText;

    public RecordDialog(Context context) {
        this.context = context;
    }

    /**
     * Inflates the layout anew on each call and rebinds the three view fields to the new views.
     */
    public void showDialog() {
        dialog = new Dialog(context, R.style.AudioDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_recorder, null);
        dialog.setContentView(view);
        speakerIcon = (ImageView) view.findViewById(R.id.iv_speaker);
        voiceIcon = (ImageView) view.findViewById(R.id.iv_voice);
        hintText = (TextView) view.findViewById(R.id.tv_hint);
        dialog.show();
    }

    public void showRecording() {
        if (dialog != null && dialog.isShowing()) {
            speakerIcon.setVisibility(View.VISIBLE);
            voiceIcon.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
            speakerIcon.setImageResource(R.mipmap.widget_recdialog_recorder);
            hintText.setText(context.getString(R.string.widget_recdialog_upcancel));
        }
    }

    /**
     * Also skipped while the volume image is hidden by the cancel or too-short hints.
     * ButtonAudioRecorder passes levels 1 to 7 from VoiceRecorder.getVolume; getIdentifier returns
     * 0 when no drawable has that name.
     */
    public void showVolume(int level) {
        if (dialog != null && dialog.isShowing() && voiceIcon.getVisibility() == View.VISIBLE) {
            // Drawables are named widget_recdialog_v1 .. widget_recdialog_vN by volume level.
            int resId = context.getResources().getIdentifier("widget_recdialog_v" + level, "drawable", context.getPackageName());
            voiceIcon.setImageResource(resId);
        }
    }

    public void showCancel() {
        if (dialog != null && dialog.isShowing()) {
            speakerIcon.setVisibility(View.VISIBLE);
            voiceIcon.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            speakerIcon.setImageResource(R.mipmap.widget_recdialog_cancel);
            hintText.setText(R.string.widget_recdialog_releasecancel);
        }

    }

    public void showCountdown(int remainTime) {
        if (dialog != null && dialog.isShowing()) {
            // The remaining seconds fill the format argument of the countdown string.
            hintText.setText(context.getString(R.string.widget_recdialog_countdown,String.valueOf(remainTime)));
        }
    }
   public void showTooShort() {
        if (dialog != null && dialog.isShowing()) {
            speakerIcon.setVisibility(View.VISIBLE);
            voiceIcon.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            speakerIcon.setImageResource(R.mipmap.widget_recdialog_tooshort);
            hintText.setText(R.string.widget_recdialog_tooshort);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Set to null so the guards in the other methods treat the dialog as gone.
            dialog=null;
        }
    }
}
