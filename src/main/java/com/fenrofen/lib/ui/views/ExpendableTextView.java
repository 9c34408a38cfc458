/*
 * Text view that collapses to zero height on its first measure while remembering its natural
 * height, so callers can grow it to a fraction of that height.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class ExpendableTextView extends TextView{

    private int totalHeight = -1;

    public ExpendableTextView(Context context) {
        super(context);
    }

    public ExpendableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpendableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(totalHeight==-1){
            totalHeight = getMeasuredHeight();
            setMeasuredDimension(getMeasuredWidth(),0);
        }
    }

    /**
     * Clears the stored height and restores wrap content, so the next measure records a fresh
     * height and collapses again.
     */
    public void resetTotalHeight(){
        totalHeight = -1;
        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * A stored height of 300 with 0.5 sets the layout height to 150; only the params field
     * changes, so a layout pass must follow.
     */
    public void updateSize(float percentage){
        getLayoutParams().height = (int)(totalHeight*percentage);
    }
}
