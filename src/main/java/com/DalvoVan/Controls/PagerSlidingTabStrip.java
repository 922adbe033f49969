/*
 * Draws a horizontal row of equal-width text tabs, one for each page of a ViewPager, with an
 * underline under the current one. setViewPager hooks page selection so that swipes move the
 * underline, then builds the tabs. A tab click sets the pager's page, which comes back through the
 * same listener. currentPosition is shared between selectTab, which sets it, and dispatchDraw,
 * which reads it.
 */
package com.DalvoVan.Controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page title of the pager's adapter. Tapping a tab selects its page, and
 * the current page's tab is selected and underlined.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    private ViewPager pager;
    /**
     * Index of the underlined tab, read by dispatchDraw.
     */
    private int currentPosition;
    private int tabTextColor;
    /**
     * Stored in pixels: 14sp is converted once, so at density 2 and font scale 1 it is 28px.
     */
    private int tabTextSize;
    /**
     * 3dp converted to pixels, for example 6px at density 2.
     */
    private int indicatorHeight;
    private Paint indicatorPaint;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        currentPosition = 0;
        tabTextColor = Color.BLACK;
        tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        indicatorPaint = new Paint();
        // The underline uses the text color, and setTextColor keeps the two in step.
        indicatorPaint.setColor(tabTextColor);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        // The pager must already have an adapter, because the tabs are built from it here.
        notifyDataSetChanged();
    }

    // Rebuilds the tabs from the page titles of the pager's adapter.
    public void notifyDataSetChanged() {
        // Old tabs are dropped first so that a rebuild does not add a second set.
        removeAllViews();

        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // A final copy of the index is captured by the click listener of this tab.
            final int position = i;

            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(tabTextColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(position);
                }
            });

            // Width 0 with weight 1 splits the strip evenly: three tabs in 300px get 100px each.
            addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }

        // New views start unselected, so the pager's current page is selected again.
        selectTab(pager.getCurrentItem());
    }

    public void setTextColor(int color) {
        tabTextColor = color;
        indicatorPaint.setColor(color);

        // Every child is taken to be a TextView, as notifyDataSetChanged makes them.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(color);
        }
        invalidate();
    }

    public void setTextSize(int textSizePx) {
        tabTextSize = textSizePx;

        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
    }

    private void selectTab(int position) {
        currentPosition = position;

        for (int i = 0; i < getChildCount(); i++) {
            // setSelected lets state-based colors or backgrounds of the tabs react.
            getChildAt(i).setSelected(i == position);
        }
        // Redraws so the underline moves to the new position.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the underline is painted over them.
        super.dispatchDraw(canvas);

        // Underline under the current page's tab
        View tab = getChildAt(currentPosition);
        // getChildAt returns null for an index with no tab, for example before the tabs are built
        // or when the adapter is empty.
        if (tab != null) {
            // The rectangle spans the tab's left and right edges across the bottom indicatorHeight
            // pixels of the strip.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
