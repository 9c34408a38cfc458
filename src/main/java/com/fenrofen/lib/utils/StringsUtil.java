package com.fenrofen.lib.utils;

import android.content.Context;

public class StringsUtil {

    /**
     * Formats the string resource with the values, in order. Values beyond the resource's
     * placeholders are ignored.
     */
    public static String getStringWithValue(Context context, int resId, String... values) {
        return context.getString(resId, (Object[]) values);
    }
}
