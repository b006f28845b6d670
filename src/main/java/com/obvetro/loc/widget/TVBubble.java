/*
 * TextView drawn over a speech-bubble BubbleDrawable. Arrow size, corner radius, colour and side
 * come from attributes, or from builder defaults when there are none. The padding is widened on
 * the arrow's side once at construction. The drawable is rebuilt at the full view size after size
 * changes and layouts, then painted before the text.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obvetro.loc.R;

public class TVBubble extends TextView
{

	private float arrowWidth;
	private float arrowHeight;
	private float bubbleRadius;
	private float arrowPosition;
	private int bubbleColor;
	private BubbleDrawable.ArrowLocation arrowLocation;
	private boolean arrowCenter;
	private BubbleDrawable bubbleDrawable;

	public TVBubble(Context context)
	{
		super(context);
		initAttributes(null);
	}

	public TVBubble(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(attrs);
	}

	public TVBubble(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}

	private void initAttributes(AttributeSet attrs)
	{
		// Without attrs, the builder defaults are used so applyPadding always has an arrow position.
		if (null != attrs)
		{
			TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.BubbleView);
			arrowWidth = attributes.getDimension(R.styleable.BubbleView_arrowWidth, BubbleDrawable.Builder.DEFAULT_ARROW_WIDTH);
			arrowHeight = attributes.getDimension(R.styleable.BubbleView_arrowHeight, BubbleDrawable.Builder.DEFAULT_ARROW_HEIGHT);
			bubbleRadius = attributes.getDimension(R.styleable.BubbleView_angle, BubbleDrawable.Builder.DEFAULT_CORNER_RADIUS);
			arrowPosition = attributes.getDimension(R.styleable.BubbleView_arrowPosition, BubbleDrawable.Builder.DEFAULT_ARROW_POSITION);
			bubbleColor = attributes.getColor(R.styleable.BubbleView_bubbleColor, BubbleDrawable.Builder.DEFAULT_COLOR);
			// The integer attribute is mapped through fromInt, with 0 used when the attribute is
			// absent.
			arrowLocation = BubbleDrawable.ArrowLocation.fromInt(attributes.getInt(R.styleable.BubbleView_arrowLocation, 0));
			arrowCenter = attributes.getBoolean(R.styleable.BubbleView_arrowCenter, false);
			attributes.recycle();
		}
		else
		{
			arrowWidth = BubbleDrawable.Builder.DEFAULT_ARROW_WIDTH;
			arrowHeight = BubbleDrawable.Builder.DEFAULT_ARROW_HEIGHT;
			bubbleRadius = BubbleDrawable.Builder.DEFAULT_CORNER_RADIUS;
			arrowPosition = BubbleDrawable.Builder.DEFAULT_ARROW_POSITION;
			bubbleColor = BubbleDrawable.Builder.DEFAULT_COLOR;
			arrowLocation = BubbleDrawable.ArrowLocation.fromInt(0);
			arrowCenter = false;
		}
		// Runs once per instance after the fields are set, because the padding depends on
		// arrowLocation and the arrow size.
		applyPadding();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero-sized view gets no drawable, so onDraw then draws only the text.
		if (w > 0 && h > 0)
		{
			buildBubble(w, h);
		}
	}

	@Override
	public void layout(int l, int t, int r, int b)
	{
		// Rebuilds after every layout pass, even when the size is unchanged.
		super.layout(l, t, r, b);
		buildBubble(getWidth(), getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The bubble is drawn first so the text paints on top of it.
		if (bubbleDrawable != null)
			bubbleDrawable.draw(canvas);
		super.onDraw(canvas);
	}

	private void buildBubble(int w, int h)
	{
		// The bubble fills the whole view, including the padding that applyPadding added for the
		// arrow.
		RectF viewRect = new RectF(0, 0, w, h);
		BubbleDrawable.Builder bubbleBuilder = new BubbleDrawable.Builder();
		bubbleBuilder.rect = viewRect;
		bubbleBuilder.arrowLocation = arrowLocation;
		bubbleBuilder.bubbleType = BubbleDrawable.BubbleType.COLOR;
		bubbleBuilder = bubbleBuilder.cornerRadius(bubbleRadius);
		bubbleBuilder.arrowHeight = arrowHeight;
		bubbleBuilder.arrowWidth = arrowWidth;
		bubbleBuilder = bubbleBuilder.color(bubbleColor);
		bubbleBuilder.arrowPosition = arrowPosition;
		bubbleBuilder.arrowCenter = arrowCenter;
		bubbleDrawable = bubbleBuilder.build();
	}

	// Leaves room for the arrow on the side it points to
	private void applyPadding()
	{
		// The arrow space is added to the existing padding, so padding from XML is kept. For
		// example, paddingLeft 10 and arrowWidth 12.5 give (int) 22.5 = 22.
		int arrowLeft = getPaddingLeft();
		int arrowRight = getPaddingRight();
		int arrowTop = getPaddingTop();
		int arrowBottom = getPaddingBottom();
		switch (arrowLocation)
		{
		case LEFT:
			// Left and right arrows pad by the arrow width, while top and bottom arrows pad by
			// the arrow height.
			arrowLeft = (int) (arrowLeft + arrowWidth);
			break;
		case RIGHT:
			arrowRight = (int) (arrowRight + arrowWidth);
			break;
		case TOP:
			arrowTop = (int) (arrowTop + arrowHeight);
			break;
		case BOTTOM:
			arrowBottom = (int) (arrowBottom + arrowHeight);
			break;
		default:
			break;
		}
		setPadding(arrowLeft, arrowTop, arrowRight, arrowBottom);
	}
}
