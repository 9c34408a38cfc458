/*
 * Stand-in for com.google.android.gms.tasks.OnFailureListener (Google Play services Tasks API).
 * Google's libraries can't be had on this machine; see Task.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
