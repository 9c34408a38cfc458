/*
 * Extends the error view so the empty message and image can come from XML attributes. setData
 * applies status, network and home flags in the order that drawing needs.
 */
package com.fenrofen.lib.ui.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.fenrofen.libdownload.R;

public class ErrorStatusView extends BaseErrorStatusView {

    /**
     * A view built in code reads no attributes and keeps the base class defaults.
     */
    public ErrorStatusView(Context context) {
        super(context);
    }

    public ErrorStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParameters(context, attrs);
    }

    public ErrorStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initParameters(context, attrs);
    }

    /**
     * Runs after the base constructor, so XML values replace the defaults. A missing attribute
     * falls back to the same default. The TypedArray is recycled even if reading fails.
     */
    private void initParameters(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ErrorStatusView, 0, 0);
        try {
            emptyMsgResId = typedArray.getResourceId(R.styleable.ErrorStatusView_emptyMsgResId, R.string.status_list_empty_list_mesg);
            emptyImageResId = typedArray.getResourceId(R.styleable.ErrorStatusView_emptyImageResId, R.drawable.status_list_generic_error);
        } finally {
            typedArray.recycle();
        }

    }

    /**
     * The flags are set first, because loadViews finishes by calling updateStatus, which reads
     * them.
     */
    public void setData(int status, int rootViewHeight, boolean hasNetwork, boolean canShowHome) {
        setStatus(status);
        setHasNetwork(hasNetwork);
        setCanShowHome(canShowHome);
        loadViews(rootViewHeight);
    }
}
