/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services). Google Play
 * services can't be had on this machine; see GoogleApiAvailability.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
