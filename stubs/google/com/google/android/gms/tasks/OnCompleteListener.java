/*
 * Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services Tasks API).
 * Google's libraries can't be had on this machine; see Task.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
