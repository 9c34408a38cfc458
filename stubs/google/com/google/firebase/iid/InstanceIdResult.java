/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID, Google). Google's
 * libraries and servers can't be had on this machine; see FirebaseInstanceId.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
