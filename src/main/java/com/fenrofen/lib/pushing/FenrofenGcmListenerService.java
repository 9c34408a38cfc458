package com.fenrofen.lib.pushing;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Base for push receivers; subclasses handle the notification and data map of each message.
 */
public abstract class FenrofenGcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        Map data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // For data-only messages the notification is null, so sendNotification must accept null.
        sendNotification(notification, data);
    }

    /**
     * Handles the notification and data of a received message.
     */
    protected abstract void sendNotification(RemoteMessage.Notification notification, final Map param);
}
