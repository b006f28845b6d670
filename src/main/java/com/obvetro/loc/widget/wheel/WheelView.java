/*
 * Keeps the selected index in currentItem and the drag in pixels in scrollOffset; onDraw draws
 * items around currentItem shifted by scrollOffset. While dragging, scrollBy turns each full item
 * height of offset into a step of currentItem and keeps only the remainder; on release the
 * remainder is rounded to the nearest item and then cleared. Every index change goes through
 * moveTo, which notifies listeners only when the index really changes. Width is measured for four
 * digits plus the label, height for five items.
 */
package com.obvetro.loc.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of adapter items: the current item sits in the middle band in the value colour
 * (with the label after it), its neighbours fade above and below. Dragging moves one item per item
 * height; a cyclic wheel wraps around at both ends, another stops there.
 */
public class WheelView extends View {
    /**
     * Odd, so the middle item is the current one with two above and two below.
     */
    private static final int VISIBLE_ITEMS = 5;

    /** Text size of the items in px. */
    public int textSize;

    private NumericWheelAdapter adapter;
    private boolean cyclic;
    private String label = "";
    private int valueTextColor = Color.BLACK;
    /**
     * Index into the adapter, not the shown value; starts at 0.
     */
    private int currentItem;
    /**
     * Called in registration order on each change; a listener added twice is called twice.
     */
    private final List<OnWheelChangedListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** How far the items are dragged away from the centred current item, in px. */
    private float scrollOffset;
    /**
     * Previous touch y, so each move adds only the change since the last event.
     */
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 18 dp in px.
        textSize = (int) (18 * context.getResources().getDisplayMetrics().density);
        // Centre alignment makes drawText's x the middle of each item.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Sets the items; a current item past the new end moves to the last item. */
    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        int count = adapter.getItemsCount();
        // Only the upper end is checked, and the move notifies listeners; an empty adapter leaves
        // currentItem as it is.
        if (count > 0 && currentItem > count - 1) {
            moveTo(count - 1);
        }
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        // currentItem is not re-wrapped here; the new mode shows from the next draw, drag or
        // setCurrentItem.
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        invalidate();
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects item index: a cyclic wheel wraps it around, another keeps it within the items. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count > 0) {
            // The double modulo keeps negatives in range: with 12 items, -1 % 12 = -1 and (-1 +
            // 12) % 12 = 11. Without an adapter the index is taken as given.
            index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        }
        moveTo(index);
        invalidate();
    }

    private void moveTo(int index) {
        // Selecting the current index again notifies nobody.
        if (index == currentItem) {
            return;
        }
        currentItem = index;
        for (OnWheelChangedListener listener : listeners) {
            listener.onChanged(index);
        }
    }

    private int itemHeight() {
        return textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        // "0000" sets room for four digits plus the label; resolveSize keeps the result within the
        // parent's limits.
        int width = (int) paint.measureText("0000" + label) + getPaddingLeft() + getPaddingRight();
        int height = itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() <= 0) {
            return;
        }
        int count = adapter.getItemsCount();
        int itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        paint.setTextSize(textSize);
        // Faint colour for the two lines bounding the middle band.
        paint.setColor(0x22000000);
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // half is 3, one more than the two visible per side, so an item sliding in during a drag
        // is drawn before it arrives.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            // A cyclic wheel wraps indices past either end; another leaves those slots empty.
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // scrollOffset shifts every row together; positive moves items down.
            float y = centerY + i * itemHeight + scrollOffset;
            // 0 at the centre, 1 at 3.5 item heights: with itemHeight 72, a row 144 px off centre
            // gets 144 / 252 ≈ 0.57, so alpha ≈ 170 × 0.43 ≈ 73.
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half + 0.5f)));
            // The current item keeps the value colour even while dragged off centre.
            if (i == 0) {
                paint.setColor(valueTextColor);
            } else {
                paint.setColor(Color.argb((int) (0xAA * (1 - distance)), 0x44, 0x44, 0x44));
            }
            String text = adapter.getItem(index) + (i == 0 ? label : "");
            // ascent is negative, so subtracting half of ascent + descent centres the glyphs
            // vertically on y.
            canvas.drawText(text, centerX, y - (metrics.ascent + metrics.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getItemsCount() <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) {
                    // Stops parents such as scroll views from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Downward drags are positive and bring earlier items into the middle.
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // Leaves the offset below one item height in size.
                scrollBy();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The wheel settles on the item nearest to the middle.
                scrollOffset = Math.round(scrollOffset / itemHeight()) * itemHeight();
                // Rounding may reach a full item, e.g. 40 px with itemHeight 72 rounds to 72, so
                // scrollBy steps once more.
                scrollBy();
                // Any leftover, such as a pull at a non-cyclic end, is dropped so the wheel rests
                // centred.
                scrollOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Turns every whole item height dragged into a step of the current item. */
    private void scrollBy() {
        int count = adapter.getItemsCount();
        int itemHeight = itemHeight();
        // Truncates toward zero: 100 px with itemHeight 72 is 1 step, -100 px is -1.
        int steps = (int) (scrollOffset / itemHeight);
        if (steps == 0) {
            return;
        }
        // A positive offset means the items moved down, so the index decreases.
        int index = currentItem - steps;
        if (cyclic) {
            index = ((index % count) + count) % count;
            scrollOffset -= steps * itemHeight;
        } else {
            index = Math.max(0, Math.min(index, count - 1));
            // When clamping at an end changed the index, the offset is zeroed so the wheel stops
            // there; otherwise only the consumed steps are removed.
            scrollOffset = index == currentItem - steps ? scrollOffset - steps * itemHeight : 0;
        }
        moveTo(index);
    }
}
