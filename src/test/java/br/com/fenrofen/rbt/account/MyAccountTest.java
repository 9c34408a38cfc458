/*
 * Tests My account's tones and callers tabs for users whose tones are set up on the server through
 * AppHost.call before the app starts. The first test signs in from the drawer and reads both tabs.
 * It pulls the tone list to refresh it after another tone is added on the server, then opens a
 * caller's detail and a tone's edit screen. The second test shows the empty-list message until a
 * refresh brings a tone. signIn is shared with FreemiumPlanTest and expects the sign-up prompt to
 * be showing already.
 */
package br.com.fenrofen.rbt.account;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.PhoneContacts;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.caller.CallerDetailActivity;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.myaccount.MyAccountCallerFragment;
import br.com.fenrofen.rbt.main.myaccount.MyAccountToneFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest extends AppTest {

    /**
     * The child at index 0 of the first shown RecyclerView under the fragment's view, that is, the
     * first row laid out.
     */
    private static View firstRow(Fragment fragment) {
        return Ui.child(fragment.getView(), RecyclerView.class).getChildAt(0);
    }

    @Test
    public void tonesAndCallersWithTheirContactsOpenTheirScreens() {
        // Tone 1001 goes into the default box and 1002 into a personal box for caller 987700102,
        // named Ana. The assertions expect Noche Electrica and Camino de Piedra, and Fuego Lento
        // (1003) only after it is added later.
        String token = AppHost.subscriber("987700101", false);
        AppHost.call("POST", "/api/tone/add", token, "{\"toneBoxType\":\"DEFAULT\",\"tones\":[{\"id\":\"1001\"}]}");
        AppHost.call("POST", "/api/tone/add", token, "{\"toneBoxType\":\"PERSONAL\",\"caller\":{\"msisdn\":\"987700102\",\"name\":\"Ana\"},"
                + "\"tones\":[{\"id\":\"1002\"}]}");
        // Ana's contact number matches the caller, while Beto's matches no caller, so the callers
        // tab must list Ana and not Beto.
        PhoneContacts.install(new String[]{"Ana Lopez", "+51 987 700 102"}, new String[]{"Beto Ruiz", "987 700 199"});
        AppHost host = Ui.visitor();
        Ui.menu(host, R.id.rbt_drawerViewItem_myAccountLl);
        signIn(host, "987700101");
        Ui.on(host, "MyAccountFragment");
        host.waitFor("the user's tones", 20000, () -> Ui.fragment(host, MyAccountToneFragment.class) != null
                && Ui.texts(Ui.fragment(host, MyAccountToneFragment.class).getView()).contains("[Noche Electrica]"));
        // Keeps this fragment instance; the later waits read its view again after the refresh and
        // the tab switches.
        MyAccountToneFragment tones = Ui.fragment(host, MyAccountToneFragment.class);
        assertTrue(Ui.texts(tones.getView()).contains("[Camino de Piedra]"));
        assertFalse(Ui.texts(tones.getView()).contains("[Fuego Lento]"));

        // the user activates another tone elsewhere (the web), then pulls the list to refresh it
        AppHost.call("POST", "/api/tone/add", token, "{\"toneBoxType\":\"DEFAULT\",\"tones\":[{\"id\":\"1003\"}]}");
        // Ui.pullToRefresh sends the gesture to the list's parent, starting from the top of the
        // list.
        Ui.pullToRefresh(host, Ui.child(tones.getView(), RecyclerView.class));
        host.waitFor("the refreshed tones", 20000, () -> Ui.texts(tones.getView()).contains("[Fuego Lento]"));

        ((TabLayout) Ui.view(host, R.id.rbt_myAccountFragment_tabs)).getTabAt(1).select();
        MyAccountCallerFragment callers = Ui.fragment(host, MyAccountCallerFragment.class);
        host.waitFor("the callers", 20000, () -> Ui.texts(callers.getView()).contains("[Ana]"));
        // The expected 51987700102 is the contact's +51 987 700 102 with the plus and spaces
        // dropped.
        assertTrue(Ui.texts(callers.getView()).contains("[51987700102]")); // the number as the phone's contact has it
        assertFalse(Ui.texts(callers.getView()).contains("Beto"));
        // The first row of the callers list is Ana's, the only caller shown.
        firstRow(callers).performClick();
        host.waitFor("the caller's detail", 20000, () -> host.top(CallerDetailActivity.class) != null);
        host.top().onBackPressed();
        // Back from the caller's detail must return to MainActivity still showing
        // MyAccountFragment.
        host.waitFor("my account again", 20000, () -> "MyAccountFragment".equals(AppHost.currentFragment(host.top())));

        ((TabLayout) Ui.view(host, R.id.rbt_myAccountFragment_tabs)).getTabAt(0).select();
        View row = firstRow(tones);
        row.performClick();
        // Like the free-tab banner, the row click gets half a second of the host's time before its
        // activate button is clicked, which must open the edit fragment.
        host.run(500);
        row.findViewById(R.id.rbt_toneListItem_btActivate).performClick();
        Ui.on(host, "MainEditToneFragment");
    }

    @Test
    public void emptyToneListShowsTheTonesARefreshBrings() {
        // The test expects this user to start with no tones, so the tones tab shows the empty-list
        // message until the refresh.
        String token = AppHost.returningUser("987700110", false);
        AppHost host = AppHost.launch();
        Ui.home(host);
        Ui.menu(host, R.id.rbt_drawerViewItem_myAccountLl);
        Ui.waitText(host, Ui.string(R.string.status_list_my_account_empty_list_mesg));
        MyAccountToneFragment tones = Ui.fragment(host, MyAccountToneFragment.class);

        AppHost.call("POST", "/api/tone/add", token, "{\"toneBoxType\":\"DEFAULT\",\"tones\":[{\"id\":\"1001\"}]}");
        Ui.pullToRefresh(host, Ui.child(tones.getView(), RecyclerView.class));
        host.waitFor("the refreshed tones", 20000, () -> Ui.texts(tones.getView()).contains("[Noche Electrica]"));
    }

    /** From the sign-up prompt, the user signs in with a number already subscribed. */
    static void signIn(AppHost host, String msisdn) {
        // The prompt must show the general sign-up message, so the caller must already have opened
        // it as a visitor, for example from My account or the plan entry.
        assertEquals(Ui.string(R.string.rbt_go_to_register_dialog_msg), Ui.text(host, R.id.rbt_defaultDialog_tv));
        Ui.tap(host, R.id.rbt_defaultDialog_btOk);
        Ui.on(host, "RegisterWifiFragment");
        // The link on the Wi-Fi sign-up screen leads to the returning user's screen. There the
        // number is typed, and the SMS code AppHost.smsCode gives for it is entered.
        Ui.tap(host, R.id.rbt_registerFragmentWifi_lkLink);
        Ui.on(host, "RegisterWifiFragmentOldUser");
        ((EditText) Ui.view(host, R.id.rbt_registerFragmentWifiOldUser_etPhoneNumber)).setText(msisdn);
        Ui.tap(host, R.id.rbt_registerFragmentWifiOldUser_btNext);
        Ui.on(host, "RegisterValidateCodeFragment");
        ((EditText) Ui.view(host, R.id.rbt_registerValidateCode_etSMSCode)).setText(AppHost.smsCode(msisdn));
        Ui.tap(host, R.id.rbt_registerValidateCode_btNext);
        // Sign-in counts as finished once MainActivity is the top activity again.
        host.waitFor("the app again", 30000, () -> host.top(MainActivity.class) != null);
    }
}
