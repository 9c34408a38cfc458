/*
 * Button that passes itself to RbtFont.setDefaultFont right after the superclass constructor.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DefaultFontButton  extends Button{
    /**
     * All three constructors make the same call, so buttons built in code and inflated from XML,
     * with or without a style attribute, get it.
     */
    public DefaultFontButton(Context context) {
        super(context);
        RbtFont.setDefaultFont(context,this);
    }

    public DefaultFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        RbtFont.setDefaultFont(context,this);
    }

    public DefaultFontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RbtFont.setDefaultFont(context,this);
    }


}
