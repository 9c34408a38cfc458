/*
 * Robolectric tests that drive the main screen's two drawers. The start drawer's rows are tapped,
 * then the test checks the shown fragment, that the drawer closed, and which rows carry the
 * selection mark, along with Back and the toolbar's navigation button. The end drawer lists the
 * catalogs, and opening one leads either to a paged tone list or to an offline error. Each test
 * calls AppHost.returningUser with its own number before AppHost.launch, then waits for the Home
 * through HomeTest.home, whose static helpers for tabs, rows, lists and scrolling are shared here.
 */
package br.com.fenrofen.rbt.main;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTest {

    /**
     * Ceiling given to each host.waitFor call in this class; a condition still false when it runs
     * out fails the wait.
     */
    private static final long WAIT = 30000;

    /**
     * One pair of view ids per start-drawer row. Index 0 is the view whose visibility
     * highlighted() reads as the selection mark, and index 1 is the label whose text it returns.
     * The order of the rows here sets the order of highlighted()'s result.
     */
    private static final int[][] ROWS = {
            {R.id.rbt_drawerViewItem_homeView, R.id.rbt_drawerViewItem_homeTv},
            {R.id.rbt_drawerViewItem_myAccountView, R.id.rbt_drawerViewItem_myAccountTv},
            {R.id.rbt_drawerViewItem_myDownloads, R.id.rbt_drawerViewItem_myDownloadsTv},
            {R.id.rbt_drawerViewItem_subscription, R.id.rbt_drawerViewItem_subscriptionTv},
            {R.id.rbt_drawerViewItem_terms_and_conditions, R.id.rbt_drawerViewItem_terms_and_conditionsTv}};

    @Test
    public void startDrawerRowsOpenTheirScreensAndTheCurrentRowIsHighlighted() {
        // The second argument is false, as in HomeTest's paying-user test, so the Home shows only
        // the server's two tabs.
        AppHost.returningUser("987300005", false);
        AppHost host = AppHost.launch();
        MainActivity main = HomeTest.home(host);
        Ui.openDrawer(host, GravityCompat.START);
        // Right after launch the Home is the current screen, so only Inicio carries the mark.
        assertEquals(Collections.singletonList("Inicio"), highlighted(main));

        goByDrawer(host, main, "Mis tonos", "MyAccountFragment");
        Ui.openDrawer(host, GravityCompat.START);
        assertEquals(Collections.singletonList("Mis tonos"), highlighted(main));
        goByDrawer(host, main, "Mis descargas", "MyDownloadsFragment");
        Ui.openDrawer(host, GravityCompat.START);
        assertEquals(Collections.singletonList("Mis descargas"), highlighted(main));
        // The drawer is not reopened before this check, because highlighted() reads the row views'
        // visibility whether or not the drawer is on screen.
        goByDrawer(host, main, "Mi plan", "PlanFragment");
        assertEquals(Collections.singletonList("Mi plan"), highlighted(main));

        // Back from Mi plan lands on the screen opened just before it, Mis descargas, not on the
        // Home.
        back(host, main, "MyDownloadsFragment");
        Ui.openDrawer(host, GravityCompat.START);
        goByDrawer(host, main, "Términos y condiciones", "MainWebViewFragment");
        // The terms page's text must appear before the mark is read, so the check runs once the
        // page is actually shown.
        host.waitFor("the terms", WAIT, () -> Ui.texts(Ui.root(host)).contains("Los tonos son para uso personal."));
        assertEquals(Collections.singletonList("Términos y condiciones"), highlighted(main));

        back(host, main, "MyDownloadsFragment");
        Ui.openDrawer(host, GravityCompat.START);
        // The drawer's help button opens HelpFragment, which matches no entry in ROWS, so the
        // result of highlighted() must be empty.
        Ui.tap(host, R.id.rbt_fab_help_drawer_menu);
        Ui.on(host, "HelpFragment");
        assertEquals(Collections.emptyList(), highlighted(main));

        Ui.openDrawer(host, GravityCompat.START);
        goByDrawer(host, main, "Inicio", "HomeFragment");
        assertEquals(Collections.singletonList("Inicio"), highlighted(main));
    }

    @Test
    public void backAndUpWalkTheNavigationBack() {
        AppHost.returningUser("987300006", false);
        AppHost host = AppHost.launch();
        MainActivity main = HomeTest.home(host);
        Ui.openDrawer(host, GravityCompat.START);
        goByDrawer(host, main, "Mis tonos", "MyAccountFragment");
        Ui.openDrawer(host, GravityCompat.START);
        goByDrawer(host, main, "Mi plan", "PlanFragment");

        // Back walks the drawer screens in reverse order, and the mark follows whichever screen is
        // shown.
        back(host, main, "MyAccountFragment");
        assertEquals(Collections.singletonList("Mis tonos"), highlighted(main));
        back(host, main, "HomeFragment");
        assertEquals(Collections.singletonList("Inicio"), highlighted(main));

        openCatalog(host, main, "Rock");
        // From a catalog, the navigation button leads back to the Home, which still shows the
        // paying user's two tabs.
        Ui.tapNavigation(host);
        Ui.on(host, "HomeFragment");
        assertEquals(Collections.singletonList("Inicio"), highlighted(main));
        assertEquals(Arrays.asList("Destacados", "Nuevos"), HomeTest.tabs(main));
    }

    @Test
    public void catalogDrawerListsTheCatalogsAndOneOpensItsPagedTones() {
        AppHost.returningUser("987300007", false);
        AppHost host = AppHost.launch();
        MainActivity main = HomeTest.home(host);
        RecyclerView list = openCatalog(host, main, "Todos");
        host.waitFor("the first page", WAIT, () -> list.getAdapter().getItemCount() == 30);
        assertTrue(HomeTest.rows(list).get(0).startsWith("[Noche Electrica] [Rio Rojo]"));

        // Records the start position of each removed range, to tell which row the end of paging
        // takes away.
        List<Integer> removed = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        HomeTest.scrollToEnd(host, list);
        // The next page's request covers tones 31 to 60, and exactly one such request must be
        // made.
        host.waitFor("the next page asked", WAIT, () ->
                AppHost.server().requests("/api/tone/catalog/id/7/start/31/end/60") == 1);
        host.waitFor("the loading row removed", WAIT, () -> !removed.isEmpty());
        // Extra run time, so that a second removal or a repeated request would show up before the
        // exact checks.
        host.run(500);
        // The (empty) page ends the loading row shown after the 30 tones, not the last tone.
        assertEquals(Collections.singletonList(30), removed);
        // The next page adds nothing, so the count stays at 30 and the last row is still the 30th
        // tone.
        assertEquals(30, list.getAdapter().getItemCount());
        List<String> rows = HomeTest.rows(list);
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("[Son del Mar]"));
    }

    @Test
    public void catalogThatFailsToLoadShowsTheErrorAndItsButtonGoesHomeLoadingItOnce() {
        AppHost.returningUser("987300008", false);
        AppHost host = AppHost.launch();
        MainActivity main = HomeTest.home(host);
        // The network is off before the catalog opens, so its load fails and the error text
        // appears.
        Ui.network(false);
        openCatalog(host, main, "Rock");
        Ui.waitText(host, "Sin conexión a internet.");

        Ui.network(true);
        // Number of catalog-list requests before leaving the error screen; the Home must add
        // exactly one more.
        int loads = AppHost.server().requests("/api/tone/catalog/editorial");
        Ui.tap(host, "Ir al inicio");
        HomeTest.home(host);
        host.waitFor("the catalogs loaded", WAIT, () -> AppHost.server().requests("/api/tone/catalog/editorial") > loads);
        // Runs on after the first new load, so a duplicate load would be counted before the
        // equality check.
        host.run(1000);
        assertEquals(loads + 1, AppHost.server().requests("/api/tone/catalog/editorial"));
    }

    /** Opens the end drawer from the toolbar's Catálogos and taps the catalog; returns its tone list. */
    private static RecyclerView openCatalog(AppHost host, MainActivity main, String name) {
        // The end drawer's catalog list exists only after the catalogs have arrived, so the drawer
        // is not opened before that.
        host.waitFor("the catalogs", WAIT, () -> main.findViewById(R.id.rbt_catalogs_menu_rv) != null);
        Ui.openDrawer(host, GravityCompat.END);
        // The server's seven catalogs in order, in Ui.texts' bracketed form with a trailing space.
        assertEquals("[Rock] [Pop] [Folklore] [Cumbia] [Baladas] [Salsa] [Todos] ",
                Ui.texts(main.findViewById(R.id.rbt_catalogs_menu_rv)));
        Ui.tap(host, Ui.withText(main.findViewById(R.id.rbt_catalogs_menu_rv), name));
        // Waits for both the detail fragment and the end drawer's closing, so that later taps
        // reach the screen and not the drawer.
        host.waitFor("the catalog", WAIT, () -> "CatalogDetailFragment".equals(AppHost.currentFragment(main))
                && !Ui.drawers(host).isDrawerOpen(GravityCompat.END));
        // The toolbar title must be the name of the catalog that was tapped.
        assertEquals(name, String.valueOf(main.getSupportActionBar().getTitle()));
        Fragment catalog = main.getSupportFragmentManager().findFragmentById(R.id.rbt_mainActivity_contentFrag);
        return HomeTest.list(catalog);
    }

    /**
     * Taps a start-drawer row by its label, then waits until the named fragment is current and the
     * start drawer has closed. The caller must open the drawer first.
     */
    private static void goByDrawer(AppHost host, MainActivity main, String row, String fragment) {
        Ui.tap(host, Ui.withText(main.findViewById(R.id.rbt_mainActivity_navigationDrawer), row));
        host.waitFor(fragment, WAIT, () -> fragment.equals(AppHost.currentFragment(main))
                && !Ui.drawers(host).isDrawerOpen(GravityCompat.START));
    }

    /**
     * Presses Back, waits for the named fragment, then runs the host briefly so that the state
     * after the switch settles before the caller's checks.
     */
    private static void back(AppHost host, MainActivity main, String fragment) {
        main.onBackPressed();
        Ui.on(host, fragment);
        host.run(300);
    }

    /** The labels of the start drawer's rows that show the selection mark. */
    private static List<String> highlighted(MainActivity main) {
        List<String> rows = new ArrayList<>();
        for (int[] row : ROWS) {
            // A row counts as marked only when its index-0 view is VISIBLE; INVISIBLE and GONE
            // both leave it out.
            if (main.findViewById(row[0]).getVisibility() == View.VISIBLE) {
                rows.add(String.valueOf(((android.widget.TextView) main.findViewById(row[1])).getText()));
            }
        }
        return rows;
    }
}
