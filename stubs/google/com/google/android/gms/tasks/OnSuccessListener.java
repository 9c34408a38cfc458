/*
 * Stand-in for com.google.android.gms.tasks.OnSuccessListener (Google Play services Tasks API).
 * Google's libraries can't be had on this machine; see Task.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
