/*
 * Tab layout that chooses its tab mode on each measure and passes the text views of every added
 * tab to RbtFont.setDefaultFont. After the normal measure it sums the measured widths of the tab
 * views inside its first child; when they fit the screen width it switches to fixed mode and gives
 * each tab an equal share, otherwise it switches to scrollable.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrofen.lib.ui.utils.Util;

public class DefaultFontTabLayout extends TabLayout {

    private Typeface mTypeface;

    public DefaultFontTabLayout(Context context) {
        super(context);
    }

    public DefaultFontTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultFontTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try {
            // With no tabs the normal measure stands and no mode is chosen; any exception in this
            // pass is printed and the normal measure likewise stands.
            if (getTabCount() == 0) return;
            int minWidth = Util.getScreenW(getContext());
            ViewGroup viewGroup = (ViewGroup) getChildAt(0);
            int children = viewGroup.getChildCount();
            int total = 0;
            int max = 0;
            for (int i = 0; i < children; i++) {
                int width = viewGroup.getChildAt(i).getMeasuredWidth();
                total = total + width;
                if (max < width) max = width;
            }
            // Tabs stay fixed only if both the total width and the widest tab fit. On a 1080
            // screen with 3 tabs, no tab may exceed 360, so tabs already set to the share still fit.
            if (minWidth >= total && max <= minWidth / (float) getTabCount()) {
                setTabMode(MODE_FIXED);

                // The share is truncated to an int, e.g. 1000 over 3 tabs gives 333.
                final int childWidth = (int) (minWidth / (float) getTabCount());
                for (int i = 0; i < children; i++) {
                    ViewGroup.LayoutParams params = viewGroup.getChildAt(i).getLayoutParams();
                    params.width = childWidth;
                }
            } else {
                setTabMode(MODE_SCROLLABLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void addTab(Tab tab) {
        super.addTab(tab);
        // The tab's view is looked up at its position inside the first child, and only its direct
        // TextView children get the font.
        ViewGroup tabView = (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(tab.getPosition());
        int tabChildrenCount = tabView.getChildCount();
        for (int i = 0; i < tabChildrenCount; i++) {
            View tabViewChild = tabView.getChildAt(i);
            if (tabViewChild instanceof TextView) {
                RbtFont.setDefaultFont(getContext(),(TextView) tabViewChild);
            }
        }
    }

}
