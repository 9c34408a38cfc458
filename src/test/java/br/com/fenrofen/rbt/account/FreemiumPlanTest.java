/*
 * Covers the free plan's screens for a subscriber on that plan. The first test registers the
 * number on the server, enters the app as a visitor, picks the plan entry from the drawer and
 * signs in through MyAccountTest.signIn, which lands on the free plan's upgrade screen. Tapping
 * next upgrades the plan, and the test confirms this through the server's subscription info and
 * through the stored free-plan flag. The second test starts offline with the plan screen preset as
 * the destination, then checks for the generic error toast and a hidden progress bar.
 */
package br.com.fenrofen.rbt.account;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FreemiumPlanTest extends AppTest {

    /** A free-plan subscriber signs in from the plan entry, gets the upgrade screen and upgrades; Back then goes Home (B F6). */
    @Test
    public void visitorSignsInForThePlanAndUpgradesTheFreePlan() {
        AppHost.subscriber("987700010", true);
        AppHost host = Ui.visitor();
        Ui.menu(host, R.id.rbt_drawerViewItem_subscriptionLl);
        MyAccountTest.signIn(host, "987700010");
        Ui.on(host, "PlanFreemiumFragent");
        // Waits up to 30 seconds for the next button before checking that the first banner image
        // has a drawable.
        host.waitFor("the plan's banner", 30000, () -> Ui.shown(host, R.id.rbt_freemium_upgrade_btNext));
        assertNotNull(((ImageView) Ui.view(host, R.id.rbt_freemium_upgrade_banner1)).getDrawable());

        Ui.tap(host, R.id.rbt_freemium_upgrade_btNext);
        Ui.on(host, "PlanFragment");
        host.waitFor("the plan", 20000, () -> Ui.shown(host, R.id.rbt_planFragment_value));
        assertEquals("Mensual", Ui.text(host, R.id.rbt_planFragment_periodicity));
        // The server's subscription info for the number must now name plan_default. The flag is
        // read with a default of true, so a missing key also fails the assertFalse.
        assertTrue(AppHost.post("/api/user/subscription/info", "{\"msisdn\":\"987700010\"}").contains("plan_default"));
        assertFalse(RbtPreferences.getPreferenceBoolean(AppHost.app(), "KEY_IS_FREEMIUM_SUBSCRIPTION", true));

        host.top().onBackPressed();
        // Home as the current fragment is not enough: the plan screen's root layout must no longer
        // be shown either.
        host.waitFor("home alone again", 20000, () -> "HomeFragment".equals(AppHost.currentFragment(host.top()))
                && !Ui.shown(host, R.id.rbt_planFragment_mainRl));
    }

    /** Offline, the free plan's screen (kept from the drawer for after the sign-in) stops its wait and says so. */
    @Test
    public void freePlanThatFailsToLoadStopsWaitingAndSaysSo() {
        AppHost.returningUser("987700011", true);
        // Stores PLAN as the fragment MainActivity should go to, so the launch opens the free plan
        // screen directly, with the network already off.
        RbtPreferences.savePreference(AppHost.app(), "KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO", "PLAN");
        Ui.network(false);
        AppHost host = AppHost.launch();
        Ui.on(host, "PlanFreemiumFragent");
        host.waitFor("the toast", 20000, () -> Ui.string(R.string.rbt_toast_error_generic).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Ui.shown(host, R.id.rbt_freemium_upgrade_progressBar));
    }
}
