/*
 * Draws a horizontally scrolling row of equal-width tabs, one per ViewPager page, with an
 * indicator view that slides under them as the pager scrolls. setResources must come before
 * setViewPager, because setViewPager inflates each tab and the indicator from those layout ids,
 * adds them to one RelativeLayout and starts listening to the pager. The first measure pass after
 * a size change gives every tab the same width and a left margin, records each tab's center, and
 * then calls scrollToTab. After that, each pager scroll callback moves the indicator and
 * smooth-scrolls the strip so the selected tab stays in view.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrofen.lib.ui.utils.Util;

import java.util.ArrayList;

public class MyPageIndicator extends HorizontalScrollView {
	/**
	 * Tabs in page order; tab i is also child i of mainRL, because the indicator is added only
	 * after every tab.
	 */
	private ArrayList<Tab> tabs;

    private int separatorResourceId, indicatorLayoutResourceId, tabLayoutResourceId, tabTextResourceId;

    private ViewPager viewPager;
    private RelativeLayout mainRL;
    private View imageIndicator;

    private int widthScreen;
    private int currentTab = 0;
    /**
     * Last left margin given to the indicator; it starts at -1 so the first scrollIndicator call
     * is not skipped.
     */
    private int currentCenter = -1;

    /**
     * Width shared by every tab, set in onMeasure and used for tab layout, indicator movement and
     * strip scrolling.
     */
    private int currentTabWidth;

    /**
     * Set on each size change and cleared by onMeasure, so tab layout is redone once per new size
     * instead of on every measure pass.
     */
    private boolean doResize = true;
    private int BIGGEST_SIZE = 1;
    /**
     * When this equals BIGGEST_SIZE, onMeasure takes minItemSize from the natural width of the
     * widest tab.
     */
    private int withPolicy = BIGGEST_SIZE;
    private int minItemSize;

    private class Tab {
    	View view;
    	/**
    	 * Horizontal center of the tab in strip pixels, filled in by onMeasure.
    	 */
    	int centerX;

		public Tab(View view) {
			this.view=view;
		}
    }

    public MyPageIndicator(Context context) {
        super(context);
        tabs = new ArrayList<Tab>();

    }

    public MyPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tabs = new ArrayList<Tab>();
    }

    public MyPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabs = new ArrayList<Tab>();
    }


    /**
     * Stores the layout ids that setViewPager and addTab inflate, so this must be called before
     * setViewPager.
     */
    public void setResources(int separatorResourceId,
                             int indicatorLayoutResourceId, int tabLayoutResourceId, int tabTextResourceId) {
        this.separatorResourceId = separatorResourceId;
        this.indicatorLayoutResourceId = indicatorLayoutResourceId;
        this.tabLayoutResourceId = tabLayoutResourceId;
        this.tabTextResourceId = tabTextResourceId;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Super is never called, so touch never scrolls the strip itself; moves are refused and
		// other events are consumed.
		if(event.getAction()==MotionEvent.ACTION_MOVE)
			return false;

		return true;
	}

    private int getBiggest(){
    	int biggestSize = 0;
    	for(int i=0;i<tabs.size();i++){
    		// Layout params are reset to wrap_content first, otherwise the fixed width from an
    		// earlier onMeasure would be measured instead of the tab's natural width.
    		View child = mainRL.getChildAt(i);
    		child.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    		int size = Util.getMeasuredWidth(child);
    		if(size>biggestSize){
    			biggestSize = size;
    		}
    	}

    	return biggestSize;
    }

    public void setViewPager(final ViewPager viewPager, ArrayList<String> pageTitles) {
        this.viewPager = viewPager;

        // Selection only records the index; the scroll callback does the moving and passes the
        // left page plus the fraction toward the next page.
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                setCurrentTab(arg0);
            }

            @Override
            public void onPageScrolled(int index, float scrollRatio, int pixeloffset) {
                scrollToTab(index, scrollRatio);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        setHorizontalScrollBarEnabled(false);
        mainRL = new RelativeLayout(getContext());

        // Explicit titles take priority; otherwise each adapter page title is cast to String.
        if (pageTitles != null) {
            for (int i = 0; i < pageTitles.size(); i++) {
                addTab(i, pageTitles.get(i), mainRL);
            }
        } else {
            final PagerAdapter adapter = viewPager.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                addTab(i, (String) adapter.getPageTitle(i), mainRL);
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // indicator
        imageIndicator = inflater.inflate(
                indicatorLayoutResourceId, mainRL, false);
        // The indicator is added last, so it is drawn above the tabs and the tab indices stay
        // unchanged.
        mainRL.addView(imageIndicator);
        addView(mainRL);
    }

    private void scrollIndicator(int scrollX) {
        // Skips the relayout when the indicator already sits at this margin.
        if(currentCenter==scrollX)
            return;

        currentCenter = scrollX;
        RelativeLayout.LayoutParams paramsImage = (RelativeLayout.LayoutParams) imageIndicator
                .getLayoutParams();
        paramsImage.leftMargin = scrollX;
        imageIndicator.requestLayout();
    }

    private void scrollToTab(int selectedTab, float pageScrollOffset) {

        // The indicator target is the tab center plus the scrolled fraction of one tab width; for
        // example, center 75, width 150 and offset 0.5 give 150.
        int currentCenter = tabs.get(selectedTab).centerX;
        if(pageScrollOffset!=-1){
        	currentCenter = (int) (currentCenter + currentTabWidth*pageScrollOffset);
        }

        // The strip scroll per page spreads the overflow over count-1 steps, so the last page
        // lands at the end: 5 tabs of 150 on a 600-wide view give (750-600)/4 = 37. When the tabs
        // fit the view, the step is zero or just below.
        int count =viewPager.getAdapter().getCount();
		int offsetTab = 0;
		// A single page has no steps to divide by, so the strip follows the scroll fraction of one
		// tab width instead.
		if(count==1)
			offsetTab = (int) (currentTabWidth*pageScrollOffset);
		else
        	offsetTab = (int) ((currentTabWidth*count-widthScreen)/(count-1));

        // For example, page 2 at offset 0.5 with a step of 37 gives 74 + 18 = 92.
        int scrollX = (int) (selectedTab * offsetTab + offsetTab * pageScrollOffset);

        scrollIndicator(currentCenter);
        smoothScrollTo(scrollX, getScrollY());

        // Recorded so that a later resize in onMeasure scrolls back to this tab.
        this.currentTab = selectedTab;
    }

    private void addTab(final int position, String title,
                        ViewGroup viewGroup) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(
                tabLayoutResourceId, viewGroup, false);
        viewGroup.addView(view);

        TextView textView = view.findViewById(tabTextResourceId);
        textView.setText(title);

        // The tag holds the page index that the click listener reads to select that page.
        view.setTag(position);
        tabs.add(new Tab(view));

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem((Integer) v.getTag());
            }
        });
    }

    @SuppressWarnings("unused")
	private void addSeparators() {
        if (separatorResourceId == -1) { // is -1 if the resource id is
            // not set
            return;
        }

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(separatorResourceId);

        imageView.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        final int separatorWidth = imageView.getMeasuredWidth();

        for (int i = 0; i < tabs.size() - 1; i++) {
            ImageView separator = new ImageView(getContext());
            separator.setImageResource(separatorResourceId);

            RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            separatorParams.addRule(RelativeLayout.CENTER_VERTICAL);
            separatorParams.leftMargin = tabs.get(i).centerX+currentTabWidth/2
                    - separatorWidth / 2;
            mainRL.addView(separator, separatorParams);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        doResize=true;

    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if(!doResize)
    		return;
    	doResize = false;

    	// The full measured width of this scroll view is treated as the visible span.
    	widthScreen = getMeasuredWidth();

    	if(withPolicy==BIGGEST_SIZE)
    		minItemSize = getBiggest();

    	// Tabs share the width equally unless the widest tab needs more; for example, width 600, 4
    	// tabs and widest 180 give 180 each, which makes a 720-wide strip that scrolls.
    	if(minItemSize>(widthScreen/tabs.size())){
    		currentTabWidth = minItemSize;
    	}else
    		currentTabWidth = widthScreen/tabs.size();

    	// Tabs sit side by side: tab i gets left margin i*width and center i*width + width/2.
    	int initialPos = 0;
    	int position = currentTabWidth/2;
    	for(int i=0;i<tabs.size();i++){
    		View child = tabs.get(i).view;
    		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
    		layoutParams.width = currentTabWidth;

    		layoutParams.topMargin = 0;
    		layoutParams.leftMargin = initialPos;

     		tabs.get(i).centerX = position;
     		initialPos+= currentTabWidth;
     		position += currentTabWidth;
    	}

		// Re-applies the indicator position and strip scroll for the recorded tab at the new size.
		scrollToTab(currentTab, 0);
	}



    /**
     * Only records the index; nothing moves until the next scroll callback or resize.
     */
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }
}
