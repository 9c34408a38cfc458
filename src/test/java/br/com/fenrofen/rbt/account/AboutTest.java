/*
 * Drives the About and terms screens as a signed-in user would, reaching them from the drawer
 * through the Ui helpers on top of AppHost. The first test walks through About: the version line,
 * the contact link handed on as a view intent, the privacy text in the web view, and then logout,
 * which clears the stored token so My account asks a visitor to sign up. The second test loads the
 * free plan's terms online, then turns the network off and expects the same screen to show its
 * error view in place of the text.
 */
package br.com.fenrofen.rbt.account;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTest {

    @Test
    public void aboutShowsVersionContactAndPrivacyThenLogsOut() {
        AppHost host = Ui.home("987700301", false);
        Ui.menu(host, R.id.rbt_fab_help_drawer_menu);
        Ui.tap(host, R.id.rbt_help_about);
        Ui.on(host, "AboutFragment");
        // The expected text is the version label string, a space and PE-1.1.35, so a change to
        // either part fails this check.
        assertEquals(Ui.string(R.string.rbt_about_version) + " PE-1.1.35", Ui.text(host, R.id.rbt_aboutFragment_tvVersion));

        Ui.view(host, R.id.rbt_aboutFragment_tvContactEmail).performClick();
        // Robolectric records started activities instead of opening them, so the contact tap is
        // checked by the intent it queued: a view action whose data is the about URL string.
        Intent contact = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals(Ui.string(R.string.rbt_about_url), contact.getDataString());

        Ui.tap(host, R.id.rbt_aboutFragment_tvPrivacy);
        Ui.on(host, "MainWebViewFragment");
        host.waitFor("the privacy text", 20000, () -> Ui.text(host, R.id.rbt_mainWebViewFragment_tv1).startsWith("Politica de privacidad"));
        // Back must return from the web view to About, which shows the web view was pushed over
        // it.
        host.top().onBackPressed();
        Ui.on(host, "AboutFragment");

        Ui.tap(host, R.id.rbt_aboutFragment_quit);
        Ui.tap(host, R.id.rbt_aboutDialogLogout_lkbYeas);
        Ui.on(host, "HomeFragment");
        // After the logout is confirmed, the stored user token reads null, and My account from the
        // drawer then brings the visitor's sign-up prompt.
        assertNull(RbtPreferences.getPreference(AppHost.app(), "KEY_USER_TOKEN"));
        Ui.menu(host, R.id.rbt_drawerViewItem_myAccountLl);
        host.waitFor("the sign-up prompt", 20000, () -> Ui.showing(host, MainGoToRegisterDialog.class) != null);
    }

    @Test
    public void termsOfTheFreePlanAndTheErrorViewOffline() {
        AppHost host = Ui.home("987700302", true);
        Ui.menu(host, R.id.rbt_drawerViewItem_terms_and_conditionsLl);
        Ui.on(host, "MainWebViewFragment");
        host.waitFor("the terms", 20000, () -> Ui.text(host, R.id.rbt_mainWebViewFragment_tv1).startsWith("Terminos del plan gratis"));
        host.top().onBackPressed();
        Ui.on(host, "HomeFragment");

        // From here the device has no active network, so the same drawer entry must now show the
        // error view with the text view hidden.
        Ui.network(false);
        Ui.menu(host, R.id.rbt_drawerViewItem_terms_and_conditionsLl);
        Ui.on(host, "MainWebViewFragment");
        host.waitFor("the error view", 20000, () -> Ui.shown(host, R.id.rbt_mainWebViewFragment_errorMessage));
        assertFalse(Ui.shown(host, R.id.rbt_mainWebViewFragment_tv1));
    }
}
