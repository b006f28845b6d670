/*
 * RelativeLayout that paints a rounded, shadowed rectangle behind its children. Colours, shadow
 * blur and corner radius come from styled attributes, with the field values as defaults. The paint
 * is set up once in the constructor, and onDraw only resizes the rectangle to the current view
 * size.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obvetro.loc.R;
import com.obvetro.loc.util.ColorUtils;

public class RLCardView extends RelativeLayout
{
	private float shadowRadius = 6;
	private float cornerRadius = 6;
	private int shadowColor = 0xffbebebe;
	private int backgroundColor = Color.WHITE;

	private Paint paint;
	private RectF bounds;

	public RLCardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.cardview);
		int color_v = ColorUtils.resolveColorAttr(context, array, 3);
		// A result of -1 leaves the default colour in place.
		if (color_v != -1)
		{
			backgroundColor = color_v;
		}
		color_v = ColorUtils.resolveColorAttr(context, array, 1);
		if (color_v != -1)
		{
			shadowColor = color_v;
		}
		shadowRadius = array.getDimension(R.styleable.cardview_shadowRadius, shadowRadius);
		cornerRadius = array.getDimension(R.styleable.cardview_recRadius, cornerRadius);
		array.recycle();
		paint = new Paint();
		bounds = new RectF(0, 0, getWidth(), getHeight());
		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);
		paint.setShadowLayer(shadowRadius, 0, 2, shadowColor);
		if (Build.VERSION.SDK_INT >= 11)
		{
			// Shadow layers on shapes are drawn only in software rendering, so this view uses a
			// software layer.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		// Without this a ViewGroup skips onDraw and no card would appear.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Insets the rectangle by the blur radius on every side so the shadow fits inside the
		// view. For example, a 200 x 100 view with radius 6 gives the rect 6, 6, 194, 94.
		bounds.top = bounds.left = shadowRadius;
		bounds.right = getWidth() - shadowRadius;
		bounds.bottom = getHeight() - shadowRadius;
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
	}
}
