/*
 * Checks how the app reacts to two server answers reached through a pull-to-refresh on the home
 * list. In the first, a stored token the server does not recognize signs the user out and opens
 * the registration. In the second, a minimum app version above the installed one replaces home
 * with the forced-update screen. Each test seeds a returning user, launches the app, refreshes,
 * then polls the activity stack for up to 30 seconds. The second test changes server state and
 * puts it back in a finally block, so later tests see a minimum version of 0.
 */
package br.com.fenrofen.rbt.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.ForceUpdateActivity;
import br.com.fenrofen.rbt.register.views.RegisterActivity;

import com.fenrofen.lib.utils.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignalsTest extends AppTest {

    @Test
    public void invalidTokenLogsTheUserOutAndOpensTheRegistration() {
        AppHost.returningUser("987300009", false);
        // The phone keeps a token the server does not know (ended elsewhere).
        RbtPreferences.savePreference(AppHost.app(), "KEY_USER_TOKEN", "a-token-the-server-never-gave");
        // The controller is loaded after the token is replaced, so the launched app starts from
        // the replaced value rather than the one the returning-user setup wrote.
        UserController.load(AppHost.app());
        AppHost host = AppHost.launch();
        MainActivity main = HomeTest.home(host);

        // The refresh is what sends the request that the server answers as an unknown token.
        Ui.pullToRefresh(host, HomeTest.list(HomeTest.tab(main)));
        host.waitFor("the registration", 30000, () -> host.top(RegisterActivity.class) != null);
        // Sign-out must clear both the in-memory login flag and the stored token, while the main
        // activity underneath stays on its home fragment.
        assertFalse(UserController.getInstance().isLoggedIn());
        assertNull(RbtPreferences.getPreference(AppHost.app(), "KEY_USER_TOKEN"));
        assertEquals("HomeFragment", AppHost.currentFragment(main));
    }

    @Test
    public void appUpgradeRequiredOpensTheForceUpdateScreen() {
        AppHost.returningUser("987300010", false);
        AppHost host = AppHost.launch();
        MainActivity main = HomeTest.home(host);

        // The server's minimum is set one above the installed version code, for example 13 for an
        // installed 12, so the app always counts as outdated; the version code must parse as an
        // integer.
        AppHost.server().setMinAppVersion(Integer.parseInt(Application.getVersionCode(AppHost.app())) + 1);
        try {
            Ui.pullToRefresh(host, HomeTest.list(HomeTest.tab(main)));
            // Both conditions are needed: the update screen on top and the main activity gone from
            // the host, so the user cannot navigate back to home.
            host.waitFor("the update screen", 30000, () -> host.top(ForceUpdateActivity.class) != null
                    && host.find(MainActivity.class) == null);
        } finally {
            // Reset in finally so later tests that share the server are not forced to update, even
            // when the wait fails.
            AppHost.server().setMinAppVersion(0);
        }
    }
}
