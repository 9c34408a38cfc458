/*
 * Scales its drawable through an image matrix so the drawable fills the padded view area without
 * distortion. The matrix holds only a scale and no translation, so the excess is cropped on the
 * right or bottom. The scale is recomputed whenever the frame is set or layout runs.
 */
package com.fenrofen.lib.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

	public TopCropImageView(Context context) {
		super(context);
		init();
	}

	public TopCropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		recomputeImgMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		recomputeImgMatrix();
		return super.setFrame(l, t, r, b);
	}

	private void init() {
		setScaleType(ScaleType.MATRIX);
	}

	private void recomputeImgMatrix() {
		final Drawable d = getDrawable();
		// There is nothing to scale until a drawable is set.
		if (d == null) {
			return;
		}

		Matrix matrix = getImageMatrix();

		final int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
		final int dwidth = d.getIntrinsicWidth();
		final int dheight = d.getIntrinsicHeight();

		float scale;

		// Best fit by vertical
		if (dwidth * vheight > vwidth * dheight) {
			scale = (float) vheight / (float) dheight;
		}
		// Best fit by horizontal
		else {
			scale = (float) vwidth / (float) dwidth;
		}

		matrix.setScale(scale, scale);

		setImageMatrix(matrix);
	}
}
