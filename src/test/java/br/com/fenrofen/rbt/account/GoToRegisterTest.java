/*
 * Checks that a visitor who tries to activate a tone from the free tab is asked to join the free
 * plan, and that agreeing opens the free plan's sign-up fragment.
 */
package br.com.fenrofen.rbt.account;

import android.view.View;
import android.view.ViewParent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialogFreemium;
import br.com.fenrofen.rbt.main.home.FreemiumTabFragment;
import br.com.fenrofen.rbt.tone.ListHeaderItem;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GoToRegisterTest extends AppTest {

    /** A visitor activating a free tone is asked to sign up for the free plan, and gets its sign-up screen. */
    @Test
    public void freeToneAsksToSignUpForTheFreePlan() {
        AppHost host = Ui.visitor();
        // Both the free tab's view and its banner image are polled, because either can still be
        // missing when Home first shows.
        host.waitFor("the free tones", 30000, () -> Ui.fragment(host, FreemiumTabFragment.class) != null
                && Ui.fragment(host, FreemiumTabFragment.class).getView().findViewById(R.id.rbt_homeExpandableBanner_ivBanner) != null);
        View banner = Ui.fragment(host, FreemiumTabFragment.class).getView().findViewById(R.id.rbt_homeExpandableBanner_ivBanner);
        ViewParent item = banner.getParent();
        // Climbs from the banner image to its enclosing ListHeaderItem, whose activate button is
        // clicked below. The banner must sit inside such an item.
        while (!(item instanceof ListHeaderItem)) {
            item = item.getParent();
        }
        banner.performClick();
        // The banner click gets half a second of the host's time before the activate button is
        // clicked.
        host.run(500);
        ((View) item).findViewById(R.id.rbt_toneListItem_btActivate).performClick();
        host.waitFor("the prompt", 20000, () -> Ui.showing(host, MainGoToRegisterDialogFreemium.class) != null);
        // The prompt must carry the free plan's subscribe message, not the general sign-up text
        // that MyAccountTest.signIn expects.
        assertEquals(Ui.string(R.string.freemiun_subscribe_message), Ui.text(host, R.id.rbt_defaultDialog_tv));

        Ui.tap(host, R.id.rbt_defaultDialog_btOk);
        Ui.on(host, "RegisterWifiFreemiumFragment");
    }
}
