package com.fenrofen.lib.pushing;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

/**
 * @brief Intent service that fetches the push token, hands it on and subscribes to topics
 */
public abstract class RegistrationIntentService extends IntentService {



    private static final String TAG = "RegIntentService";
    /**
     * Key in the default shared preferences; true only after the token was sent and topics
     * subscribed.
     */
    public static final String SENT_TOKEN_TO_SERVER = "com.fenrofen.lib.pushing.sentTokenToServer";
    /**
     * Each name is subscribed with a "/topics/" prefix.
     */
    private static final String[] TOPICS = {"global"};
    public static final String REGISTRATION_COMPLETE = "com.fenrofen.lib.pushing.registrationComplete";

    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Fetching the id is asynchronous. The listener runs on completion, after onHandleIntent
        // has returned.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        String token = null;
                        try {
                            // getResult throws when the task failed. The catch below then records
                            // the token as not sent.
                            token = task.getResult().getToken();
                            Log.i(TAG, "GCM Registration Token: " + token);

                            sendRegistrationToServer(token);
                            subscribeTopics(token);
                            // Set last, so an exception in sending or subscribing leaves the flag
                            // false.
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                        } catch (Exception e) {
                            Log.d(TAG, "Failed to complete token refresh", e);
                            // If an exception happens while fetching the new token or updating our registration data
                            // on a third-party server, this ensures that we'll attempt the update at a later time.
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                        }
                        // Notify UI that registration has completed, so the progress indicator can be hidden.
                        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
                        // Sent on both success and failure, so listeners must check
                        // SENT_TOKEN_TO_SERVER for the outcome.
                        LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationComplete);
                    }
                });
    }

    /**
     * Persist registration to third-party servers.
     *
     * @param token The new token.
     */
    protected abstract void sendRegistrationToServer(String token);

    /**
     * Subscribe to the topics defined by the TOPICS constant.
     *
     * @param token push token
     */
    private void subscribeTopics(String token) throws IOException {
        // The token is not passed to the subscription; topics are tied to this app instance.
        for (String topic : TOPICS) {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            firebaseMessaging.subscribeToTopic("/topics/" + topic);
        }
    }
}
