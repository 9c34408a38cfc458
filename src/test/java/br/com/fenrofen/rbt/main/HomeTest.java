/*
 * Robolectric tests of the Home screen. They cover the tab titles for each kind of user, paging at
 * the end of a tab's list, and pull-to-refresh showing a change made on the server. They also
 * cover the load-error screen and its retry, the header's expandable music box and highlight
 * banners, and that the Home ignores a row tap made on a screen above it. The static helpers are
 * shared with DrawerTest: home() waits for a usable Home, tab() finds the tab page on screen,
 * list() and rows() read its RecyclerView, and scrollToEnd() triggers paging. A Home tab's list
 * has a header row at position 0, so counts are written as one plus the tones.
 */
package br.com.fenrofen.rbt.main;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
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
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.main.home.HomeFragment;
import br.com.fenrofen.rbt.main.home.HomeTabFragment;
import br.com.fenrofen.rbt.main.views.HomeTabHeadersView;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.search.SearchActivity;
import br.com.fenrofen.rbt.tone.ListHeaderItem;
import br.com.fenrofen.rbt.tone.ListMusicBoxItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    private static final long WAIT = 30000;

    @Test
    public void tabsListTheirTonesPageAtTheEndAndRefreshWithTheUsersData() {
        String token = AppHost.returningUser("987300001", false);
        AppHost host = AppHost.launch();
        MainActivity main = home(host);
        // A paying user: the server's tabs without the freemium one.
        assertEquals(Arrays.asList("Destacados", "Nuevos"), tabs(main));
        RecyclerView list = list(tab(main));
        assertTrue(rows(list).get(1).startsWith("[Ola de Amor] [Banda Pacifico]"));
        // One header row plus a first page of 20 tones.
        assertEquals(1 + 20, list.getAdapter().getItemCount());

        // Two scrolls: the first asks for the second page of 10 more tones (1 + 30 rows), and the
        // second brings the new last rows on screen so they can be read.
        scrollToEnd(host, list);
        host.waitFor("the second page", WAIT, () -> list.getAdapter().getItemCount() == 1 + 30);
        scrollToEnd(host, list);
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("[Son del Mar]"));
        assertTrue(rows.toString(), rows.get(rows.size() - 2).startsWith("[Timbal]"));

        // Another phone of the account activates a tone; pulling the list brings it here.
        AppHost.call("POST", "/api/tone/add", token, "{\"toneBoxType\":\"DEFAULT\",\"tones\":[{\"id\":\"1016\"}]}");
        // Back to the top, so that child 1 is the first tone row again when its star is checked.
        list.scrollToPosition(0);
        host.run(300);
        Ui.pullToRefresh(host, list);
        // The refresh leaves a single first page (1 + 20 rows), and row 1's active star becomes
        // shown.
        host.waitFor("Ola de Amor shown as active", WAIT, () -> list.getAdapter().getItemCount() == 1 + 20
                && list.getChildCount() > 1
                && list.getChildAt(1).findViewById(R.id.rbt_toneListItem_starActiveState).isShown());
    }

    @Test
    public void failedLoadShowsTheErrorAndRetryLoadsTheTabs() {
        AppHost.returningUser("987300011", false);
        // The network is off before launch, so the Home's first load fails and shows the error
        // text.
        Ui.network(false);
        AppHost host = AppHost.launch();
        host.waitFor("the Home error", WAIT, () -> host.top(MainActivity.class) != null
                && Ui.withText(Ui.root(host), "No pudimos cargar los datos. Revisa tu conexión.") != null);
        MainActivity main = host.top(MainActivity.class);
        // On the error screen tabs() finds no shown TabLayout, so it returns an empty list.
        assertTrue(tabs(main).isEmpty());

        Ui.network(true);
        Ui.tap(host, "Ir al inicio");
        // With the network back, home() waits until the tabs and rows load on the same
        // MainActivity.
        home(host);
        assertEquals(Arrays.asList("Destacados", "Nuevos"), tabs(main));
    }

    @Test
    public void freemiumUserStartsOnTheGratisTabAndItsButtonOffersTheUpgrade() {
        AppHost.returningUser("987300002", true);
        AppHost host = AppHost.launch();
        MainActivity main = home(host);
        // A freemium user gets a third tab, Gratis, and the Home opens on it.
        assertEquals(Arrays.asList("Destacados", "Nuevos", "Gratis"), tabs(main));
        host.waitFor("the Gratis tab", WAIT, () -> "Gratis".equals(selectedTab(main))
                && Ui.texts(list(tab(main))).contains("[Suscribirme al plan completo]"));
        // Its header holds the tab's music box and highlights.
        View header = list(tab(main)).getChildAt(0);
        // The Gratis header has one music box and two highlights, whereas the paying user's
        // Destacados header below has three.
        assertEquals(1, Ui.views(header, ListMusicBoxItem.class).size());
        assertEquals(2, Ui.views(header, ListHeaderItem.class).size());

        Ui.tap(host, Ui.withText(list(tab(main)), "Suscribirme al plan completo"));
        // A freemium user's button leads to the upgrade fragment, while the visitor's test below
        // gets the sign-up fragment.
        host.waitFor("the upgrade screen", WAIT, () -> host.top(RegisterActivity.class) != null
                && "RegisterUpgradeFreemiumFragment".equals(AppHost.currentFragment(host.top())));
    }

    @Test
    public void visitorStartsOnTheGratisTabAndIsAskedToRegister() {
        AppHost host = AppHost.launch();
        // No returning user is set, so the app shows the tutorial first and
        // Ui.closeTutorialAndSignUp leaves it before the Home.
        Ui.closeTutorialAndSignUp(host);
        MainActivity main = home(host);
        host.waitFor("the Gratis tab", WAIT, () -> "Gratis".equals(selectedTab(main)));
        Ui.tap(host, Ui.withText(list(tab(main)), "Suscribirme al plan completo"));
        host.waitFor("the sign-up", WAIT, () -> host.top(RegisterActivity.class) != null
                && "RegisterWifiFragment".equals(AppHost.currentFragment(host.top())));
        // Leaves the register flow so the drawer can be tested on the same MainActivity.
        backToMain(host);

        // The start drawer's My account asks a visitor to register.
        Ui.openDrawer(host, GravityCompat.START);
        Ui.tap(host, Ui.withText(main.findViewById(R.id.rbt_mainActivity_navigationDrawer), "Mis tonos"));
        host.waitFor("the register prompt", WAIT, () -> Ui.showing(host, MainGoToRegisterDialog.class) != null
                && Ui.texts(Ui.showing(host, MainGoToRegisterDialog.class)).contains("[Para activar tonos necesitas registrarte.]"));
    }

    /** Opening a banner also takes the other tab, scrolled down before, back to its top. */
    @Test
    public void headerBannersOpenOnATapWithTheirToneButtons() {
        AppHost.returningUser("987300004", false);
        // Holds the first highlight's picture response. The finally releases it even if the
        // assertion fails, so the held request does not stall the rest of the test.
        AppHost.server().hold("/img/album/1001.png");
        AppHost host = AppHost.launch();
        MainActivity main;
        try {
            main = home(host);
            // The first highlight's picture comes late: its placeholder keeps the banner's opened ratio (720x278).
            View image = list(tab(main)).getChildAt(0).findViewById(R.id.rbt_homeExpandableBanner_ivBanner);
            // For example, a width of 720 gives 720 * 278 / 720 = 278, and a width of 360 gives
            // 139; the int cast drops any fraction.
            assertEquals((int) (image.getWidth() * 278 / 720f), image.getHeight());
        } finally {
            AppHost.server().release();
        }
        Ui.tap(host, "Nuevos");
        host.waitFor("the Nuevos tab", WAIT, () -> "Nuevos".equals(selectedTab(main)) && tab(main) != null
                && list(tab(main)).getAdapter().getItemCount() == 1 + 15);
        RecyclerView nuevos = list(tab(main));
        // Scrolled down, so that opening a banner later can be seen to bring this tab back to its
        // first row.
        scrollToEnd(host, nuevos);
        Ui.tap(host, "Destacados");
        // A list other than nuevos means the Destacados page is the one on screen again.
        host.waitFor("the Destacados tab", WAIT, () -> tab(main) != null && list(tab(main)) != nuevos);
        View header = list(tab(main)).getChildAt(0);
        List<ListMusicBoxItem> boxes = Ui.views(header, ListMusicBoxItem.class);
        List<ListHeaderItem> highlights = Ui.views(header, ListHeaderItem.class);
        assertEquals(1, boxes.size());
        assertEquals(3, highlights.size());
        // The music box sits below the header's thick top rule, not over it.
        assertTrue(boxes.get(0).getTop() > 0);

        ListMusicBoxItem box = boxes.get(0);
        int closed = box.getHeight();
        // Precondition: the Nuevos list is not at its first row before the music box opens.
        assertTrue(nuevos.getChildAdapterPosition(nuevos.getChildAt(0)) > 0);
        box.findViewById(R.id.rbt_home_expandable_banner_musicbox_ivbanner).performClick();
        host.waitFor("the music box open", WAIT, () -> box.getHeight() > closed);
        host.waitFor("the Nuevos tab at its top", WAIT, () -> nuevos.getChildAdapterPosition(nuevos.getChildAt(0)) == 0);
        assertNotNull(Ui.withText(box, "Cumbia y salsa para tus llamadas"));

        ListHeaderItem first = highlights.get(0);
        int closedHighlight = first.getHeight();
        // Opening a highlight makes it taller and shows its tone's title and an Activar button,
        // which leads to the edit screen for that tone.
        first.findViewById(R.id.rbt_homeExpandableBanner_ivBanner).performClick();
        host.waitFor("the highlight open", WAIT, () -> first.getHeight() > closedHighlight);
        assertNotNull(Ui.withText(first, "Noche Electrica"));
        Ui.tap(host, Ui.withText(first, "Activar"));
        host.waitFor("the tone's edit screen", WAIT, () -> "MainEditToneFragment".equals(AppHost.currentFragment(main))
                && Ui.texts(Ui.root(host)).contains("[Noche Electrica]"));
    }

    /** A tab's highlights with no music box before them: the first also sits below the header's top rule. */
    @Test
    public void highlightsWithNoMusicBoxSitBelowTheHeaderRule() {
        // Built with the application context and two blank tones, then measured 720 px wide with
        // free height and laid out by hand, so no launch or server is needed.
        HomeTabHeadersView header = new HomeTabHeadersView(AppHost.app());
        header.create(AppHost.app(), new ArrayList<>(Arrays.asList(new Tone(), new Tone())));
        header.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        header.layout(0, 0, 720, header.getMeasuredHeight());
        // The header's first child holds its rows; index 1 must be the first highlight and start
        // below y = 0.
        ViewGroup rows = (ViewGroup) header.getChildAt(0);
        assertTrue(rows.getChildAt(1) instanceof ListHeaderItem && rows.getChildAt(1).getTop() > 0);
    }

    @Test
    public void homeLeavesTheRowMenusOfAScreenAboveItAlone() {
        AppHost.returningUser("987300012", false);
        AppHost host = AppHost.launch();
        MainActivity main = home(host);
        // The Home's search button is kept so the test can check afterwards that the Home left it
        // visible.
        View searchButton = main.findViewById(R.id.rbt_fba_search_button);
        Ui.tap(host, searchButton);
        host.waitFor("the search", WAIT, () -> host.top(SearchActivity.class) != null
                && Ui.child(Ui.root(host), SearchView.class) != null);
        View screen = Ui.root(host);
        Ui.child(screen, SearchView.class).setQuery("Maria", false);
        host.waitFor("the results", WAIT, () -> Ui.withText(screen, "Te Espero") != null);
        // Opening a row's options on the search screen is no business of the Home beneath it.
        Ui.tap(host, Ui.withText(screen, "Te Espero"));
        // Gives the tap time to reach any listener, the Home's included, before the check.
        host.run(500);
        assertEquals(View.VISIBLE, searchButton.getVisibility());
    }

    /** Presses Back until MainActivity is on top again. */
    static void backToMain(AppHost host) {
        // At most six Back presses, so a flow that never returns to MainActivity ends the loop;
        // each press gets a run of 500 before the next check.
        for (int i = 0; i < 6 && host.top(MainActivity.class) == null; i++) {
            host.top().onBackPressed();
            host.run(500);
        }
    }

    /** Runs the app until MainActivity shows the Home with its tabs and the rows of the tab shown. */
    static MainActivity home(AppHost host) {
        // After Ui.home, the wait needs tab titles, a tab page on screen and at least one laid-out
        // row, so callers can read rows straight away.
        MainActivity main = Ui.home(host);
        host.waitFor("the Home tabs", WAIT, () -> tabs(main).size() > 0 && tab(main) != null && rows(list(tab(main))).size() > 0);
        return main;
    }

    /** The titles of the Home's tabs. */
    static List<String> tabs(MainActivity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.rbt_homeFragment_tabs);
        List<String> titles = new ArrayList<>();
        // The loop condition also covers a missing or hidden TabLayout, which yields an empty
        // list.
        for (int i = 0; tabLayout != null && tabLayout.isShown() && i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    static String selectedTab(MainActivity activity) {
        // Needs a TabLayout on screen with a selected tab.
        TabLayout tabLayout = activity.findViewById(R.id.rbt_homeFragment_tabs);
        return String.valueOf(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText());
    }

    /** The tab page the user sees (a Home that comes back also keeps its former pages, with no room). */
    static HomeTabFragment tab(MainActivity activity) {
        // Only a HomeFragment in the content frame that already has its view counts; anything else
        // yields null.
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.rbt_mainActivity_contentFrag);
        if (!(home instanceof HomeFragment) || home.getView() == null) {
            return null;
        }
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            // Of the attached tab pages, the first one with the visible hint, a view, and a
            // laid-out width above zero is taken.
            if (f instanceof HomeTabFragment && f.getUserVisibleHint() && f.getView() != null && f.getView().getWidth() > 0) {
                return (HomeTabFragment) f;
            }
        }
        return null;
    }

    /** The list of a list screen (Home tab, catalog). */
    static RecyclerView list(Fragment fragment) {
        // Needs a fragment whose view already exists; home() waits for tab() to be non-null before
        // callers use it.
        return fragment.getView().findViewById(R.id.genericStatusListView_recyclerView);
    }

    /** The texts of each row the list shows, top to bottom. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Reads only the attached child views, so rows scrolled off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(Ui.texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** Scrolls the list to its last row, as the user's fling would. */
    static void scrollToEnd(AppHost host, RecyclerView list) {
        // Targets the last adapter position, then runs the host so the list lays out and paging at
        // the end can start.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.run(300);
    }
}
