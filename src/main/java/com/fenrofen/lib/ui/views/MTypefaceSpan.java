package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that applies RbtFont's default typeface to the text it covers.
 */
public class MTypefaceSpan extends MetricAffectingSpan {
    private Typeface mTypeface;

    /**
     * Loads the default {@link Typeface}.
     */
    public MTypefaceSpan(Context context) {
        mTypeface=RbtFont.getInstance().getDefaultFont(context);
    }

    /**
     * Setting the typeface while measuring as well as drawing keeps measured widths in line with
     * the drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);

        // Note: This flag is required for proper typeface rendering
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);

        // Note: This flag is required for proper typeface rendering
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
