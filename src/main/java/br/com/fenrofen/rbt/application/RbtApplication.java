/*
 * Does one-time process setup when the application starts. It loads the user, phone, data and
 * navigation singletons, sets the default font and tries the push connection. Download handling
 * depends on the Android version: below Oreo it starts the download service, and on Oreo and later
 * it registers two notification channels. It also installs a process-wide uncaught exception
 * handler that reports the failure as an EXCEPTION_ERROR analytics event.
 */
package br.com.fenrofen.rbt.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.download.RbtDownloadManagerService;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.pushing.RbtRegistrationIntentService;
import br.com.fenrofen.rbt.register.controllers.UserController;

import com.fenrofen.lib.pushing.PushingController;
import com.fenrofen.lib.ui.views.RbtFont;

/**
 * Classe aplicação responsável por chamar configurações únicas da aplicação
 *
 */

public class RbtApplication extends Application {

    /**
     * Ids under which createNotificationChannels registers the channels. Notifications built on
     * API 26 and later refer to a channel by these strings.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL = "CHANNEL_DEFAULT";
    public static final String DOWNLOAD_NOTIFICATION_CHANNEL = "CHANNEL_DOWNLOAD";

    /**
     * Both fields stay null below API 26, or when no NotificationManager is returned.
     */
    private NotificationChannel chanDefault = null;
    private NotificationChannel chanDownload = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity of the process is created, so these
        // singletons are ready when the first screen starts.
        RbtPhoneFactory.getCreateHandlerInstance(getApplicationContext());
        UserController.load(getApplicationContext());
        RbtFont.setDefaultFontPath("fonts/FF_DIN_Bold_Alternate.otf");
        DataProvider.create(getApplicationContext());
        RbtNavigationManager.getInstance().clearAll();
        PushingController.tryConnect(getApplicationContext(), RbtRegistrationIntentService.class);
        // This check and the one below are exact opposites, so exactly one branch runs: below Oreo
        // the service is started, and on Oreo and later the channels are created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            RbtDownloadManagerService.startService(getApplicationContext());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        // Replaces the process-wide handler. The throwable is logged and printed, then passed on to
        // the handler installed before (the system's, which ends the process).
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The message may be null and is then sent as a null label. The event is logged on
                // the failing thread, before control passes to the previous handler.
                RbtAnalytics.sendEvent(getApplicationContext(), RbtAnalytics.Events.EXCEPTION_ERROR, throwable.getMessage());
                throwable.printStackTrace();
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }

        });
    }

    /**
     * The lint suppression relies on onCreate calling this only when SDK_INT is at least O,
     * because NotificationChannel exists only from API 26.
     */
    @SuppressLint("NewApi")
    private void createNotificationChannels() {
        NotificationManager mNotificationManager = (NotificationManager)
                this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // The channel is constructed with IMPORTANCE_DEFAULT and raised to IMPORTANCE_HIGH
            // before it is registered, so it is registered with high importance.
            chanDefault = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL,
                    "Channel Default", NotificationManager.IMPORTANCE_DEFAULT);
            chanDefault.setLightColor(Color.RED);
            chanDefault.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            chanDefault.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(chanDefault);

            // Download notifications use low importance, set both in the constructor and again
            // just before registration.
            chanDownload = new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL,
                    "Channel Downloads", NotificationManager.IMPORTANCE_LOW);
            chanDownload.setLightColor(Color.BLUE);
            chanDownload.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            chanDownload.setImportance(NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(chanDownload);
        }
    }
}
