/*
 * Stand-in for com.astuetzC.PagerSlidingTabStrip (a fork of astuetz' PagerSlidingTabStrip, not
 * served): a row of tabs built from a ViewPager's adapter. A tab is the adapter's own view
 * (CustomTabProvider, IconAndBagesTabProvider), an icon (IconTabProvider) or the page title;
 * tapping a tab shows its page, and the tab of the page shown is selected and underlined.
 */
package com.astuetzC;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    public interface IconAndBagesTabProvider {
        int getPageIconResId(int position);

        View getCustomTabView(ViewGroup parent, int position);
    }

    public interface CustomTabProvider {
        View getCustomTabView(ViewGroup parent, int position);

        void tabSelected(View tab);

        void tabUnselected(View tab);
    }

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ViewPager pager;
    private int currentPosition = -1;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Indicator height and colour are fixed here, and attrs only reaches the superclass;
        // PagerSlidingTabStrip reads these settings from its styled attributes.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        indicatorPaint.setColor(Color.rgb(0x6A, 0x1B, 0x9A));
    }

    public void setViewPager(ViewPager pager) {
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        this.pager = pager;
        // Only page selection moves the selected tab and the underline in this stub;
        // PagerSlidingTabStrip also follows the pager's scroll offset, so its underline slides
        // between tabs while a page is dragged.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        currentPosition = -1;
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = newTab(adapter, i);
            final int position = i;
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        select(pager.getCurrentItem());
    }

    private View newTab(PagerAdapter adapter, int position) {
        if (adapter instanceof CustomTabProvider) {
            return ((CustomTabProvider) adapter).getCustomTabView(tabsContainer, position);
        }
        if (adapter instanceof IconAndBagesTabProvider) {
            return ((IconAndBagesTabProvider) adapter).getCustomTabView(tabsContainer, position);
        }
        if (adapter instanceof IconTabProvider) {
            ImageButton tab = new ImageButton(getContext());
            tab.setBackgroundColor(Color.TRANSPARENT);
            tab.setImageResource(((IconTabProvider) adapter).getPageIconResId(position));
            tab.setContentDescription(adapter.getPageTitle(position));
            return tab;
        }
        TextView tab = new TextView(getContext());
        tab.setText(adapter.getPageTitle(position));
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        return tab;
    }

    private void select(int position) {
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            boolean selected = i == position;
            boolean wasSelected = i == currentPosition;
            tab.setSelected(selected);
            if (adapter instanceof CustomTabProvider && selected != wasSelected) {
                if (selected) {
                    ((CustomTabProvider) adapter).tabSelected(tab);
                } else {
                    ((CustomTabProvider) adapter).tabUnselected(tab);
                }
            }
        }
        currentPosition = position;
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft(), 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
