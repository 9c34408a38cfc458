/*
 * Shows and refreshes one download notification per tone, built from a custom RemoteViews layout
 * holding a title, status text, a progress bar and a status image. createNotification has to run
 * first: it fetches the NotificationManager and creates the content view and builder that
 * updateNotification later reuses, so an update before it would meet null fields. The tone id,
 * read as an int, is the notification id, so each update replaces the same entry. When progress
 * reaches 100 the notification gets a tap action that opens the downloaded file through a
 * FileProvider URI.
 */
package br.com.fenrofen.rbt.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.RemoteViews;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.Tone;

import java.io.File;
import br.com.fenrofen.rbt.application.RbtApplication;

public class DownloadNotificationManager {
    private Context context;
    /**
     * Created once by createContentView and then reused, so every tone handled by this instance
     * writes into the same views, and the values set last go into the next notification built.
     */
    private RemoteViews contentView;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public DownloadNotificationManager(Context context) {
        this.context = context;
    }


    public void createNotification(Tone tone, int downloadProgress) {

        notificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        createContentView(context);
        String text = downloadProgress + "% - " + context.getResources().getString(R.string.rbt_downloading);
        // Starts with an indeterminate bar, and -1 hides the status image.
        this.setContent(tone, text, downloadProgress, true, -1);

        android.net.Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationBuilder = new NotificationCompat.Builder(context, RbtApplication.DOWNLOAD_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.rbt_ic_push_small)
                .setContent(contentView)
                .setAutoCancel(true)
                .setSound(defaultSound);

        // Add as notification
        Notification notification = notificationBuilder.build();
        // Clearing defaults and sound on the built Notification removes the sound the builder set,
        // so progress posts carry no sound of their own.
        notification.defaults = 0;
        notification.sound = null;
        notificationManager.notify(getId(tone), notification);

    }

    private int getId(Tone tone) {
        // Parses the string id, e.g. "42" gives notification id 42; an id that is not numeric
        // throws NumberFormatException.
        return Integer.valueOf(tone.getId());
    }

    /**
     * Needs a prior createNotification call, because notificationBuilder and notificationManager
     * are only assigned there.
     */
    public void updateNotification(Tone tone, int downloadProgress, boolean errorDownload) {
        int errorCode = -1;
        String text;
        // Completion is checked before the error flag, so progress 100 with errorDownload true
        // still shows the complete text and check image.
        if (downloadProgress >= 100) {
            text = downloadProgress + "% - " + context.getResources().getString(R.string.rbt_download_complete);
            errorCode = R.drawable.rbt_download_completo;
            Intent intent = new Intent();
            String filePath = RbtDownloadManagerService.createFilePath(tone,context);
            File file = new File(filePath);
            // Uri for file in correct format
            Uri outputFileUri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext()
                            .getPackageName() + ".file.provider", file);

            // Lets the app that handles ACTION_VIEW read the content URI, which it could not open
            // otherwise.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(outputFileUri, "audio/mp3");
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            // Set on the shared builder, so the tap action stays on every later build from it.
            notificationBuilder.setContentIntent(contentIntent);
        } else if (errorDownload) {
            text = context.getResources().getString(R.string.rbt_download_fail);
            errorCode = R.drawable.rbt_download_erro;
        } else {
            text = downloadProgress + "% - " + context.getResources().getString(R.string.rbt_downloading);
        }
        // The bar is now determinate, so 40 draws as 40 of the 100 maximum.
        setContent(tone, text, downloadProgress, false, errorCode);

        Notification notification = notificationBuilder.build();
        notification.defaults = 0;
        notification.sound = null;
        notificationManager.notify(getId(tone), notification);
    }

    /**
     * errorCode holds a drawable id to show in the status image, with -1 meaning none; INVISIBLE
     * hides the image but keeps its space in the layout.
     */
    private void setContent(Tone tone, String downloadText, int downloadProgress, boolean indeterminate, int errorCode) {
        contentView.setTextViewText(R.id.rbt_downloadNotification_title, tone.getName());
        contentView.setTextViewText(R.id.rbt_downloadNotification_text, downloadText);
        contentView.setProgressBar(R.id.rbt_downloadNotification_pb, 100, downloadProgress, indeterminate);
        if (errorCode != -1) {
            contentView.setViewVisibility(R.id.rbt_downloadNotification_imageCheck, View.VISIBLE);
            contentView.setImageViewResource(R.id.rbt_downloadNotification_imageCheck, errorCode);
        } else {
            contentView.setViewVisibility(R.id.rbt_downloadNotification_imageCheck, View.INVISIBLE);
        }
    }

    private void createContentView(Context context) {
        if (contentView == null) {
            contentView = new RemoteViews(context.getPackageName(), R.layout.rbt_download_notification);
        }
    }
}
