/*
 * Keeps one lazily created shared instance that loads a typeface from an asset path once and
 * caches it. setDefaultFontPath must be called before the first load, because later path changes
 * do not replace the cached typeface.
 */
package com.fenrofen.lib.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class RbtFont {

	private static String defaultFontPath;
	
	private static RbtFont rbtFont;

	private Typeface typeface;

	public static RbtFont getInstance() {
		if (rbtFont == null) {
			rbtFont = new RbtFont();
		}

		return rbtFont;
	}

	private RbtFont() {
	}

	public static void setDefaultFont(Context context, TextView textView) {
		// Applies the cached typeface in bold style.
		textView.setTypeface(getInstance().getDefaultFont(context), Typeface.BOLD);
	}

	public static void setDefaultFontPath(String defaultFontPath) {
		RbtFont.defaultFontPath = defaultFontPath;
	}

	public Typeface getDefaultFont(Context context) {
		if (this.typeface == null) {
			this.typeface = Typeface.createFromAsset(context.getAssets(), defaultFontPath);
		}

		return this.typeface;
	}
}
