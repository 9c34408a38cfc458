/*
 * Image view that forces its measured size to a width-to-height ratio read from XML attributes or
 * set in code, and on large screens rescales bitmaps to the view's size. A bitmap set before the
 * view has a width is parked in temp, and onMeasure scales and applies it once a nonzero measured
 * width exists. The ratio is applied after the normal ImageView measure, so it overrides that
 * result.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenrofen.lib.utils.MLog;
import com.fenrofen.libdownload.R;

public class AspectRatioImageView extends ImageView {

    public static final int CROP_TOP = 0, CROP_BOTTOM = 1, CROP_CENTER = 2;
    private float aspectRatio;
    private boolean isVertical = false;
    private int scaleType = CROP_CENTER;

    private boolean aspectRatioChanged = true;
    private Bitmap temp;

    public AspectRatioImageView(Context ctx) {
        super(ctx);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        TypedArray ta =
                getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioView, 0, 0);
        try {
            aspectRatio = ta.getFloat(R.styleable.AspectRatioView_aspectRatio, -1);
            // Orientation 0, or no attribute, makes the width the fixed side; any other value
            // fixes the height.
            isVertical = ta.getInt(R.styleable.AspectRatioView_orientation, 0) == 0;
            scaleType = ta.getInt(R.styleable.AspectRatioView_scaleType, CROP_TOP);
        } finally {
            ta.recycle();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {

        // Only large-size screen layouts scale the bitmap, without filtering, to the current view
        // size; other sizes pass it through unchanged.
        if((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            if(getWidth()==0) {
                temp = bmp;
                MLog.temp("setImageBitmap 4 w = " + getWidth() + " h = " + getHeight());
            }
            else {
                MLog.temp("setImageBitmap w = " + getWidth() + " h = " + getHeight());
                super.setImageBitmap(Bitmap.createScaledBitmap(bmp, getWidth(), getHeight(), false));
            }
        }
        else {
            MLog.temp("setImageBitmap 2 w = " + getWidth() + " h = " + getHeight());
            super.setImageBitmap(bmp);
        }
    }

    /**
     * Only stores the ratio; it takes effect on the next measure pass.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        aspectRatioChanged = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // -1 means no ratio. The ratio is applied on every measure, so a relayout keeps it.
        if (aspectRatio != -1) {
            aspectRatioChanged = false;

            int width, height;
            // Width fixed: 600 wide at ratio 1.5 gives height 400. Height fixed: 400 high at ratio
            // 1.5 gives width 600. The int cast drops fractions.
            if (isVertical) {
                width = getMeasuredWidth();
                height = (int) (getMeasuredWidth() / aspectRatio);
                setMeasuredDimension(width, height);
            } else {
                width = (int) (getMeasuredHeight() * aspectRatio);
                height = getMeasuredHeight();
                setMeasuredDimension(width, height);
            }
            if(width == 0) {
                MLog.temp("setImageBitmap 7 w = " + width + " h = " + height);
            }
        }
        // The parked bitmap is cleared after use so later measures do not rescale it again.
        if (temp != null && getMeasuredWidth()!=0) {
            super.setImageBitmap(Bitmap.createScaledBitmap(temp, getMeasuredWidth(), getMeasuredHeight(), false));
            temp = null;
            MLog.temp("setImageBitmap 3 w = " + getMeasuredWidth() + " h = " + getMeasuredHeight());
        }
    }
}
