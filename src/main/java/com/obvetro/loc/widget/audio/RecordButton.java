/*
 * Tap-to-toggle round record button, drawn as a theme-coloured filled shape inside a thin ring. A
 * tap while idle deletes the previous take, shrinks the fill from a circle to a small rounded
 * square in 100 ms, and starts the shared VoiceRecorder. The recorder's start callback posts
 * WHAT_START, and the WeakHandler then starts a thread that counts progress in 0.1 s steps. A
 * later tap, or reaching maxProgress seconds, runs stopRecording, which grows the fill back and
 * stops the recorder. The finished file stays at recorder.filePath until the next start.
 */
package com.obvetro.loc.widget.audio;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.obvetro.loc.R;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.TaskRunner;
import com.obvetro.loc.util.UiUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class RecordButton extends View {

    private float cornerRadius;
    private int size = 40;
    private float strokeWidth;
    /**
     * Edge length of the fill while recording: a third of the view size.
     */
    private float targetSize;
    private Paint fillPaint;
    private Paint strokePaint;
    private RectF bounds;
    private ValueAnimator animator;
    /**
     * Edge length of the centred fill square. It is animated between size and targetSize and
     * drives both bounds and cornerRadius.
     */
    private float currentSize;
    private VoiceRecorder recorder;
    private static final int WHAT_START = 272;
    /**
     * Seconds since the take started, stepped by the progress thread; stopRecording sets it back
     * to 0.
     */
    private float progress = 0;
    /**
     * Automatic stop limit, in seconds.
     */
    private int maxProgress = 30;
    private boolean recording = false;
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends once stopRecording clears recording.
            while (recording) {
                try {
                    Thread.sleep(100);
                    progress += 0.1f;
                    if (recording) {
                        TaskRunner.prepare();
                        TaskRunner.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Checked inside the task handed to TaskRunner; at maxProgress the
                                // take stops as if the button were tapped.
                                if (progress >= maxProgress) {
                                    stopRecording();
                                }
                            }
                        });
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    private RecordListener recordListener;
    /**
     * Holds this view only weakly; see WeakHandler.
     */
    private WeakHandler<RecordButton> handler = new WeakHandler<>(this);

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        int color = UiUtils.getColor(R.color.theme);
        fillPaint.setColor(color);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(ColorUtils.adjustAlpha(color, 0.5f));
        strokePaint.setStrokeWidth(ScreenUtil.dp(1));
        strokePaint.setStyle(Paint.Style.STROKE);

        // Diameter of 65 dp. The fill starts at full size, so the first bounds cover the whole
        // view (z = 0, z2 = size).
        size = ScreenUtil.dp(65);
        currentSize = size;
        cornerRadius = size / 2f;
        strokeWidth = ScreenUtil.dp(2);
        targetSize = size / 3f;
        float z = (size - currentSize) / 2;
        float z2 = (size + currentSize) / 2;
        bounds = new RectF(z, z, z2, z2);
        recorder = VoiceRecorder.getInstance();
        // Shares the singleton with ButtonAudioRecorder; whichever view set the listener last gets
        // onStart.
        recorder.listener=new VoiceRecorder.OnRecordStartListener() {
            @Override
            public void onStart() {
                handler.sendEmptyMessage(WHAT_START);
            }
        };
    }

    public void setRecordCallBack(RecordListener listener) {
        recordListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always takes a square of size pixels.
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(size / 2f, size / 2f, (size / 2f - ScreenUtil.dp(1)), strokePaint);
        // Linear in currentSize. At currentSize = size it gives size / 2, a full circle; at
        // currentSize = targetSize it gives strokeWidth. For example, size 195, target 65 and
        // stroke 6 give 97.5 at rest and 6 while recording.
        cornerRadius = (size * currentSize + strokeWidth * 2 * size - size * targetSize - strokeWidth * 2 * currentSize) / (2 * size - 2 * targetSize);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Taps in the first second of a take, or while the size animation runs, are ignored.
            if (recording && progress < 1) {
                return super.onTouchEvent(event);
            }
            if (animator != null && animator.isRunning()) {
                return super.onTouchEvent(event);
            }
            if (!recording) {
                // Drop the file of the previous recording.
                if (recorder != null && recorder.filePath != null) {
                    // Only one take is kept on disk: the previous file is deleted before a new one
                    // starts.
                    new File(recorder.filePath).delete();
                    recorder.filePath = null;
                }
                recording = true;
                // Shrinks the fill from size to targetSize; each frame rebuilds the centred bounds
                // and redraws.
                animator = ValueAnimator.ofFloat(size, targetSize);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        currentSize = (float) animation.getAnimatedValue();
                        float z = (size - currentSize) / 2;
                        float z2 = (size + currentSize) / 2;
                        bounds = new RectF(z, z, z2, z2);
                        invalidate();
                    }
                });
                animator.setInterpolator(new AccelerateInterpolator());
                animator.setDuration(100);
                animator.start();
                // recording is already true here. A tap before the start callback therefore falls
                // in the first-second guard, since progress is still 0.
                recorder.start();
            } else {
                stopRecording();
            }
        }
        return super.onTouchEvent(event);
    }

    private void stopRecording() {
        // Has no effect unless recording, so a second stop request from the progress task changes
        // nothing.
        if (recording) {
            animator = ValueAnimator.ofFloat(targetSize, size);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentSize = (float) animation.getAnimatedValue();
                    float z = (size - currentSize) / 2;
                    float z2 = (size + currentSize) / 2;
                    bounds = new RectF(z, z, z2, z2);
                    invalidate();
                }
            });
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(100);
            animator.start();
            recorder.stopRecording();
            // Clearing recording ends the progress thread's loop; progress goes back to 0 for the
            // next take.
            recording = false;
            progress = 0;
        }
    }

    /**
     * Keeps only a weak reference to its target. On WHAT_START it starts the progress thread of
     * the referenced button.
     */
    static final class WeakHandler<T> extends Handler {
        private WeakReference<T> reference;

        WeakHandler(T target) {
            reference = new WeakReference<>(target);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            RecordButton button = (RecordButton) reference.get();
            if (msg.what == WHAT_START) {
                new Thread(button.progressRunnable).start();
            }
        }
    }

    public interface RecordListener {
    }
}
