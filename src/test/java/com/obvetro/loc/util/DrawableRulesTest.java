/*
 * Checks ColorUtils' alpha scaling and linear blending, and the state drawables and colour lists
 * BitmapUtils builds for one given state, by setting that state on the result and reading back the
 * colour it draws with.
 */
package com.obvetro.loc.util;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pressed colours the buttons and the tab labels are drawn with. */
@RunWith(RobolectricTestRunner.class)
public class DrawableRulesTest {

    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] NORMAL = {};

    @Test
    public void pressedStatesTakeTheirOwnColourAndAlphaScalesTheColoursOwn() {
        // the dialogs' pressed button: theme colour at half its alpha
        int pressed = ColorUtils.adjustAlpha(0xFFF24E1F, 0.5f);
        // 255 × 0.5 = 127.5 gives 0x7F and 127 × 0.5 = 63.5 gives 0x3F, so the scaled alpha is
        // truncated, and the RGB bits stay as they were.
        assertEquals(0x7FF24E1F, pressed);
        assertEquals(0x3FF24E1F, ColorUtils.adjustAlpha(0x7FF24E1F, 0.5f));
        assertEquals(0xFFF24E1F, ColorUtils.adjustAlpha(0xFFF24E1F, 125f)); // capped at opaque

        // The single radius 12 goes to the corners, and the state attribute names which state gets
        // the second colour.
        StateListDrawable button = BitmapUtils.createRoundRectStateDrawable(0xFFF24E1F, pressed, new float[] {12f},
                android.R.attr.state_pressed);
        button.setState(PRESSED);
        GradientDrawable shown = (GradientDrawable) button.getCurrent();
        assertEquals(pressed, shown.getColor().getDefaultColor());
        assertEquals(12f, shown.getCornerRadius(), 0f);
        // An empty state set matches no pressed entry, so the normal colour is drawn.
        button.setState(NORMAL);
        assertEquals(0xFFF24E1F, ((GradientDrawable) button.getCurrent()).getColor().getDefaultColor());

        ColorStateList text = BitmapUtils.createColorStateList(0xFFFFFFFF, 0x22FFFFFF, android.R.attr.state_pressed);
        assertEquals(0x22FFFFFF, text.getColorForState(PRESSED, 0));
        assertEquals(0xFFFFFFFF, text.getColorForState(NORMAL, 0));
    }

    @Test
    public void tabLabelColourMovesLinearlyBetweenTheTwoColours() {
        assertEquals(0xFF000000, ColorUtils.blendColors(0f, 0xFF000000, 0xFFFFFFFF));
        // Half of 255 is 127.5, and each channel comes out as 0x80 (128), so this blend rounds up
        // where adjustAlpha truncates.
        assertEquals(0xFF808080, ColorUtils.blendColors(0.5f, 0xFF000000, 0xFFFFFFFF));
        assertEquals(0xFFFFFFFF, ColorUtils.blendColors(1f, 0x00000000, 0xFFFFFFFF)); // always opaque
    }
}
