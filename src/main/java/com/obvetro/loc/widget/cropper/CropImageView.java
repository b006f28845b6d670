/*
 * Keeps two rectangles in view coordinates: imageRect, where the fit-centred bitmap is drawn, and
 * cropRect, the window drawn over it with shaded surroundings and a rule-of-thirds grid.
 * resetCropWindow rebuilds both whenever the bitmap, the view size or the ratio setting changes,
 * so any earlier drag is lost then. A touch picks a corner, a move or nothing on ACTION_DOWN, and
 * that mode holds until the gesture ends. Every move or resize is clamped to imageRect, and
 * getCroppedRange maps cropRect back through the fit scale into bitmap pixels.
 */
package com.obvetro.loc.widget.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap (fit to the view) with a crop window over it. Dragging inside the window moves it,
 * dragging a corner resizes it against the opposite corner; the window never leaves the image and,
 * with a fixed aspect ratio, keeps aspectRatioX:aspectRatioY. getCroppedRange() gives the window in
 * the bitmap's own pixels.
 */
public class CropImageView extends ImageView {
    /**
     * NONE is negative and MOVE is 4, so neither collides with the corner indices 0 to 3 that
     * cornerAt returns into the same dragMode field.
     */
    private static final int NONE = -1;
    private static final int MOVE = 4;

    /**
     * Read only while fixAspectRatio is set; assigning these fields does not rebuild the window,
     * so set them before setFixedAspectRatio, which does.
     */
    public int aspectRatioX = 1;
    public int aspectRatioY = 1;
    public boolean fixAspectRatio;

    private Bitmap bitmap;
    /** Where the bitmap shows in the view. */
    private final RectF imageRect = new RectF();
    /** The crop window in view coordinates. */
    private final RectF cropRect = new RectF();
    /**
     * Fills the four bands around the window.
     */
    private final Paint shadePaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half the side of the square hit area around each corner, 24 dp in px.
     */
    private final float touchRadius;
    /**
     * Lower bound for each side during a corner drag, applied before the aspect ratio trims one
     * side; 40 dp, e.g. 80 px at density 2.
     */
    private final float minSide;
    /** The corner being dragged (0 left-top, 1 right-top, 2 left-bottom, 3 right-bottom), MOVE or NONE. */
    private int dragMode = NONE;
    /**
     * Previous touch position, so each ACTION_MOVE applies only the change since the last event.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // resetCropWindow computes imageRect with the same fit-centre rule and padding, so the
        // overlay lines up with where ImageView draws the bitmap.
        setScaleType(ScaleType.FIT_CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSide = 40 * density;
        // Translucent black that darkens the image outside the window.
        shadePaint.setColor(0x99000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        // One dp wide lines for the border and grid.
        linePaint.setStrokeWidth(density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Stored first because resetCropWindow reads its pixel size.
        bitmap = bm;
        super.setImageBitmap(bm);
        resetCropWindow();
    }

    public void setFixedAspectRatio(boolean fixed) {
        // The window is rebuilt at once in the new shape.
        fixAspectRatio = fixed;
        resetCropWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // imageRect depends on the view size, so it and the window are rebuilt.
        resetCropWindow();
    }

    /** The image fitted into the view, and a window of 80% of the largest one that fits it. */
    private void resetCropWindow() {
        // Nothing to fit before there is a bitmap and the view is laid out; onSizeChanged calls
        // again once a size exists.
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Fit scale is the smaller axis ratio so the whole bitmap shows: a 1000x500 bitmap in
        // 400x400 content gets min(0.4, 0.8) = 0.4, showing as 400x200.
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        // Splits the leftover space evenly; in the example top becomes paddingTop + (400 - 200) /
        // 2 = paddingTop + 100.
        float left = getPaddingLeft() + (width - bitmap.getWidth() * scale) / 2;
        float top = getPaddingTop() + (height - bitmap.getHeight() * scale) / 2;
        imageRect.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);

