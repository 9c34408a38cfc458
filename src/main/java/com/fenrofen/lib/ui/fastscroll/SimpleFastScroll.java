package com.fenrofen.lib.ui.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical fast-scroll bar drawn along the right edge of the view. Touching or dragging the bar
 * reports the touch height as a fraction of the view height (0 at the top, 1 at the bottom). While
 * touched, the letter set with setLetterText shows in a bubble left of the bar, so the view should
 * be wide enough for the bubble; touches left of the bar pass through to the views below.
 */
public class SimpleFastScroll extends View {

    public interface FastScrollListener {
        void onTouch(float inPercent);
    }

    private static final int BAR_WIDTH_DP = 24;
    private static final int THUMB_HEIGHT_DP = 40;
    private static final int BUBBLE_SIZE_DP = 64;

    private FastScrollListener fastScrollListener;
    private String letterText;
    private float percent;
    private boolean touching;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    public SimpleFastScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(32 * density);
    }

    public void setFastScrollListener(FastScrollListener fastScrollListener) {
        this.fastScrollListener = fastScrollListener;
    }

    public void setLetterText(String letterText) {
        this.letterText = letterText;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() < getWidth() - BAR_WIDTH_DP * density) {
                    return false;
                }
                touching = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the touch point counts at once
            case MotionEvent.ACTION_MOVE:
                percent = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                if (fastScrollListener != null) {
                    fastScrollListener.onTouch(percent);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                invalidate();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = BAR_WIDTH_DP * density;
        float thumbHeight = THUMB_HEIGHT_DP * density;
        float barCenter = getWidth() - barWidth / 2;
        float thumbTop = percent * (getHeight() - thumbHeight);

        // Track: a thin line down the bar.
        paint.setColor(Color.LTGRAY);
        rect.set(barCenter - 2 * density, 0, barCenter + 2 * density, getHeight());
        canvas.drawRoundRect(rect, 2 * density, 2 * density, paint);

        // Thumb at the last touched position.
        paint.setColor(touching ? Color.DKGRAY : Color.GRAY);
        rect.set(barCenter - 4 * density, thumbTop, barCenter + 4 * density, thumbTop + thumbHeight);
        canvas.drawRoundRect(rect, 4 * density, 4 * density, paint);

        if (touching && letterText != null) {
            float bubbleSize = BUBBLE_SIZE_DP * density;
            float bubbleCenterY = Math.max(bubbleSize / 2, Math.min(getHeight() - bubbleSize / 2, thumbTop + thumbHeight / 2));
            float bubbleCenterX = getWidth() - barWidth - bubbleSize / 2;
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(bubbleCenterX, bubbleCenterY, bubbleSize / 2, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(letterText, bubbleCenterX, bubbleCenterY - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
