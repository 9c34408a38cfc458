/*
 * AppCompatRadioButton that calls RbtFont.setDefaultFont on itself in every constructor once the
 * superclass constructor has run, so the call covers creation in code and inflation from XML, with
 * or without a default style attribute.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

public class DefaultFontRadioButton  extends AppCompatRadioButton{
    public DefaultFontRadioButton(Context context) {
        super(context);
        RbtFont.setDefaultFont(context,this);

    }

    public DefaultFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        RbtFont.setDefaultFont(context,this);
    }

    public DefaultFontRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RbtFont.setDefaultFont(context,this);
    }


}
