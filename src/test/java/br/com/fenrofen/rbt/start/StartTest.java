package br.com.fenrofen.rbt.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.home.HomeFragment;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.register.views.RegisterWifiFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserGetsHomeWithWifiSignUpOnTop() {
        AppHost.server();
        AppHost host = AppHost.launch();
        host.waitFor("the Wi-Fi sign-up", 20000, () -> host.top(RegisterActivity.class) != null
                && "RegisterWifiFragment".equals(AppHost.currentFragment(host.top())));
        assertNotNull(host.find(MainActivity.class));
    }

    @Test
    public void returningUserGetsHomeTabs() {
        AppHost.returningUser("987000001", false);
        AppHost host = AppHost.launch();
        host.waitFor("home", 20000, () -> host.top(MainActivity.class) != null
                && "HomeFragment".equals(AppHost.currentFragment(host.top())));
    }
}
