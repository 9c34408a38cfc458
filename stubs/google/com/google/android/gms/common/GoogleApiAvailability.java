/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services). Google
 * Play services can't be had on this machine; the stand-ins in this folder take their place, so
 * the device counts as having them.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * The only result ever given is SUCCESS, which is no error.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