        float cropWidth = imageRect.width();
        float cropHeight = imageRect.height();
        if (fixAspectRatio) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            // Trims the side that is too long for the ratio: a 400x200 image with ratio 1 has
            // 400/200 > 1, so the width becomes 200.
            if (cropWidth / cropHeight > ratio) {
                cropWidth = cropHeight * ratio;
            } else {
                cropHeight = cropWidth / ratio;
            }
        }
        // Starting at 80% leaves room around the window to grab its corners; 200x200 becomes
        // 160x160, centred in imageRect.
        cropWidth *= 0.8f;
        cropHeight *= 0.8f;
        cropRect.set(imageRect.centerX() - cropWidth / 2, imageRect.centerY() - cropHeight / 2,
                imageRect.centerX() + cropWidth / 2, imageRect.centerY() + cropHeight / 2);
        invalidate();
    }

    /** The crop window in bitmap pixels, within the bitmap. */
    public RectF getCroppedRange() {
        // No bitmap yields an empty rectangle.
        if (bitmap == null) {
            return new RectF();
        }
        // Before layout imageRect is still empty, so the whole bitmap is returned.
        if (imageRect.isEmpty()) {
            return new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        // One factor serves both axes because the fit keeps the bitmap's proportions; 1000 px
        // shown across 400 px gives 2.5 bitmap px per view px.
        float scale = bitmap.getWidth() / imageRect.width();
        // Offsets from imageRect's corner times the factor, clamped to the bitmap; a window edge
        // 100 view px right of the image's left edge gives 250.
        return new RectF(Math.max(0, (cropRect.left - imageRect.left) * scale),
                Math.max(0, (cropRect.top - imageRect.top) * scale),
                Math.min(bitmap.getWidth(), (cropRect.right - imageRect.left) * scale),
                Math.min(bitmap.getHeight(), (cropRect.bottom - imageRect.top) * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to overlay before resetCropWindow has run.
        if (bitmap == null || cropRect.isEmpty()) {
            return;
        }
        // Full-width strips above and below the window, then side strips only as tall as the
        // window, so no area is shaded twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, linePaint);
        // Lines at one and two thirds of the window on each axis.
        for (int i = 1; i <= 2; i++) {
            float x = cropRect.left + cropRect.width() * i / 3;
            float y = cropRect.top + cropRect.height() * i / 3;
            canvas.drawLine(x, cropRect.top, x, cropRect.bottom, linePaint);
            canvas.drawLine(cropRect.left, y, cropRect.right, y, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Corners are checked first, so a touch near a corner inside the window resizes
                // rather than moves.
                dragMode = cornerAt(x, y);
                if (dragMode == NONE && cropRect.contains(x, y)) {
                    dragMode = MOVE;
                }
                lastX = x;
                lastY = y;
                // Returning false on a miss means the rest of this gesture is not delivered to
                // this view.
                return dragMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) {
                    // The delta is clamped between the room to the left (negative) and to the
                    // right: with the window 10 px from the image's left edge, a -30 px drag
                    // becomes max(-10, min(-30, ...)) = -10, stopping flush.
                    float dx = Math.max(imageRect.left - cropRect.left, Math.min(x - lastX, imageRect.right - cropRect.right));
                    float dy = Math.max(imageRect.top - cropRect.top, Math.min(y - lastY, imageRect.bottom - cropRect.bottom));
                    cropRect.offset(dx, dy);
                } else if (dragMode != NONE) {
                    resizeCorner(dragMode, x, y);
                }
                // Updated with the real finger position even when the delta was clamped, so
                // reversing direction moves the window at once.
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The window stays where it was left.
                dragMode = NONE;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int cornerAt(float x, float y) {
        // Even indices are left corners, odd right; 0 and 1 top, 2 and 3 bottom. When the window
        // is smaller than two hit areas, they overlap and the first matching corner in this order
        // wins.
        for (int corner = 0; corner < 4; corner++) {
            float cx = corner % 2 == 0 ? cropRect.left : cropRect.right;
            float cy = corner < 2 ? cropRect.top : cropRect.bottom;
            // A square hit area, not a circle.
            if (Math.abs(x - cx) <= touchRadius && Math.abs(y - cy) <= touchRadius) {
                return corner;
            }
        }
        return NONE;
    }

    /** Moves the corner towards (x, y), keeping the opposite corner, the image bounds and the ratio. */
    private void resizeCorner(int corner, float x, float y) {
        // dirX and dirY are -1 for a left or top corner, so dir * (x - ox) is the width measured
        // away from the fixed opposite corner.
        int dirX = corner % 2 == 0 ? -1 : 1;
        int dirY = corner < 2 ? -1 : 1;
        // The fixed opposite corner.
        float ox = dirX < 0 ? cropRect.right : cropRect.left;
        float oy = dirY < 0 ? cropRect.bottom : cropRect.top;
        // Room between the fixed corner and the image edge on the dragged side.
        float maxWidth = dirX > 0 ? imageRect.right - ox : ox - imageRect.left;
        float maxHeight = dirY > 0 ? imageRect.bottom - oy : oy - imageRect.top;
        // Raised to minSide first, then capped by the room, so the room wins when smaller: for the
        // right-bottom corner with ox 100 and the finger at x 60, dirX * (x - ox) = -40 is raised
        // to minSide.
        float width = Math.min(Math.max(dirX * (x - ox), minSide), maxWidth);
        float height = Math.min(Math.max(dirY * (y - oy), minSide), maxHeight);
        // Only shortens one side, so both stay within their caps.
        if (fixAspectRatio) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        // min and max build a sorted rectangle from the fixed corner and the dragged one.
        cropRect.set(Math.min(ox, ox + dirX * width), Math.min(oy, oy + dirY * height),
                Math.max(ox, ox + dirX * width), Math.max(oy, oy + dirY * height));
    }
}
