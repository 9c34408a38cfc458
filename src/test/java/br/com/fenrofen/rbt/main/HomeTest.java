package br.com.fenrofen.rbt.main;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.search.SearchActivity;
import br.com.fenrofen.rbt.tone.ListHeaderItem;
import br.com.fenrofen.rbt.tone.ListMusicBoxItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void tabsListTheirTonesPageAtTheEndAndRefreshWithTheUsersData() throws Exception {
        String token = AppHost.returningUser("987300001", false);
        AppHost host = Screens.launch();
        MainActivity main = Screens.home(host);
        // A paying user: the server's tabs without the freemium one.
        assertEquals(Arrays.asList("Destacados", "Nuevos"), Screens.tabs(main));
        RecyclerView list = Screens.list(Screens.tab(main));
        assertTrue(Screens.rows(list).get(1).startsWith("[Ola de Amor] [Banda Pacifico]"));
        assertEquals(1 + 20, list.getAdapter().getItemCount());

        Screens.scrollToEnd(host, list);
        Screens.waitFor(host, "the second page", () -> list.getAdapter().getItemCount() == 1 + 30);
        Screens.scrollToEnd(host, list);
        List<String> rows = Screens.rows(list);
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("[Son del Mar]"));
        assertTrue(rows.toString(), rows.get(rows.size() - 2).startsWith("[Timbal]"));

        // Another phone of the account activates a tone; pulling the list brings it here.
        assertEquals(200, Screens.post(token, "/api/tone/add", "{\"toneBoxType\":\"DEFAULT\",\"tones\":[{\"id\":\"1016\"}]}"));
        list.scrollToPosition(0);
        Screens.run(host, 300);
        Screens.pullToRefresh(host, list);
        Screens.waitFor(host, "Ola de Amor shown as active", () -> list.getAdapter().getItemCount() == 1 + 20
                && list.getChildCount() > 1
                && list.getChildAt(1).findViewById(R.id.rbt_toneListItem_starActiveState).isShown());
    }

    @Test
    public void failedLoadShowsTheErrorAndRetryLoadsTheTabs() {
        AppHost.returningUser("987300011", false);
        Screens.network(false);
        AppHost host = Screens.launch();
        Screens.waitFor(host, "the Home error", () -> host.top(MainActivity.class) != null
                && Screens.withText(host.top().getWindow().getDecorView(), "No pudimos cargar los datos. Revisa tu conexión.") != null);
        MainActivity main = host.top(MainActivity.class);
        assertTrue(Screens.tabs(main).isEmpty());

        Screens.network(true);
        Screens.tap(main.getWindow().getDecorView(), "Ir al inicio");
        Screens.home(host);
        assertEquals(Arrays.asList("Destacados", "Nuevos"), Screens.tabs(main));
    }

    @Test
    public void freemiumUserStartsOnTheGratisTabAndItsButtonOffersTheUpgrade() {
        AppHost.returningUser("987300002", true);
        AppHost host = Screens.launch();
        MainActivity main = Screens.home(host);
        assertEquals(Arrays.asList("Destacados", "Nuevos", "Gratis"), Screens.tabs(main));
        Screens.waitFor(host, "the Gratis tab", () -> "Gratis".equals(Screens.selectedTab(main))
                && Screens.texts(Screens.list(Screens.tab(main))).contains("[Suscribirme al plan completo]"));
        // Its header holds the tab's music box and highlights.
        View header = Screens.list(Screens.tab(main)).getChildAt(0);
        assertEquals(1, find(header, ListMusicBoxItem.class).size());
        assertEquals(2, find(header, ListHeaderItem.class).size());

        Screens.tap(Screens.list(Screens.tab(main)), "Suscribirme al plan completo");
        Screens.waitFor(host, "the upgrade screen", () -> host.top(RegisterActivity.class) != null
                && "RegisterUpgradeFreemiumFragment".equals(AppHost.currentFragment(host.top())));
    }

    @Test
    public void visitorStartsOnTheGratisTabAndIsAskedToRegister() {
        AppHost host = Screens.launch();
        Screens.waitFor(host, "the sign-up", () -> host.top(RegisterActivity.class) != null);
        backToMain(host);
        MainActivity main = Screens.home(host);
        Screens.waitFor(host, "the Gratis tab", () -> "Gratis".equals(Screens.selectedTab(main)));
        Screens.tap(Screens.list(Screens.tab(main)), "Suscribirme al plan completo");
        Screens.waitFor(host, "the sign-up", () -> host.top(RegisterActivity.class) != null
                && "RegisterWifiFragment".equals(AppHost.currentFragment(host.top())));
        backToMain(host);

        // The start drawer's My account asks a visitor to register.
        Screens.tapNavigation(main);
        Screens.run(host, 1000);
        Screens.tap(main.findViewById(R.id.rbt_mainActivity_navigationDrawer), "Mis tonos");
        Screens.waitFor(host, "the register prompt", () -> Screens.withText(
                dialogView(main), "Para activar tonos necesitas registrarte.") != null);
    }

    @Test
    public void headerBannersOpenOnATapWithTheirToneButtons() {
        AppHost.returningUser("987300004", false);
        AppHost host = Screens.launch();
        MainActivity main = Screens.home(host);
        View header = Screens.list(Screens.tab(main)).getChildAt(0);
        List<ListMusicBoxItem> boxes = find(header, ListMusicBoxItem.class);
        List<ListHeaderItem> highlights = find(header, ListHeaderItem.class);
        assertEquals(1, boxes.size());
        assertEquals(3, highlights.size());

        ListMusicBoxItem box = boxes.get(0);
        int closed = box.getHeight();
        box.findViewById(R.id.rbt_home_expandable_banner_musicbox_ivbanner).performClick();
        Screens.waitFor(host, "the music box open", () -> box.getHeight() > closed);
        assertNotNull(Screens.withText(box, "Cumbia y salsa para tus llamadas"));

        ListHeaderItem first = highlights.get(0);
        int closedHighlight = first.getHeight();
        first.findViewById(R.id.rbt_homeExpandableBanner_ivBanner).performClick();
        Screens.waitFor(host, "the highlight open", () -> first.getHeight() > closedHighlight);
        assertNotNull(Screens.withText(first, "Noche Electrica"));
        Screens.tap(first, "Activar");
        Screens.waitFor(host, "the tone's edit screen", () -> "MainEditToneFragment".equals(AppHost.currentFragment(main))
                && Screens.texts(main.getWindow().getDecorView()).contains("[Noche Electrica]"));
    }

    @Test
    public void homeLeavesTheRowMenusOfAScreenAboveItAlone() {
        AppHost.returningUser("987300012", false);
        AppHost host = Screens.launch();
        MainActivity main = Screens.home(host);
        View searchButton = main.findViewById(R.id.rbt_fba_search_button);
        searchButton.performClick();
        Screens.waitFor(host, "the search", () -> host.top(SearchActivity.class) != null
                && !find(host.top().getWindow().getDecorView(), SearchView.class).isEmpty());
        View screen = host.top().getWindow().getDecorView();
        find(screen, SearchView.class).get(0).setQuery("Maria", false);
        Screens.waitFor(host, "the results", () -> Screens.withText(screen, "Te Espero") != null);
        // Opening a row's options on the search screen is no business of the Home beneath it.
        Screens.tap(screen, "Te Espero");
        Screens.run(host, 500);
        assertEquals(View.VISIBLE, searchButton.getVisibility());
    }

    /** Presses Back until MainActivity is on top again. */
    static void backToMain(AppHost host) {
        for (int i = 0; i < 6 && host.top(MainActivity.class) == null; i++) {
            host.top().onBackPressed();
            Screens.run(host, 500);
        }
    }

    static View dialogView(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof android.support.v4.app.DialogFragment && ((android.support.v4.app.DialogFragment) f).getDialog() != null) {
                return ((android.support.v4.app.DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return new View(main);
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
