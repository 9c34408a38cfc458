/*
 * Receives push messages through the library's listener service and handles each one. A message
 * carrying tutorial keys saves preferences, and a message with a notification part shows a custom
 * notification that opens MainActivity with the message data as extras. onCreate must set the
 * context field, which tryConfigurations, createContentView and sendNotification use. The
 * NotificationManager is cached in a static field shared by every instance.
 */
package br.com.fenrofen.rbt.pushing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.fenrofen.lib.pushing.FenrofenGcmListenerService;
import com.fenrofen.lib.utils.MLog;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * A push that carries tutorial settings only updates preferences, and a data-only push posts nothing.
 * Any other push posts one notification.
 */
public class RbtGcmListener extends FenrofenGcmListenerService {

    /**
     * Data keys read by tryConfigurations; each maps to one preference.
     */
    private static final String FORCE_TUTORIAL = "forceTutorial";
    private static final String TUTORIAL_ONLINE = "showTutorialOnline";
    private static final String DISABLE_TUTORIAL = "tutorialDisabled";

    /**
     * Created lazily by getManager from the base context and then reused.
     */
    private static NotificationManager manager;

    /**
     * Public so RbtRegistrationIntentService posts its foreground notification on the same
     * channel.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL = "CHANNEL_DEFAULT";

    /**
     * Always put as true in the launch intent of a push notification.
     */
    public static final String EXTRA_COMES_FROM_PUSH = "EXTRA_COMES_FROM_PUSH";

    private NotificationChannel chan1;

    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built with default importance, then raised to high before createNotificationChannel
            // registers it.
            chan1 = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL, "Channel Default", NotificationManager.IMPORTANCE_DEFAULT);
            chan1.setLightColor(Color.GREEN);
            chan1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            chan1.setImportance(NotificationManager.IMPORTANCE_HIGH);
            getManager().createNotificationChannel(chan1);
        }
        // Set after channel creation; getManager uses getBaseContext instead, so it does not
        // depend on this field.
        context = this;
    }

    /**
     * Values are the message's strings; "true" (any case) reads as true, anything else as false.
     */
    private boolean tryConfigurations(Map map) {
        // Becomes true when any of the three keys is present, whatever its value; for example
        // forceTutorial "no" still counts as a settings push.
        boolean configPush = false;
        try {
            if (map.get(DISABLE_TUTORIAL) != null) {
                RbtPreferences.savePreference(context, RbtPreferences.KEY_DISABLE_TUTORIAL, Boolean.valueOf((String) map.get(DISABLE_TUTORIAL)).booleanValue());
                configPush = true;
            }
            if (map.get(FORCE_TUTORIAL) != null) {
                // Inverted: forceTutorial "true" saves the seen-tutorial flag as false.
                RbtPreferences.savePreference(context, RbtPreferences.KEY_SEEN_TUTORIAL, !Boolean.valueOf((String) map.get(FORCE_TUTORIAL)).booleanValue());
                configPush = true;
            }
            if (map.get(TUTORIAL_ONLINE) != null) {
                RbtPreferences.savePreference(context, RbtPreferences.KEY_TUTORIAL_ONLINE, Boolean.valueOf((String) map.get(TUTORIAL_ONLINE)).booleanValue());
                configPush = true;
            }
        } catch (Exception e) {
            // A non-string value fails its cast here; saves made before it stay, and the result
            // covers only keys handled before the failure.
            e.printStackTrace();
        }

        return configPush;
    }


    /**
     * The image is fetched on the calling thread before the notification is built. On any failure
     * in the fetch or decode, the view keeps the default icon set above.
     */
    private RemoteViews createContentView(String pushText, String imageUrl) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.rbt_notification);
        contentView.setImageViewResource(R.id.rbt_notification_image, R.drawable.rbt_ic_push);
        contentView.setTextViewText(R.id.rbt_notification_title, context.getResources().getString(R.string.rbt_notification_title));
        contentView.setTextViewText(R.id.rbt_notification_text, pushText);

        if (imageUrl != null) {
            try {
                URL url = new URL(imageUrl);
                // If getContent returns something other than an InputStream, the cast fails and
                // the catch keeps the default icon.
                InputStream content = (InputStream) url.getContent();
                Bitmap bitmap = BitmapFactory.decodeStream(content);
                content.close();
                contentView.setImageViewBitmap(R.id.rbt_notification_image, bitmap);
            } catch (Exception e) {
                // keep the default push icon
            }
        }
        return contentView;
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @Override
    protected void sendNotification(RemoteMessage.Notification noitifaction, Map data) {

        // A settings push, or a data-only one (no notification), produces no notification.
        if (tryConfigurations(data) || noitifaction == null) {
            return;
        }

        String title = noitifaction.getTitle();
        String messageBody = noitifaction.getBody();

        Intent intent = new Intent(context, MainActivity.class);

        Bundle bundle = new Bundle();

        bundle.putBoolean(EXTRA_COMES_FROM_PUSH, true);

        // Every data entry is copied as a string extra, albumUrl included, and the casts assume
        // string keys and values.
        for (Object o : data.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            bundle.putString((String) entry.getKey(), (String) entry.getValue());
        }

        String albumUrl = null;
        // Optional; when absent the notification keeps the default icon.
        if (data.containsKey("albumUrl")) {
            albumUrl = (String) data.get("albumUrl");
        }

        MLog.temp("albumURL: " + albumUrl);

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and the same target activity are used for every push; the intent fires at
        // most once and cannot be altered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DEFAULT_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.rbt_ic_push_small)
                .setContentTitle(title)
                .setContent(createContentView(messageBody, albumUrl))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager manager = getManager();

        // The fixed id 0 means each new push notification replaces the previous one.
        manager.notify(0, notificationBuilder.build());
    }

    /**
     * Does nothing; notifications come only from the RemoteMessage overload.
     */
    protected void sendNotification(Bundle bundle) {
    }
}
