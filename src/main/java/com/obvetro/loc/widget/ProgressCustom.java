/*
 * Draws a 30dp loading spinner of eight coloured dots on a circle. Dot positions are computed once
 * in the constructor. Each draw sizes the dots from the rotation row for frameIndex and schedules
 * a message 50 ms later; AnimHandler then advances frameIndex modulo 8 and invalidates. The
 * largest dot therefore steps one place around the ring on each frame, for as long as the view
 * keeps being drawn.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.loc.util.ScreenUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProgressCustom extends View {

    /**
     * Dot centres in view coordinates; index i also selects colors[i] and column i of each
     * rotation row.
     */
    private List<Point> dots = new ArrayList<Point>();

    private Paint dotPaint;

    private int[] colors = {0xFFE4004F, 0xFFED7700, 0xFFF9BE00, 0xFFAACC03, 0xFF6FB92C, 0xFF00ACA8, 0xFF0068B6, 0xFF61D589};

    /**
     * Must be at most 8 to match colors and the rotation rows, and above 1 because onDraw divides
     * by dotCount - 1.
     */
    private int dotCount = 8;

    /**
     * Row f gives dot i the size rank (i - f) mod 8, e.g. in frame 1 dot 0 has rank 7, the
     * largest, and dot 1 has rank 0.
     */
    private int[] rotation0 = {0, 1, 2, 3, 4, 5, 6, 7};
    private int[] rotation1 = {7, 0, 1, 2, 3, 4, 5, 6};
    private int[] rotation2 = {6, 7, 0, 1, 2, 3, 4, 5};
    private int[] rotation3 = {5, 6, 7, 0, 1, 2, 3, 4};
    private int[] rotation4 = {4, 5, 6, 7, 0, 1, 2, 3};
    private int[] rotation5 = {3, 4, 5, 6, 7, 0, 1, 2};
    private int[] rotation6 = {2, 3, 4, 5, 6, 7, 0, 1};
    private int[] rotation7 = {1, 2, 3, 4, 5, 6, 7, 0};
    private int[][] rotations = {rotation0, rotation1, rotation2, rotation3, rotation4, rotation5, rotation6, rotation7};

    /**
     * Frame number from 0 to 7, advanced only by AnimHandler.
     */
    private int frameIndex = 0;

    private AnimHandler animHandler;

    /**
     * Field initializers run before the constructor body, so initDots already sees these sizes.
     */
    private float minRadius = ScreenUtil.dpToPx(1);
    private float maxRadius = ScreenUtil.dpToPx(3.5f);
    private int viewWidth = ScreenUtil.dpToPx(30);
    private int viewHeight = ScreenUtil.dpToPx(30);

    public ProgressCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDots();
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);

        animHandler = new AnimHandler(this, (byte) 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size from super is replaced by the fixed 30dp square, whatever the parent's
        // specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    private void initDots() {
        Point center = new Point((int) (viewWidth / 2f), (int) (viewHeight / 2f));
        // viewWidth / 2 is integer division; subtracting maxRadius keeps the largest dot inside
        // the view.
        float radius = viewWidth / 2 - maxRadius;

        RectF oval = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        Path path = new Path();
        // Starts at the right-hand point of the oval and goes clockwise on Android's y-down
        // canvas.
        path.addArc(oval, 0, 360);

        PathMeasure measure = new PathMeasure(path, false);
        float len = measure.getLength();

        for (int i = 0; i < dotCount; i++) {
            float[] temp = {0, 0};
            // Steps of one eighth of the circumference place the dots 45 degrees apart, with
            // positions truncated to whole pixels.
            measure.getPosTan(i * len / dotCount, temp, null);
            Point p = new Point();
            p.x = (int) temp[0];
            p.y = (int) temp[1];
            dots.add(p);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < dotCount; i++) {
            dotPaint.setColor(colors[i]);
            int rotateSize = rotations[frameIndex][i];
            // The radius grows evenly with rank: rank 0 gives minRadius, rank 7 gives maxRadius,
            // and the cast truncates.
            int radius = (int) (minRadius + ((maxRadius - minRadius) / (dotCount - 1)) * rotateSize);
            canvas.drawCircle(dots.get(i).x, dots.get(i).y, radius, dotPaint);
        }

        // A frame is scheduled only when none is pending, so extra redraws do not speed up the
        // spin; only onDraw schedules frames, so the animation stops once drawing stops.
        if (!animHandler.hasMessages(0)) {
            animHandler.sendEmptyMessageDelayed(0, 50);
        }
    }

    /**
     * 定时切换动画帧
     */
    static final class AnimHandler extends Handler {
        /**
         * The handler holds the view weakly, and a message arriving after the view is collected is
         * dropped.
         */
        private WeakReference<ProgressCustom> viewRef;

        AnimHandler(ProgressCustom view, byte b) {
            this(view);
        }

        private AnimHandler(ProgressCustom view) {
            this.viewRef = new WeakReference<ProgressCustom>(view);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            ProgressCustom view = viewRef.get();
            if (view == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    view.frameIndex = view.frameIndex + 1;
                    // The modulus of 8 matches the number of rotation rows.
                    view.frameIndex = view.frameIndex % 8;
                    view.invalidate();
                default:
                    break;
            }
        }
    }


}
