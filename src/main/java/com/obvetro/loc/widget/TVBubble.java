package com.obvetro.loc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obvetro.loc.R;

/**
 * TextView drawn over a BubbleDrawable that is rebuilt whenever its size or layout changes.
 */
public class TVBubble extends TextView
{

	private float arrowOffset;
	private float arrowSize;
	private float bubbleRadius;
	private float strokeWidth;
	private int bubbleColor;
	private BubbleDrawable.ArrowLocation arrowPosition;
	private boolean stroked;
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
			arrowOffset = attributes.getDimension(5, BubbleDrawable.Builder.DEFAULT_ARROW_OFFSET);
			arrowSize = attributes.getDimension(2, BubbleDrawable.Builder.DEFAULT_ARROW_SIZE);
			bubbleRadius = attributes.getDimension(0, BubbleDrawable.Builder.DEFAULT_CORNER_RADIUS);
			strokeWidth = attributes.getDimension(4, BubbleDrawable.Builder.DEFAULT_STROKE_WIDTH);
			bubbleColor = attributes.getColor(6, BubbleDrawable.Builder.DEFAULT_COLOR);
			arrowPosition = BubbleDrawable.ArrowLocation.fromInt(attributes.getInt(3, 0));
			stroked = attributes.getBoolean(1, false);
			attributes.recycle();
		}
		else
		{
			arrowOffset = BubbleDrawable.Builder.DEFAULT_ARROW_OFFSET;
			arrowSize = BubbleDrawable.Builder.DEFAULT_ARROW_SIZE;
			bubbleRadius = BubbleDrawable.Builder.DEFAULT_CORNER_RADIUS;
			strokeWidth = BubbleDrawable.Builder.DEFAULT_STROKE_WIDTH;
			bubbleColor = BubbleDrawable.Builder.DEFAULT_COLOR;
			arrowPosition = BubbleDrawable.ArrowLocation.fromInt(0);
			stroked = false;
		}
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
		if (w > 0 && h > 0)
		{
			buildBubble(w, h);
		}
	}

	@Override
	public void layout(int l, int t, int r, int b)
	{
		super.layout(l, t, r, b);
		// Rebuilt on every layout pass as well as on size change, so the bubble always matches the
		// current bounds.
		buildBubble(getWidth(), getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The bubble is drawn before the text, so the text appears on top.
		if (bubbleDrawable != null)
			bubbleDrawable.draw(canvas);
		super.onDraw(canvas);
	}

	private void buildBubble(int w, int h)
	{
		RectF viewRect = new RectF(0, 0, w, h);
		BubbleDrawable.Builder bubbleBuilder = new BubbleDrawable.Builder();
		bubbleBuilder.rect = viewRect;
		bubbleBuilder.arrowLocation = arrowPosition;
		bubbleBuilder.bubbleType = BubbleDrawable.BubbleType.COLOR;
		bubbleBuilder = bubbleBuilder.cornerRadius(bubbleRadius);
		bubbleBuilder.arrowSize = arrowSize;
		bubbleBuilder.arrowOffset = arrowOffset;
		bubbleBuilder = bubbleBuilder.color(bubbleColor);
		bubbleBuilder.strokeWidth = strokeWidth;
		bubbleBuilder.stroked = stroked;
		bubbleDrawable = bubbleBuilder.build();
	}

	// Leaves room for the arrow on the side it points to
	private void applyPadding()
	{
		int arrowLeft = getPaddingLeft();
		int arrowRight = getPaddingRight();
		int arrowTop = getPaddingTop();
		int arrowBottom = getPaddingBottom();
		switch (arrowPosition)
		{
		case LEFT:
			// Left and right arrows pad by the offset, while top and bottom arrows pad by the
			// arrow size.
			arrowLeft = (int) (arrowLeft + arrowOffset);
			break;
		case RIGHT:
			arrowRight = (int) (arrowRight + arrowOffset);
			break;
		case TOP:
			arrowTop = (int) (arrowTop + arrowSize);
			break;
		case BOTTOM:
			arrowBottom = (int) (arrowBottom + arrowSize);
			break;
		default:
			break;
		}
		setPadding(arrowLeft, arrowTop, arrowRight, arrowBottom);
	}
}
