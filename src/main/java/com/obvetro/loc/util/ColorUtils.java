/*
 * Static color helpers. One scales a color's alpha, and one mixes two colors linearly, channel by
 * channel. The third reads a color attribute from a TypedArray whether it holds an inline ARGB
 * value or a reference to a color resource.
 */
package com.obvetro.loc.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * typedarray 和 color 相关的工具
 */
public final class ColorUtils {

    /**
     * 给一个color增加透明度
     */
    public static int adjustAlpha(int color, float factor) {
        // 解决传参过大
        int red = Math.min(Color.red(color), 255);
        int green = Math.min(Color.green(color), 255);
        int blue = Math.min(Color.blue(color), 255);
        // Only alpha is scaled; red, green and blue pass through unchanged. Example: alpha 200
        // with factor 0.5 gives 100, while factor 2 gives 400, which is capped to 255.
        int alpha = Math.min((int) (Color.alpha(color) * factor), 255);
        return Color.argb(alpha, red, green, blue);
    }

    public static int withAlpha(int color, float factor) { return adjustAlpha(color, factor); }

    /**
     * Ratio 0 gives originalColor's RGB and ratio 1 gives finalColor's. The +0.5 rounds each
     * channel, so red going from 100 to 200 at ratio 0.25 becomes 125. The result is always fully
     * opaque, whatever the inputs' alpha.
     */
    public static int blendColors(float ratio, int originalColor, int finalColor) {
        final int redDelta = Color.red(finalColor) - Color.red(originalColor);
        final int greenDelta = Color.green(finalColor) - Color.green(originalColor);
        final int blueDelta = Color.blue(finalColor) - Color.blue(originalColor);
        // ratio作用到颜色过渡上
        return Color.argb(255,
                (int) (Color.red(originalColor) + (ratio * redDelta + 0.5)),
                (int) (Color.green(originalColor) + (ratio * greenDelta + 0.5)),
                (int) (Color.blue(originalColor) + (ratio * blueDelta + 0.5)));
    }

    /**
     * peekValue looks at the raw entry without resolving it. A resource reference is loaded
     * through the context's resources, and an inline ARGB8 literal is read directly. Any other
     * type, or a missing entry, leaves the -1 fallback.
     */
    public static int resolveColorAttr(Context context, TypedArray typedArray, int index) {
        TypedValue attReference = typedArray.peekValue(index);
        int color = -1;
        if (attReference != null) {
            switch (attReference.type) {
                case TypedValue.TYPE_REFERENCE: // 直接放的颜色资源
                    int colorId = typedArray.getResourceId(index, -1);
                    if (colorId != -1) {
                        //noinspection deprecation
                        color = context.getResources().getColor(colorId);
                    }
                    break;
                case TypedValue.TYPE_INT_COLOR_ARGB8:
                    color = typedArray.getColor(index, -1);
                    break;
            }
        }
        return color;
    }
}
