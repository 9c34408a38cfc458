package br.com.fenrofen.rbt.tone;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.download.DownloadDataDialog;
import br.com.fenrofen.rbt.download.DownloadDbController;
import br.com.fenrofen.rbt.download.RbtDownloadData;
import br.com.fenrofen.rbt.download.RbtDownloadJobService;
import br.com.fenrofen.rbt.download.RbtDownloadManagerService;
import br.com.fenrofen.rbt.download.SimpleTextOkDialog;
import br.com.fenrofen.rbt.musicbox.MusicBoxDialog;

import static br.com.fenrofen.rbt.tone.Screen.dialog;
import static br.com.fenrofen.rbt.tone.Screen.row;
import static br.com.fenrofen.rbt.tone.Screen.showing;
import static br.com.fenrofen.rbt.tone.Screen.tap;
import static br.com.fenrofen.rbt.tone.Screen.text;
import static br.com.fenrofen.rbt.tone.Screen.texts;
import static br.com.fenrofen.rbt.tone.Screen.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Selecting several tones, music boxes, and the lists' download events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class ToneListsTest {

    @Before
    public void newProcess() {
        Screen.newProcess();
    }

    @Test
    public void selectedTonesUpToFiveAreActivatedAsAMusicBox() {
        String token = AppHost.returningUser("987400005", false);
        AppHost host = AppHost.launch();
        Screen.waitHome(host);
        Screen.openDrawer(host, Gravity.END);
        tap(host, text(host, "Todos"));
        host.waitFor("catalog", 20000, () -> "CatalogDetailFragment".equals(AppHost.currentFragment(host.top())));
        row(host, "Verano Azul");

        tap(host, host.top().findViewById(R.id.activate_multiple_tones_togle));
        String[] picked = {"Noche Electrica", "Camino de Piedra", "Fuego Lento", "Tormenta", "Ultimo Tren"};
        for (String title : picked) {
            tap(host, row(host, title));
        }
        ToneListItem sixth = row(host, "Brillo");
        tap(host, sixth);
        SimpleTextOkDialog max = dialog(host, SimpleTextOkDialog.class);
        assertTrue(texts(max).contains("Alcanzaste el máximo de tonos que puedes seleccionar."));
        assertFalse(((CheckBox) sixth.findViewById(R.id.selectable_tone_list_item_select_checkbox)).isChecked());
        tap(host, max.getView().findViewById(R.id.rbt_simpleTextOkDialog_btOk));

        tap(host, host.top().findViewById(R.id.activate_many_ok_bt));
        MusicBoxDialog box = dialog(host, MusicBoxDialog.class);
        host.waitFor("box tones", 10000, () -> titles(box.getDialog().getWindow().getDecorView()).size() == 5);
        assertEquals(Arrays.asList(picked), titles(box.getDialog().getWindow().getDecorView()));
        host.waitFor("activated", 10000, () -> Screen.activeForEveryone(token).containsAll(
                Arrays.asList("1001", "1002", "1003", "1004", "1005")));
        assertFalse(Screen.activeForEveryone(token).contains("1006"));
    }

    @Test
    public void homeMusicBoxIsActivatedForEveryoneAndLeadsToMyAccount() {
        String token = AppHost.returningUser("987400006", false);
        AppHost host = AppHost.launch();
        Screen.waitHome(host);
        ToneMusicBoxItem banner = null;
        for (ToneMusicBoxItem item : Screen.views(host.top(), ToneMusicBoxItem.class)) {
            if ("2001".equals(item.toneBox.getId())) {
                banner = item;
            }
        }
        tap(host, ((View) banner.getParent()).findViewById(R.id.rbt_home_expandable_banner_musicbox_ivbanner));
        tap(host, banner.buttonActivate);

        MusicBoxDialog box = dialog(host, MusicBoxDialog.class);
        assertTrue(texts(box).contains("Los tonos de esta caja sonarán alternados para quienes te llamen."));
        host.waitFor("box tones", 10000, () -> titles(box.getDialog().getWindow().getDecorView()).size() == 5);
        assertEquals(Arrays.asList("Ola de Amor", "Cumbia del Puerto", "Marea Alta", "Salsa del Barrio", "Callao de Noche"),
                titles(box.getDialog().getWindow().getDecorView()));
        host.waitFor("activated", 10000, () -> Screen.activeForEveryone(token).containsAll(
                Arrays.asList("1016", "1017", "1018", "1026", "1027")));

        tap(host, box.getView().findViewById(R.id.rbt_musicbox_my_account_bt));
        host.waitFor("my account", 20000, () -> "MyAccountFragment".equals(AppHost.currentFragment(host.top())));
        assertNull(showing(host, MusicBoxDialog.class));
    }

    @Test
    public void downloadEventsReachACatalogWhoseListHasNotLoaded() throws Exception {
        AppHost.returningUser("987400007", false);
        AppHost host = AppHost.launch();
        Screen.waitHome(host);
        ToneListItem item = row(host, "Cumbia del Puerto");
        tap(host, item);
        tap(host, item.btDownload);
        DownloadDataDialog confirm = dialog(host, DownloadDataDialog.class);
        tap(host, confirm.getView().findViewById(R.id.rbt_downloadDataDialog_btOk));

        ConnectivityManager network = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Screen.openDrawer(host, Gravity.END);
        tap(host, text(host, "Rock"));
        host.waitFor("catalog", 20000, () -> "CatalogDetailFragment".equals(AppHost.currentFragment(host.top())));
        host.run(500);

        shadowOf(network).setActiveNetworkInfo(online);
        runDownloadJob();
        host.waitFor("the download", 30000, () -> {
            RbtDownloadData data = DownloadDbController.getInstance(AppHost.app()).findDownload("1017");
            return data != null && (data.getDownloadState() == DaoDownload.DownloadState.COMPLETED
                    || data.getDownloadState() == DaoDownload.DownloadState.FAILED);
        });
        host.run(500);
        assertEquals("CatalogDetailFragment", AppHost.currentFragment(host.top()));
        assertEquals(DaoDownload.DownloadState.COMPLETED, DownloadDbController.getInstance(AppHost.app()).findDownload("1017").getDownloadState());
    }

    /** The device's part: storage with room, the job scheduler runs the job, and the services it starts. */
    private static void runDownloadJob() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        JobScheduler scheduler = (JobScheduler) AppHost.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(RbtDownloadJobService.JOB_ID);
        JobParameters params = JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class,
                Bundle.class, ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class, String[].class,
                Network.class).newInstance(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                false, false, false, null, null, null);
        scheduler.cancel(job.getId());
        Robolectric.buildService(RbtDownloadJobService.class).create().get().onStartJob(params);
        ServiceController<RbtDownloadManagerService> service = Robolectric.buildService(RbtDownloadManagerService.class).create();
        Intent started;
        int id = 0;
        while ((started = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, ++id);
        }
    }
}
