/*
 * Wraps a SwipeRefreshLayout around a RecyclerView, both taken from one inflated layout, and hands
 * each out through getters. A pull-to-refresh gesture calls the registered OnLoadMoreListener, if
 * there is one. While a refresh is showing, a touch listener keeps the list from handling touches.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.obvetro.loc.R;

public class LLPullToRefresh extends LinearLayout {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private OnLoadMoreListener loadMoreListener;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public LLPullToRefresh(Context context) {
        this(context, null);
    }

    public LLPullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with no parent, so it is added below with this LinearLayout's default layout
        // params.
        View view = View.inflate(context, R.layout.widget_pullloadmore, null);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(
                0xFF669900,
                0xFF0099CC,
                0xFFFF8800);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public final void onRefresh() {
                // With no listener set, the spinner still shows and nothing clears it here.
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setOnTouchListener(new RefreshTouchListener());

        // setOverScrollMode exists from API 9, hence the check; it turns off overscroll for this
        // container only, not the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }

        addView(view);
    }


    public void setOnPullLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }


    public final class RefreshTouchListener implements OnTouchListener {

        /**
         * Returning true stops the RecyclerView's own touch handling, so the list cannot scroll
         * during a refresh.
         */
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // The touch result passes through the refresh layout's refreshing state, so it decides
            // whether the list consumes touches.
            return swipeRefreshLayout.isRefreshing();
        }
    }
}
