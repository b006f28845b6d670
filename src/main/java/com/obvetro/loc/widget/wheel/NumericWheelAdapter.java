/*
 * Maps a zero-based wheel index to the number min + index and its display text; getItem checks no
 * bounds, so callers keep the index within 0..getItemsCount() - 1.
 */
package com.obvetro.loc.widget.wheel;

import java.util.Locale;

/**
 * The numbers min..max as wheel items, each formatted with the given format (plain when null).
 */
public class NumericWheelAdapter {
    private final int min;
    private final int max;
    private final String format;

    public NumericWheelAdapter(int min, int max) {
        this(min, max, null);
    }

    public NumericWheelAdapter(int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    public int getItemsCount() {
        // Inclusive range: 1..12 gives 12; max below min gives zero or less.
        return max - min + 1;
    }

    /** The text of item index: with min 1 and "%02d", index 0 is "01". */
    public String getItem(int index) {
        int value = min + index;
        // Locale.US keeps ASCII digits whatever the device locale.
        return format == null ? String.valueOf(value) : String.format(Locale.US, format, value);
    }
}
