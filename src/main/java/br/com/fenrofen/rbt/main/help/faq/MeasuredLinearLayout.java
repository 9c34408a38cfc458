/*
 * LinearLayout that reports each measure pass to an optional listener. LinearLayout computes its
 * own size first, then the view and the incoming measure specs are passed on, so the listener can
 * already read the measured width and height.
 */
package br.com.fenrofen.rbt.main.help.faq;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MeasuredLinearLayout extends LinearLayout {

    /**
     * Null until set. While it is null the callback is simply skipped, and passing null to the
     * setter stops it again.
     */
    private MeasuredLinearLayoutListener measuredLinearLayoutListener;

    public MeasuredLinearLayout(Context context) {
        super(context);
    }

    public MeasuredLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuredLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMeasuredLinearLayoutListener(MeasuredLinearLayoutListener measuredLinearLayoutListener) {
        this.measuredLinearLayoutListener = measuredLinearLayoutListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.measuredLinearLayoutListener != null) {
            this.measuredLinearLayoutListener.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
        }
    }

    public interface MeasuredLinearLayoutListener {
        void onMeasure(View view, int widthMeasureSpec, int heightMeasureSpec);
    }
}
