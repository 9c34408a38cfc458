/*
 * Generates a Palette from the bitmap synchronously and returns the swatch with the largest pixel
 * population. The strict comparison keeps the earlier swatch on a tie, and null comes back when
 * the palette has no swatches.
 */
package com.fenrofen.lib.ui.utils;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import java.util.List;

public class ImageUtils {
    public static Palette.Swatch getMostOccurredSwatch(Bitmap bitmap) {
        Palette p = Palette.from(bitmap).generate();
        List<Palette.Swatch> list = p.getSwatches();
        Palette.Swatch mostRecurrentSwatch = null;
        for (Palette.Swatch tempSwatch : list) {
            if (mostRecurrentSwatch == null || tempSwatch.getPopulation() > mostRecurrentSwatch.getPopulation()) {
                mostRecurrentSwatch = tempSwatch;
            }
        }
        return mostRecurrentSwatch;
    }
}
