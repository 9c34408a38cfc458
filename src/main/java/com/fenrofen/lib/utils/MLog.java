package com.fenrofen.lib.utils;

import android.util.Log;

/**
 * Debug logging through android.util.Log. temp messages go under one fixed tag.
 */
public class MLog {

    private static final String TEMP_TAG = "MLog";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void temp(String msg) {
        Log.d(TEMP_TAG, msg);
    }
}
