/*
 * Draws a horizontal pill-shaped battery: an outline stroked in one colour and an inner fill whose
 * length follows progress. The fill is a pill with both ends rounded once it nears full, and
 * before that it is a bar with a rounded left end and a flat right edge.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.loc.R;
import com.obvetro.loc.util.ScreenUtil;

public class VBattery extends View {
    private float progress = 0.5F;
    private int strokeColor;
    private int fillColor;
    private Paint paint;
    private RectF rect;
    private Path path;
    public VBattery(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VBattery);
        strokeColor=a.getColor(R.styleable.VBattery_edgeColorVB, 0xff000000);
        fillColor=a.getColor(R.styleable.VBattery_solidColorVB, 0xff21dc05);
        a.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
        rect=new RectF();
        path = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth=ScreenUtil.dpToPx(1f);
        paint.setStrokeWidth(strokeWidth);
        // A stroke is centred on its path, so insetting by half the stroke width keeps the outline
        // inside the view bounds.
        rect.left=0+strokeWidth/2f;
        rect.top = rect.left;
        rect.right = getWidth() - strokeWidth / 2f;
        rect.bottom = getHeight() - strokeWidth / 2f;
        float arcRadius=getHeight()/2f;
        canvas.drawRoundRect(rect, arcRadius, arcRadius, paint);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        int padding=ScreenUtil.dpToPx(getContext(),2f);
        float leftX=padding;
        // Used as the fill's right edge, measured from x=0; for a 100px-wide view with 2px padding
        // at progress 0.5, this gives 98 × 0.5 = 49.
        float width=(getWidth()-padding)*progress;
        float top=padding;
        float bottom=getHeight()-padding;

        float arcdiameter=getHeight()-leftX*2;
        float arcwidth=arcdiameter/2f;
        // The share of the inner length at which the flat right edge would reach the start of the
        // right-hand curve; for a 100×20 view with 2px padding, arcwidth is 8 and the threshold is
        // 88/96 ≈ 0.917.
        float arcProgress=(getWidth()-padding-padding-arcwidth)*1f/(getWidth()-padding-padding);
        // At or above the threshold, both ends are rounded with the same radius as the inner
        // half-circle.
        if(progress>=arcProgress) {
            rect.left=leftX;
            rect.top=top;
            rect.right=width;
            rect.bottom=bottom;
            canvas.drawRoundRect(rect, arcwidth, arcwidth, paint);
        }else {
            // rounded left end only: rectangle plus a left half circle
            path.reset();
            path.moveTo(leftX+arcwidth, top);
            path.lineTo(width, top);
            path.lineTo(width, bottom);
            path.lineTo(leftX+arcwidth, bottom);
            rect.left=leftX;
            rect.top = top;
            rect.bottom = rect.right =leftX+ 2 * arcwidth;
            // A 180° sweep starting at 90° runs from the bottom of the square, through its left
            // side, to its top, which gives the left cap that joins the two straight lines.
            path.addArc(rect, 90, 180);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
