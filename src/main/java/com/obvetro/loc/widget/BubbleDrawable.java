/*
 * The bubble's outline is built once, in the constructor, from the Builder's rect, radius, arrow
 * sizes, location and colour; draw only fills that cached path. rect must be set before build,
 * because the constructor copies it. Later changes to the Builder do not reach a drawable that is
 * already built. Alpha and colour filter go to the one paint, and the drawable always reports
 * itself translucent.
 */
package com.obvetro.loc.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A speech bubble: a rounded rectangle filling rect minus the arrow, with a triangular arrow on one
 * side. Built by Builder, whose fields follow TVBubble's BubbleView attributes: arrowHeight is the
 * arrow height (how far a top or bottom arrow sticks out), arrowWidth the arrow width (how far a
 * left or right arrow sticks out, and its base along top or bottom), arrowPosition the arrow's
 * position from the start of its side, and arrowCenter centres the arrow on its side instead.
 */
public final class BubbleDrawable extends Drawable {

    public enum ArrowLocation {
        LEFT, RIGHT, TOP, BOTTOM;

        /** 0 left, 1 right, 2 top, 3 bottom; anything else is left. */
        public static ArrowLocation fromInt(int value) {
            // Out-of-range values such as -1 or 4 fall back to LEFT instead of throwing.
            return value >= 0 && value < values().length ? values()[value] : LEFT;
        }
    }

    /**
     * COLOR is the only value, and the constructor never reads bubbleType; it always fills with
     * the paint's colour.
     */
    public enum BubbleType {
        COLOR,
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private BubbleDrawable(Builder builder) {
        paint.setColor(builder.color);
        RectF rect = builder.rect;
        float radius = builder.cornerRadius;
        float arrowWidth = builder.arrowWidth;
        float arrowHeight = builder.arrowHeight;
        // A null location defaults to LEFT, the same fallback fromInt uses.
        ArrowLocation location = builder.arrowLocation == null ? ArrowLocation.LEFT : builder.arrowLocation;
        // The body is rect with the arrow's depth cut from the arrow's side, so the arrow tip
        // lands on rect's edge. Example: rect from x 0 to 200 with a left arrow of width 25 gives
        // body.left 25 and a tip at x 0.
        RectF body = new RectF(rect);
        switch (location) {
            case LEFT:
                body.left += arrowWidth;
                break;
            case RIGHT:
                body.right -= arrowWidth;
                break;
            case TOP:
                body.top += arrowHeight;
                break;
            case BOTTOM:
                body.bottom -= arrowHeight;
                break;
        }
        // The rounded body is added first. The triangle is added after it as its own subpath, and
        // both fill with the same paint.
        path.addRoundRect(body, radius, radius, Path.Direction.CW);

        boolean vertical = location == ArrowLocation.LEFT || location == ArrowLocation.RIGHT;
        // Along a left or right side the arrow's base is arrowHeight long, along top or bottom arrowWidth.
        float base = vertical ? arrowHeight : arrowWidth;
        float sideLength = vertical ? body.height() : body.width();
        // Example: a top arrow on a body 200 wide with arrowWidth 25, centred, gives start
        // (200-25)/2 = 87.5. The base then runs from 87.5 to 112.5 and the tip sits at 100.
        // Without arrowCenter, arrowPosition (50 by default) is the offset from the body's
        // top-left corner along that side, with no clamp to the side's length.
        float start = builder.arrowCenter ? (sideLength - base) / 2 : builder.arrowPosition;
        Path arrow = new Path();
        switch (location) {
            case LEFT:
                arrow.moveTo(body.left, body.top + start);
                // The tip sits on rect's outer edge, halfway along the base.
                arrow.lineTo(rect.left, body.top + start + base / 2);
                arrow.lineTo(body.left, body.top + start + base);
                break;
            case RIGHT:
                arrow.moveTo(body.right, body.top + start);
                arrow.lineTo(rect.right, body.top + start + base / 2);
                arrow.lineTo(body.right, body.top + start + base);
                break;
            case TOP:
                arrow.moveTo(body.left + start, body.top);
                arrow.lineTo(body.left + start + base / 2, rect.top);
                arrow.lineTo(body.left + start + base, body.top);
                break;
            case BOTTOM:
                arrow.moveTo(body.left + start, body.bottom);
                arrow.lineTo(body.left + start + base / 2, rect.bottom);
                arrow.lineTo(body.left + start + base, body.bottom);
                break;
        }
        // close joins the last base point back to the first, making a triangle whose base lies on
        // the body's edge.
        arrow.close();
        path.addPath(arrow);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Everything outside the path is left undrawn, and the colour may carry alpha, so the
        // drawable cannot report itself opaque.
        return PixelFormat.TRANSLUCENT;
    }

    public static final class Builder {
        /**
         * Defaults used when a field is left unset; all lengths are in the same units as rect.
         */
        public static final float DEFAULT_ARROW_WIDTH = 25f;
        public static final float DEFAULT_ARROW_HEIGHT = 25f;
        public static final float DEFAULT_CORNER_RADIUS = 20f;
        public static final float DEFAULT_ARROW_POSITION = 50f;
        public static final int DEFAULT_COLOR = 0xFFFFFFFF;

        public RectF rect;
        public ArrowLocation arrowLocation;
        public BubbleType bubbleType = BubbleType.COLOR;
        public float arrowHeight = DEFAULT_ARROW_HEIGHT;
        public float arrowWidth = DEFAULT_ARROW_WIDTH;
        public float arrowPosition = DEFAULT_ARROW_POSITION;
        public boolean arrowCenter;
        /**
         * cornerRadius and color are set only through the chained setters; the other fields are
         * assigned directly.
         */
        private float cornerRadius = DEFAULT_CORNER_RADIUS;
        private int color = DEFAULT_COLOR;

        public Builder cornerRadius(float radius) {
            cornerRadius = radius;
            return this;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public BubbleDrawable build() {
            return new BubbleDrawable(this);
        }
    }
}
