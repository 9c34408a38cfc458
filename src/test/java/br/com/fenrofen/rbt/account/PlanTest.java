/*
 * Robolectric test of the subscription screen for a signed-in user, reached through the drawer. It
 * checks the plan's formatted fields, then tries cancelling offline, where an error toast appears
 * and the dialog stays usable. It then cancels online, after which the app restarts on the
 * visitor's registration screen with no stored token. Last, it asks the server directly whether
 * the subscription is deleted.
 */
package br.com.fenrofen.rbt.account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.register.views.RegisterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlanTest extends AppTest {

    @Test
    public void planShowsTheSubscriptionAndCancelRestartsTheApp() {
        AppHost host = Ui.home("987700001", false);
        Ui.menu(host, R.id.rbt_drawerViewItem_subscriptionLl);
        Ui.on(host, "PlanFragment");
        host.waitFor("the plan", 20000, () -> Ui.shown(host, R.id.rbt_planFragment_value));
        // The stored number "987700001" is shown with a dash after its fifth digit, as
        // "98770-0001".
        assertEquals("98770-0001", Ui.text(host, R.id.rbt_planFragment_cellphone));
        assertEquals("S/5.00", Ui.text(host, R.id.rbt_planFragment_value));
        assertEquals("Mensual", Ui.text(host, R.id.rbt_planFragment_periodicity));
        assertEquals(Ui.string(R.string.rbt_plan_subscription_value), Ui.text(host, R.id.rbt_planFragment_subscription));

        // offline, the cancel fails with a toast and can be tried again
        Ui.tap(host, R.id.rbt_planFragment_cancel);
        // The network goes down only after the cancel dialog is open, so the unsubscribe request
        // is the only call that fails.
        Ui.network(false);
        Ui.tap(host, R.id.rbt_planDialogUnsubscribe_lkbYeas);
        host.waitFor("the error toast", 20000, () -> Ui.string(R.string.rbt_toast_error_unsubscribe).equals(ShadowToast.getTextOfLatestToast()));
        // The confirm button is still enabled after the failure, which lets the same dialog send
        // the request again below without being reopened.
        assertTrue(Ui.view(host, R.id.rbt_planDialogUnsubscribe_lkbYeas).isEnabled());

        Ui.network(true);
        Ui.tap(host, R.id.rbt_planDialogUnsubscribe_lkbYeas);
        host.waitFor("the app restarted for a visitor", 30000, () -> host.top(RegisterActivity.class) != null
                && "RegisterWifiFragment".equals(AppHost.currentFragment(host.top())));
        assertNull(RbtPreferences.getPreference(AppHost.app(), "KEY_USER_TOKEN"));
        // This queries the server outside the app, so it proves the cancel reached the server and
        // not just the phone's state.
        assertTrue(AppHost.post("/api/user/subscription/info", "{\"msisdn\":\"987700001\"}").contains("\"status\":\"DELETED\""));
    }
}
