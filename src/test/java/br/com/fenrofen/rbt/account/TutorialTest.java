/*
 * Robolectric tests of the tutorial video. On a first start with the seen flag cleared, the app
 * opens the tutorial on the packaged clip, marks it as seen at once, and moves on to the main
 * screen when the clip ends. The other test sets the flag that selects the online clip and opens
 * the tutorial from Help while offline. It then retries from the error view with the network back,
 * skips, and checks that the app returns to Help.
 */
package br.com.fenrofen.rbt.account;

import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.help.TutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends AppTest {

    /**
     * Looks the view up again on each call, so the shadow always belongs to whichever tutorial
     * activity is on top at that moment.
     */
    private static ShadowVideoView video(AppHost host) {
        return shadowOf((VideoView) Ui.view(host, R.id.rbt_tutorialActivity_vvVideo));
    }

    @Test
    public void firstStartPlaysTheEmbeddedClipUntilItEnds() {
        AppHost.returningUser("987700401", false);
        // The flag is cleared before launch, so this start counts as the first one and opens the
        // tutorial.
        RbtPreferences.savePreference(AppHost.app(), "KEY_SEEN_TUTORIAL", false);
        AppHost host = AppHost.launch();
        host.waitFor("the tutorial", 30000, () -> host.top(TutorialActivity.class) != null);
        // The expected URI is built from the package name and the raw resource id, so it points at
        // the clip packaged with the app.
        assertEquals("android.resource://br.com.fenrofen.rbt/" + R.raw.tutorial, video(host).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(host).getCurrentVideoState());
        // The flag is already true while the clip is only starting, so it is set when the tutorial
        // opens, not when it ends.
        assertTrue(RbtPreferences.getPreferenceBoolean(AppHost.app(), "KEY_SEEN_TUTORIAL", false));

        // Robolectric plays no media, so the test fires the completion callback itself with no
        // player.
        video(host).getOnCompletionListener().onCompletion(null); // the clip reaches its end
        host.waitFor("the app", 20000, () -> host.top(MainActivity.class) != null);
    }

    @Test
    public void onlineTutorialFromHelpRetriesOfflineAndSkips() {
        AppHost host = Ui.home("987700402", false);
        RbtPreferences.savePreference(AppHost.app(), "KEY_TUTORIAL_ONLINE", true); // as a push message sets it
        Ui.menu(host, R.id.rbt_fab_help_drawer_menu);
        // Going offline before the tap makes the online clip fail to load, so the tutorial shows
        // its error view.
        Ui.network(false);
        Ui.tap(host, R.id.rbt_help_tutorial);
        host.waitFor("the tutorial's error", 30000, () -> host.top(TutorialActivity.class) != null
                && Ui.shown(host, R.id.rbt_tutorialActivity_errorStatus));

        Ui.network(true);
        // With the network back, the error view's button loads the online clip again.
        Ui.tap(host, R.id.genericErrorListItem_btHome);
        host.waitFor("the online clip", 20000, () -> "http://localhost:8089/media/tutorial.mp3".equals(video(host).getVideoURIString()));
        Ui.tap(host, R.id.rbt_tutorialActivity_btSkip);
        // Skipping returns to the main activity on HelpFragment, the screen the tutorial was
        // opened from.
        host.waitFor("help again", 20000, () -> host.top(MainActivity.class) != null
                && "HelpFragment".equals(AppHost.currentFragment(host.top())));
    }
}
