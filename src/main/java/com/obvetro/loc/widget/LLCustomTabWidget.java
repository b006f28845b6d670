/*
 * Shows a horizontal strip of tabs with a sliding bar under the selected one. setTabs builds one
 * item per Label, each holding a title text view and a hidden hint view, then selects a start tab.
 * A tap on an adjacent tab starts a 300 ms Scroller run that TabScrollHandler polls every 50 ms,
 * feeding fractional offsets to updateTabScroll, which cross-fades the two labels and redraws the
 * bar; other taps jump straight to the tab. currentTab, scrollOffset, scrolling and tabViews are
 * shared by all of these, and setTabs must run before clicks or scroll updates because they read
 * tabItems and tabViews.
 */
package com.obvetro.loc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.Label;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LLCustomTabWidget extends LinearLayout implements View.OnClickListener {


    /**
     * Called from onClick with the previous index and the tapped view's index, only when the two
     * differ, and before any jump or animation.
     */
    public interface OnTabChangeListener {
        public void onTabChanged(int lastTab, int currentTab);
    }

    /**
     * Both initial values are replaced in the constructor by the selectColor or theme colour and
     * by the normalColor or opaque black, except when the attribute holds a type other than a
     * reference or colour.
     */
    public int selectedColor = 0xFFFFC445;
    public int normalColor = 0xFFFFC445;
    /**
     * Sizes in pixels, applied with COMPLEX_UNIT_PX; the constructor sets both to the same
     * default, so labels change size only if callers assign different values.
     */
    public float normalTextSize = 12;
    public float selectedTextSize = 12;
    /**
     * Signed fraction of one tab width: positive moves toward the next tab, negative toward the
     * previous, 0 means settled on currentTab.
     */
    public float scrollOffset;
    /**
     * Item width from the itemWidth attribute, used by setTabs when equalWidth is off; onDraw
     * computes its own width instead.
     */
    private float tabWidth;
    private float bottomPadding;
    /**
     * Bar thickness; onDraw draws nothing when this is 0 or negative.
     */
    private float indicatorHeight;

    private Paint indicatorPaint;
    /**
     * Reused and rewound on every draw, so onDraw allocates no new path.
     */
    private Path indicatorPath = new Path();

    /**
     * The scroller runs on ints, so offsets are stored multiplied by 10000; a final X of 10000
     * reads back as 1.0.
     */
    private Scroller scroller;
    /**
     * True while a tap animation runs; taps during that time still notify the listener but start
     * nothing.
     */
    private boolean scrolling;
    private List<Label> tabItems;
    private Handler scrollHandler;
    private Context context;

    private OnTabChangeListener tabChangeListener;

    /**
     * Each item view gets this base plus its index as its id, and onClick subtracts it to get the
     * index back.
     */
    private final int tabIdBase = 0x00FFFF00;
    /**
     * From widthMatchScr: when set, the screen width less padding is split evenly among the tabs.
     */
    private boolean equalWidth = false;

    public int currentTab = 0;
    public int totalTab = 0;

    /**
     * Title views in tab order; hintViews holds the matching hint views at the same indices.
     */
    public List<TextView> tabViews = new ArrayList<TextView>();
    private List<TextView> hintViews = new ArrayList<TextView>();

    public LLCustomTabWidget(Context context) {
        this(context, null);
    }

    public void setFootColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public int getSelectedTab() {
        return currentTab;
    }

    public int getTotalTab() {
        return totalTab;
    }

    public void setOnTabChangeListener(OnTabChangeListener tabChangeListener) {
        this.tabChangeListener = tabChangeListener;
    }

    public LLCustomTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // A ViewGroup with no background skips onDraw, so a fully transparent background is set to
        // make the bar get painted.
        if (getBackground() == null) {
            this.setBackgroundColor(0x00FFFFFF);
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.customtab);

        // footColor
        int tempFootColor = 0x00000000; // 默认透明
        // The value type selects how the colour is read: a reference is resolved through UiUtils,
        // a literal colour is read directly, and any other type leaves the bar transparent.
        TypedValue typedValue = typedArray.peekValue(R.styleable.customtab_footColor);
        if (null != typedValue) {
            switch (typedValue.type) {
                case TypedValue.TYPE_REFERENCE: {
                    int id = typedArray.getResourceId(R.styleable.customtab_footColor, -1);
                    if (id != -1) {
                        tempFootColor = UiUtils.getColorRes(id);
                    }
                }
                break;
                case TypedValue.TYPE_INT_COLOR_RGB8:
                case TypedValue.TYPE_INT_COLOR_ARGB4:
                case TypedValue.TYPE_INT_COLOR_RGB4:
                case TypedValue.TYPE_INT_COLOR_ARGB8:
                {
                    tempFootColor = typedArray.getColor(R.styleable.customtab_footColor, tempFootColor);
                }
                break;
            }
        }
        // The defaults of 4 and 10 are raw pixels, because getDimension returns its default
        // unconverted.
        bottomPadding = typedArray.getDimension(R.styleable.customtab_bottomMargin, 4);
        indicatorHeight = typedArray.getDimension(R.styleable.customtab_lineHeight, 10);
        // readSelectedColor
        typedValue = typedArray.peekValue(R.styleable.customtab_selectColor);
        if (null != typedValue) {
            switch (typedValue.type) {
                case TypedValue.TYPE_REFERENCE: {
                    int id = typedArray.getResourceId(R.styleable.customtab_selectColor, -1);
                    if (id != -1) {
                        selectedColor = UiUtils.getColorRes(id);
                    } else {
                        // A reference that yields no resource id falls back to the theme colour,
                        // as does a missing attribute.
                        selectedColor = UiUtils.getColorRes(R.color.theme);
                    }
                }
                break;
                case TypedValue.TYPE_INT_COLOR_RGB8:
                case TypedValue.TYPE_INT_COLOR_ARGB4:
                case TypedValue.TYPE_INT_COLOR_RGB4:
                case TypedValue.TYPE_INT_COLOR_ARGB8:
                {
                    selectedColor = typedArray.getColor(R.styleable.customtab_selectColor, UiUtils.getColorRes(R.color.theme));
                }
                break;
            }
        } else {
            selectedColor = UiUtils.getColorRes(R.color.theme);
        }
        // readNormalColor
        typedValue = typedArray.peekValue(R.styleable.customtab_normalColor);
        if (null != typedValue) {
            switch (typedValue.type) {
                case TypedValue.TYPE_REFERENCE: {
                    int id = typedArray.getResourceId(R.styleable.customtab_normalColor, -1);
                    if (id != -1) {
                        normalColor = UiUtils.getColorRes(id);
                    } else {
                        normalColor = 0xFF000000;
                    }
                }
                break;
                case TypedValue.TYPE_INT_COLOR_RGB8:
                case TypedValue.TYPE_INT_COLOR_ARGB4:
                case TypedValue.TYPE_INT_COLOR_RGB4:
                case TypedValue.TYPE_INT_COLOR_ARGB8:
                {
                    normalColor = typedArray.getColor(R.styleable.customtab_normalColor, 0xFF000000);
                }
                break;
            }
        } else {
            normalColor = 0xFF000000;
        }
        // The styled attributes are recycled below, so every attribute must be read before that
        // line.
        equalWidth = typedArray.getBoolean(R.styleable.customtab_widthMatchScr, false);
        // The default item width is 65dp converted to pixels.
        tabWidth = typedArray.getDimension(R.styleable.customtab_itemWidth, ScreenUtil.dpToPx(65));
        typedArray.recycle();

        normalTextSize = ScreenUtil.getDefaultTextSize();
        selectedTextSize = ScreenUtil.getDefaultTextSize();

        indicatorPaint = new Paint();
        indicatorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        indicatorPaint.setColor(tempFootColor);
        indicatorPaint.setTextSize(normalTextSize);
        // Handler() binds to the looper of the thread running this constructor, normally the UI
        // thread, where the later messages are handled.
        this.scrollHandler = new TabScrollHandler(this, (byte) 0);
        this.scroller = new Scroller(this.context);

    }

    /**
     * Scroller处理类 通过弱引用持有控件,避免因handler引起页面的内存泄露
     */
    static final class TabScrollHandler extends Handler {
        private WeakReference<LLCustomTabWidget> widgetRef;

        TabScrollHandler(LLCustomTabWidget widget, byte b) {
            this(widget);
        }

        private TabScrollHandler(LLCustomTabWidget LLCustomTabWidget) {
            this.widgetRef = new WeakReference<LLCustomTabWidget>(
                    LLCustomTabWidget);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The widget is held weakly, so a message arriving after it has been collected is
            // ignored.
            LLCustomTabWidget widget = widgetRef.get();
            if (widget == null) {
                return;
            }
            switch (msg.what) {
                case 0:// 表示滚动切换
                    // computeScrollOffset moves the scroller to the current time; while it runs, X
                    // divided by 10000 is the bar offset, and polling every 50 ms gives about six
                    // steps over the 300 ms run.
                    if (widget.scroller.computeScrollOffset()) {
                        widget.updateTabScroll(widget.scroller.getCurrX() / 10000f);
                        widget.scrollHandler.sendEmptyMessageDelayed(0, 50);
                    } else {
                        widget.scrolling = false;
                        // After the run ends, the sign of the final position decides the result: a
                        // final X of 10000 gives 1.0, so currentTab advances, is clamped to the
                        // last tab, and updateTabScroll(0) restyles every label.
                        float offsetX = widget.scroller.getFinalX()
                                / 10000f;
                        if (offsetX == 0f) {// 滚动中断,停止在原位置
                            widget.updateTabScroll(offsetX);
                        } else if (offsetX > 0) {// 向左滚动成功,切换到下一个选项卡
                            widget.currentTab++;
                            if (widget.currentTab > widget.totalTab - 1) {
                                widget.currentTab = widget.totalTab - 1;
                            }
                            widget.updateTabScroll(0f);
                        } else if (offsetX < 0) {// 向右滚动成功,切换到上一个选项卡
                            widget.currentTab--;
                            if (widget.currentTab < 0) {
                                widget.currentTab = 0;
                            }
                            widget.updateTabScroll(0f);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicatorHeight > 0) {
            // Width of the content area inside the padding.
            float width = (getWidth() - getPaddingLeft() - getPaddingRight()) * 1.0F;
            // Recomputed on every draw from the real view width into a local, leaving the value
            // read from attributes intact; with totalTab of zero it is zero.
            float tabWidth = totalTab == 0 ? 0F : (int) (width / totalTab);
            float offsetX;
            if (totalTab == 0) {
                offsetX = 0F;
            } else {
                // Slides the bar by part of a tab, e.g. an offset of 0.5 with 270 px tabs moves it
                // 135 px toward the next tab.
                offsetX = scrollOffset * tabWidth;
            }
            Path indicator = indicatorPath;
            indicator.rewind();

            // Target bar width of 30dp.
            float width1 = ScreenUtil.dpToPx(30);

            float indicatorMoreWidth = 0f;
            float left;
            float right;
            // Under 30dp the bar is inset by a sixth of the tab on each side, leaving two thirds;
            // otherwise the insets centre a 30dp bar, e.g. if 30dp is 90 px, a 270 px tab gives 90
            // px insets.
            if (tabWidth < width1) {
                indicatorMoreWidth = (tabWidth) / 6;
            } else {
                indicatorMoreWidth = (tabWidth - width1) / 2;
            }
            // The left edge is the tab start plus the inset, the slide offset and the left
            // padding; the right edge mirrors it from the tab's end.
            left = currentTab * tabWidth + indicatorMoreWidth
                    + offsetX + getPaddingLeft();
            right = (currentTab + 1) * tabWidth - indicatorMoreWidth
                    + offsetX + getPaddingLeft();
            float top = getHeight() - bottomPadding - indicatorHeight;
            float bottom = getHeight() - bottomPadding;
            // The rectangle is drawn as a closed path and sits one pixel lower than bottomPadding
            // alone gives.
            indicator.moveTo(left, top + 1);
            indicator.lineTo(right, top + 1);
            indicator.lineTo(right, bottom + 1);
            indicator.lineTo(left, bottom + 1);
            indicator.close();
            canvas.drawPath(indicator, indicatorPaint);
        }
    }

    /**
     * Stores the offset and restyles labels: with a non-zero value it blends the current tab and
     * its neighbour in that direction by the absolute value, e.g. 0.25 gives the current label
     * selectedTextSize + (normalTextSize - selectedTextSize) * 0.25; with zero it resets every
     * label from currentTab.
     */
    public final void updateTabScroll(float value) {
        int targetTab;
        scrollOffset = value;
        if (scrollOffset != 0f) {
            if (scrollOffset > 0f) {
                targetTab = currentTab + 1;
            } else {
                targetTab = currentTab - 1;
            }
            // With no neighbour in that direction, such as at the last tab moving right, labels
            // keep their style but the stored offset still moves the bar on redraw; tabItems must
            // already be set by setTabs.
            if (targetTab >= 0 && targetTab <= (tabItems.size() - 1)) {
                float absScrollOffset = Math.abs(scrollOffset);

                TextView currentView = tabViews.get(currentTab);
                // The two views get the selected and normal colours in opposite order, so one
                // fades out as the other fades in.
                int currentColor = ColorUtils.blendColors(absScrollOffset, selectedColor, normalColor);
                float currentSize = selectedTextSize + (normalTextSize - selectedTextSize)
                        * absScrollOffset;
                currentView.setTextColor(currentColor);
                currentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);

                TextView targetView = tabViews.get(targetTab);
                int targetColor = ColorUtils.blendColors(absScrollOffset, normalColor, selectedColor);
                float targetSize = normalTextSize + absScrollOffset
                        * (selectedTextSize - normalTextSize);
                targetView.setTextColor(targetColor);
                targetView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize);
            }
        } else {
            for (int i = 0; i < totalTab; i++) {
                TextView textView = tabViews.get(i);
                if (i == this.currentTab) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            this.selectedTextSize);
                    textView.setTextColor(selectedColor);
                } else {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            this.normalTextSize);
                    textView.setTextColor(normalColor);
                }
            }
        }
        invalidate();
    }

    /**
     * Called when the pager has settled on a page: the indicator leaves its scroll offset and sits
     * under that tab, whose label gets the selected style.
     */
    public final void updateTab(int lastTab, int tab) {
        scrollOffset = 0f;
        setCurrentTab(tab);
    }

    public final void setTabs(int selectedTabPosition, List<Label> list) {
        // Clearing the views and both lists lets repeated calls rebuild the strip from scratch.
        removeAllViews();
        tabViews.clear();
        hintViews.clear();
        tabItems = list;
        // The list must not be null, since its size is read here.
        totalTab = tabItems.size();
        String s;
        View view;
        for (int i = 0; i < totalTab; i++) {
            s = "title " + i;
            if (tabItems != null && tabItems.size() > i) {
                s = tabItems.get(i).label;
            }
            // Inflated with no parent and added below, so each item starts with this layout's
            // default LinearLayout params.
            view = View.inflate(context, R.layout.widget_custom_tab, null);

            view.setId(tabIdBase + i);
            view.setOnClickListener(this);
            TextView tabTextView = (TextView) view.findViewById(R.id.tv_tab);
            tabViews.add(tabTextView);
            tabTextView.setText(s);
            tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
            tabTextView.setTextColor(normalColor);

            if (equalWidth) {
                // The cast requires tv_tab's parent in widget_custom_tab to be a RelativeLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabTextView.getLayoutParams();
                // Uses the screen width, not this view's width, e.g. a 1080 px screen with no
                // padding and 4 tabs gives 270 px each.
                lp.width = (int) ((ScreenUtil.getScreenWidth() - getPaddingLeft() - getPaddingRight()) * 1.0F / totalTab);
                tabTextView.setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabTextView.getLayoutParams();
                lp.width = (int) (tabWidth);
                tabTextView.setLayoutParams(lp);
            }
            TextView tvNewMSGHint = (TextView) view.findViewById(R.id.tv_newMSGHint);
            // Hint views start hidden and are kept in hintViews in tab order.
            tvNewMSGHint.setVisibility(View.GONE);
            hintViews.add(tvNewMSGHint);
            addView(view);
        }
        // Runs after every addView, because setCurrentTab checks the index against the child
        // count.
        setCurrentTab(selectedTabPosition);
    }

    /**
     * Overrides item widths set by setTabs; it has effect only after setTabs has built the views.
     */
    public void setPerItemWidth(int width) {
        for (int i = 0; i < totalTab; i++) {
            TextView view = tabViews.get(i);
            ViewGroup.LayoutParams p = view
                    .getLayoutParams();
            p.width = width;
            view.setLayoutParams(p);
        }
    }

    @Override
    public void onClick(View v) {
        // Recovers the tab index from the id set in setTabs.
        int targetTab = v.getId() - tabIdBase;
        if (tabChangeListener != null && targetTab != currentTab) {
            tabChangeListener.onTabChanged(currentTab, targetTab);
        }
        // Reset before the scroll check, so the animation below always starts from 0.
        scrollOffset = 0f;
        if (!scrolling) {
            int startX;
            int distance;
            int duration;// 0.3秒frameTimer

            scrolling = true;
            // The index is clamped to the valid range before it is used.
            if (targetTab < 0) {
                targetTab = 0;
            }
            if (targetTab > tabItems.size() - 1) {
                targetTab = tabItems.size() - 1;
            }

            // A tap on the same tab or a non-adjacent one applies at once, with no animation.
            if (Math.abs((targetTab - currentTab)) != 1) {
                setCurrentTab(targetTab);
                scrolling = false;
                return;
            }

            if (currentTab == targetTab) {
                // With the offset at 0, startX is 0 and distance is -10000 or 10000, so the
                // scroller goes from 0 to a full tab in either direction.
                startX = (int) (scrollOffset * 10000);
                distance = (int) ((0F - scrollOffset) * 10000);
            } else if (currentTab > targetTab) {
                startX = (int) (scrollOffset * 10000);
                distance = (int) ((-1f - scrollOffset) * 10000);
            } else if (currentTab < targetTab) {
                startX = (int) (scrollOffset * 10000);
                distance = (int) ((1f - scrollOffset) * 10000);
            } else {
                startX = 0;
                distance = 0;
            }
            duration = 300;// 0.3秒frameTimer
            scroller.startScroll(startX, 0, distance, 0, duration);
            // Pending poll messages are removed so only one polling chain runs, then the first
            // poll is sent at once.
            scrollHandler.removeMessages(0);
            scrollHandler.sendEmptyMessage(0);
        }

    }

    public int getTabCount() {
        // After setTabs this equals totalTab, since only item views are added.
        return getChildCount();
    }

    public void setCurrentTab(int rank) {
        // An index out of range is ignored and leaves the current selection unchanged.
        if (rank < 0 || rank >= getTabCount()) {
            return;
        }

        // scrollOffset is left as it is; updateTab clears it before calling this.
        currentTab = rank;
        for (int i = 0; i < totalTab; i++) {
            TextView textView = tabViews.get(i);
            if (i == rank) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        selectedTextSize);
                textView.setTextColor(selectedColor);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        normalTextSize);
                textView.setTextColor(normalColor);
            }
        }
        invalidate();
    }
}
