/*
 * A pill-shaped on/off switch with a shadowed round thumb that slides between two end positions. A
 * click flips the state, recolours the track at once and starts a Scroller, and a Handler then
 * polls that Scroller every 50ms to move the thumb and repaint. While the thumb travels toward the
 * off end, a light inner pill grows from the centre to cover the track.
 */
package com.obvetro.loc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.obvetro.loc.R;
import com.obvetro.loc.util.ScreenUtil;

import java.lang.ref.WeakReference;

@SuppressLint("ClickableViewAccessibility")
public class VToggleButton extends View implements View.OnClickListener{
	
	public Context context;
	
	private Paint trackPaint;
	private Paint thumbPaint;
	private Paint backgroundPaint;
	
	public RectF trackRect;
	public RectF innerRect;
	
	/**
	 * Set in dp from attributes, then turned into pixels in the constructor; thumbX is the thumb
	 * centre's current x position.
	 */
	public float width, height, thumbX;
	public float onThumbX;
	public float offThumbX;
	private int onColor, offColor, shadowColor, thumbColor, backgroundColor;
	public float shadowRadius;
	public boolean checked = true;
	
	private Scroller scroller;
	private ToggleHandler handler;
	
	private OnCheckChangedListener checkListener;
	
	public interface OnCheckChangedListener {
		
	}
	
	public void setOnButtonCheckChangedListener(OnCheckChangedListener l) {
		this.checkListener = l;
	}
	
	public VToggleButton(Context context, AttributeSet ats) {
		super(context, ats);
		this.context = context;
		final TypedArray a = getContext().obtainStyledAttributes(ats, R.styleable.CustomToggleButton);
		checked=a.getBoolean(R.styleable.CustomToggleButton_toggle_on, true);
		onColor=a.getInt(R.styleable.CustomToggleButton_bgOnColor, 0xff45cd89);
		thumbColor=a.getInt(R.styleable.CustomToggleButton_btnColor, 0xffffffff);
		offColor=a.getInt(R.styleable.CustomToggleButton_bgOffColor, 0xffeaeaea);
		width=a.getFloat(R.styleable.CustomToggleButton_bgWidth, 50f);
		height=a.getFloat(R.styleable.CustomToggleButton_bgHeight, 28f);
		shadowRadius=a.getFloat(R.styleable.CustomToggleButton_btnBgMargin, 1f);
		shadowColor=0xffD3D1D1;
		backgroundColor=0xfffdfdfd;
		width = ScreenUtil.dpToPx(context,width);
		height = ScreenUtil.dpToPx(context,height);
		shadowRadius=ScreenUtil.dpToPx(context,shadowRadius);
		a.recycle();
		
		// Thumb centre positions at each end; with the defaults of 50×28dp, these are 36dp (on)
		// and 14dp (off).
		onThumbX = width - height/2f;
		offThumbX = height/2f;

		
		thumbX = checked ? onThumbX : offThumbX;
		
		
		trackPaint = new Paint();
		trackPaint.setColor(checked ? onColor : offColor);
		trackPaint.setAntiAlias(true);
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setAntiAlias(true);
		
		trackRect = new RectF(0, 0, width, height);
		innerRect = new RectF(shadowRadius, shadowRadius, width-shadowRadius, height-shadowRadius);
		
		thumbPaint = new Paint();
		thumbPaint.setStyle(Paint.Style.FILL);
		thumbPaint.setColor(thumbColor);
		thumbPaint.setAntiAlias(true);
		
		
		
		// Switched to software rendering so the shadow layer set on the thumb's circle paint is
		// drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		thumbPaint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius, shadowColor);
		
		setOnClickListener(this);
		
		scroller = new Scroller(context, new DecelerateInterpolator());
		handler = new ToggleHandler(this);
	}

	/**
	 * 设置宽高
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The extra shadowRadius leaves room for the thumb's shadow, which is offset right and
		// down by that amount.
		setMeasuredDimension((int) (width + shadowRadius), (int) (height + shadowRadius));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// draw picture for background
		canvas.drawRoundRect(trackRect, height / 2f, height / 2f, trackPaint);
		
		
		// 0 with the thumb at the on end and 1 at the off end; halfway between 36 and 14, at 25,
		// the scale is 0.5.
		float thumbScale = (onThumbX - thumbX) / (onThumbX - offThumbX );
		// Skipping scale 0 leaves the inner pill hidden when on and avoids dividing by zero when
		// scaling back.
		if (thumbScale != 0f) {
			// scale to draw background
			canvas.scale(thumbScale, thumbScale, width/2f, height/2f);

			canvas.drawRoundRect(innerRect, height / 2f, height / 2f, backgroundPaint);

			// scale back for drawing thumb
			canvas.scale(1/thumbScale, 1/thumbScale, width/2f, height/2f);
		}
		// draw thumb
		canvas.drawCircle(thumbX, height / 2f, height / 2f - this.shadowRadius, thumbPaint);
		
	}

	@Override
	public void onClick(View v) {
		if (checked) {
			checked = false;
			setChecked(checked, true);
		} else {
			checked = true;
			setChecked(checked, true);
		}		
	}
	
	/**
	 * With animate set, the track colour changes at once while the thumb slides over 250ms;
	 * otherwise the thumb jumps to its end and the view repaints.
	 */
	final public void setChecked(boolean setTo, boolean animate) {
		if (animate) {
			checked = setTo;
			if (checked) {
				trackPaint.setColor(onColor);
				// Scroller positions are integers, so fractional end positions are truncated for
				// the animation.
				scroller.startScroll((int)offThumbX, 0, (int)(onThumbX - offThumbX), 0, 250);
			} else {
				trackPaint.setColor(offColor);
				scroller.startScroll((int)onThumbX, 0, (int)(offThumbX - onThumbX), 0, 250);
			}
			handler.sendEmptyMessageDelayed(1, 50);
		} else {
			checked = setTo;
			if (checked) {
				thumbX = onThumbX;
				trackPaint.setColor(onColor);
			} else {
				thumbX = offThumbX;
				trackPaint.setColor(offColor);
			}
			invalidate();
		}
	}
	
	public void setBgOnColor(int color){
		this.onColor=color;
		trackPaint.setColor(color);
		invalidate();
	}
	
	
	/**
	 * Holds the button only weakly, so a pending message does not keep the view alive; once the
	 * view has been collected, polling stops.
	 */
	static final class ToggleHandler extends Handler{
		private WeakReference<VToggleButton> buttonRef;
		
		private ToggleHandler(VToggleButton button){
			this.buttonRef = new WeakReference<VToggleButton>(button);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			VToggleButton button = buttonRef.get();
			if (button == null) {
				return;
			}
			if (msg.what == 1) {
				// Each tick copies the Scroller's current x and schedules the next tick, until the
				// scroll finishes.
				if (button.scroller.computeScrollOffset()) {
					button.thumbX = button.scroller.getCurrX();
					button.invalidate();
					button.handler.sendEmptyMessageDelayed(1, 50);
				} else {
					// Snaps to the exact end so the last frame does not depend on when the final
					// tick ran.
					button.thumbX = button.scroller.getFinalX();
					button.invalidate();
				}
			}
		}
	}
	
}
