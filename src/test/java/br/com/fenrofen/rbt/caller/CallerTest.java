/*
 * Robolectric tests of assigning tones to callers. Each test starts the app for its own number,
 * with boxes posted to the server beforehand and the same contacts installed on the phone. Each
 * test works the edit, contact list and caller detail screens through the Ui helpers. After each
 * step it checks the server's tone boxes, which boxes() reduces to a sorted one-line string, and
 * sometimes the tones and callers that DataProvider keeps on the phone. waitRows and busy let the
 * test go on only after the edit screen's rows have settled, with no row still busy.
 */
package br.com.fenrofen.rbt.caller;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.PhoneContacts;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.search.SearchActivity;
import br.com.fenrofen.rbt.ui.GeneralDialogTwoButtons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Edit a tone, choose callers, remove them, caller detail and the tone boxes kept on the phone, each from
 * the app's start against the server stand-in, with a few contacts on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerTest extends AppTest {

    /** The phone's contacts, by name. Carla's number is not valid; Dora's needs confirming in Brazil. */
    private static final String[][] CONTACTS = {{"Alba Rios", "987500102"}, {"Ana Flores", "987500101"},
            {"Bruno Diaz", "987500103"}, {"Carla Ruiz", "12345"}, {"Dora Lima", "121987500124"},
            {"Eva Soto", "987500105"}, {"Fabio Paz", "987500106"}, {"Gina Ruiz", "987500107"},
            {"Hugo Vega", "987500108"}, {"Ines Mora", "987500109"}, {"Juan Rey", "987500110"},
            {"Luis Cano", "987500111"}};

    /**
     * The user's session token, set by launch or by the add-prefix test before any server call,
     * and used by boxes() and the direct API calls.
     */
    private String token;

    /** From a search result, as choosing callers is; the other tests open the edit screen from Home. */
    @Test
    public void editToneSetsTheToneForEveryone() {
        AppHost host = launch("987500001");
        searchAndEdit(host, "fuego", "Fuego Lento");
        host.waitFor("the tone active", 20000, () -> Ui.shown(host, R.id.rbt_toneEditFragment_icActivated));
        assertEquals("SearchEditToneFragment", AppHost.currentFragment(host.top()));
        assertEquals("Rio Rojo", Ui.text(host, R.id.rbt_toneEditFragment_tvArtist));
        assertTrue(Ui.shown(host, R.id.rbt_toneEditFragment_tvMessageAllCallers));
        assertTrue(Ui.shown(host, R.id.rbt_toneEditFragment_btChooseCallersCallersList));
        // Only the everyone box with the tone's id: choosing no callers adds no personal box.
        assertEquals("DEFAULT:1003", boxes());
    }

    /** The callers picked on the contact list come back to the search screen that asked for them. */
    @Test
    public void chosenCallersBecomePersonalBoxes() {
        AppHost host = launch("987500002");
        searchAndEdit(host, "ola", "Ola de Amor");
        Activity list = openContacts(host);
        // The big letter shows only on the first row of each initial: Alba Rios shows "A", and Ana
        // Flores, next under the same letter, shows none.
        assertEquals("A", letter(list, "Alba Rios"));
        assertEquals(null, letter(list, "Ana Flores"));
        assertEquals("B", letter(list, "Bruno Diaz"));
        row(list, R.id.rbt_callerListActivity_list, R.id.rbt_callerListItem_name, "Alba Rios").performClick();

        // The search widget wraps its text field, so Ui.child digs out the EditText to type the
        // filter into.
        EditText filter = Ui.child(list.findViewById(R.id.rbt_callerListActivity_search), EditText.class);
        filter.setText("ruiz");
        // "ruiz" matches both surnames regardless of case, so the list shrinks to those two rows
        // in order.
        host.waitFor("the filtered contacts", 5000, () -> names(list, R.id.rbt_callerListActivity_list,
                R.id.rbt_callerListItem_name).equals(Arrays.asList("Carla Ruiz", "Gina Ruiz")));
        row(list, R.id.rbt_callerListActivity_list, R.id.rbt_callerListItem_name, "Carla Ruiz").performClick();
        // Carla's number "12345" is rejected in a dialog naming her, and she is not selected: the
        // boxes checked at the end have no box for her.
        DialogFragment invalid = Ui.dialog(host, DialogInvalidMsisdn.class);
        assertEquals("Carla Ruiz", ((TextView) invalid.getView().findViewById(R.id.rbt_dialogInvalidMsisdn_callerName)).getText().toString());
        invalid.getView().findViewById(R.id.rbt_dialogInvalidMsisdn_btOk).performClick();
        row(list, R.id.rbt_callerListActivity_list, R.id.rbt_callerListItem_name, "Gina Ruiz").performClick();

        filter.setText("");
        host.waitFor("all contacts", 5000, () -> names(list, R.id.rbt_callerListActivity_list,
                R.id.rbt_callerListItem_name).contains("Alba Rios"));
        // RecyclerView only lays out rows near the top, so the last contact has no row until the
        // list scrolls.
        assertFalse(names(list, R.id.rbt_callerListActivity_list, R.id.rbt_callerListItem_name).contains("Luis Cano"));
        View bar = list.findViewById(R.id.rbt_callerListActivity_fastScroll);
        // A touch at the bottom corner of the fast-scroll bar, just inside its bounds, jumps the
        // list to its end.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                bar.getWidth() - 1, bar.getHeight() - 1, 0));
        host.waitFor("the end of the list", 5000, () -> names(list, R.id.rbt_callerListActivity_list,
                R.id.rbt_callerListItem_name).contains("Luis Cano"));
        row(list, R.id.rbt_callerListActivity_list, R.id.rbt_callerListItem_name, "Luis Cano").performClick();
        list.findViewById(R.id.rbt_contactListFragment_btAdd).performClick();

        host.waitFor("the edit screen", 5000, () -> host.top(SearchActivity.class) != null);
        waitRows(host, "Alba Rios", "Gina Ruiz", "Luis Cano");
        // The everyone box plus one personal box per valid contact picked (Alba, Gina, Luis), all
        // holding tone 1016; there is no box for Carla.
        assertEquals("DEFAULT:1016 PERSONAL:987500102:1016 PERSONAL:987500107:1016 PERSONAL:987500111:1016", boxes());
    }

    @Test
    public void removeCallersEveryoneAndDeactivateAll() {
        // The four boxes exist only on the server before launch, so the phone has to fetch them
        // (see sync).
        AppHost host = launch("987500003", everyone("1016"), personal("987500101", "Ana Flores", "1016"),
                personal("987500103", "Bruno Diaz", "1016"), personal("987500108", "Hugo Vega", "1017"));
        // Waits until the phone holds the server's three callers: Ana, Bruno and Hugo.
        sync(host, "Cumbia del Puerto", 3);
        Ui.openEdit(host, "Cumbia del Puerto");
        waitRows(host, "Hugo Vega");
        host.top().findViewById(R.id.rbt_toneEditFragment_btDeactivateAll).performClick();
        host.waitFor("the tone inactive", 20000, () -> !Ui.shown(host, R.id.rbt_toneEditFragment_icActivated)
                && names(host.top(), R.id.rbt_toneEditFragment_rv, R.id.rbt_callerListItem_name).isEmpty());
        // Hugo's box held only this tone (1017), so deactivating it everywhere removes his box,
        // while the other boxes keep 1016.
        assertEquals("DEFAULT:1016 PERSONAL:987500101:1016 PERSONAL:987500103:1016", boxes());

        host.top().onBackPressed();
        Ui.openEdit(host, "Ola de Amor");
        waitRows(host, "Ana Flores", "Bruno Diaz");
        assertTrue(Ui.shown(host, R.id.rbt_toneEditFragment_tvMessageAllCallers));
        // Deleting Bruno removes his personal box; Ana's row stays.
        row(host.top(), R.id.rbt_toneEditFragment_rv, R.id.rbt_callerListItem_name, "Bruno Diaz")
                .findViewById(R.id.rbt_callerListItem_delete).performClick();
        waitRows(host, "Ana Flores");
        host.top().findViewById(R.id.rbt_toneEditFragment_btDeactivateAllCallers).performClick();
        host.waitFor("everyone removed", 20000, () -> Ui.shown(host, R.id.rbt_toneEditFragment_btSetAllCallers));
        assertFalse(Ui.shown(host, R.id.rbt_toneEditFragment_tvMessageAllCallers));
        // Removing the tone for everyone leaves the everyone box with no tones, written as plain
        // "DEFAULT", while Ana's personal box keeps 1016.
        assertEquals("DEFAULT PERSONAL:987500101:1016", boxes());

        row(host.top(), R.id.rbt_toneEditFragment_rv, R.id.rbt_callerListItem_name, "Ana Flores")
                .findViewById(R.id.rbt_callerListItem_delete).performClick();
        // Removing the last caller needs confirming in a two-button dialog, whose left button goes
        // ahead; the tone then ends inactive with no boxes holding it.
        Ui.dialog(host, GeneralDialogTwoButtons.class).getView().findViewById(R.id.rbt_generalDialogTwoButtons_btLeft).performClick();
        host.waitFor("the tone inactive", 20000, () -> !Ui.shown(host, R.id.rbt_toneEditFragment_icActivated));
        waitRows(host);
        assertEquals("DEFAULT", boxes());
    }

    @Test
    public void callerDetailListsTheCallersTonesAndRemovesThem() {
        // Ana's single box holds two tones, 1016 and 1017, which the detail screen lists as two
        // rows.
        AppHost host = launch("987500004", personal("987500101", "Ana Flores", "1016", "1017"));
        sync(host, "Ola de Amor", 1);
        Ui.openEdit(host, "Ola de Amor");
        waitRows(host, "Ana Flores");
        row(host.top(), R.id.rbt_toneEditFragment_rv, R.id.rbt_callerListItem_name, "Ana Flores").performClick();
        host.waitFor("the caller's tones", 10000, () -> host.top(CallerDetailActivity.class) != null
                && names(host.top(), R.id.rbt_callerDetailActivity_list, R.id.rbt_callerDetailToneListItem_title).size() == 2);
        Activity detail = host.top();
        assertEquals("Ana Flores", Ui.text(detail.findViewById(R.id.rbt_callerListActivity_title)));
        // The rows follow the tones' order in the box: 1016 (Ola de Amor) before 1017 (Cumbia del
        // Puerto).
        assertEquals(Arrays.asList("Ola de Amor", "Cumbia del Puerto"),
                names(detail, R.id.rbt_callerDetailActivity_list, R.id.rbt_callerDetailToneListItem_title));
        row(detail, R.id.rbt_callerDetailActivity_list, R.id.rbt_callerDetailToneListItem_title, "Cumbia del Puerto")
                .findViewById(R.id.rbt_callerDetailToneListItem_delete).performClick();
        host.waitFor("one tone left", 20000, () -> names(detail, R.id.rbt_callerDetailActivity_list,
                R.id.rbt_callerDetailToneListItem_title).equals(Collections.singletonList("Ola de Amor")));
        // The everyone box holds 1016 from sync's first edit, and Ana's box lost 1017.
        assertEquals("DEFAULT:1016 PERSONAL:987500101:1016", boxes());

        row(detail, R.id.rbt_callerDetailActivity_list, R.id.rbt_callerDetailToneListItem_title, "Ola de Amor")
                .findViewById(R.id.rbt_callerDetailToneListItem_delete).performClick();
        // Deleting the caller's last tone closes the detail screen and removes Ana's box
        // altogether.
        host.waitFor("back on the edit screen", 20000, () -> host.top(MainActivity.class) != null);
        waitRows(host);
        assertEquals("DEFAULT:1016", boxes());
    }

    /** Also fault D 2: a box whose tone id is not a number was never stored, so it was lost on a restart. */
    @Test
    public void toneBoxesAreKeptOnThePhoneAndFollowTheServer() {
        AppHost host = launch("987500005", personal("987500105", "Eva Soto", "1016", "K7031"));
        Ui.openEdit(host, "Cumbia del Puerto");
        // Three tones on the phone: 1016, 1017 and K7031, the last one not a number.
        host.waitFor("the server's boxes on the phone", 20000, () -> DataProvider.getInstance().getTones().size() == 3);
        // Restarting the process makes the phone reload what it stored, so the sorted ids show
        // every tone survived, K7031 included.
        AppHost.restart();
        assertEquals("[1016, 1017, K7031]", toneIds());
        host = AppHost.launch();
        Ui.openEdit(host, "Ola de Amor");
        waitRows(host, "Eva Soto");
        assertTrue(Ui.shown(host, R.id.rbt_toneEditFragment_btSetAllCallers));

        // Eva's box is deleted on the server behind the app's back, so the phone's copy is stale
        // until its next edit.
        AppHost.call("POST", "/api/tone/del", token, personal("987500105", "Eva Soto", "1016", "K7031"));
        host.top().findViewById(R.id.rbt_toneEditFragment_btSetAllCallers).performClick();
        // The edit after the server-side delete brings the phone in line with the server: no
        // callers remain, and after a restart K7031 is gone too.
        host.waitFor("the server's boxes on the phone", 20000, () -> DataProvider.getInstance().getCallers().isEmpty());
        AppHost.restart();
        assertEquals("[1016, 1017]", toneIds());
        assertTrue(DataProvider.getInstance().getCallers().isEmpty());
    }

    /** Fault D 1 / C 1: a failed caller removal was taken for the tone's removal. */
    @Test
    public void failedCallerRemovalKeepsTheCallerAndTheTone() {
        AppHost host = launch("987500006", personal("987500101", "Ana Flores", "1016"),
                personal("987500103", "Bruno Diaz", "1016"));
        sync(host, "Ola de Amor", 2);
        Ui.openEdit(host, "Ola de Amor");
        waitRows(host, "Ana Flores", "Bruno Diaz");
        // Ana's box is deleted on the server first, so the app's own removal of her below gets an
        // error.
        AppHost.call("POST", "/api/tone/del", token, personal("987500101", "Ana Flores", "1016"));
        row(host.top(), R.id.rbt_toneEditFragment_rv, R.id.rbt_callerListItem_name, "Ana Flores")
                .findViewById(R.id.rbt_callerListItem_delete).performClick();
        Ui.waitToast(host, Ui.string(R.string.rbt_toast_error_remove_tone));
        host.run(500);
        // After the error and a short run, her row is neither spinning nor disabled.
        assertFalse(busy(host.top(), "Ana Flores"));
        host.top().onBackPressed();
        // The tone is still listed on Home, so the failed removal did not take the tone away.
        Ui.row(host, "Ola de Amor");
    }

    /**
     * A number that needs confirming opens DialogAddPrefix (a phone set to Brazil, without a SIM). Fault
     * D 3: its OK sent the number as it was before the last keystroke. Its OK waits for both fields; made
     * again after the process ended, its OK just closes it.
     */
    @Test
    public void addPrefixDialogSendsTheNumberAsEdited() {
        token = AppHost.returningUser("987500007", false);
        // The country preference is read on start, so the process restarts before the contacts are
        // installed and the app is launched.
        RbtPreferences.savePreference(AppHost.app(), RbtPreferences.KEY_COUNTRY_CODE, "br");
        AppHost.restart();
        PhoneContacts.install(CONTACTS);
        // Registers no provider for the SIM's "icc" authority, so the phone acts as having no SIM.
        ShadowContentResolver.registerProviderInternal("icc", null);
        AppHost host = AppHost.launch();
        Ui.openEdit(host, "Ola de Amor");
        Activity list = openContacts(host);
        row(list, R.id.rbt_callerListActivity_list, R.id.rbt_callerListItem_name, "Dora Lima").performClick();
        View prefix = Ui.dialog(host, DialogAddPrefix.class).getView();
        EditText number = prefix.findViewById(R.id.rbt_dialogAddPrefix_phoneNumber);
        EditText ddd = prefix.findViewById(R.id.rbt_dialogAddPrefix_ddd);
        View ok = prefix.findViewById(R.id.rbt_dialogAddPrefix_btOk);
        // Dora's stored "121987500124" is split by the dialog into the area field "21" and the
        // number "987500124".
        assertEquals("21", ddd.getText().toString());
        assertEquals("987500124", number.getText().toString());
        number.setText("98750012");
        ddd.setText("21");
        // OK stays disabled while the number has eight digits, and again while the area code has
        // one digit.
        assertFalse(ok.isEnabled());
        ddd.setText("2");
        number.setText("987500125");
        assertFalse(ok.isEnabled());
        ddd.setText("21");
        ok.performClick();
        list.findViewById(R.id.rbt_contactListFragment_btAdd).performClick();
        host.waitFor("the caller added", 20000, () -> boxes().contains("PERSONAL"));
        // The box uses the fields as last edited, "21" followed by "987500125", where the number
        // was typed before the area code's last keystroke.
        assertEquals("DEFAULT:1016 PERSONAL:21987500125:1016", boxes());

        // With a caller on the tone the choose button is gone, so the add row opens the contact
        // list.
        Ui.tap(host, R.id.rbt_toneEditFragment_llAddNew);
        row(contacts(host), R.id.rbt_callerListActivity_list, R.id.rbt_callerListItem_name, "Alba Rios").performClick();
        // AppHost.rebuilt recreates the activity as after the process ended, and the dialog is
        // found again by its tag.
        DialogFragment rebuilt = (DialogFragment) AppHost.rebuilt(Ui.dialog(host, DialogAddPrefix.class).getActivity())
                .getSupportFragmentManager().findFragmentByTag("DialogAddPrefix");
        rebuilt.getView().findViewById(R.id.rbt_dialogAddPrefix_btOk).performClick();
        host.run(200);
        // The rebuilt dialog's OK only closes it.
        assertFalse(rebuilt.isAdded());
    }

    /** A returning user whose other phone (or the web) made these boxes, with the contacts on this phone. */
    private AppHost launch(String msisdn, String... boxes) {
        // Boxes are posted before the contacts are installed and the app launched, so they come
        // from outside this phone.
        token = AppHost.returningUser(msisdn, false);
        for (String box : boxes) {
            AppHost.call("POST", "/api/tone/add", token, box);
        }
        PhoneContacts.install(CONTACTS);
        return AppHost.launch();
    }

    /** Searches from Home and opens the edit screen of a tone of the results. */
    private static void searchAndEdit(AppHost host, String query, String tone) {
        Ui.home(host);
        Ui.tap(host, R.id.rbt_fba_search_button);
        // The search view's text field has appcompat's id and can appear after the activity does,
        // so the wait covers both.
        host.waitFor("search", 10000, () -> host.top(SearchActivity.class) != null
                && host.top().findViewById(android.support.v7.appcompat.R.id.search_src_text) != null);
        ((EditText) host.top().findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText(query);
        Ui.openEdit(host, tone);
    }

    /** On the edit screen of an active tone, the user chooses callers: the contact list. */
    private static Activity openContacts(AppHost host) {
        host.waitFor("the tone active", 20000, () -> Ui.shown(host, R.id.rbt_toneEditFragment_icActivated));
        Ui.tap(host, R.id.rbt_toneEditFragment_btChooseCallersCallersList);
        return contacts(host);
    }

    /** Waits for the contact list; with callers on the tone, the add row opens it, as the choose button is gone. */
    private static Activity contacts(AppHost host) {
        host.waitFor("the contacts", 20000, () -> host.top(CallerListActivity.class) != null
                && Ui.shown(host, R.id.rbt_callerListActivity_search));
        return host.top();
    }

    private static String personal(String msisdn, String name, String... tones) {
        // Builds a personal box as JSON, e.g. personal("987500101", "Ana Flores", "1016") gives
        // {"toneBoxType":"PERSONAL","caller":{"msisdn":"987500101","name":"Ana
        // Flores"},"tones":[{"id":"1016"}]}.
        return "{\"toneBoxType\":\"PERSONAL\",\"caller\":{\"msisdn\":\"" + msisdn + "\",\"name\":\"" + name + "\"},"
                + tones(tones) + "}";
    }

    private static String everyone(String... tones) {
        return "{\"toneBoxType\":\"DEFAULT\"," + tones(tones) + "}";
    }

    private static String tones(String... ids) {
        // Joins the ids with the text between two objects, e.g. "1016","1017" gives
        // "tones":[{"id":"1016"},{"id":"1017"}].
        return "\"tones\":[{\"id\":\"" + String.join("\"},{\"id\":\"", ids) + "\"}]";
    }

    /**
     * The first edit on this phone sets the tone for everyone; its reply tells of the server's newer
     * version, so the app fetches the user's boxes. Then back home.
     */
    private static void sync(AppHost host, String tone, int callers) {
        Ui.openEdit(host, tone);
        // The count of callers on the phone shows the fetch of the user's boxes has finished.
        host.waitFor("the server's boxes on the phone", 20000, () -> DataProvider.getInstance().getCallers().size() == callers);
        host.top().onBackPressed();
    }

    private static String toneIds() {
        List<String> ids = new ArrayList<>();
        for (Tone tone : DataProvider.getInstance().getTones()) {
            ids.add(tone.getId());
        }
        // Sorted so the result does not depend on the order the phone keeps the tones in.
        Collections.sort(ids);
        return ids.toString();
    }

    /** Waits until the edit screen lists these callers, none of them busy. */
    private static void waitRows(AppHost host, String... callers) {
        // Called with no names, it waits for an empty list, which a hidden list also gives (see
        // names).
        host.waitFor("the callers " + Arrays.toString(callers), 20000, () -> {
            List<String> names = names(host.top(), R.id.rbt_toneEditFragment_rv, R.id.rbt_callerListItem_name);
            for (String name : names) {
                // A row still waiting on the server keeps the wait going, so the checks that
                // follow see settled state.
                if (busy(host.top(), name)) {
                    return false;
                }
            }
            // Sets compare the names without regard to order.
            return new TreeSet<>(names).equals(new TreeSet<>(Arrays.asList(callers)));
        });
    }

    /** The caller's row on the edit screen shows its spinner. */
    private static boolean busy(Activity a, String caller) {
        View row = row(a, R.id.rbt_toneEditFragment_rv, R.id.rbt_callerListItem_name, caller);
        // A row counts as busy while its spinner shows or while it is disabled.
        return row != null && (row.findViewById(R.id.rbt_callerListItem_imageLoading).isShown() || !row.isEnabled());
    }

    /** The user's tone boxes on the server, as "TYPE[:caller]:toneIds", sorted. */
    private String boxes() {
        // Reads the boxes straight from the server, not from the phone.
        JsonObject user = JsonParser.parseString(AppHost.call("GET", "/api/user/info", token, null)).getAsJsonObject();
        List<String> out = new ArrayList<>();
        for (JsonElement e : user.getAsJsonArray("toneBoxes")) {
            JsonObject box = e.getAsJsonObject();
            // E.g. a PERSONAL box for 987500101 with tones 1016 and 1017 gives
            // "PERSONAL:987500101:1016,1017"; a box with no tones stays just "DEFAULT".
            StringBuilder s = new StringBuilder(box.get("toneBoxType").getAsString());
            if (box.has("caller")) {
                s.append(':').append(box.getAsJsonObject("caller").get("msisdn").getAsString());
            }
            // The first tone follows a colon and the rest a comma.
            String sep = ":";
            for (JsonElement t : box.getAsJsonArray("tones")) {
                s.append(sep).append(t.getAsJsonObject().get("id").getAsString());
                sep = ",";
            }
            out.add(s.toString());
        }
        // Sorting makes the string independent of the server's order, so "DEFAULT…" comes before
        // "PERSONAL…".
        Collections.sort(out);
        return String.join(" ", out);
    }

    /** The texts of the rows the list shows, in order. */
    private static List<String> names(Activity a, int list, int nameId) {
        List<String> names = new ArrayList<>();
        RecyclerView rv = a.findViewById(list);
        // A missing or hidden list yields no names, and only rows laid out on screen are read.
        for (int i = 0; rv != null && rv.isShown() && i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first laid-out row whose name matches, or null when the row is not on screen.
     */
    private static View row(Activity a, int list, int nameId, String name) {
        RecyclerView rv = a.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.contentEquals(((TextView) rv.getChildAt(i).findViewById(nameId)).getText())) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    /** The first letter shown on the contact's row, or null when it is hidden. */
    private static String letter(Activity a, String name) {
        TextView letter = row(a, R.id.rbt_callerListActivity_list, R.id.rbt_callerListItem_name, name)
                .findViewById(R.id.rbt_callerListItem_bigLetter);
        // The letter's TextView stays in the row, and isShown tells a shown letter from a hidden
        // one.
        return letter.isShown() ? letter.getText().toString() : null;
    }
}
