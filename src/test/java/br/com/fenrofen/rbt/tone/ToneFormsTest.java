/*
 * Drives the app end to end under Robolectric on a 360x640 dp screen, through the shared AppHost
 * and Ui helpers, and checks what the server reached through AppHost ends up holding. One test
 * fills in the tone suggestion form reached from the help menu and reads back the stored
 * suggestion. The other gives a freemium user a default box that already holds five tones. It hits
 * the tone limit, backs out once while the plan list is held, then accepts the upgrade and lands
 * back on the tone's edit screen.
 */
package br.com.fenrofen.rbt.tone;

import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.register.models.UserDataResponse;
import br.com.fenrofen.rbt.register.views.RegisterDialogActivatedPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tone suggestion form and the freemium tone limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToneFormsTest extends AppTest {

    @Test
    public void toneSuggestionFromHelpIsSentOnlyWithATerm() {
        AppHost.returningUser("987400009", false);
        AppHost host = AppHost.launch();
        Ui.home(host);
        Ui.menu(host, R.id.rbt_fab_help_drawer_menu);
        Ui.tap(host, host.top().findViewById(R.id.rbt_help_suggestion));
        // Waits up to 20 s for the help fragment to become current, since the form's views are
        // only found once it is shown.
        host.waitFor("suggestion form", 20000, () -> "HelpToneSuggestionFragment".equals(AppHost.currentFragment(host.top())));

        EditText term = host.top().findViewById(R.id.rbt_dialogToneSuggestion_suggestion);
        android.view.View send = host.top().findViewById(R.id.rbt_dialogToneSuggestion_btConfirm);
        // Send starts off with no term typed. The option is picked before any typing, so enabling
        // is seen to follow the text, and clearing the text must turn it off again.
        assertFalse(send.isEnabled());
        ((RadioButton) host.top().findViewById(R.id.rbt_dialogToneSuggestion_opt2)).performClick();
        term.setText("Ana");
        assertTrue(send.isEnabled());
        term.setText("");
        assertFalse("an empty term keeps Send off", send.isEnabled());
        // The term is free text, name and number together, and must reach the server unchanged.
        term.setText("Ana Sofia 987400009");
        Ui.tap(host, send);

        DialogSuggestionSuccess done = Ui.dialog(host, DialogSuggestionSuccess.class);
        assertTrue(Ui.texts(done).contains("¡Gracias! Recibimos tu sugerencia."));
        // Reads back what the server stored for the suggestion endpoint. The newest entry is the
        // one this tap sent, and its type is the one the second radio option gives.
        List<JsonObject> sent = AppHost.server().stored("/api/tone/suggestion");
        JsonObject last = sent.get(sent.size() - 1);
        assertEquals("Ana Sofia 987400009", last.get("term").getAsString());
        assertEquals("NOMBRETONE", last.get("type").getAsString());
    }

    @Test
    public void freemiumToneLimitOffersTheUpgradeAndThenResumesEditingTheTone() {
        String token = AppHost.returningUser("987400010", true);
        // set for everyone earlier from another phone, and kept on this one when it last synced
        AppHost.call("POST", "/api/tone/add", token, "{\"toneBoxType\":\"DEFAULT\",\"tones\":[{\"id\":\"1011\"},{\"id\":\"1012\"},"
                + "{\"id\":\"1013\"},{\"id\":\"1014\"},{\"id\":\"1015\"}]}");
        // Copies the server's tone boxes into ToneController before launch. The app therefore
        // starts out seeing the five tones, and the sixth activation meets the limit without
        // waiting for a sync.
        ToneController.setToneBoxes(AppHost.app(), new Gson().fromJson(AppHost.call("GET", "/api/user/info", token, null),
                UserDataResponse.class).getToneBoxes());
        AppHost host = AppHost.launch();
        Ui.home(host);
        Ui.tap(host, Ui.waitText(host, "Nuevos"));
        ToneListItem item = Ui.row(host, "Callao de Noche");
        Ui.tap(host, item);
        // Holds plan list responses so the back press below closes the limit dialog mid-request.
        // Release sits in finally so it runs even if a step inside throws.
        AppHost.server().hold("/api/user/plan/list");
        try { // closed before its price comes, then asked for again
            Ui.tap(host, item.buttonActivate);
            Ui.dialog(host, FreemiumToneLimitDialog.class).getDialog().onBackPressed();
            // Gives the closed dialog 200 ms of main-thread time while the request is still held.
            host.run(200);
        } finally {
            AppHost.server().release();
        }
        host.top().onBackPressed(); // from the edit screen to Home
        Ui.home(host);
        Ui.tap(host, Ui.waitText(host, "Nuevos"));
        // A fresh row lookup after returning Home, then the same taps, show the limit dialog can
        // be opened again after the first one was abandoned.
        item = Ui.row(host, "Callao de Noche");
        Ui.tap(host, item);
        Ui.tap(host, item.buttonActivate);

        FreemiumToneLimitDialog limit = Ui.dialog(host, FreemiumToneLimitDialog.class);
        // The price 5.00 only shows once the released plan list has loaded. Until the upgrade is
        // accepted, the sixth tone stays inactive on the server.
        host.waitFor("price", 10000, () -> Ui.texts(limit).contains("5.00"));
        assertFalse(AppHost.activeTones(token).contains("1027"));
        // Accepting the upgrade and then confirming the activated-plan dialog must resume the
        // interrupted edit. The wait needs both the edit fragment and the tone active on the
        // server.
        Ui.tap(host, limit.getView().findViewById(R.id.rbt_fremiumToneLimitDialog_btOk));
        RegisterDialogActivatedPlan activated = Ui.dialog(host, RegisterDialogActivatedPlan.class);
        Ui.tap(host, activated.getView().findViewById(R.id.rbt_registerActivatedPlanDialog_btOk));
        host.waitFor("editing resumed", 20000, () -> "MainEditToneFragment".equals(AppHost.currentFragment(host.top()))
                && AppHost.activeTones(token).contains("1027"));
        assertEquals("Callao de Noche", Ui.text(host.top().findViewById(R.id.rbt_toneEditFragment_tvTone)));
    }
}
