package br.com.fenrofen.rbt.search;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import rbtserver.RbtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Search, from MainActivity's search button; a tall screen keeps the result areas in view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SearchTest {

    private static final String SINGLE = "/api/tone/search/single";

    private String token;
    private AppHost host;

    /** Leaves search as the user would, which stops its query sender. */
    @After
    public void leaveSearch() {
        SearchActivity search = host == null ? null : host.find(SearchActivity.class);
        if (search != null) {
            search.finish();
            host.step();
        }
    }

    /** Home of a returning user (of a visitor, who closes the sign-up and the tutorial, for null), then search. */
    private AppHost openSearch(String msisdn) {
        if (msisdn != null) {
            token = AppHost.returningUser(msisdn, false);
        }
        AppHost host = this.host = AppHost.launch();
        if (msisdn == null) {
            host.waitFor("sign-up", 20000, () -> host.top(RegisterActivity.class) != null);
            host.top().onBackPressed();
            host.waitFor("tutorial", 20000, () -> view(host.top().getWindow().getDecorView(), "Saltar") != null);
            tap(host, "Saltar");
        }
        host.waitFor("home", 20000, () -> host.top(MainActivity.class) != null
                && "HomeFragment".equals(AppHost.currentFragment(host.top())));
        searchButton(host);
        return host;
    }

    private static void searchButton(AppHost host) {
        host.top().findViewById(R.id.rbt_fba_search_button).performClick();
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

    /** The view of the fragment on top, as the user sees it over those below. */
    private static View topView(AppHost host) {
        View top = host.top().getWindow().getDecorView();
        if (!(host.top() instanceof AppCompatActivity)) {
            return top;
        }
        for (Fragment f : ((AppCompatActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible() && f.getView() != null && !(f instanceof DialogFragment)) {
                top = f.getView();
            }
        }
        return top;
    }

    private static String screen(AppHost host) {
        StringBuilder texts = new StringBuilder();
        AppHost.collectTexts(topView(host), texts);
        return texts.toString();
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

    /** The last shown TextView with that text under root. */
    private static View view(View root, String text) {
        View found = null;
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            found = root;
        }
        if (root.isShown() && root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = view(((ViewGroup) root).getChildAt(i), text);
                found = child != null ? child : found;
            }
        }
        return found;
    }

    private static void tap(AppHost host, String text) {
        tap(host, view(topView(host), text), text);
    }

    private static void tap(AppHost host, View v, String text) {
        assertNotNull(text + " on " + host.describe(), v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        host.run(100);
    }

    /** Opens the row of the tone and taps one of its buttons. */
    private static void tapInRow(AppHost host, String tone, int button) {
        tap(host, tone);
        View row = view(topView(host), tone);
        while (row.findViewById(button) == null) {
            row = (View) row.getParent();
        }
        tap(host, row.findViewById(button), tone);
    }

    private static DialogFragment dialog(AppHost host, String tag) {
        Fragment f = ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
        return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
    }

    /** The bodies of the calls the server got on that path. */
    private static String received(String path) {
        return AppHost.server().stored(path).toString();
    }

    /** The ids of the tones of the user's DEFAULT box on the server. */
    private List<String> activeTones() {
        List<String> ids = new ArrayList<>();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + RbtServer.DEFAULT_PORT + "/api/user/info").openConnection();
            c.setRequestProperty("UserToken", token);
            JsonObject user = JsonParser.parseString(new String(IOUtils.toByteArray(c.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement box : user.getAsJsonArray("toneBoxes")) {
                if ("DEFAULT".equals(box.getAsJsonObject().get("toneBoxType").getAsString())) {
                    for (JsonElement tone : box.getAsJsonObject().getAsJsonArray("tones")) {
                        ids.add(tone.getAsJsonObject().get("id").getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    private void waitActive(AppHost host, String... ids) {
        host.waitFor("tones " + String.join(", ", ids) + " active on the server", 8000, () -> {
            for (String id : ids) {
                if (!activeTones().contains(id)) {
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

    /** Job 3, with the query sender of a search opened again (its fields are shared with its thread). */
    @Test
    public void submittedQueryIsOfferedWhenSearchIsOpenedAgain() {
        AppHost host = openSearch("987600002");
        type(host, "luna");
        field(host).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitShown(host, "Brillo");
        leave(host);
        searchButton(host);
        View recent = view(host.top().findViewById(R.id.rbt_searchActivity_rvSuggestions), "luna");
        assertNotNull(recent);
        tap(host, recent, "luna");
        assertEquals("luna", field(host).getText().toString());
        waitShown(host, "Brillo", "Luna Clara");

        // typed quickly: the last query is sent by the sender's thread once the typing pauses
        type(host, "lu");
        type(host, "luz");
        host.waitFor("results of luz", 30000, () -> screen(host).contains("[Luz de Luna]") && !screen(host).contains("[Brillo]"));
    }

    /** Job 4 and fault D 5: the singer list asks for its next page. */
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
        host.waitFor("the next page of singers", 5000, () -> received("/api/tone/search/singer")
                .matches(".*\\{\"singer\":\\{\"name\":\"ri\"},\"startRecordNum\":[1-9].*"));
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
        host.waitFor("activation suggestion", 5000, () -> dialog(host, "PreviewToneActivationDialog") != null);
        dialog(host, "PreviewToneActivationDialog").getView().findViewById(R.id.rbt_dialog_activate_tone_request_ok_bt).performClick();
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
        host.waitFor("music box", 5000, () -> dialog(host, "MusicBoxDialog") != null);
        waitActive(host, "1001", "1027");
    }

    /** Job 6: a visitor who activates a result is offered the sign-up. */
    @Test
    public void visitorActivatingAResultIsOfferedTheSignUp() {
        AppHost host = openSearch(null);
        type(host, "brillo");
        waitShown(host, "Brillo");
        tapInRow(host, "Brillo", R.id.rbt_toneListItem_btActivate);
        DialogFragment register = dialog(host, "DefaultDialog");
        assertNotNull(register);
        View ok = view(register.getView(), "Aceptar");
        assertNotNull(view(register.getView(), "Para activar tonos necesitas registrarte."));
        tap(host, ok, "Aceptar");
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
        host.waitFor("thanks", 5000, () -> dialog(host, "DefaultDialog") != null);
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
