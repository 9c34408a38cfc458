package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that applies RbtFont's default font in every constructor, whether inflated or created
 * in code.
 */
public class DefaultFontTextView extends TextView {

    public DefaultFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RbtFont.setDefaultFont(context,this);
    }

    public DefaultFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RbtFont.setDefaultFont(context,this);
    }


    public DefaultFontTextView(Context context) {
        super(context);
        RbtFont.setDefaultFont(context,this);
    }
}
