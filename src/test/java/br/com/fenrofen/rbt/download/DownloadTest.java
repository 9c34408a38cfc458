/*
 * Robolectric tests of downloading full tracks from a tone row. A returning user opens the price
 * dialog and confirms, which schedules a download job. The test then reports free storage and runs
 * the job itself through runDownloadJob. The checks cover the stored file and notification, the My
 * downloads list, the catalog rows, and how the download behaves when a visitor must confirm a
 * number or the media server is unreachable or answers with an error. route swaps the JVM-wide
 * ProxySelector and hands back the old one, which each caller restores in a finally block.
 */
package br.com.fenrofen.rbt.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.support.v4.view.GravityCompat;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.requests.RBTRequest;
import br.com.fenrofen.rbt.tone.ToneListItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading full tracks, each test with a tone of its own. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {

    /**
     * The download button's labels, read through button() to tell whether a row offers play or
     * download.
     */
    private static final String PLAY = "Reproducir";
    private static final String DOWNLOAD = "Descargar";

    /** Price, cancel, OK, the queued download to the file, its notification, then play. */
    @Test
    public void knownUserDownloadsFromHomeAndPlaysIt() throws Exception {
        AppHost.returningUser("987800001", false);
        AppHost host = AppHost.launch();
        openDownloadDialog(host, "Cumbia del Puerto");
        // The message of this assertion is the dialog's full text, so a failure shows what the
        // dialog said.
        assertTrue(Ui.texts(dialog(host)), Ui.texts(dialog(host)).contains("Descarga la canción completa por 2.90."));
        Ui.tap(host, R.id.rbt_downloadDataDialog_btCancel);
        host.waitFor("the dialog to close", 5000, () -> dialog(host) == null);

        startDownload(host, "Cumbia del Puerto");
        runDownloadJob(host);
        // The notification is looked up by 1017, the same id as the file the media server serves
        // for this tone.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
        // the download's thread updates the notification just after the row
        host.waitFor("the row to offer play and the notification to open the file", 20000, () -> PLAY.equals(button(host, "Cumbia del Puerto"))
                && notifications.getNotification(1017) != null && notifications.getNotification(1017).contentIntent != null);

        // The bytes the media server serves, fetched directly so that the stored file and the
        // FileProvider stream can be compared with them.
        byte[] served = IOUtils.toByteArray(new URL("http://localhost:8089/media/full/1017.mp3"));
        // The file is named after the tone's title under downloads/ in the app's external files
        // directory.
        File file = new File(AppHost.app().getExternalFilesDir(null), "downloads/Cumbia del Puerto.mp3");
        assertArrayEquals(served, IOUtils.toByteArray(file.toURI()));
        Notification notification = notifications.getNotification(1017);
        // The notification uses a custom RemoteViews layout, so it is applied into a throwaway
        // parent to read its texts.
        View shown = notification.contentView.apply(AppHost.app(), new FrameLayout(AppHost.app()));
        assertEquals("Cumbia del Puerto", ((TextView) shown.findViewById(R.id.rbt_downloadNotification_title)).getText().toString());
        assertEquals("100% - Descarga completa", ((TextView) shown.findViewById(R.id.rbt_downloadNotification_text)).getText().toString());
        assertPlays(shadowOf(notification.contentIntent).getSavedIntent(), served);

        // Once the track is downloaded, the row's button opens the same file rather than
        // downloading it again.
        Ui.findRow(host, "Cumbia del Puerto").findViewById(R.id.rbt_toneListItem_btDownload).performClick();
        assertPlays(shadowOf(AppHost.app()).getNextStartedActivity(), served);
    }

    /** A visitor gives the number, gets the code by SMS, types a wrong one, then the right one. */
    @Test
    public void visitorConfirmsNumberBySmsCodeThenDownloads() throws Exception {
        AppHost host = AppHost.launch();
        Ui.closeTutorialAndSignUp(host);
        openDownloadDialog(host, "Salsa del Barrio");
        ((EditText) Ui.view(host, R.id.rbt_registerFragmentWifi_etPhoneNumber_download)).setText("987800002");
        Ui.tap(host, R.id.rbt_downloadDataDialog_btOk);
        host.waitFor("the code step", 10000, () -> Ui.shown(host, R.id.rbt_registerValidateCode_etSMSCode));
        EditText code = (EditText) Ui.view(host, R.id.rbt_registerValidateCode_etSMSCode);
        String sent = AppHost.smsCode("987800002");
        long now = SystemClock.uptimeMillis();
        code.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Picks a code that surely differs from the one sent, so this try is wrong.
        code.setText(sent.equals("0000") ? "1111" : "0000");
        Ui.tap(host, R.id.rbt_downloadDataDialog_btConfirmDownload);
        host.waitFor("the wrong-code toast", 10000, () -> "El código ingresado es incorrecto.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("the code field takes another code", code.isEnabled());
        code.setText(sent);
        Ui.tap(host, R.id.rbt_downloadDataDialog_btConfirmDownload);
        host.waitFor("the dialog to close", 10000, () -> dialog(host) == null);

        assertEquals("987800002", UserController.getInstance().getMsisdn());
        JobInfo job = ((JobScheduler) AppHost.app().getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(RbtDownloadJobService.JOB_ID);
        // The pending job carries the tone in its transient extras; 1026 is the tone of "Salsa del
        // Barrio".
        assertEquals("1026", ((br.com.fenrofen.rbt.dataprovider.model.Tone) job.getTransientExtras().getSerializable("EXTRA_TONE")).getId());
    }

    /** My downloads follows a download started on Home, then lists it from storage. */
    @Test
    public void myDownloadsFollowsADownload() throws Exception {
        AppHost.returningUser("987800003", false);
        AppHost host = AppHost.launch();
        startDownload(host, "Callao de Noche");
        Ui.menu(host, R.id.rbt_drawerViewItem_myDownloadsLl);
        Ui.on(host, "MyDownloadsFragment");
        runDownloadJob(host);
        host.waitFor("the download listed", 20000, () -> PLAY.equals(button(host, "Callao de Noche")));

        Ui.menu(host, R.id.rbt_fab_help_drawer_menu); // Help over My downloads, then back to it
        Ui.on(host, "HelpFragment");
        host.top().onBackPressed();
        Ui.on(host, "MyDownloadsFragment");
        // Reads LocalBroadcastManager's receiver map by reflection to count the receivers that
        // belong to MyDownloadsFragment.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(AppHost.app()), "mReceivers");
        // Leaving for Help and coming back must leave exactly one listener, not one for each time
        // the screen was shown.
        assertEquals("one download listener", 1, receivers.keySet().stream()
                .filter(r -> r.getClass().getEnclosingClass() == MyDownloadsFragment.class).count());
        Ui.menu(host, R.id.rbt_drawerViewItem_homeLl);
        Ui.on(host, "HomeFragment");
        Ui.menu(host, R.id.rbt_drawerViewItem_myDownloadsLl);
        host.waitFor("the download listed again", 5000, () -> PLAY.equals(button(host, "Callao de Noche")));
    }

    /** The connection to the media server fails: FAILED, the error dialog, the row offers it again. */
    @Test
    public void lostConnectionFailsTheDownload() throws Exception {
        AppHost.returningUser("987800004", false);
        AppHost host = AppHost.launch();
        startDownload(host, "Sabor Latino");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        // Records only exceptions whose stack trace passes through the download manager service,
        // then hands each one to the former handler as before.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (Log.getStackTraceString(e).contains(RbtDownloadManagerService.class.getName())) {
                crashes.add(e);
            }
            app.uncaughtException(t, e);
        });
        // The device's way to the media server is down: connections to it are refused.
        ProxySelector normal = route("/media/full/", new InetSocketAddress("127.0.0.1", 1));
        try {
            runDownloadJob(host);
            host.waitFor("the error dialog", 20000, () -> dialog(host) != null && Ui.texts(dialog(host))
                    .contains("No se pudo completar la descarga. Inténtalo nuevamente."));
            // Waits until the download pool is idle, so any exception from its thread has been
            // thrown.
            host.waitFor("the download thread to end", 5000, () -> RBTRequest.DOWNLOAD_THREAD_POOL_EXECUTOR.getActiveCount() == 0);
            host.run(300); // an exception leaving that thread reaches the handler just after
        } finally {
            ProxySelector.setDefault(normal);
            Thread.setDefaultUncaughtExceptionHandler(app);
        }
        // No uncaught exception came from the download service while it failed.
        assertEquals("[]", crashes.toString());
        assertEquals(DaoDownload.DownloadState.FAILED, DownloadDbController.getInstance(AppHost.app()).findDownload("1028").getDownloadState());
        Ui.tap(host, R.id.rbt_simpleTextOkDialog_btOk);
        host.waitFor("the row to offer the download", 5000, () -> dialog(host) == null && DOWNLOAD.equals(button(host, "Sabor Latino")));
    }

    /** Two downloads asked for before the scheduler runs the job: the first gets an error page, the next is still done. */
    @Test
    public void downloadsAskedForTogetherGoOnAfterAnErrorReply() throws Exception {
        AppHost.returningUser("987800006", false);
        AppHost host = AppHost.launch();
        startDownload(host, "Salsa del Barrio");
        startDownload(host, "Callao de Noche");
        MockWebServer media = new MockWebServer();
        // Only one response is queued: a 404 HTML page, served only for the first download's file
        // (1026), while the other download's file still comes from the usual server.
        media.enqueue(new MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html").setBody("<html>Not Found</html>"));
        media.start();
        ProxySelector normal = route("/media/full/1026.mp3", new InetSocketAddress("127.0.0.1", media.getPort()));
        try {
            runDownloadJob(host);
            host.waitFor("the next download done", 20000, () -> PLAY.equals(button(host, "Callao de Noche")));
        } finally {
            ProxySelector.setDefault(normal);
            media.shutdown();
        }
        // The tone that got the error page is stored as FAILED, while the next one in the same job
        // was done.
        assertEquals(DaoDownload.DownloadState.FAILED, DownloadDbController.getInstance(AppHost.app()).findDownload("1026").getDownloadState());
    }

    /** A catalog list showing the tone follows its download to the end. */
    @Test
    public void catalogRowFollowsTheDownload() throws Exception {
        AppHost.returningUser("987800005", false);
        AppHost host = AppHost.launch();
        startDownload(host, "Timbal");
        Ui.openDrawer(host, GravityCompat.END);
        Ui.tap(host, Ui.withText(host.top().findViewById(R.id.rbt_mainActivity_catalogDrawer), "Salsa"));
        // Catalog rows keep the download button hidden: its bound state is what the row refresh changes.
        host.waitFor("the catalog", 10000, () -> DOWNLOAD.equals(button(host, "Timbal")));
        runDownloadJob(host);
        host.waitFor("the row to offer play", 20000, () -> PLAY.equals(button(host, "Timbal")));
    }

    /** Opens the tone's row on Home (in the tab that lists it) and taps its download button; waits for the price. */
    private void openDownloadDialog(AppHost host, String tone) {
        Ui.home(host);
        // "Cumbia del Puerto" is listed on the "Destacados" tab and the other tones on "Nuevos".
        Ui.tap(host, tone.equals("Cumbia del Puerto") ? "Destacados" : "Nuevos");
        ToneListItem row = Ui.row(host, tone);
        View download = row.findViewById(R.id.rbt_toneListItem_btDownload);
        if (!download.isShown()) { // the row's menu is closed
            Ui.tap(host, row);
        }
        Ui.tap(host, download);
        // The dialog is ready once its text shows the price 2.90.
        host.waitFor("the price", 10000, () -> dialog(host) != null && Ui.texts(dialog(host)).contains("2.90"));
    }

    /** Opens the tone's download dialog and confirms: the download is scheduled. */
    private void startDownload(AppHost host, String tone) {
        openDownloadDialog(host, tone);
        Ui.tap(host, R.id.rbt_downloadDataDialog_btOk);
        // The dialog closing after OK means the download was queued.
        host.waitFor("the dialog to close", 5000, () -> dialog(host) == null);
    }

    /** The device reaches the media server's files under the path through that address; returns its former way. */
    private static ProxySelector route(String path, InetSocketAddress address) {
        // The selector is JVM-wide, so any HTTP connection whose path starts with the prefix is
        // sent to the given address as a proxy; the rest keep the former selector.
        ProxySelector normal = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPath().startsWith(path) ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, address)) : normal.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress to, IOException e) {
            }
        });
        // The former selector is returned for the caller to restore in a finally block.
        return normal;
    }

    /** The device has room to store the download; its scheduler runs the download job. */
    private static void runDownloadJob(AppHost host) {
        // Reports the data directory as 100000 blocks, all free and available, so the app finds
        // room for the file.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // The scheduler does not run jobs by itself under Robolectric; AppHost runs the download
        // job by its id.
        host.runJob(RbtDownloadJobService.JOB_ID);
    }

    /** An intent that opens the downloaded file as audio, through the app's FileProvider. */
    private static void assertPlays(Intent intent, byte[] served) throws IOException {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mp3", intent.getType());
        // The data URI goes through the app's FileProvider authority, not a file path.
        assertEquals("br.com.fenrofen.rbt.file.provider", intent.getData().getAuthority());
        // Reading through the content resolver proves the URI opens the same bytes the server
        // served.
        assertArrayEquals(served, IOUtils.toByteArray(AppHost.app().getContentResolver().openInputStream(intent.getData())));
    }

    /** The text of the download button of the tone's row on screen, or null. */
    private static String button(AppHost host, String tone) {
        ToneListItem row = Ui.findRow(host, tone);
        // Null when the tone's row is not on screen.
        return row == null ? null : Ui.text(row.findViewById(R.id.rbt_toneListItem_btDownload));
    }

    private static DialogFragment dialog(AppHost host) {
        // The dialog fragment now showing, or null when none is, which the waits above use to tell
        // that a dialog has closed.
        return Ui.showing(host, DialogFragment.class);
    }
}
