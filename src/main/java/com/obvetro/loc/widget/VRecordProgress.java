/*
 * Draws a circular progress ring in a swept gradient, with a filled dot at the ring's current end.
 * The full ring is painted into an offscreen layer, and the part not yet reached is then erased
 * with a CLEAR wedge. setProgress stores the value and triggers a redraw, and progress 0 draws
 * nothing.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.ScreenUtil;

public class VRecordProgress extends View {
    private float progress=0.75F;
    private Paint paint;
    private RectF arcRect;
    private SweepGradient gradient;
    public VRecordProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        arcRect=new RectF(0,0,0,0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int colors[] = { 0xFFF4674E, 0xFFFF7E70, 0xFFF4674E,0xFFF34E1D,0xFFF4674E};
        float positions[] = {0, 0.25F,0.5F,0.75f, 1f};
        // The gradient is centred on the view, so it is rebuilt whenever the size changes; onDraw
        // uses the latest one.
        gradient = new SweepGradient(w / 2f, h / 2f, colors,positions);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress(){
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized ("SYN_RECORD_PROGRESS"){
            if(progress!=0f) {
                int strokeWidth=ScreenUtil.dpToPx(getContext(),1f);
                int distance=ScreenUtil.dpToPx(3f);
                paint.setShader(gradient);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                arcRect.left = strokeWidth + distance;
                arcRect.top = arcRect.left;
                arcRect.right = getWidth() - arcRect.left;
                arcRect.bottom = getHeight() - arcRect.top;
                // The erase must happen inside this layer so that CLEAR removes only ring pixels,
                // not whatever lies behind the view.
                int layer = canvas.saveLayer(null, null);
                canvas.drawArc(arcRect, 0, 360, false, paint);
                if(progress != 1f) {
                    // erase the part of the ring not yet reached
                    arcRect.left = distance;
                    // The erase wedge is inset less than the ring and drawn with a stroke five
                    // times wider, so it covers the ring's full thickness.
                    arcRect.top = distance;
                    arcRect.right = getWidth() - arcRect.left;
                    arcRect.bottom = getHeight() - arcRect.top;
                    canvas.save();
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5 * strokeWidth);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    // Negative sweeps run counter-clockwise from 3 o'clock; at progress 0.75 the
                    // sweep is −90°, which clears the quarter from 3 o'clock back to 12 o'clock.
                    canvas.drawArc(arcRect, 0, -360 * (1 - progress), true, paint);
                    canvas.restore();
                }
                canvas.restoreToCount(layer);
                // The same Paint is reused on every draw, so the shader and xfermode are reset
                // here before the dot is drawn.
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(null);
                paint.setColor(0xFFF34E1D);
                paint.setXfermode(null);

                // dot at the current end of the ring
                float radius = getHeight() / 2f - distance - strokeWidth / 2f;
                // The angle grows clockwise because screen y points down; at progress 0.75 the
                // angle is 3π/2, so cos is 0 and sin is −1, which puts the dot at the top, where
                // the visible ring ends.
                float x = getWidth() / 2f + (float) (Math.cos(progress * Math.PI * 2) * radius);
                float y = getHeight() / 2f + (float) (radius * Math.sin(progress * Math.PI * 2));
                canvas.drawCircle(x, y, distance, paint);

                AppLogger.logError(AppLogger.location,"angle:"+(-360 * (1 - progress))+", progress:"+progress);
            }
        }
    }
}
