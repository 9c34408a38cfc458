/*
 * Stand-in for com.google.android.gms.common.api.CommonStatusCodes (Google Play services). Google
 * Play services can't be had on this machine. Compile-time constants, as callers use them as case
 * labels.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int TIMEOUT = 15;
}
