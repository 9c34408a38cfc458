package br.com.fenrofen.rbt.account;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.caller.CallerDetailActivity;
import br.com.fenrofen.rbt.main.myaccount.MyAccountCallerFragment;
import br.com.fenrofen.rbt.main.myaccount.MyAccountToneFragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    private static String texts(Fragment fragment) {
        StringBuilder out = new StringBuilder();
        AppHost.collectTexts(fragment.getView(), out);
        return out.toString();
    }

    private static View firstRow(Fragment fragment) {
        return Ui.child(fragment.getView(), RecyclerView.class).getChildAt(0);
    }

    @Test
    public void tonesAndCallersWithTheirContactsOpenTheirScreens() {
        String token = Ui.subscriber("987700101", false);
        Ui.post(token, "/api/tone/add", "{\"toneBoxType\":\"DEFAULT\",\"tones\":[{\"id\":\"1001\"}]}");
        Ui.post(token, "/api/tone/add", "{\"toneBoxType\":\"PERSONAL\",\"caller\":{\"msisdn\":\"987700102\",\"name\":\"Ana\"},"
                + "\"tones\":[{\"id\":\"1002\"}]}");
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        Robolectric.setupContentProvider(PhoneContacts.class, "icc");
        AppHost host = Ui.visitor();
        Ui.menu(host, R.id.rbt_drawerViewItem_myAccountLl);
        Ui.signIn(host, "987700101");
        Ui.on(host, "MyAccountFragment");
        host.waitFor("the user's tones", 20000, () -> Ui.fragment(host, MyAccountToneFragment.class) != null
                && texts(Ui.fragment(host, MyAccountToneFragment.class)).contains("[Noche Electrica]"));
        MyAccountToneFragment tones = Ui.fragment(host, MyAccountToneFragment.class);
        assertTrue(texts(tones).contains("[Camino de Piedra]"));
        assertFalse(texts(tones).contains("[Fuego Lento]"));

        // the user activates another tone elsewhere (the web), then pulls the list to refresh it
        Ui.post(token, "/api/tone/add", "{\"toneBoxType\":\"DEFAULT\",\"tones\":[{\"id\":\"1003\"}]}");
        Ui.pull(host, tones.getView());
        host.waitFor("the refreshed tones", 20000, () -> texts(tones).contains("[Fuego Lento]"));

        ((TabLayout) Ui.view(host, R.id.rbt_myAccountFragment_tabs)).getTabAt(1).select();
        MyAccountCallerFragment callers = Ui.fragment(host, MyAccountCallerFragment.class);
        host.waitFor("the callers", 20000, () -> texts(callers).contains("[Ana]"));
        assertTrue(texts(callers).contains("[51987700102]")); // the number as the phone's contact has it
        assertFalse(texts(callers).contains("Beto"));
        firstRow(callers).performClick();
        host.waitFor("the caller's detail", 20000, () -> host.top(CallerDetailActivity.class) != null);
        host.top().onBackPressed();
        host.waitFor("my account again", 20000, () -> "MyAccountFragment".equals(AppHost.currentFragment(host.top())));

        ((TabLayout) Ui.view(host, R.id.rbt_myAccountFragment_tabs)).getTabAt(0).select();
        View row = firstRow(tones);
        row.performClick();
        host.run(500);
        row.findViewById(R.id.rbt_toneListItem_btActivate).performClick();
        Ui.on(host, "MainEditToneFragment");
    }
}
