package br.com.fenrofen.rbt.main;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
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
import br.com.fenrofen.rbt.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private static final int[][] ROWS = {
            {R.id.rbt_drawerViewItem_homeView, R.id.rbt_drawerViewItem_homeTv},
            {R.id.rbt_drawerViewItem_myAccountView, R.id.rbt_drawerViewItem_myAccountTv},
            {R.id.rbt_drawerViewItem_myDownloads, R.id.rbt_drawerViewItem_myDownloadsTv},
            {R.id.rbt_drawerViewItem_subscription, R.id.rbt_drawerViewItem_subscriptionTv},
            {R.id.rbt_drawerViewItem_terms_and_conditions, R.id.rbt_drawerViewItem_terms_and_conditionsTv}};

    @Test
    public void startDrawerRowsOpenTheirScreensAndTheCurrentRowIsHighlighted() {
        AppHost.returningUser("987300005", false);
        AppHost host = Screens.launch();
        MainActivity main = Screens.home(host);
        openDrawer(host, main);
        assertEquals(Collections.singletonList("Inicio"), highlighted(main));

        goByDrawer(host, main, "Mis tonos", "MyAccountFragment");
        openDrawer(host, main);
        assertEquals(Collections.singletonList("Mis tonos"), highlighted(main));
        goByDrawer(host, main, "Mis descargas", "MyDownloadsFragment");
        openDrawer(host, main);
        assertEquals(Collections.singletonList("Mis descargas"), highlighted(main));
        goByDrawer(host, main, "Mi plan", "PlanFragment");
        assertEquals(Collections.singletonList("Mi plan"), highlighted(main));

        back(host, main, "MyDownloadsFragment");
        openDrawer(host, main);
        goByDrawer(host, main, "Términos y condiciones", "MainWebViewFragment");
        Screens.waitFor(host, "the terms", () -> Screens.texts(main.getWindow().getDecorView())
                .contains("Los tonos son para uso personal."));
        assertEquals(Collections.singletonList("Términos y condiciones"), highlighted(main));

        back(host, main, "MyDownloadsFragment");
        openDrawer(host, main);
        main.findViewById(R.id.rbt_fab_help_drawer_menu).performClick();
        Screens.waitFor(host, "help", () -> "HelpFragment".equals(AppHost.currentFragment(main)));
        assertEquals(Collections.emptyList(), highlighted(main));

        openDrawer(host, main);
        goByDrawer(host, main, "Inicio", "HomeFragment");
        assertEquals(Collections.singletonList("Inicio"), highlighted(main));
    }

    @Test
    public void backAndUpWalkTheNavigationBack() {
        AppHost.returningUser("987300006", false);
        AppHost host = Screens.launch();
        MainActivity main = Screens.home(host);
        openDrawer(host, main);
        goByDrawer(host, main, "Mis tonos", "MyAccountFragment");
        openDrawer(host, main);
        goByDrawer(host, main, "Mi plan", "PlanFragment");

        back(host, main, "MyAccountFragment");
        assertEquals(Collections.singletonList("Mis tonos"), highlighted(main));
        back(host, main, "HomeFragment");
        assertEquals(Collections.singletonList("Inicio"), highlighted(main));

        openCatalog(host, main, "Rock");
        Screens.tapNavigation(main);
        Screens.waitFor(host, "home", () -> "HomeFragment".equals(AppHost.currentFragment(main)));
        assertEquals(Collections.singletonList("Inicio"), highlighted(main));
        assertEquals(Arrays.asList("Destacados", "Nuevos"), Screens.tabs(main));
    }

    @Test
    public void catalogDrawerListsTheCatalogsAndOneOpensItsPagedTones() {
        AppHost.returningUser("987300007", false);
        AppHost host = Screens.launch();
        MainActivity main = Screens.home(host);
        RecyclerView list = openCatalog(host, main, "Todos");
        Screens.waitFor(host, "the first page", () -> list.getAdapter().getItemCount() == 30);
        assertTrue(Screens.rows(list).get(0).startsWith("[Noche Electrica] [Rio Rojo]"));

        Screens.scrollToEnd(host, list);
        Screens.waitFor(host, "the next page asked", () ->
                AppHost.server().requests("/api/tone/catalog/id/7/start/31/end/60") == 1);
        Screens.run(host, 500);
        assertEquals(30, list.getAdapter().getItemCount());
        List<String> rows = Screens.rows(list);
        assertTrue(rows.toString(), rows.get(rows.size() - 1).startsWith("[Son del Mar]"));
    }

    @Test
    public void catalogThatFailsToLoadShowsTheErrorAndItsButtonGoesHomeLoadingItOnce() {
        AppHost.returningUser("987300008", false);
        AppHost host = Screens.launch();
        MainActivity main = Screens.home(host);
        Screens.network(false);
        openCatalog(host, main, "Rock");
        Screens.waitFor(host, "the error", () -> Screens.withText(main.getWindow().getDecorView(), "Sin conexión a internet.") != null);

        Screens.network(true);
        int loads = AppHost.server().requests("/api/tone/catalog/editorial");
        Screens.tap(main.getWindow().getDecorView(), "Ir al inicio");
        Screens.home(host);
        Screens.run(host, 1000);
        assertEquals(loads + 1, AppHost.server().requests("/api/tone/catalog/editorial"));
    }

    /** Opens the end drawer from the toolbar's Catálogos and taps the catalog; returns its tone list. */
    private static RecyclerView openCatalog(AppHost host, MainActivity main, String name) {
        Screens.waitFor(host, "the catalogs", () -> main.findViewById(R.id.rbt_catalogs_menu_rv) != null);
        main.findViewById(R.id.rbt_mainActivity_catalog).performClick();
        Screens.waitFor(host, "the catalog drawer", () -> drawers(main).isDrawerOpen(GravityCompat.END));
        assertEquals("[Rock] [Pop] [Folklore] [Cumbia] [Baladas] [Salsa] [Todos] ",
                Screens.texts(main.findViewById(R.id.rbt_catalogs_menu_rv)));
        Screens.tap(main.findViewById(R.id.rbt_catalogs_menu_rv), name);
        Screens.waitFor(host, "the catalog", () -> "CatalogDetailFragment".equals(AppHost.currentFragment(main))
                && !drawers(main).isDrawerOpen(GravityCompat.END));
        assertEquals(name, String.valueOf(main.getSupportActionBar().getTitle()));
        Fragment catalog = main.getSupportFragmentManager().findFragmentById(R.id.rbt_mainActivity_contentFrag);
        return Screens.list(catalog);
    }

    private static DrawerLayout drawers(MainActivity main) {
        return main.findViewById(R.id.rbt_mainActivity_drawerLayout);
    }

    private static void openDrawer(AppHost host, MainActivity main) {
        Screens.tapNavigation(main);
        Screens.waitFor(host, "the drawer", () -> drawers(main).isDrawerOpen(GravityCompat.START));
    }

    private static void goByDrawer(AppHost host, MainActivity main, String row, String fragment) {
        Screens.tap(main.findViewById(R.id.rbt_mainActivity_navigationDrawer), row);
        Screens.waitFor(host, fragment, () -> fragment.equals(AppHost.currentFragment(main))
                && !drawers(main).isDrawerOpen(GravityCompat.START));
    }

    private static void back(AppHost host, MainActivity main, String fragment) {
        main.onBackPressed();
        Screens.waitFor(host, fragment, () -> fragment.equals(AppHost.currentFragment(main)));
        Screens.run(host, 300);
    }

    /** The labels of the start drawer's rows that show the selection mark. */
    private static List<String> highlighted(MainActivity main) {
        List<String> rows = new ArrayList<>();
        for (int[] row : ROWS) {
            if (main.findViewById(row[0]).getVisibility() == View.VISIBLE) {
                rows.add(String.valueOf(((android.widget.TextView) main.findViewById(row[1])).getText()));
            }
        }
        return rows;
    }
}
