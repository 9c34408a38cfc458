/*
 * A LinearLayout that reports the first draw pass after each layout request to an optional
 * listener. requestLayout marks the request and turns drawing on; the next onDraw then calls the
 * listener instead of the default drawing and turns drawing off again.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class OnDrawLinearLayout extends LinearLayout {

	public interface OnDrawListener {
		public void onDraw();
	}

	private OnDrawListener onDrawListener;

	private boolean requested = false;

	public OnDrawLinearLayout(Context context) {
		super(context);
	}

	public OnDrawLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnDrawLinearLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnDrawListener(OnDrawListener onDrawListener) {
		this.onDrawListener = onDrawListener;
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
		requested = true;
		setWillNotDraw(false);
	}
	
	@Override
	public void onDrawForeground(Canvas canvas) {
		super.onDrawForeground(canvas);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Without a listener, the flag stays set and normal drawing runs.
		if (requested && onDrawListener != null) {
			setWillNotDraw(true);
			requested = false;

			onDrawListener.onDraw();

			return;
		}

		super.onDraw(canvas);
	}
}
