/*
 * A RelativeLayout that sets its own height from its width and an aspect ratio. The ratio comes
 * from the AspectRatioView styleable or from setAspectRatio. recalculate forces full width,
 * measures the view and stores width divided by ratio; the next onMeasure writes that height into
 * the layout params once.
 */
package br.com.fenrofen.rbt.main.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.libdownload.R;

public class AspectRatioRelativeLayout extends RelativeLayout
{
    public static final int CROP_TOP = 0;
    public static final int CROP_BOTTOM = 1;
    public static final int CROP_CENTER = 2;

    /**
     * Ratio of width to height: 2.0 makes the height half the width.
     */
    private float aspectRatio = 1.F;
    private int calculatedHeight = 0;
    boolean heightApplied = false;

    public AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public int getCalculatedHeight()
    {
        return calculatedHeight;
    }

    private void init(AttributeSet attrs)
    {
        Resources.Theme theme = getContext().getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.AspectRatioView, 0, 0);

        try {
            // Reads the first attribute of the styleable, with -1 when it isn't set.
            aspectRatio = typedArray.getFloat(0, -1);
        } finally {
            typedArray.recycle();
        }

        recalculate();
    }

    private void recalculate()
    {
        if(getLayoutParams() != null)
        {
            // Width is forced to MATCH_PARENT so the measurement below gives the full available
            // width that the ratio then scales.
            this.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        }
        else
        {
            this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // heightApplied is true during this measurement, so onMeasure won't write the old
        // calculatedHeight into the layout params.
        heightApplied = true;
        int measuredWidth = Util.getMeasuredWidth(this);
        heightApplied = false;
        // The cast truncates: 1080 wide at ratio 1.6 gives 675, and at 1.7 gives 635 (635.29 cut
        // down).
        calculatedHeight = (int)(measuredWidth/aspectRatio);
    }

    public void setAspectRatio(float aspectRatio)
    {
        this.aspectRatio = aspectRatio;
        recalculate();
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Applies the height once after each recalculate. heightApplied then stays true until
        // setAspectRatio resets it.
        if(!heightApplied) {
            getLayoutParams().height = calculatedHeight;
            heightApplied = true;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
