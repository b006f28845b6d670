/*
 * Pull-to-refresh list. Whatever adapter is set gets wrapped, so row 0 becomes a header holding a
 * progress bar and every real item moves down one position. The header is hidden by a negative top
 * padding equal to its measured height. Once a refresh listener is set, onTouchEvent starts a pull
 * only while the scroll listener reports row 0 as the first visible row. During the pull it moves
 * the header by a third of the drag through four states. Releasing past the threshold pins the
 * header open and calls onRefresh, and finishRefreshing hides it again.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obvetro.loc.R;
import com.obvetro.loc.util.ScreenUtil;

public class RCVPullToRefresh extends RecyclerView
{
	/**
	 * The header has been pulled at least its full height, so lifting the finger now starts a
	 * refresh.
	 */
	private final static int HEAD_REFRESH_ENABLE = 0;

	private final static int REFRESHING_SHOW_HEADER_LAYOUT = 1;

	/**
	 * Idle state with the header hidden; this is also the initial state.
	 */
	private final static int REFRESHING_HIDE_HEADER_LAYOUT = 3;

	/**
	 * A refresh is running: the header stays fully open and drags are ignored until
	 * finishRefreshing.
	 */
	private final static int REFRESHING = 2;

	private boolean refreshEnabled;

	private HeadRefreshListener refreshListener;

	private FrameLayout headContainer;

	private int refreshState;

	/**
	 * Natural height of the header. It is both the negative padding that hides it and the
	 * threshold that the drag, divided by three, must reach to arm a refresh.
	 */
	private int headHeight;

	/**
	 * Wrapper position of the first visible row. A value of 0 means the header row is laid out, so
	 * the list is at its top and a pull may begin.
	 */
	private int firstVisiblePosition;

	private boolean isTouching;

	/**
	 * The finger y when the pull began; every drag distance is measured from it.
	 */
	private int touchStartY;

	private LinearLayout headView;

	private ProgressBar loadingBar;

	private HeadAdapterWrapper headerAdapter;

	public RCVPullToRefresh(Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		headContainer = (FrameLayout) View.inflate(context, R.layout.widget_pulltorefreshrcv_head, null);
		headView = (LinearLayout) headContainer.findViewById(R.id.ll_headView);
		loadingBar = (ProgressBar) headContainer.findViewById(R.id.pb_loading);
		if (Build.VERSION.SDK_INT >= 23)
		{
			loadingBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.widget_pulltorefresh_loading));
		}

		ViewGroup.LayoutParams params = headView.getLayoutParams();
		if (params == null)
		{
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Measures the header with no parent constraint, using an exact height only if its layout
		// sets one, so getMeasuredHeight gives its natural height before any layout pass.
		int width = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int height = 0;
		if (params.height > 0)
			height = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		else
			height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		headView.measure(width, height);
		headHeight = headView.getMeasuredHeight();
		// Hide the header above the list until it is pulled down
		headView.setPadding(0, -1 * headHeight, 0, 0);

		addOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy)
			{
				super.onScrolled(view, dx, dy);
				LayoutManager layoutManager_v = view.getLayoutManager();
				Adapter adapter = null;
				if (view != null)
				{
					adapter = view.getAdapter();
				}
				if (adapter != null)
				{
					adapter.getItemCount();
				}
				if (layoutManager_v instanceof GridLayoutManager)
				{
					GridLayoutManager manager = (GridLayoutManager) layoutManager_v;
					firstVisiblePosition = manager.findFirstVisibleItemPosition();
					if (manager.findLastVisibleItemPosition() == -1)
					{
						manager.findFirstCompletelyVisibleItemPosition();
					}
				}
				else if (layoutManager_v instanceof LinearLayoutManager)
				{
					LinearLayoutManager manager = (LinearLayoutManager) layoutManager_v;
					firstVisiblePosition = manager.findFirstVisibleItemPosition();
					if (manager.findLastVisibleItemPosition() == -1)
					{
						manager.findFirstCompletelyVisibleItemPosition();
					}
				}
				else if (layoutManager_v instanceof StaggeredGridLayoutManager)
				{
					StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager_v;
					int[] lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
					if (lastPositions.length < staggeredGridLayoutManager.getSpanCount())
					{
						throw new IllegalArgumentException("Provided int[]'s size must be more than or equal to span count. Expected:"
								+ staggeredGridLayoutManager.getSpanCount() + ", array size:" + lastPositions.length);
					}
					// Last visible item of each span
					staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
					int max = lastPositions[0];
					for (int value : lastPositions)
					{
						if (value > max)
						{
							max = value;
						}
					}
					// The same array is refilled with each span's first visible position, and span
					// 0's value is taken as the first visible row.
					int[] positions = staggeredGridLayoutManager.findFirstVisibleItemPositions(lastPositions);
					firstVisiblePosition = positions[0];
				}
			}
		});
		refreshState = REFRESHING_HIDE_HEADER_LAYOUT;
		refreshEnabled = false;
	}

	@Override
	public void setAdapter(Adapter adapter)
	{
		// Every adapter is wrapped, so RecyclerView sees one extra row at position 0 and
		// getAdapter returns the wrapper, not the adapter passed in.
		headerAdapter = new HeadAdapterWrapper(adapter);
		super.setAdapter(headerAdapter);
	}

	/**
	 * These helpers do nothing before setAdapter. Positions pass through unchanged, so they count
	 * the header as 0 and inner item n is position n + 1.
	 */
	public final void notifyDataChanged()
	{
		if (headerAdapter != null)
		{
			headerAdapter.notifyDataSetChanged();
		}
	}

	public final void notifyItemInserted(int position)
	{
		if (headerAdapter != null)
		{
			headerAdapter.notifyItemInserted(position);
		}
	}

	public final void notifyItemRemoved(int position)
	{
		if (headerAdapter != null)
		{
			headerAdapter.notifyItemRemoved(position);
		}
	}

	public final void notifyItemChanged(int position)
	{
		if (headerAdapter != null)
		{
			headerAdapter.notifyItemChanged(position);
		}
	}

	public final void notifyItemRangeChanged(int positionStart, int count)
	{
		if (headerAdapter != null)
		{
			headerAdapter.notifyItemRangeChanged(positionStart, count);
		}
	}

	public final void notifyItemRangeInserted(int positionStart, int count)
	{
		if (headerAdapter != null)
		{
			headerAdapter.notifyItemRangeInserted(positionStart, count);
		}
	}

	public final ViewHolder getViewHolder(int position) { return findViewHolderForAdapterPosition(position); }

	/**
	 * Adapter position of a row's root view, counting the header, or NO_POSITION (-1) when the row
	 * is not bound.
	 */
	public static int getPosition(View row)
	{
		return ((RecyclerView.LayoutParams) row.getLayoutParams()).getViewAdapterPosition();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (refreshEnabled)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				if ((firstVisiblePosition == 0) && !isTouching)
				{
					isTouching = true;
					touchStartY = (int) event.getY();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				int deltaY = (int) event.getY();
				// If the list reached its top during the drag rather than at the down event, the
				// pull begins here from the current y.
				if ((firstVisiblePosition == 0) && !isTouching)
				{
					isTouching = true;
					touchStartY = deltaY;
				}
				if (refreshState == REFRESHING)
				{
					break;
				}
				// The state checks below run in sequence, so a state set by one block is handled
				// by the next block in the same event. For example, idle becomes partly shown and
				// is then padded.
				if (isTouching)
				{
					if (refreshState == HEAD_REFRESH_ENABLE)
					{
						// Example with headHeight 60: a drag of 150 px gives 150 / 3 = 50, which
						// is below 60, so an armed pull drops back to partly shown. Dragging above
						// the start point hides the header.
						if (((deltaY - touchStartY) / 3 < headHeight) && (deltaY - touchStartY > 0))
						{
							refreshState = REFRESHING_SHOW_HEADER_LAYOUT;
							updateHeaderState();
						}
						else if (deltaY - touchStartY <= 0)
						{
							refreshState = REFRESHING_HIDE_HEADER_LAYOUT;
							updateHeaderState();
						}
					}
					if (refreshState == REFRESHING_SHOW_HEADER_LAYOUT)
					{
						// A drag of 180 px gives 180 / 3 = 60, which reaches headHeight 60, so the
						// refresh is armed.
						if ((deltaY - touchStartY) / 3 >= headHeight)
						{
							refreshState = HEAD_REFRESH_ENABLE;
							updateHeaderState();
						}
						else if (deltaY - touchStartY <= 0)
						{
							refreshState = REFRESHING_HIDE_HEADER_LAYOUT;
							updateHeaderState();
						}
					}
					if (refreshState == REFRESHING_HIDE_HEADER_LAYOUT)
					{
						if (deltaY - touchStartY > 0)
						{
							refreshState = REFRESHING_SHOW_HEADER_LAYOUT;
							updateHeaderState();
						}
					}
					if (refreshState == REFRESHING_SHOW_HEADER_LAYOUT)
					{
						// With headHeight 60, a 90 px drag gives padding 30 - 60 = -30, so half
						// the header shows. Once armed, the padding turns positive and the header
						// keeps stretching with the finger.
						int mOffset = (deltaY - touchStartY) / 3;
						headView.setPadding(0, mOffset - headHeight, 0, 0);
						invalidate();
					}
					if (refreshState == HEAD_REFRESH_ENABLE)
					{
						int mOffset = (deltaY - touchStartY) / 3;
						headView.setPadding(0, mOffset - headHeight, 0, 0);
						invalidate();
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture never starts a refresh, and any pulled header is hidden.
				if ((refreshState == REFRESHING_SHOW_HEADER_LAYOUT) || (refreshState == HEAD_REFRESH_ENABLE))
				{
					refreshState = REFRESHING_HIDE_HEADER_LAYOUT;
					updateHeaderState();
				}
				isTouching = false;
				break;

			case MotionEvent.ACTION_UP:
				// Lifting while partly pulled hides the header. Lifting while armed enters
				// REFRESHING and calls the listener once.
				if (refreshState != REFRESHING)
				{
					if (refreshState == REFRESHING_SHOW_HEADER_LAYOUT)
					{
						refreshState = REFRESHING_HIDE_HEADER_LAYOUT;
						updateHeaderState();
					}
					if (refreshState == HEAD_REFRESH_ENABLE)
					{
						refreshState = REFRESHING;
						updateHeaderState();
						if (refreshListener != null)
						{
							refreshListener.onRefresh();
						}
					}
				}
				isTouching = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void updateHeaderState()
	{
		// Only the hidden and refreshing states set the padding here. The two pull states leave it
		// to onTouchEvent, which sets it from the drag.
		switch (refreshState)
		{
		case HEAD_REFRESH_ENABLE:
			loadingBar.setVisibility(View.VISIBLE);
			break;
		case REFRESHING_SHOW_HEADER_LAYOUT:
			loadingBar.setVisibility(View.VISIBLE);
			break;
		case REFRESHING_HIDE_HEADER_LAYOUT:
			headView.setPadding(0, -1 * headHeight, 0, 0);
			invalidate();
			loadingBar.setVisibility(View.GONE);
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			invalidate();
			loadingBar.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void setOnRefreshListenerHead(HeadRefreshListener listener)
	{
		refreshListener = listener;
		refreshEnabled = true;
	}

	/**
	 * Must be called when the work started by onRefresh ends; otherwise the header stays open and
	 * later pulls are ignored.
	 */
	public final void finishRefreshing()
	{
		refreshState = REFRESHING_HIDE_HEADER_LAYOUT;
		updateHeaderState();
	}

	/**
	 * Shows the header as refreshing without calling the listener.
	 */
	public final void startRefreshing()
	{
		refreshState = REFRESHING;
		updateHeaderState();
	}

	// Wraps the user's adapter and puts the refresh header at position 0
	final class HeadAdapterWrapper extends Adapter<ViewHolder>
	{
		private Adapter<ViewHolder> wrappedAdapter;

		private HeadAdapterWrapper(Adapter<ViewHolder> adapter)
		{
			wrappedAdapter = adapter;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			// -1 is the view type getItemViewType reserves for row 0. The header is sized to the
			// screen width and the single inflated container is returned.
			if (viewType == -1)
			{
				ViewGroup.LayoutParams params = headView.getLayoutParams();
				params.width = ScreenUtil.getScreenWidth();
				headView.setLayoutParams(params);
				return new HeadViewHolder(headContainer);
			}
			return wrappedAdapter.onCreateViewHolder(viewGroup, viewType);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			// The header needs no binding. Other rows are shifted back by one, so wrapper row 1
			// binds inner item 0.
			if (position == 0)
			{
				return;
			}
			else
			{
				wrappedAdapter.onBindViewHolder(holder, position - 1);
			}
		}

		@Override
		public int getItemCount()
		{
			// One more than the inner count, so an empty inner adapter still yields the header
			// row.
			return wrappedAdapter.getItemCount() + 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			if (position == 0)
			{
				return -1;
			}
			return wrappedAdapter.getItemViewType(position - 1);
		}

		final class HeadViewHolder extends ViewHolder
		{
			HeadViewHolder(View itemView)
			{
				super(itemView);
			}
		}
	}

	public interface HeadRefreshListener
	{
		void onRefresh();
	}
}
