package br.com.fenrofen.rbt.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.requests.RBTRequest;
import br.com.fenrofen.rbt.tone.ToneBaseListItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloading full tracks: each test uses its own tone, since the app keeps its download list in a
 * process-wide cache that outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String PLAY = "Reproducir";
    private static final String DOWNLOAD = "Descargar";

    private ServiceController<RbtDownloadManagerService> service;

    /** FileProvider keeps the first app's folders in a static cache; here each test has new ones. */
    @Before
    public void forgetFileProviderFolders() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Price, cancel, OK, the queued download to the file, its notification, then play. */
    @Test
    public void knownUserDownloadsFromHomeAndPlaysIt() throws Exception {
        AppHost.returningUser("987800001", false);
        AppHost host = AppHost.launch();
        openDownloadDialog(host, "Cumbia del Puerto");
        assertTrue(texts(dialog(host)), texts(dialog(host)).contains("Descarga la canción completa por 2.90."));
        click(host, R.id.rbt_downloadDataDialog_btCancel);
        host.waitFor("the dialog to close", 5000, () -> dialog(host) == null);

        openDownloadDialog(host, "Cumbia del Puerto");
        click(host, R.id.rbt_downloadDataDialog_btOk);
        host.waitFor("the dialog to close", 5000, () -> dialog(host) == null);
        runDownloadJob();
        host.waitFor("the row to offer play", 20000, () -> PLAY.equals(button(host, "Cumbia del Puerto")));

        byte[] served = IOUtils.toByteArray(new URL("http://localhost:8089/media/full/1017.mp3"));
        File file = new File(AppHost.app().getExternalFilesDir(null), "downloads/Cumbia del Puerto.mp3");
        assertArrayEquals(served, IOUtils.toByteArray(file.toURI()));
        Notification notification = shadowOf((NotificationManager) AppHost.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1017);
        View shown = notification.contentView.apply(AppHost.app(), new FrameLayout(AppHost.app()));
        assertEquals("Cumbia del Puerto", ((TextView) shown.findViewById(R.id.rbt_downloadNotification_title)).getText().toString());
        assertEquals("100% - Descarga completa", ((TextView) shown.findViewById(R.id.rbt_downloadNotification_text)).getText().toString());
        assertPlays(shadowOf(notification.contentIntent).getSavedIntent(), served);

        row(host, "Cumbia del Puerto").findViewById(R.id.rbt_toneListItem_btDownload).performClick();
        assertPlays(shadowOf(AppHost.app()).getNextStartedActivity(), served);
    }

    /** A visitor gives the number, gets the code by SMS, types a wrong one, then the right one. */
    @Test
    public void visitorConfirmsNumberBySmsCodeThenDownloads() throws Exception {
        AppHost.server();
        AppHost host = AppHost.launch();
        host.waitFor("the sign-up", 20000, () -> host.top(RegisterActivity.class) != null);
        host.top().onBackPressed();
        host.waitFor("the tutorial", 10000, () -> host.top() != null && view(host.top().getWindow().getDecorView(), "Saltar") != null);
        tap(host, "Saltar");
        openDownloadDialog(host, "Salsa del Barrio");
        ((EditText) find(host, R.id.rbt_registerFragmentWifi_etPhoneNumber_download)).setText("987800002");
        click(host, R.id.rbt_downloadDataDialog_btOk);
        host.waitFor("the code step", 10000, () -> find(host, R.id.rbt_registerValidateCode_etSMSCode).isShown());
        EditText code = (EditText) find(host, R.id.rbt_registerValidateCode_etSMSCode);
        String sent = AppHost.smsCode("987800002");
        long now = SystemClock.uptimeMillis();
        code.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        code.setText(sent.equals("0000") ? "1111" : "0000");
        click(host, R.id.rbt_downloadDataDialog_btConfirmDownload);
        host.waitFor("the wrong-code toast", 10000, () -> "El código ingresado es incorrecto.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("the code field takes another code", code.isEnabled());
        code.setText(sent);
        click(host, R.id.rbt_downloadDataDialog_btConfirmDownload);
        host.waitFor("the dialog to close", 10000, () -> dialog(host) == null);

        assertEquals("987800002", UserController.getInstance().getMsisdn());
        JobInfo job = ((JobScheduler) AppHost.app().getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(RbtDownloadJobService.JOB_ID);
        assertEquals("1026", ((br.com.fenrofen.rbt.dataprovider.model.Tone) job.getTransientExtras().getSerializable("EXTRA_TONE")).getId());
    }

    /** My downloads follows a download started on Home, then lists it from storage. */
    @Test
    public void myDownloadsFollowsADownload() throws Exception {
        AppHost.returningUser("987800003", false);
        AppHost host = AppHost.launch();
        openDownloadDialog(host, "Callao de Noche");
        click(host, R.id.rbt_downloadDataDialog_btOk);
        host.waitFor("the dialog to close", 5000, () -> dialog(host) == null);
        host.top().findViewById(R.id.rbt_drawerViewItem_myDownloadsLl).performClick();
        host.waitFor("my downloads", 5000, () -> AppHost.currentFragment(host.top()).equals("MyDownloadsFragment"));
        runDownloadJob();
        host.waitFor("the download listed", 20000, () -> PLAY.equals(button(host, "Callao de Noche")));

        host.top().findViewById(R.id.rbt_drawerViewItem_homeLl).performClick();
        host.waitFor("home", 5000, () -> AppHost.currentFragment(host.top()).equals("HomeFragment"));
        host.top().findViewById(R.id.rbt_drawerViewItem_myDownloadsLl).performClick();
        host.waitFor("the download listed again", 5000, () -> PLAY.equals(button(host, "Callao de Noche")));
    }

    /** The connection to the media server fails: FAILED, the error dialog, the row offers it again. */
    @Test
    public void lostConnectionFailsTheDownload() throws Exception {
        AppHost.returningUser("987800004", false);
        AppHost host = AppHost.launch();
        openDownloadDialog(host, "Sabor Latino");
        click(host, R.id.rbt_downloadDataDialog_btOk);
        host.waitFor("the dialog to close", 5000, () -> dialog(host) == null);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (Log.getStackTraceString(e).contains(RbtDownloadManagerService.class.getName())) {
                crashes.add(e);
            }
            app.uncaughtException(t, e);
        });
        ProxySelector normal = ProxySelector.getDefault();
        // The device's way to the media server is down: connections to it are refused.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPath().startsWith("/media/full/") ? Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : normal.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            runDownloadJob();
            host.waitFor("the error dialog", 20000, () -> dialog(host) != null && texts(dialog(host))
                    .contains("No se pudo completar la descarga. Inténtalo nuevamente."));
            host.waitFor("the download thread to end", 5000, () -> RBTRequest.DOWNLOAD_THREAD_POOL_EXECUTOR.getActiveCount() == 0);
            host.run(300); // an exception leaving that thread reaches the handler just after
        } finally {
            ProxySelector.setDefault(normal);
            Thread.setDefaultUncaughtExceptionHandler(app);
        }
        assertEquals("[]", crashes.toString());
        assertEquals(DaoDownload.DownloadState.FAILED, DownloadDbController.getInstance(AppHost.app()).findDownload("1028").getDownloadState());
        click(host, R.id.rbt_simpleTextOkDialog_btOk);
        host.waitFor("the row to offer the download", 5000, () -> dialog(host) == null && DOWNLOAD.equals(button(host, "Sabor Latino")));
    }

    /** A catalog list showing the tone follows its download to the end. */
    @Test
    public void catalogRowFollowsTheDownload() throws Exception {
        AppHost.returningUser("987800005", false);
        AppHost host = AppHost.launch();
        openDownloadDialog(host, "Timbal");
        click(host, R.id.rbt_downloadDataDialog_btOk);
        host.waitFor("the dialog to close", 5000, () -> dialog(host) == null);
        tap(host, "Catálogos");
        // The drawer slides in on drawing, which this host does not do: the user taps its item as it opens.
        View drawer = host.top().findViewById(R.id.rbt_mainActivity_catalogDrawer);
        host.waitFor("the catalogs", 10000, () -> view(drawer, "Salsa", false) != null);
        tap(view(drawer, "Salsa", false));
        // Catalog rows keep the download button hidden: its bound state is what the row refresh changes.
        host.waitFor("the catalog", 10000, () -> DOWNLOAD.equals(button(host, "Timbal")));
        runDownloadJob();
        host.waitFor("the row to offer play", 20000, () -> PLAY.equals(button(host, "Timbal")));
    }

    /** Opens the tone's row on Home (in the tab that lists it) and taps its download button; waits for the price. */
    private void openDownloadDialog(AppHost host, String tone) {
        host.waitFor("home", 20000, () -> host.top() != null && view(host.top().getWindow().getDecorView(), "Nuevos") != null);
        tap(host, tone.equals("Cumbia del Puerto") ? "Destacados" : "Nuevos");
        host.waitFor(tone, 10000, () -> row(host, tone) != null);
        row(host, tone).performClick();
        row(host, tone).findViewById(R.id.rbt_toneListItem_btDownload).performClick();
        host.waitFor("the price", 10000, () -> dialog(host) != null && texts(dialog(host)).contains("2.90"));
    }

    /**
     * The device's part: storage with room to spare; JobScheduler runs the job the app enqueued,
     * then Android starts the service with each intent the job sent.
     */
    private void runDownloadJob() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        JobScheduler scheduler = (JobScheduler) AppHost.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(RbtDownloadJobService.JOB_ID);
        scheduler.cancel(job.getId());
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        Robolectric.buildService(RbtDownloadJobService.class).create().get().onStartJob(params);
        Intent intent;
        int id = 0;
        while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(RbtDownloadManagerService.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(RbtDownloadManagerService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++id);
            }
        }
    }

    /** An intent that opens the downloaded file as audio, through the app's FileProvider. */
    private static void assertPlays(Intent intent, byte[] served) throws IOException {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mp3", intent.getType());
        assertEquals("br.com.fenrofen.rbt.file.provider", intent.getData().getAuthority());
        assertArrayEquals(served, IOUtils.toByteArray(AppHost.app().getContentResolver().openInputStream(intent.getData())));
    }

    /** The text of the download button of the tone's row on screen, or null. */
    private static String button(AppHost host, String tone) {
        ToneBaseListItem row = row(host, tone);
        return row == null ? null : ((TextView) row.findViewById(R.id.rbt_toneListItem_btDownload)).getText().toString();
    }

    /** The row of the tone in the screen's shown list (the current fragment of the top activity), or null. */
    private static ToneBaseListItem row(AppHost host, String tone) {
        View title = null;
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (!(f instanceof DialogFragment) && f.isVisible()) {
                title = view(f.getView(), tone);
            }
        }
        while (title != null && !(title instanceof ToneBaseListItem)) {
            title = title.getParent() instanceof View ? (View) title.getParent() : null;
        }
        return (ToneBaseListItem) title;
    }

    /** The shown TextView with that text under the view, or null. */
    private static View view(View root, String text) {
        return view(root, text, true);
    }

    private static View view(View root, String text, boolean shownOnly) {
        if (shownOnly && !root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = view(((ViewGroup) root).getChildAt(i), text, shownOnly);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text on screen where the user would: its nearest clickable view. */
    private static void tap(AppHost host, String text) {
        tap(view(host.top().getWindow().getDecorView(), text));
    }

    private static void tap(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static DialogFragment dialog(AppHost host) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    private static String texts(DialogFragment dialog) {
        StringBuilder out = new StringBuilder();
        AppHost.collectTexts(dialog.getDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static View find(AppHost host, int id) {
        return dialog(host).getDialog().findViewById(id);
    }

    private static void click(AppHost host, int id) {
        find(host, id).performClick();
    }
}
