package br.com.fenrofen.rbt.tone;

import android.widget.EditText;
import android.widget.RadioButton;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.views.RegisterDialogActivatedPlan;

import static br.com.fenrofen.rbt.tone.Screen.dialog;
import static br.com.fenrofen.rbt.tone.Screen.row;
import static br.com.fenrofen.rbt.tone.Screen.tap;
import static br.com.fenrofen.rbt.tone.Screen.text;
import static br.com.fenrofen.rbt.tone.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tone suggestion form and the freemium tone limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToneFormsTest {

    @Before
    public void newProcess() {
        Screen.newProcess();
    }

    @Test
    public void toneSuggestionFromHelpIsSentOnlyWithATerm() {
        AppHost.returningUser("987400009", false);
        AppHost host = AppHost.launch();
        Screen.waitHome(host);
        tap(host, host.top().findViewById(R.id.rbt_fab_help_drawer_menu));
        tap(host, host.top().findViewById(R.id.rbt_help_suggestion));
        host.waitFor("suggestion form", 20000, () -> "HelpToneSuggestionFragment".equals(AppHost.currentFragment(host.top())));

        EditText term = host.top().findViewById(R.id.rbt_dialogToneSuggestion_suggestion);
        android.view.View send = host.top().findViewById(R.id.rbt_dialogToneSuggestion_btConfirm);
        assertFalse(send.isEnabled());
        ((RadioButton) host.top().findViewById(R.id.rbt_dialogToneSuggestion_opt2)).performClick();
        term.setText("Ana");
        assertTrue(send.isEnabled());
        term.setText("");
        assertFalse("an empty term keeps Send off", send.isEnabled());
        term.setText("Ana Sofia 987400009");
        tap(host, send);

        DialogSuggestionSuccess done = dialog(host, DialogSuggestionSuccess.class);
        assertTrue(texts(done).contains("¡Gracias! Recibimos tu sugerencia."));
        List<JsonObject> sent = AppHost.server().stored("/api/tone/suggestion");
        JsonObject last = sent.get(sent.size() - 1);
        assertEquals("Ana Sofia 987400009", last.get("term").getAsString());
        assertEquals("NOMBRETONE", last.get("type").getAsString());
    }

    @Test
    public void freemiumToneLimitOffersTheUpgradeAndThenResumesEditingTheTone() {
        String token = AppHost.returningUser("987400010", true);
        Screen.activate(token, "1011", "1012", "1013", "1014", "1015");
        Screen.phoneKept(token);
        AppHost host = AppHost.launch();
        Screen.waitHome(host);
        tap(host, text(host, "Nuevos"));
        ToneListItem item = row(host, "Callao de Noche");
        tap(host, item);
        tap(host, item.buttonActivate);

        FreemiumToneLimitDialog limit = dialog(host, FreemiumToneLimitDialog.class);
        host.waitFor("price", 10000, () -> texts(limit).contains("5.00"));
        assertFalse(Screen.activeForEveryone(token).contains("1027"));
        tap(host, limit.getView().findViewById(R.id.rbt_fremiumToneLimitDialog_btOk));
        RegisterDialogActivatedPlan activated = dialog(host, RegisterDialogActivatedPlan.class);
        tap(host, activated.getView().findViewById(R.id.rbt_registerActivatedPlanDialog_btOk));
        host.waitFor("editing resumed", 20000, () -> "MainEditToneFragment".equals(AppHost.currentFragment(host.top()))
                && Screen.activeForEveryone(token).contains("1027"));
        assertEquals("Callao de Noche", Screen.label(host.top().findViewById(R.id.rbt_toneEditFragment_tvTone)));
    }
}
