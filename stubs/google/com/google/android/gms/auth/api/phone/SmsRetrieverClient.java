/*
 * Stand-in for com.google.android.gms.auth.api.phone.SmsRetrieverClient (Google Play services SMS
 * Retriever API). Google Play services can't be had on this machine; starting the retriever always
 * succeeds, and the SMS comes as the broadcast described in SmsRetriever.
 */
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return new Task<Void>(null);
    }
}
