package br.com.fenrofen.rbt.search;

import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.musicbox.MusicBoxDialog;
import br.com.fenrofen.rbt.tone.DialogSuggestionSuccess;
import br.com.fenrofen.rbt.tone.PreviewToneActivationSuggestionDialog;
import br.com.fenrofen.rbt.ui.DefaultDialog;
import br.com.fenrofen.rbt.register.views.RegisterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Search, from MainActivity's search button; a tall screen keeps the result areas in view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SearchTest extends AppTest {

    private static final String SINGLE = "/api/tone/search/single";

    private String token;

    /** Home of a returning user (of a visitor, who closes the sign-up and the tutorial, for null), then search. */
    private AppHost openSearch(String msisdn) {
        if (msisdn != null) {
            token = AppHost.returningUser(msisdn, false);
        }
        AppHost host = AppHost.launch();
        if (msisdn == null) {
            Ui.closeTutorialAndSignUp(host);
            // Home takes a visitor to the free tab, which hides search, as it comes back: the user picks another tab.
            host.waitFor("search on another tab", 20000, () -> {
                if (!Ui.shown(host, R.id.rbt_fba_search_button)) {
                    Ui.tap(host, "Destacados");
                }
                return Ui.shown(host, R.id.rbt_fba_search_button);
            });
        }
        Ui.home(host);
        searchButton(host);
        return host;
    }

    private static void searchButton(AppHost host) {
        Ui.tap(host, R.id.rbt_fba_search_button);
        host.waitFor("search", 10000, () -> host.top(SearchActivity.class) != null && field(host) != null);
    }

    /** Back until search has closed. */
    private static void leave(AppHost host) {
        for (int i = 0; i < 4 && host.top(SearchActivity.class) != null; i++) {
            host.top().onBackPressed();
            host.run(300);
        }
        host.waitFor("home", 10000, () -> host.top(MainActivity.class) != null);
    }

    private static EditText field(AppHost host) {
        return host.top().findViewById(android.support.v7.appcompat.R.id.search_src_text);
    }

    private static void type(AppHost host, String text) {
        field(host).setText(text);
    }

    private static String screen(AppHost host) {
        return Ui.texts(Ui.topView(host));
    }

    private static void waitShown(AppHost host, String... texts) {
        host.waitFor(String.join(", ", texts), 30000, () -> {
            for (String text : texts) {
                if (!screen(host).contains("[" + text + "]")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The last shown text view with that text under the view (a singer's row follows the tones naming the singer). */
    private static TextView last(View root, String text) {
        TextView found = null;
        for (TextView view : Ui.views(root, TextView.class)) {
            found = text.contentEquals(view.getText()) ? view : found;
        }
        return found;
    }

    private static void tap(AppHost host, String text) {
        View view = last(Ui.topView(host), text);
        assertNotNull(text + " on " + host.describe(), view);
        Ui.tap(host, view);
    }

    /** Opens the row of the tone and taps one of its buttons. */
    private static void tapInRow(AppHost host, String tone, int button) {
        tap(host, tone);
        View row = last(Ui.topView(host), tone);
        while (row.findViewById(button) == null) {
            row = (View) row.getParent();
        }
        Ui.tap(host, row.findViewById(button));
    }

    /** The bodies of the calls the server got on that path. */
    private static String received(String path) {
        return AppHost.server().stored(path).toString();
    }

    private void waitActive(AppHost host, String... ids) {
        host.waitFor("tones " + String.join(", ", ids) + " active on the server", 8000, () -> {
            for (String id : ids) {
                if (!AppHost.activeTones(token).contains(id)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Jobs 1, 2 and fault D 4: a one-letter query, typed or submitted, sends nothing. */
    @Test
    public void typedQueryShowsTonesAndSingersAndOneLetterSendsNothing() {
        AppHost host = openSearch("987600001");
        type(host, "x");
        field(host).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(1200);
        assertTrue(host.describe(), host.describe().contains("[Escribe al menos 2 letras para buscar tonos o artistas]"));
        assertFalse(received(SINGLE), received(SINGLE).contains("\"term\":\"x\""));

        type(host, "rio");
        waitShown(host, "TONOS", "Noche Electrica", "Ultimo Tren", "Ver todos los tonos", "ARTISTAS", "Rio Rojo", "Ver todos los artistas");
        assertFalse(screen(host), screen(host).contains("[Rio Abajo]"));
        assertTrue(received(SINGLE), received(SINGLE).contains("{\"term\":\"rio\",\"startRecordNum\":0,\"endRecordNum\":5}"));
    }

    /** Job 3 and fault 76, with the query sender of a search opened again (its fields are shared with its thread). */
    @Test
    public void submittedQueryIsOfferedWhenSearchIsOpenedAgain() {
        AppHost host = openSearch("987600002");
        type(host, "luna");
        field(host).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitShown(host, "Brillo");
        leave(host);
        searchButton(host);
        View recent = last(host.top().findViewById(R.id.rbt_searchActivity_rvSuggestions), "luna");
        assertNotNull(recent);
        Ui.tap(host, recent);
        assertEquals("luna", field(host).getText().toString());
        waitShown(host, "Brillo", "Luna Clara");

        // typed quickly: the last query is sent by the sender's thread once the typing pauses
        type(host, "lu");
        type(host, "luz");
        host.waitFor("results of luz", 30000, () -> screen(host).contains("[Luz de Luna]") && !screen(host).contains("[Brillo]"));

        // fault 76: the user deletes every recent search; none is left for the next start
        leave(host);
        searchButton(host);
        while (Ui.shown(host, R.id.rbt_searchSuggestionItem_ivX)) {
            Ui.tap(host, R.id.rbt_searchSuggestionItem_ivX);
        }
        assertNull(RbtPreferences.getPreference(AppHost.app(), "KEY_SEARCH_HISTORY"));
    }

    /** Fault 54: a search handed to the open screen just after typing, as Android does (paused for it), is run. */
    @Test
    public void searchHandedToTheOpenScreenIsRun() {
        AppHost host = openSearch("987600009");
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        type(host, "zq");
        android.callActivityOnPause(host.top());
        android.callActivityOnNewIntent(host.top(), new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "luz"));
        android.callActivityOnResume(host.top());
        waitShown(host, "Luz de Luna");
    }

    /** Job 4 and faults D 5, 56: the singer list asks for its next page. */
    @Test
    public void allTonesAndAllSingersArePagedLists() {
        AppHost host = openSearch("987600003");
        type(host, "ri");
        waitShown(host, "Ver todos los tonos");
        tap(host, "Ver todos los tonos");
        waitShown(host, "Noche Electrica", "Brillo", "Rio Abajo", "Son del Mar");
        assertTrue(received("/api/tone/search"), received("/api/tone/search")
                .contains("{\"tone\":{\"name\":\"ri\"},\"startRecordNum\":0,\"endRecordNum\":30}"));

        host.top().onBackPressed();
        waitShown(host, "Ver todos los artistas");
        tap(host, "Ver todos los artistas");
        waitShown(host, "Rio Rojo", "Maria Sol", "Trio Callao");
        // fault 56: the 3 singers are records 1 to 3, so the next page starts at 4
        host.waitFor("the next page of singers", 5000, () -> received("/api/tone/search/singer")
                .contains("{\"singer\":{\"name\":\"ri\"},\"startRecordNum\":4,\"endRecordNum\":53}"));
    }

    /** Job 5. */
    @Test
    public void singerDetailListsTheSingersTones() {
        AppHost host = openSearch("987600004");
        type(host, "maria");
        waitShown(host, "ARTISTAS", "Maria Sol");
        tap(host, "Maria Sol");
        host.waitFor("singer detail", 10000, () -> "SingerDetailFragment".equals(AppHost.currentFragment(host.top())));
        waitShown(host, "Te Espero", "Luz de Luna", "Promesa", "Solo Tu", "Sin Palabras");
        assertFalse(screen(host).contains("[ARTISTAS]"));
    }

    /** Job 6: preview a result, then activate it from the suggestion that follows. */
    @Test
    public void previewThenActivateAResult() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AppHost host = openSearch("987600005");
        type(host, "brillo");
        waitShown(host, "Brillo");
        tapInRow(host, "Brillo", R.id.rbt_toneListItem_btPlay);
        waitShown(host, "Detener");
        host.waitFor("activation suggestion", 5000, () -> Ui.showing(host, PreviewToneActivationSuggestionDialog.class) != null);
        Ui.showing(host, PreviewToneActivationSuggestionDialog.class).getView().findViewById(R.id.rbt_dialog_activate_tone_request_ok_bt).performClick();
        waitShown(host, "Brillo", "Activo");
        waitActive(host, "1006");
    }

    /** Job 6: several tones of the full list activated as a music box. */
    @Test
    public void musicBoxFromAllTones() {
        AppHost host = openSearch("987600006");
        type(host, "noche");
        waitShown(host, "Ver todos los tonos");
        tap(host, "Ver todos los tonos");
        waitShown(host, "Activar varios tonos", "Callao de Noche");
        tap(host, "Activar varios tonos");
        tap(host, "Noche Electrica");
        tap(host, "Callao de Noche");
        host.top().findViewById(R.id.activate_many_ok_bt).performClick();
        host.waitFor("music box", 5000, () -> Ui.showing(host, MusicBoxDialog.class) != null);
        waitActive(host, "1001", "1027");
    }

    /** Job 6: a visitor who activates a result is offered the sign-up. */
    @Test
    public void visitorActivatingAResultIsOfferedTheSignUp() {
        AppHost host = openSearch(null);
        type(host, "brillo");
        waitShown(host, "Brillo");
        tapInRow(host, "Brillo", R.id.rbt_toneListItem_btActivate);
        DefaultDialog register = Ui.showing(host, DefaultDialog.class);
        assertNotNull(register);
        assertNotNull(Ui.withText(register.getView(), "Para activar tonos necesitas registrarte."));
        Ui.tap(host, Ui.withText(register.getView(), "Aceptar"));
        host.waitFor("sign-up", 10000, () -> host.top(RegisterActivity.class) != null);
    }

    /** Job 7. */
    @Test
    public void noResultOffersTheToneSuggestionForm() {
        AppHost host = openSearch("987600007");
        type(host, "zzq");
        waitShown(host, "No encontramos resultados para tu búsqueda.", "¿No encuentras tu tono? Sugiérelo");
        tap(host, "¿No encuentras tu tono? Sugiérelo");
        waitShown(host, "Una canción", "Enviar");
        tap(host, "Una canción");
        ((EditText) host.top().findViewById(R.id.rbt_dialogToneSuggestion_suggestion)).setText("Zorzal del Alba");
        tap(host, "Enviar");
        host.waitFor("thanks", 5000, () -> Ui.showing(host, DialogSuggestionSuccess.class) != null);
        assertTrue(received("/api/tone/suggestion").contains("{\"term\":\"Zorzal del Alba\",\"type\":\"TONE\"}"));
    }

    /**
     * Fault D 9 / E 5: with every request thread waiting on a slow search, an activation waits for
     * its turn; the next search must not drop it.
     */
    @Test
    public void activationWaitingBehindSlowSearchesIsKept() {
        AppHost host = openSearch("987600008");
        type(host, "noche");
        waitShown(host, "Callao de Noche");
        tapInRow(host, "Noche Electrica", R.id.rbt_toneListItem_btActivate);
        waitActive(host, "1001");
        leave(host);
        searchButton(host);
        type(host, "noche");
        waitShown(host, "Callao de Noche");
        AppHost.server().hold(SINGLE);
        try {
            for (int i = 0; i < 10; i++) {
                type(host, "noche " + i);
                host.run(600);
            }
            tapInRow(host, "Callao de Noche", R.id.rbt_toneListItem_btActivate);
            host.top().onBackPressed();
            host.run(200);
            tap(host, "Ver todos los tonos");
            host.run(500);
        } finally {
            AppHost.server().release();
        }
        waitActive(host, "1027");
    }
}
