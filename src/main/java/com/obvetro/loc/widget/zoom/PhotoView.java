/*
 * Draws its drawable through two matrices: baseMatrix fits the image by scaleMode and is rebuilt,
 * with the zoom reset, on every drawable, size or mode change, while zoomMatrix collects pinch,
 * double-tap and drag changes in view coordinates. applyMatrix concatenates them, measures where
 * the image lands and writes an edge correction into zoomMatrix itself, so each later gesture
 * starts from the corrected state. The zoom level is read back from zoomMatrix's X scale, and
 * zoomBy keeps it within 1..4.
 */
package com.obvetro.loc.widget.zoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted by its ScaleMode that, in preview mode, zooms with a pinch (1x to 4x), pans with a
 * drag and toggles 2.5x with a double tap. The image never leaves a gap at an edge it covers, and
 * stays centred along a side it does not fill.
 */
public class PhotoView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /** Gestures zoom and pan the image only in preview mode. */
    public boolean previewMode;

    private ZoomScaleTypes.ScaleMode scaleMode = ZoomScaleTypes.ScaleMode.CENTER_INSIDE;
    /**
     * Fit only; zoomMatrix is applied after it.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes ImageView draw through setImageMatrix; super is called because this class's
        // setScaleType takes a ScaleMode instead.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, and zoomBy multiplies it
                // into the current zoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here lets GestureDetector go on to report scrolls and double
                // taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous minus the current position, so negating
                // them moves the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoomed in returns to 1, otherwise goes to 2.5, around the tapped point: at zoom
                // 1 the factor is 2.5, at zoom 3 it is 1/3.
                zoomBy((getZoom() > 1f ? 1f : DOUBLE_TAP_ZOOM) / getZoom(), e.getX(), e.getY());
                return true;
            }
        });
        // The view has no size yet here, so this usually returns early.
        updateBaseMatrix();
    }

    public void setScaleType(ZoomScaleTypes.ScaleMode mode) {
        scaleMode = mode;
        updateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    /** Fits the image by the scale mode and drops any zoom. */
    private void updateBaseMatrix() {
        // ImageView's constructor may set a drawable before this class's fields exist.
        if (zoomMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || viewWidth <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        float scale = 1f;
        if (scaleMode == ZoomScaleTypes.ScaleMode.CENTER_INSIDE) {
            // Never above 1, so small images keep their pixel size: a 2000x1000 image in a
            // 1000x1000 view gets min(1, 0.5, 1) = 0.5; a 200x100 one stays at 1.
            scale = Math.min(1f, Math.min(viewWidth / width, viewHeight / height));
        }
        baseMatrix.setScale(scale, scale);
        // Centres the scaled image; the offsets are negative when it is larger than the view.
        baseMatrix.postTranslate((viewWidth - width * scale) / 2, (viewHeight - height * scale) / 2);
        // A change of drawable, size or mode always starts unzoomed.
        zoomMatrix.reset();
        applyMatrix();
    }

    private float getZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // Scales are always uniform with no rotation, so MSCALE_X is the zoom factor.
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom();
        // Turns the request into a factor landing in 1..MAX_ZOOM: at zoom 3.5 asking for 2 gives
        // min(7, 4) / 3.5 ≈ 1.14.
        factor = Math.max(1f, Math.min(zoom * factor, MAX_ZOOM)) / zoom;
        // Scaling about the focus keeps the point under the fingers in place before applyMatrix
        // corrects the edges.
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the image on screen, then shows it through base and zoom matrix. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // A copy, so baseMatrix itself never changes here.
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        // The drawable's bounds mapped through both matrices give where it would show.
        RectF shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(shown);
        float dx = shift(shown.left, shown.right, getWidth());
        float dy = shift(shown.top, shown.bottom, getHeight());
        // Stored in zoomMatrix as well, so the saved state already meets the edge rules and the
        // next gesture builds on it.
        zoomMatrix.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, float size) {
        // Content fitting the axis is centred: 300 wide starting at 50 in a 1000 view shifts by
        // (1000 - 300) / 2 - 50 = 300, to start at 350.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside preview mode, or with nothing shown, ImageView handles touches as usual.
        if (!previewMode || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event and each applies its own change.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the whole gesture coming to the detectors.
        return true;
    }
}
