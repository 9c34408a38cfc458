/*
 * Robolectric tests of how the app starts: each test prepares its state through AppHost, as a new
 * user, a returning user, a subscriber known by the server's line, or a tone link, before calling
 * AppHost.launch. It then waits for the activity or fragment expected on top. Other tests check
 * the application's own setup (notification channels, country preference, push registration
 * service, crash handler) and what each permission answer leads to. Tests that set the server line
 * reset it to null in finally, so later tests start with no line.
 */
package br.com.fenrofen.rbt.start;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.help.TutorialActivity;
import br.com.fenrofen.rbt.permissions.DialogPermissionsExplanation;
import br.com.fenrofen.rbt.pushing.RbtRegistrationIntentService;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.register.views.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    /** MainActivity starts the sign-up, then the tutorial: the tutorial is on top, and closing it shows the sign-up. */
    @Test
    public void newUserGetsHomeWithTheTutorialOverTheWifiSignUp() {
        // No user is prepared, so this is a first start.
        AppHost host = AppHost.launch();
        host.waitFor("the tutorial", 20000, () -> host.top(TutorialActivity.class) != null);
        // find looks through the whole activity stack, not just the top, so both the sign-up and
        // home must sit under the tutorial.
        assertNotNull(host.find(RegisterActivity.class));
        assertNotNull(host.find(MainActivity.class));
        Ui.skipTutorial(host);
        Ui.on(host, "RegisterWifiFragment");
        assertNotNull(host.top(RegisterActivity.class));
    }

    /** Home opens clearing what stood above an earlier home. */
    @Test
    public void returningUserGetsHomeTabs() throws InterruptedException {
        AppHost.returningUser("987000001", false);
        AppHost host = AppHost.launch();
        // Drops the activity starts queued so far, so the next peeked start is the one that opens
        // home.
        shadowOf(AppHost.app()).clearNextStartedActivities(); // the permission prompt, answered
        // Polls up to 200 times every 50 ms, about 10 seconds, for that start to be queued.
        for (int i = 0; i < 200 && shadowOf(AppHost.app()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
        }
        // Masking the flags keeps only FLAG_ACTIVITY_CLEAR_TOP, so the check passes whatever other
        // flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shadowOf(AppHost.app()).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        host.waitFor("home", 20000, () -> host.top(MainActivity.class) != null
                && "HomeFragment".equals(AppHost.currentFragment(host.top())));
    }

    @Test
    public void backOnTheSplashLeavesTheApp() {
        AppHost.returningUser("987000002", false);
        AppHost host = AppHost.launch();
        host.top().onBackPressed();
        // Four seconds lets any delayed step of the splash run; a null top means no activity was
        // left open.
        host.run(4000);
        assertNull(host.top());
    }

    @Test
    public void applicationStartSetsUpCountryPushAndChannels() {
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel ids must match those the app creates; a missing channel makes
        // getNotificationChannel return null and the test fail.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("CHANNEL_DEFAULT").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("CHANNEL_DOWNLOAD").getImportance());
        assertEquals("pe", RbtPreferences.getPreference(AppHost.app(), "KEY_COUNTRY_CODE"));
        assertEquals(RbtRegistrationIntentService.class.getName(),
                shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        // Only the handler's package is checked, not a particular class.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("br.com.fenrofen.rbt.application."));
    }

    /** A crash still reaches the handler installed before the app's, which on a device ends the process. */
    @Test
    public void crashGoesOnToTheEarlierHandler() throws InterruptedException {
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reached = new ArrayList<>();
        // Set before the restart, so this lambda is the handler the app finds already installed;
        // one recorded throwable shows the crash was passed on exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> reached.add(throwable));
        try {
            AppHost.restart();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            crashing.join();
            assertEquals(1, reached.size());
        } finally {
            // Restores the runner's handler so a failure here cannot change how later tests report
            // crashes.
            Thread.setDefaultUncaughtExceptionHandler(earlier);
        }
    }

    @Test
    public void toneLinkOpensTheTonePreview() {
        AppHost.returningUser("987100001", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rbt://tone?toneid=1005")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager makes the test depend on the manifest's intent
        // filter for this link.
        ActivityInfo target = AppHost.app().getPackageManager().resolveActivity(link, 0).activityInfo;
        // setClassName turns the link into an explicit intent for the resolved activity; ALLOW
        // answers the permission prompt.
        AppHost host = AppHost.launch(link.setClassName(target.packageName, target.name), AppHost.Answer.ALLOW);
        host.waitFor("the tone preview", 20000, () -> host.top(MainActivity.class) != null
                && "TonePreviewFragment".equals(AppHost.currentFragment(host.top()))
                && "Ultimo Tren".equals(((TextView) host.top().findViewById(R.id.rbt_tone_preview_fragment_tvTone)).getText().toString()));

        // Robolectric's MediaInfo takes a duration of 1500 ms and a preparation delay of 100 ms,
        // so the preview finishes on its own well within each 5-second wait.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/media/preview/1005.mp3"),
                new ShadowMediaPlayer.MediaInfo(1500, 100));
        // The second pass checks that a preview that reached its end can be started again from the
        // same button.
        for (int i = 0; i < 2; i++) { // played to its end, it plays again
            Ui.tap(host, R.id.rbt_tone_preview_fragment_play_bt);
            host.waitFor("the preview playing", 5000, () -> "Detener".equals(Ui.text(host, R.id.rbt_tone_preview_fragment_bt_play_subtitle)));
            host.waitFor("the preview at its end", 5000, () -> "Escuchar".equals(Ui.text(host, R.id.rbt_tone_preview_fragment_bt_play_subtitle)));
        }
    }

    /** Also when the user allows all but one: those allowed ask for no explanation. */
    @Test
    public void refusedPermissionsCloseTheApp() {
        // Each answer gets a fresh launch, and in each the app must close with no activity left
        // within 5 seconds.
        for (AppHost.Answer answer : new AppHost.Answer[]{AppHost.Answer.DENY, AppHost.Answer.DENY_FIRST}) {
            AppHost host = AppHost.launch(AppHost.launcherIntent(), answer);
            host.waitFor("the app closed", 5000, () -> host.top() == null);
        }
    }

    /** Also: the dialog made again after the process ended, and closed without OK. */
    @Test
    public void permissionsRefusedForGoodOpenTheAppSettings() {
        AppHost host = AppHost.launch(AppHost.launcherIntent(), AppHost.Answer.DENY_DONT_ASK_AGAIN);
        DialogPermissionsExplanation dialog = Ui.dialog(host, DialogPermissionsExplanation.class);
        assertNotNull(host.top(SplashActivity.class));
        dialog.getDialog().findViewById(R.id.rbt_permissionsExplanationDialog_btOk).performClick();
        // The OK button must start the system screen of this package's details.
        Intent settings = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:br.com.fenrofen.rbt", settings.getDataString());

        AppHost again = AppHost.launch(AppHost.launcherIntent(), AppHost.Answer.DENY_DONT_ASK_AGAIN);
        // The explanation dialog is looked up again by its tag in the fragment manager of the
        // activity that AppHost.rebuilt returns.
        FragmentManager rebuilt = AppHost.rebuilt(Ui.dialog(again, DialogPermissionsExplanation.class).getActivity())
                .getSupportFragmentManager();
        ((DialogPermissionsExplanation) rebuilt.findFragmentByTag("DialogPermissionsExplanation")).getDialog().cancel();
        again.run(200);
        // After 200 ms the cancelled dialog must be gone from the rebuilt fragment manager.
        assertNull(rebuilt.findFragmentByTag("DialogPermissionsExplanation"));
    }

    @Test
    public void networkStartLogsAKnownLineIn() {
        // The local subscriber and the server line use the same number, so the line the server
        // reports is a known one.
        AppHost.subscriber("987100002", false);
        AppHost.server().setLine("987100002");
        try {
            AppHost host = AppHost.launch();
            // Waits until home is anywhere in the stack and the user controller reports a login.
            host.waitFor("home, logged in", 20000, () -> host.find(MainActivity.class) != null
                    && UserController.getInstance().isLoggedIn());
            assertEquals("987100002", UserController.getInstance().getMsisdn());
            // One more second lets a late start of the sign-up appear before the check that none
            // did.
            host.run(1000);
            assertNull(host.find(RegisterActivity.class));
        } finally {
            AppHost.server().setLine(null);
        }
    }

    @Test
    public void networkStartOffersTheNetworkSubscriptionToANewLine() {
        // Only the server line is set, with no local user, so the line is new to the app.
        AppHost.server().setLine("987100003");
        try {
            AppHost host = AppHost.launch();
            Ui.skipTutorial(host);
            host.waitFor("the network subscription", 20000, () -> host.top(RegisterActivity.class) != null
                    && "Register3GFragment".equals(AppHost.currentFragment(host.top())));
            // Home stays in the stack under the network sign-up.
            assertNotNull(host.find(MainActivity.class));
        } finally {
            AppHost.server().setLine(null);
        }
    }
}
