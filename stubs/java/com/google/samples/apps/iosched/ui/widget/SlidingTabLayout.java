// Stand-in for the iosched sample's SlidingTabLayout (a sample, not a package), written from
// IssueListActivity: a tab strip over a ViewPager, one tab per page titled by the adapter; a tap selects
// the page, and the selected tab is underlined in the given colours.
package com.google.samples.apps.iosched.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip strip;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        strip.colors = colors;
        strip.invalidate();
    }

    public void setViewPager(final ViewPager viewPager) {
        strip.removeAllViews();
        if (viewPager == null) return;

        PagerAdapter adapter = viewPager.getAdapter();
        int count = (adapter == null) ? 0 : adapter.getCount();
        int padH = dp(16), padV = dp(12);
        for (int i = 0; i < count; i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            // Titles show as the adapter gives them; the sample's default tab shows them
            // uppercased in bold 12sp text.
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padH, padV, padH, padV);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            strip.addView(tab, distributeEvenly
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                strip.move(position, positionOffset);
                View tab = strip.getChildAt(position);
                if (tab != null) scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - dp(48), 0);
            }

            @Override
            public void onPageSelected(int position) {
                // This moves the underline on every selection, whatever the scroll state, and does
                // not scroll the strip; the sample does both, and only once the pager is idle.
                strip.move(position, 0f);
            }
        });
        strip.move(viewPager.getCurrentItem(), 0f);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private int[] colors = {0xFF33B5E5};
        private int selected;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void move(int position, float positionOffset) {
            selected = position;
            offset = positionOffset;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            if (tab == null || colors.length == 0) return;

            int left = tab.getLeft(), right = tab.getRight();
            View next = getChildAt(selected + 1);
            if (offset > 0f && next != null) {
                left += (int) (offset * (next.getLeft() - left));
                right += (int) (offset * (next.getRight() - right));
            }
            // The colour is picked from the selected tab alone, with no blend while swiping; the
            // sample's strip blends the selected and next tabs' colours by the offset.
            paint.setColor(colors[selected % colors.length]);
            canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), paint);
        }
    }
}
