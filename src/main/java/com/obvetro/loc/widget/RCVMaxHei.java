/*
 * A RecyclerView that caps its measured height at maxHeight, read from the MaxHeightRecyclerView
 * styleable; when that value is absent or not positive, measuring passes the parent's height spec
 * through unchanged.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obvetro.loc.R;

//设置maxHeight
public class RCVMaxHei extends RecyclerView {

    private int maxHeight;

    public RCVMaxHei(Context context) {
        this(context, null);
    }

    public RCVMaxHei(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RCVMaxHei(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // The default is the field's 0, and match_parent or wrap_content come back negative, so
        // each of these means no cap.
        maxHeight = array.getLayoutDimension(R.styleable.MaxHeightRecyclerView_maxHeight, maxHeight);
        array.recycle();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // AT_MOST lets shorter content stay short: with maxHeight 600 and 900 px of rows, the view
        // measures 600 and the rest scrolls.
        int heightSpec2 = maxHeight > 0
                ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                : heightSpec;
        super.onMeasure(widthSpec, heightSpec2);
    }
}
