/*
 * Horizontally scrolling tab strip for a ViewPager: setViewPager inflates one tab per title into a
 * RelativeLayout child, and clicking a tab selects its page. Each measure positions the tabs by
 * left margin, either in equal slots as wide as the widest tab or the strip's share, or one after
 * another at their own widths, then measures again so the margins count. The slot math divides by
 * the tab count, so setViewPager with at least one title must come before the first measure.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.libdownload.R;

import java.util.ArrayList;

public class MPagerIndicator2 extends HorizontalScrollView {
    private static final int BIGGEST_SIZE = 1, WRAP_CONTENT = 2;

    private ViewPager viewPager;
    private int width, height, tabLayoutResourceId = R.layout.imu_tab, tabTextResourceId = R.id.imu_tab_txTittle;
    private RelativeLayout mainRl;
    /**
     * Largest width and height seen by measureTab; never reset, so they only grow across measures.
     */
    private int biggestTabWidth = 0, biggestTabHeight;
    private int withPolicy = BIGGEST_SIZE;
    private ArrayList<View> tabs = new ArrayList<>();

    public MPagerIndicator2(Context ctx) {
        super(ctx);
    }

    public MPagerIndicator2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MPagerIndicator2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setViewPager(ViewPager viewPager, ArrayList<String> titles) {
        this.viewPager = viewPager;
        mainRl = new RelativeLayout(getContext());
        mainRl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mainRl);
        for (int i = 0; i < titles.size(); i++) {
            tabs.add(createTab(i, titles.get(i)));
        }
    }

    private View createTab(int pos, String title) {
        // Inflating against mainRl without attaching gives the tab params from its layout; the
        // view is then added by hand.
        View tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResourceId, mainRl, false);
        mainRl.addView(tabView);

        TextView textView = tabView.findViewById(tabTextResourceId);
        textView.setText(title);

        // The params are replaced by plain RelativeLayout params of the same size, so margins from
        // the tab layout are dropped and only the leftMargin set later places the tab; with no
        // rules, every tab starts at the top left.
        tabView.setLayoutParams(new RelativeLayout.LayoutParams(tabView.getLayoutParams().width, tabView.getLayoutParams().height));
        tabView.setTag(pos);
        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the tab position, unboxed here to the page index.
                viewPager.setCurrentItem((int) v.getTag());
            }
        });
        return tabView;
    }

    private void setWrapContentWithPolicy() {
        int leftMargin = 0;
        // Widths 120 and 80 put the tabs at left 0 and 120.
        for (View tab : tabs) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tab.getLayoutParams();
            int[] size = measureTab(tab);
            params.leftMargin = leftMargin;
            leftMargin = leftMargin + size[0];
        }

    }


    private void setBiggestWithPolicy() {
        for (View tab : tabs) {
            measureTab(tab);
        }
        int biggestSize = biggestTabWidth;
        // With a width of 1000 and 4 tabs the slot is 250 unless the widest tab is larger: widest
        // 180 gives lefts 0, 250, 500 and 750, while widest 300 gives slots of 300 and a 1200-wide
        // strip that scrolls.
        if (biggestTabWidth < (width / tabs.size())) {
            biggestSize = width / tabs.size();
        }
        int leftMargin = 0;
        for (View tab : tabs) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tab.getLayoutParams();
            params.leftMargin = leftMargin;
            leftMargin = leftMargin + biggestSize;
        }
    }

    private int[] measureTab(View tab) {
        int measuredWidth = Util.getMeasuredWidth(tab);
        if (measuredWidth > biggestTabWidth) {
            biggestTabWidth = measuredWidth;
        }
        int measuredHeight = Util.getMeasuredHeight(tab);
        if (measuredHeight > biggestTabHeight) {
            biggestTabHeight = measuredHeight;
        }
        return new int[]{measuredWidth, measuredHeight};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        if (withPolicy == BIGGEST_SIZE) {
            setBiggestWithPolicy();
        } else {
            setWrapContentWithPolicy();
        }
        // Measured again so the tabs take the margins just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
