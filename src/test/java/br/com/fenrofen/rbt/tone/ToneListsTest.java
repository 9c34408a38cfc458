/*
 * Checks, through the AppHost and Ui helpers on a 360x800 dp screen, how tone lists act on a
 * selection and on download events. Multi-select in the full catalog caps the picks at five and
 * sends them as one music box. A music box banner on Home activates its five tones and links to My
 * Account. A download started on Home must finish while the user sits in a catalog that was opened
 * offline and whose list could not load.
 */
package br.com.fenrofen.rbt.tone;

import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.download.DownloadDataDialog;
import br.com.fenrofen.rbt.download.DownloadDbController;
import br.com.fenrofen.rbt.download.RbtDownloadData;
import br.com.fenrofen.rbt.download.RbtDownloadJobService;
import br.com.fenrofen.rbt.download.SimpleTextOkDialog;
import br.com.fenrofen.rbt.musicbox.MusicBoxDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Selecting several tones, music boxes, and the lists' download events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class ToneListsTest extends AppTest {

    @Test
    public void selectedTonesUpToFiveAreActivatedAsAMusicBox() {
        String token = AppHost.returningUser("987400005", false);
        AppHost host = AppHost.launch();
        Ui.home(host);
        Ui.openDrawer(host, GravityCompat.END);
        Ui.tap(host, Ui.waitText(host, "Todos"));
        host.waitFor("catalog", 20000, () -> "CatalogDetailFragment".equals(AppHost.currentFragment(host.top())));
        Ui.row(host, "Verano Azul");

        // With multi-select turned on, each row tap below selects that tone.
        Ui.tap(host, host.top().findViewById(R.id.activate_multiple_tones_togle));
        String[] picked = {"Noche Electrica", "Camino de Piedra", "Fuego Lento", "Tormenta", "Ultimo Tren"};
        for (String title : picked) {
            Ui.tap(host, Ui.row(host, title));
        }
        // A sixth pick is refused: the max dialog appears and the row's checkbox stays unchecked.
        ToneListItem sixth = Ui.row(host, "Brillo");
        Ui.tap(host, sixth);
        SimpleTextOkDialog max = Ui.dialog(host, SimpleTextOkDialog.class);
        assertTrue(Ui.texts(max).contains("Alcanzaste el máximo de tonos que puedes seleccionar."));
        assertFalse(((CheckBox) sixth.findViewById(R.id.selectable_tone_list_item_select_checkbox)).isChecked());
        Ui.tap(host, max.getView().findViewById(R.id.rbt_simpleTextOkDialog_btOk));

        // Confirming sends the picks as a music box. The dialog's rows must appear in the order
        // the titles were tapped, and the server must end with the five ids active and 1006 not.
        Ui.tap(host, host.top().findViewById(R.id.activate_many_ok_bt));
        MusicBoxDialog box = Ui.dialog(host, MusicBoxDialog.class);
        host.waitFor("box tones", 10000, () -> titles(box.getDialog().getWindow().getDecorView()).size() == 5);
        assertEquals(Arrays.asList(picked), titles(box.getDialog().getWindow().getDecorView()));
        host.waitFor("activated", 10000, () -> AppHost.activeTones(token).containsAll(
                Arrays.asList("1001", "1002", "1003", "1004", "1005")));
        assertFalse(AppHost.activeTones(token).contains("1006"));
    }

    @Test
    public void homeMusicBoxIsActivatedForEveryoneAndLeadsToMyAccount() {
        String token = AppHost.returningUser("987400006", false);
        AppHost host = AppHost.launch();
        Ui.home(host);
        ToneMusicBoxItem banner = null;
        // Scans every music box item on Home for box id 2001. If none matches, banner stays null
        // and the tap below fails with a NullPointerException.
        for (ToneMusicBoxItem item : Ui.views(Ui.root(host), ToneMusicBoxItem.class)) {
            if ("2001".equals(item.toneBox.getId())) {
                banner = item;
            }
        }
        // The banner image is found in the item's parent view and is tapped before the activate
        // button.
        Ui.tap(host, ((View) banner.getParent()).findViewById(R.id.rbt_home_expandable_banner_musicbox_ivbanner));
        Ui.tap(host, banner.buttonActivate);

        MusicBoxDialog box = Ui.dialog(host, MusicBoxDialog.class);
        // The box dialog shows its alternating-tones note, then fills with five rows in box order
        // while the server activates their ids.
        assertTrue(Ui.texts(box).contains("Los tonos de esta caja sonarán alternados para quienes te llamen."));
        host.waitFor("box tones", 10000, () -> titles(box.getDialog().getWindow().getDecorView()).size() == 5);
        assertEquals(Arrays.asList("Ola de Amor", "Cumbia del Puerto", "Marea Alta", "Salsa del Barrio", "Callao de Noche"),
                titles(box.getDialog().getWindow().getDecorView()));
        host.waitFor("activated", 10000, () -> AppHost.activeTones(token).containsAll(
                Arrays.asList("1016", "1017", "1018", "1026", "1027")));

        // The My Account button must both navigate to that screen and close the box dialog.
        Ui.tap(host, box.getView().findViewById(R.id.rbt_musicbox_my_account_bt));
        host.waitFor("my account", 20000, () -> "MyAccountFragment".equals(AppHost.currentFragment(host.top())));
        assertNull(Ui.showing(host, MusicBoxDialog.class));
    }

    @Test
    public void downloadEventsReachACatalogWhoseListHasNotLoaded() throws Exception {
        AppHost.returningUser("987400007", false);
        AppHost host = AppHost.launch();
        Ui.home(host);
        ToneListItem item = Ui.row(host, "Cumbia del Puerto");
        Ui.tap(host, item);
        // Starts a download of Cumbia del Puerto from its home row and confirms it in the data
        // dialog.
        Ui.tap(host, item.btDownload);
        DownloadDataDialog confirm = Ui.dialog(host, DownloadDataDialog.class);
        Ui.tap(host, confirm.getView().findViewById(R.id.rbt_downloadDataDialog_btOk));

        // Going offline before opening Rock leaves that catalog without a loaded list when the
        // download's events arrive.
        Ui.network(false);
        Ui.openDrawer(host, GravityCompat.END);
        Ui.tap(host, Ui.waitText(host, "Rock"));
        host.waitFor("catalog", 20000, () -> "CatalogDetailFragment".equals(AppHost.currentFragment(host.top())));
        host.run(500);

        // Back online, the job is run by hand. The wait ends on either final state, so a failed
        // download ends the wait early and is reported by the state check below rather than as a
        // timeout.
        Ui.network(true);
        runDownloadJob(host);
        host.waitFor("the download", 30000, () -> {
            RbtDownloadData data = DownloadDbController.getInstance(AppHost.app()).findDownload("1017");
            return data != null && (data.getDownloadState() == DaoDownload.DownloadState.COMPLETED
                    || data.getDownloadState() == DaoDownload.DownloadState.FAILED);
        });
        host.run(500);
        // The catalog must still be on screen, so the events reaching an unloaded list neither
        // crashed it nor navigated away from it.
        assertEquals("CatalogDetailFragment", AppHost.currentFragment(host.top()));
        assertEquals(DaoDownload.DownloadState.COMPLETED, DownloadDbController.getInstance(AppHost.app()).findDownload("1017").getDownloadState());
    }

    /** The device has room to store the download; its scheduler runs the download job. */
    private static void runDownloadJob(AppHost host) {
        // Each directory reports 100000 blocks, 50000 of them free and available, which is half
        // the space, so the storage check passes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // Runs the download job by its id, as the scheduler would.
        host.runJob(RbtDownloadJobService.JOB_ID);
    }

    /** The titles of the shown tone rows under the view, in order. */
    private static List<String> titles(View root) {
        List<String> out = new ArrayList<>();
        // Rows come in the order Ui.views gives, which the box checks compare against tap order or
        // box order.
        for (ToneListItem item : Ui.views(root, ToneListItem.class)) {
            out.add(Ui.text(item.findViewById(R.id.rbt_toneListItem_title)));
        }
        return out;
    }
}
