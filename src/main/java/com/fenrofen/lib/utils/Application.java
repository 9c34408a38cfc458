package com.fenrofen.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class Application {

    /**
     * The app's versionCode as text, or an empty string if the package info cannot be read.
     */
    public static String getVersionCode(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(pInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
