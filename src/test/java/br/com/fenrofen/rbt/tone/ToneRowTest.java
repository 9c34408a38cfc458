/*
 * Exercises a tone row on the home tabs end to end: opening its menu, previewing through the
 * shadow media player, activating, and the dialogs and screens that follow. Each preview's
 * playback is set up by registering media info or an exception for its URL before the play tap. A
 * stopped or finished preview suggests activation, unless the tone is already active or playback
 * failed. Activation is checked on both sides: the current fragment in the app and the tone ids
 * the server holds active for the user's token.
 */
package br.com.fenrofen.rbt.tone;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.register.views.RegisterDialogActivatedPlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The tone rows of the home tabs: menu, preview, activation and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToneRowTest extends AppTest {

    @Test
    public void previewPlaysInTheOpenRowAndSuggestsActivatingTheTone() {
        String token = AppHost.returningUser("987400001", false);
        AppHost host = AppHost.launch();
        Ui.home(host);
        // Registers this preview as 1500 ms long with a 100 ms preparation delay, so a play can
        // run to its end within the waits below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/media/preview/1018.mp3"),
                new ShadowMediaPlayer.MediaInfo(1500, 100)); // the device can play this preview

        ToneListItem first = Ui.row(host, "Cumbia del Puerto");
        Ui.tap(host, first);
        assertEquals(View.VISIBLE, first.llMenu.getVisibility());
        ToneListItem item = Ui.row(host, "Marea Alta");
        Ui.tap(host, item);
        // Opening a second row's menu must close the first one's.
        assertEquals("one menu open at a time", View.GONE, first.llMenu.getVisibility());
        assertEquals(View.VISIBLE, item.llMenu.getVisibility());

        // The button reads Detener while playing and Escuchar when stopped. Stopping by hand still
        // brings up the activation suggestion, which is closed here.
        Ui.tap(host, item.buttonPlay);
        host.waitFor("stop shown", 5000, () -> "Detener".equals(Ui.text(item.buttonPlay)));
        Ui.tap(host, item.buttonPlay);
        assertEquals("Escuchar", Ui.text(item.buttonPlay));
        Ui.tap(host, Ui.dialog(host, PreviewToneActivationSuggestionDialog.class).getView().findViewById(R.id.rbt_dialog_activate_tone_request_close_bt));

        // This time the preview plays out its full 1500 ms. The suggestion then appears and the
        // button is back to Escuchar.
        Ui.tap(host, item.buttonPlay);
        host.waitFor("stop shown", 5000, () -> "Detener".equals(Ui.text(item.buttonPlay)));
        PreviewToneActivationSuggestionDialog suggestion = Ui.dialog(host, PreviewToneActivationSuggestionDialog.class);
        assertEquals("the preview played to its end", "Escuchar", Ui.text(item.buttonPlay));
        // Accepting the suggestion activates the tone: the edit screen opens and the server holds
        // 1018 active.
        Ui.tap(host, suggestion.getView().findViewById(R.id.rbt_dialog_activate_tone_request_ok_bt));
        host.waitFor("edit tone", 20000, () -> "MainEditToneFragment".equals(AppHost.currentFragment(host.top()))
                && AppHost.activeTones(token).contains("1018"));

        host.top().onBackPressed();
        Ui.home(host);
        ToneListItem active = Ui.row(host, "Marea Alta");
        // Back on Home, only the active tone's row shows the star.
        assertEquals(View.VISIBLE, active.star.getVisibility());
        assertEquals(View.GONE, Ui.row(host, "Cumbia del Puerto").star.getVisibility());
        // Previewing an active tone and stopping it must not suggest activating it; 300 ms gives
        // any suggestion time to show.
        Ui.tap(host, active);
        Ui.tap(host, active.buttonPlay);
        host.waitFor("stop shown", 5000, () -> "Detener".equals(Ui.text(active.buttonPlay)));
        Ui.tap(host, active.buttonPlay);
        host.run(300);
        assertNull("no suggestion for an active tone", Ui.showing(host, PreviewToneActivationSuggestionDialog.class));
    }

    @Test
    public void visitorIsAskedToRegisterAndOfflinePreviewIsRefused() {
        // With the tutorial marked seen and no returning user set up, launch leads to sign-up
        // within 30 s. Backing out of sign-up reaches Home as a visitor.
        RbtPreferences.savePreference(AppHost.app(), "KEY_SEEN_TUTORIAL", true);
        AppHost host = AppHost.launch();
        host.waitFor("sign-up", 30000, () -> host.top(RegisterActivity.class) != null);
        host.top().onBackPressed();
        Ui.home(host);
        ToneListItem item = Ui.row(host, "Cumbia del Puerto");
        Ui.tap(host, item);

        // Offline, play is refused with a toast before any playback starts, so the label never
        // changes.
        Ui.network(false);
        Ui.tap(host, item.buttonPlay);
        host.run(200);
        assertEquals("Sin conexión a internet.", ShadowToast.getTextOfLatestToast());
        assertEquals("Escuchar", Ui.text(item.buttonPlay));

        Ui.tap(host, item.buttonActivate);
        // A visitor's activate tap asks for sign-up. Ui.dialog returns the dialog, and the class
        // check pins which dialog it is.
        assertEquals(MainGoToRegisterDialog.class, Ui.dialog(host, MainGoToRegisterDialog.class).getClass());
    }

    @Test
    public void activateOpensEditToneWithInfoAndShareAndCountsActivateThenEdit() {
        String token = AppHost.returningUser("987400002", false);
        AppHost host = AppHost.launch();
        Ui.home(host);
        // Clearing the log makes activation() see only the events from the tap below.
        ShadowLog.clear();
        ToneListItem item = Ui.row(host, "Cumbia del Puerto");
        Ui.tap(host, item);
        // An inactive tone's button reads Activar, and tapping it logs an activate event.
        assertEquals("Activar", Ui.text(item.buttonActivate));
        Ui.tap(host, item.buttonActivate);
        assertEquals("activate", activation());
        host.waitFor("edit tone", 20000, () -> "MainEditToneFragment".equals(AppHost.currentFragment(host.top()))
                && AppHost.activeTones(token).contains("1017"));

        Ui.tap(host, host.top().findViewById(R.id.rbt_toneEditFragment_tone_info));
        ToneInfoDialog info = Ui.dialog(host, ToneInfoDialog.class);
        View v = info.getView();
        // The info dialog's six fields are joined with | into one string, so a mismatch shows all
        // of them at once.
        assertEquals("Cumbia del Puerto|Banda Pacifico|Banda Pacifico|Costa|Ediciones Demo|Sello Demo",
                Ui.text(v.findViewById(R.id.rbt_tone_info_dialog_title)) + "|" + Ui.text(v.findViewById(R.id.rbt_tone_info_dialog_autor))
                        + "|" + Ui.text(v.findViewById(R.id.rbt_tone_info_dialog_singer)) + "|" + Ui.text(v.findViewById(R.id.rbt_tone_info_dialog_album))
                        + "|" + Ui.text(v.findViewById(R.id.rbt_tone_info_dialog_recorder_credits))
                        + "|" + Ui.text(v.findViewById(R.id.rbt_tone_info_dialog_editors_credits)));
        Ui.tap(host, info.getView().findViewById(R.id.rbt_tone_info_close_bt));
        assertNull(Ui.showing(host, ToneInfoDialog.class));

        // Clicks share directly, then idles the main looper so the posted chooser start is
        // recorded before it is read.
        host.top().findViewById(R.id.rbt_toneEditFragmen_bt_share_tone).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent. Its subject is the title and artist, and its text
        // adds a tone link carrying id 1017.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Cumbia del Puerto de Banda Pacifico", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Escucha Cumbia del Puerto de Banda Pacifico y actívalo como tu tono de espera:\nrbt://tone?toneid=1017&ct=pe",
                share.getStringExtra(Intent.EXTRA_TEXT));

        host.top().onBackPressed();
        Ui.home(host);
        ToneListItem active = Ui.row(host, "Cumbia del Puerto");
        Ui.tap(host, active);
        // Once the tone is active, the same button reads Editar, and with the log cleared again it
        // logs an edit event instead.
        assertEquals("Editar", Ui.text(active.buttonActivate));
        ShadowLog.clear();
        Ui.tap(host, active.buttonActivate);
        assertEquals("edit", activation());
    }

    @Test
    public void freemiumUserIsOfferedTheUpgradeForAPaidToneAndThenEditsIt() {
        String token = AppHost.returningUser("987400003", true);
        AppHost host = AppHost.launch();
        Ui.home(host);
        FreemiumUpgradeDialog upgrade = upgradeOffered(host, Ui.row(host, "Cumbia del Puerto"));
        // Accepting the upgrade swaps the upgrade dialog for the activated-plan one; confirming
        // that dialog reaches the edit screen with the tone active.
        Ui.tap(host, upgrade.getView().findViewById(R.id.rbt_fremiumToneLimitDialog_btOk));
        RegisterDialogActivatedPlan activated = Ui.dialog(host, RegisterDialogActivatedPlan.class);
        assertNull(Ui.showing(host, FreemiumUpgradeDialog.class));
        Ui.tap(host, activated.getView().findViewById(R.id.rbt_registerActivatedPlanDialog_btOk));
        host.waitFor("edit tone", 20000, () -> "MainEditToneFragment".equals(AppHost.currentFragment(host.top()))
                && AppHost.activeTones(token).contains("1017"));
        // Reads the user's plan name back from the server's user info to show the upgrade took
        // effect there.
        assertEquals("plan_default", JsonParser.parseString(AppHost.call("GET", "/api/user/info", token, null)).getAsJsonObject()
                .getAsJsonObject("subscription").getAsJsonObject("plan").get("name").getAsString());
    }

    @Test
    public void freemiumUserWhoClosesTheUpgradeWhileItRunsEditsThePaidTone() {
        String token = AppHost.returningUser("987400011", true);
        AppHost host = AppHost.launch();
        Ui.home(host);
        ToneListItem item = Ui.row(host, "Cumbia del Puerto");
        FreemiumUpgradeDialog upgrade = upgradeOffered(host, item);
        // Holds upgrade responses so the back press closes the dialog while the upgrade request is
        // in flight. Release sits in finally so it runs even if a step inside throws.
        AppHost.server().hold("/api/user/upgrade");
        try {
            Ui.tap(host, upgrade.getView().findViewById(R.id.rbt_fremiumToneLimitDialog_btOk));
            upgrade.getDialog().onBackPressed();
            host.run(200);
        } finally {
            AppHost.server().release();
        }
        // After release, the upgrade must still complete and the user must stop being freemium.
        // After a further 500 ms, a new activate tap on the same row reaches the edit screen.
        host.waitFor("the upgrade", 10000, () -> !UserController.getInstance().isFreemiumSubscription());
        host.run(500);
        Ui.tap(host, item.buttonActivate);
        host.waitFor("edit tone", 20000, () -> "MainEditToneFragment".equals(AppHost.currentFragment(host.top()))
                && AppHost.activeTones(token).contains("1017"));
    }

    @Test
    public void failedPreviewsNeitherSuggestActivationNorBlockTheNextPreview() throws IOException {
        AppHost.returningUser("987400004", false);
        AppHost host = AppHost.launch();
        Ui.home(host);
        // The first preview fails at setup with an IOException. The second plays for 3000 ms but
        // has an error scheduled 500 ms in.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/media/preview/1017.mp3"), new IOException("unreachable"));
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(3000, 100);
        breaks.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/media/preview/1018.mp3"), breaks);

        ToneListItem unreachable = Ui.row(host, "Cumbia del Puerto");
        Ui.tap(host, unreachable);
        Ui.tap(host, unreachable.buttonPlay);
        // 300 ms lets the setup failure show its toast and leave the label at Escuchar.
        host.run(300);
        assertEquals("No se pudo reproducir el tono.", ShadowToast.getTextOfLatestToast());
        assertEquals("Escuchar", Ui.text(unreachable.buttonPlay));

        ToneListItem breaking = Ui.row(host, "Marea Alta");
        Ui.tap(host, breaking);
        // Resetting toasts means the error toast waited for below can only come from the second
        // preview.
        ShadowToast.reset();
        Ui.tap(host, breaking.buttonPlay);
        // The second preview must start playing despite the first failure, then fail partway. One
        // second later the label is back to Escuchar and no suggestion was shown.
        host.waitFor("the next preview plays", 5000, () -> "Detener".equals(Ui.text(breaking.buttonPlay)));
        host.waitFor("the error", 5000, () -> "No se pudo reproducir el tono.".equals(ShadowToast.getTextOfLatestToast()));
        host.run(1000);
        assertEquals("Escuchar", Ui.text(breaking.buttonPlay));
        assertNull("no activation suggestion after an error", Ui.showing(host, PreviewToneActivationSuggestionDialog.class));
    }

    /** A freemium user taps a paid tone's activate button: the upgrade dialog, its price shown. */
    private static FreemiumUpgradeDialog upgradeOffered(AppHost host, ToneListItem item) {
        // Opens the row menu, taps activate, and waits up to 10 s for the price 5.00 among the
        // upgrade dialog's texts.
        Ui.tap(host, item);
        Ui.tap(host, item.buttonActivate);
        FreemiumUpgradeDialog upgrade = Ui.dialog(host, FreemiumUpgradeDialog.class);
        host.waitFor("price", 10000, () -> Ui.texts(upgrade).contains("5.00"));
        return upgrade;
    }

    /** The activation events sent to analytics since the log was cleared. */
    private static String activation() {
        // Each analytics event is logged under the FirebaseAnalytics tag with its Bundle as text.
        // The pattern pulls out key=value pairs, each value ending at a comma or closing brace.
        // Only events whose item_category is activation count, and their view_item values are
        // joined with commas. For example, a message holding {item_category=activation,
        // view_item=edit} gives edit, and two such events give activate,edit.
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            Map<String, String> params = new HashMap<>();
            Matcher m = Pattern.compile("(\\w+)=([^,}]*)").matcher(item.msg);
            while (m.find()) {
                params.put(m.group(1), m.group(2));
            }
            if ("activation".equals(params.get("item_category"))) {
                out.append(out.length() > 0 ? "," : "").append(params.get("view_item"));
            }
        }
        return out.toString();
    }
}
