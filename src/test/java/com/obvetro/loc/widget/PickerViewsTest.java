/*
 * Drives CropImageView and WheelView with direct setters and synthetic touch events under
 * Robolectric, checking the crop rectangle in bitmap pixels and the wheel's current item and
 * change notifications. The views are measured and laid out by hand because no window attaches
 * them.
 */
package com.obvetro.loc.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.obvetro.loc.widget.cropper.CropImageView;
import com.obvetro.loc.widget.wheel.NumericWheelAdapter;
import com.obvetro.loc.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crop window of CropActivity and the number wheels of TimePickerDialog. */
@RunWith(RobolectricTestRunner.class)
public class PickerViewsTest {

    /**
     * Builds an event at view coordinates with zero times and no meta state, and hands it straight
     * to onTouchEvent, bypassing dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void cropRangeKeepsTheAspectRatioWithinTheBitmap() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        view.aspectRatioX = 3;
        view.aspectRatioY = 2;
        // The largest 3:2 window of a 400×200 bitmap is 300×200; 80% of that is 240×160, and
        // centring it gives (80,20)-(320,180).
        view.setFixedAspectRatio(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The view is 800×400 and the bitmap 400×200, so view point (x, y) is bitmap point (x/2,
        // y/2).
        view.layout(0, 0, 800, 400); // the bitmap shows at twice its size

        // 80% of the largest 3:2 window of the bitmap, centred, in bitmap pixels
        assertEquals(new RectF(80, 20, 320, 180), view.getCroppedRange());

        // the right-bottom corner pulled far out: stops at the bitmap's bottom, still 3:2
        touch(view, MotionEvent.ACTION_DOWN, 640, 360);
        // The DOWN at view (640, 360) hit bitmap (320, 180), the bottom-right corner. The bottom
        // stops at 200, so the height is 180 from the top at 20, the width is 180 × 3/2 = 270, and
        // the right edge is 80 + 270 = 350.
        touch(view, MotionEvent.ACTION_MOVE, 2000, 2000);
        touch(view, MotionEvent.ACTION_UP, 2000, 2000);
        assertEquals(new RectF(80, 20, 350, 200), view.getCroppedRange());

        // the window dragged far to the left: stops at the bitmap's left edge, same size
        touch(view, MotionEvent.ACTION_DOWN, 400, 200);
        // The DOWN at view (400, 200) is bitmap (200, 100), inside the window, so the whole window
        // moves; its left edge stops at 0 and the 270 width is kept.
        touch(view, MotionEvent.ACTION_MOVE, -1000, 200);
        touch(view, MotionEvent.ACTION_UP, -1000, 200);
        assertEquals(new RectF(0, 20, 270, 200), view.getCroppedRange());
    }

    @Test
    public void wheelValuesAndCurrentItem() {
        // Item i is min + i, formatted with the pattern when one is given.
        NumericWheelAdapter months = new NumericWheelAdapter(1, 12, "%02d");
        assertEquals(12, months.getItemsCount());
        assertEquals("01", months.getItem(0));
        // Index 24 counted from 2000 is 2024.
        assertEquals("2024", new NumericWheelAdapter(2000, 2030).getItem(24));

        WheelView day = new WheelView(RuntimeEnvironment.getApplication());
        day.setAdapter(new NumericWheelAdapter(1, 31, "%02d"));
        // Index 30 is the 31st.
        day.setCurrentItem(30);
        List<Integer> changes = new ArrayList<>();
        // The listener receives the new item index on each change.
        day.addChangingListener(changes::add);
        // a shorter month moves the 31st to the last day
        day.setAdapter(new NumericWheelAdapter(1, 28, "%02d"));
        // With 28 items, index 30 is clamped to the last index, 27.
        assertEquals(27, day.getCurrentItem());

        // a cyclic wheel wraps around, another stops at its ends
        day.setCyclic(true);
        day.setCurrentItem(28);
        // Cyclic, 28 wraps to 28 mod 28 = 0.
        assertEquals(0, day.getCurrentItem());
        day.setCyclic(false);
        day.setCurrentItem(40);
        // Not cyclic, 40 is clamped to the last index, 27.
        assertEquals(27, day.getCurrentItem());

        // dragging up by a bit more than two items shows the item two further on
        day.setCurrentItem(10);
        // The test takes one item's height to be twice the text size.
        int itemHeight = day.textSize * 2;
        touch(day, MotionEvent.ACTION_DOWN, 50, 300);
        touch(day, MotionEvent.ACTION_MOVE, 50, 300 - 2 * itemHeight - 5);
        touch(day, MotionEvent.ACTION_UP, 50, 300 - 2 * itemHeight - 5);
        // A drag of two items plus 5 px moves the wheel from 10 to 12.
        assertEquals(12, day.getCurrentItem());
        // The changes are: adapter swap to 27, wrap to 0, clamp to 27, set to 10, drag to 12; the
        // first setCurrentItem(30) came before the listener was added.
        assertEquals(Arrays.asList(27, 0, 27, 10, 12), changes);
    }
}
