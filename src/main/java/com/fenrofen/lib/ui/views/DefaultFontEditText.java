/*
 * EditText that hands itself to RbtFont.setDefaultFont in each constructor after the superclass
 * setup, so fields built in code and fields inflated from XML, with or without a style attribute,
 * get the same call.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class DefaultFontEditText extends EditText {

    public DefaultFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RbtFont.setDefaultFont(context,this);
    }

    public DefaultFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        RbtFont.setDefaultFont(context,this);
    }


    public DefaultFontEditText(Context context) {
        super(context);
        RbtFont.setDefaultFont(context,this);
    }
}
