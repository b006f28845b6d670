/*
 * Horizontal pager: every child is laid out one full view width to the right of the previous one,
 * and the view scrolls its own content, so page = scrollX / width. Horizontal drags are taken from
 * children unless a child under the finger can scroll that way. The content follows the finger,
 * then a Scroller animates to a page chosen by fling velocity or by drag distance. computeScroll
 * advances that animation, reports page changes and scroll fractions to the listener, and uses
 * InvalidateHandler to redraw every 50 ms until the animation ends.
 */
package com.obvetro.loc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.obvetro.loc.util.ScreenUtil;

import java.lang.ref.WeakReference;

public class RLSwitcherView extends RelativeLayout
{
	public OnPageChangeListener pageChangeListener;

	private Scroller scroller;

	private float startX;
	private float lastX;

	private int touchSlop;
	private float downX;
	private float totalDeltaX;

	private boolean flinging = false;
	private final String flingTag = "SYN_FLING";

	private GestureDetector gestureDetector;

	private int currentPage = 0;
	/**
	 * Static, so one value is shared by all instances of this class.
	 */
	private static boolean intercepting;
	private float deltaX;
	private float deltaY;
	private float downY;
	private InvalidateHandler invalidateHandler;
	private Context context;

	public RLSwitcherView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// A fling faster than 300 px/s moves at most one page. Positive velocity, a finger
				// moving right, goes to the previous page, and the page is clamped to the child
				// range.
				if (Math.abs(velocityX) > 300)
				{
					flinging = true;
					int flingipage = currentPage;
					if (velocityX > 0 && currentPage > 0)
					{
						flingipage = currentPage - 1;
					}
					else if (velocityX < 0 && currentPage < getChildCount() - 1)
					{
						flingipage = currentPage + 1;
					}
					// smoothScrollToPage ignores calls while a scroller exists, so it is cleared
					// first to let the fling replace a running animation.
					if (scroller != null)
					{
						scroller = null;
					}
					smoothScrollToPage(flingipage);
				}
				else
				{
					flinging = false;
				}
				return true;
			}
		});
	}

	public int getCurrentId()
	{
		return currentPage;
	}

	public void setOnPageChangeListener(OnPageChangeListener pageChangeListener)
	{
		this.pageChangeListener = pageChangeListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			gestureDetector.onTouchEvent(event);
			downX = x;
			downY = y;
			startX = x;
			lastX = x;
			intercepting = false;
			break;
		case MotionEvent.ACTION_MOVE:
			deltaX = x - downX;
			deltaY = y - downY;
			boolean canScroll = canViewScrollHorizontally(this, false, deltaX, downX, downY);
			// Intercepts only for a mostly horizontal move beyond the touch slop that no child can
			// absorb and this view can still scroll. For example, downX 500 and x 440 give deltaX
			// -60, so direction 60 needs scrollX below (count - 1) * width.
			boolean xMoved = Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > touchSlop;
			if (xMoved && !canScroll && canScrollHorizontally((int) (-deltaX)))
			{
				intercepting = true;
			}
			else
			{
				intercepting = false;
			}
			break;
		}
		return intercepting;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			lastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			final float moveX = event.getX();
			// The finger moving left gives a positive value, which scrolls the content right.
			// Movement is zeroed at the first and last page.
			float newScrollX = lastX - moveX;
			final int count = getChildCount();
			if (getScrollX() >= (count - 1) * getWidth() && newScrollX > 0)
			{
				newScrollX = 0;
			}
			else if (getScrollX() <= 0 && newScrollX < 0)
			{
				newScrollX = 0;
			}
			if (lastX != 0)
			{
				scrollBy((int) newScrollX, 0);
				if (pageChangeListener != null)
				{
					// Fraction of a page away from the current one. For example, width 1000, page
					// 1 and scrollX 1250 give 0.25.
					float diff = getScrollX() - currentPage * getWidth();
					float factor = (float) (diff * 1.0 / getWidth());
					pageChangeListener.onPageScrolled(factor);
				}
			}
			lastX = moveX;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			final float upX = event.getX();
			totalDeltaX = upX - startX;
			// A fling has already chosen the page. Otherwise, a drag of more than half the width
			// changes the page by one: with width 1000, +600 goes back and -600 goes forward.
			if (!flinging)
			{
				int ipage = currentPage;
				if (totalDeltaX > getWidth() / 2 && currentPage > 0)
				{
					ipage = currentPage - 1;
				}
				if (totalDeltaX < 0 && totalDeltaX < (-getWidth() / 2) && currentPage < getChildCount() - 1)
				{
					ipage = currentPage + 1;
				}
				smoothScrollToPage(ipage);
			}
			flinging = false;
		}
		return true;
	}

	public final void smoothScrollToPage(int whichPage)
	{
		// The animation lasts 300 ms from the current scrollX to whichPage * width.
		if (scroller == null)
		{
			scroller = new Scroller(context);
			scroller.startScroll(getScrollX(), 0, whichPage * getWidth() - getScrollX(), 0, 300);
			invalidate();
		}
	}

	public final void scrollToPageImmediately(int whichPage)
	{
		int width = getWidth();
		// Before layout the width is 0, so the screen width is used instead. The listener is not
		// called.
		if (width == 0)
		{
			width = ScreenUtil.getScreenWidth();
		}
		scrollTo(whichPage * width, 0);
		currentPage = whichPage;
	}

	// Whether a child under the touch point can itself scroll horizontally by dx
	private boolean canViewScrollHorizontally(View view, boolean checkV, float dx, float x, float y)
	{
		if (view instanceof ViewGroup)
		{
			final ViewGroup group = (ViewGroup) view;
			final int scrollX = view.getScrollX();
			final int scrollY = view.getScrollY();
			// Walks children from last to first, translating the point into each child's
			// coordinates. checkV is false only for the root, so this view's own scrolling is not
			// counted.
			for (int i = group.getChildCount() - 1; i >= 0; i--)
			{
				final View child = group.getChildAt(i);
				if ((x + scrollX) >= child.getLeft() && (x + scrollX) < child.getRight() && (y + scrollY) >= child.getTop() && (y + scrollY) < child.getBottom()
						&& canViewScrollHorizontally(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop()))
				{
					return true;
				}
			}
		}
		if (ViewCompat.canScrollHorizontally(view, (int) (-dx)) && checkV)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean canScrollHorizontally(int direction)
	{
		if (direction < 0)
		{
			return getScrollX() > 0;
		}
		else if (direction > 0)
		{
			return getScrollX() < (getChildCount() - 1) * getWidth();
		}
		return false;
	}

	@Override
	public void computeScroll()
	{
		if (invalidateHandler == null)
		{
			invalidateHandler = new InvalidateHandler(this);
		}
		if (scroller != null)
		{
			if (scroller.computeScrollOffset())
			{
				final int oldX = getScrollX();
				// The page is taken from scrollX before this frame's scrollTo. onPageSelected
				// fires only when scrollX sits exactly on a page boundary: with width 1000, a
				// scrollX of 2000 selects page 2, but 1999 does not.
				final int newpage = (int) (getScrollX() * 1.0f / getWidth());
				if (newpage > currentPage && getScrollX() * 1.0f == getWidth() * newpage)
				{
					if (pageChangeListener != null)
					{
						pageChangeListener.onPageSelected(currentPage, newpage);
					}
					currentPage = newpage;
				}
				if (newpage < currentPage && getScrollX() * 1.0f == getWidth() * newpage)
				{
					if (pageChangeListener != null)
					{
						pageChangeListener.onPageSelected(currentPage, newpage);
					}
					currentPage = newpage;
				}
				int newX = scroller.getCurrX();
				scrollTo(newX, 0);
				if (pageChangeListener != null)
				{
					float diff = oldX - currentPage * getWidth();
					float factor = (float) (diff * 1.0 / getWidth());
					pageChangeListener.onPageScrolled(factor);
				}
				// The view is redrawn 50 ms later, which calls computeScroll again until the
				// scroller finishes.
				invalidateHandler.sendEmptyMessageDelayed(1, 50);
			}
			else
			{
				int x = scroller.getFinalX();
				scrollTo(x, 0);
				int newpage = (int) (x * 1.0f / getWidth());
				if (x * 1.0f == getWidth() * newpage && currentPage != newpage)
				{
					if (pageChangeListener != null)
					{
						pageChangeListener.onPageSelected(currentPage, newpage);
					}
					currentPage = newpage;
				}
				// Clearing the scroller lets the next smoothScrollToPage start.
				scroller = null;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View childView = getChildAt(i);
			// Overrides RelativeLayout positions. With width 1080, child 2 spans 2160 to 3240 at
			// full height.
			childView.layout(i * getWidth() + 0, 0, getWidth() + i * getWidth(), getHeight());
		}
	}

	public interface OnPageChangeListener
	{
		public abstract void onPageSelected(int prevpage, int currentpage);

		public abstract void onPageScrolled(float factor);
	}

	static final class InvalidateHandler extends Handler
	{
		/**
		 * The weak reference keeps delayed messages from holding the view.
		 */
		private WeakReference<RLSwitcherView> viewRef;

		private InvalidateHandler(RLSwitcherView view)
		{
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			RLSwitcherView v = viewRef.get();
			if (msg.what == 1 && v != null)
			{
				v.invalidate();
			}
		}
	}
}
