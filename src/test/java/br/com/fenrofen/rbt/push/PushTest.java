/*
 * Drives push registration, notification handling, the app's device account and its contacts,
 * analytics and the tone-box refresh end to end. Each test seeds a user through AppHost, launches
 * the app and polls a condition with host.waitFor. Registrations are read back from what the
 * server stored for /api/device/register, filtered by the msisdn in deviceInfo. Analytics are read
 * from Robolectric's log under the FirebaseAnalytics tag, and notifications from the shadowed
 * NotificationManager. Tests that change shared server state, such as the minimum version, held
 * requests or the network line, restore it in finally blocks.
 */
package br.com.fenrofen.rbt.push;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrofen.lib.pushing.RegistrationIntentService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.PhoneContacts;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.help.TutorialActivity;
import br.com.fenrofen.rbt.pushing.RbtGcmListener;
import br.com.fenrofen.rbt.ui.GeneralDialogTwoButtons;
import rbtserver.RbtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration and notifications, the device account and its contacts, analytics and the data
 * refresh, each from the app's start against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    static {
        // The device's part: Android's URLConnection hands image content over as its stream, where
        // the JVM's would decode it with AWT.
        try {
            // The factory returns null for non-image types so the default handlers still apply,
            // and an image's content becomes its raw input stream. The JVM accepts this factory
            // only once and throws an Error on a second call; the catch absorbs that when a later
            // test class runs this block again.
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this run
        }
    }

    @Test
    public void pushTokenReachesTheServerOncePerToken() {
        AppHost.returningUser("987900001", false);
        new AppHost().run(1000);
        AppHost host = AppHost.launch();
        // Exactly one stored registration for this number must appear after the launch.
        host.waitFor("the push registration", 20000, () -> registrations("987900001").size() == 1);
        JsonObject sent = registrations("987900001").get(0);
        JsonObject info = sent.getAsJsonObject("deviceInfo");
        // The gcmId sent must be the current Firebase instance token, and ct carries the country
        // code, which is pe here.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), info.get("gcmId").getAsString());
        assertEquals("true", info.get("isLoggedIn").getAsString());
        assertEquals("pe", sent.get("ct").getAsString());

        // After a restart with the same token, no second registration may arrive within three
        // seconds.
        AppHost.restart();
        host.run(3000);
        assertEquals(1, registrations("987900001").size());
    }

    @Test
    public void registrationThatFailedOfflineIsSentOnTheNextStart() {
        AppHost.returningUser("987900002", false);
        // Seeding an earlier install's token marked as sent means the current token differs from
        // it and has to be sent again.
        RbtPreferences.savePreference(AppHost.app(), "KEY_PUSHING_GCM_ID", "token-of-an-earlier-install");
        RbtPreferences.savePreference(AppHost.app(), "KEY_PUSHING_SENT_SUCCESSFULLY", true);
        Ui.network(false);
        AppHost host = AppHost.launch();
        // The read defaults to true, so a missing flag does not satisfy the wait; only an explicit
        // false after the failed send does.
        host.waitFor("the failed registration", 20000, () -> registrations("987900002").isEmpty()
                && !RbtPreferences.getPreferenceBoolean(AppHost.app(), "KEY_PUSHING_SENT_SUCCESSFULLY", true));

        // With the network back, the next start must send the pending registration.
        Ui.network(true);
        AppHost.restart();
        host.waitFor("the registration", 20000, () -> registrations("987900002").size() == 1);
    }

    @Test
    public void registrationTheServerRefusedIsSentOnTheNextStart() {
        AppHost.returningUser("987900009", false);
        // Requests counted beforehand are excluded, so the wait below only sees this launch's
        // request.
        int before = AppHost.server().requests("/api/device/register");
        // A minimum version of Integer.MAX_VALUE makes the server refuse the registration.
        AppHost.server().setMinAppVersion(Integer.MAX_VALUE);
        AppHost host = AppHost.launch();
        try {
            host.waitFor("the refused registration", 20000, () -> AppHost.server().requests("/api/device/register") > before);
            // The extra two seconds let the app handle the refusal before the minimum version is
            // reset.
            host.run(2000);
        } finally {
            AppHost.server().setMinAppVersion(0);
        }
        AppHost.restart();
        host.waitFor("the registration", 20000, () -> registrations("987900009").size() == 1);
    }

    /** The process ends while the registration of a new token waits for its reply. */
    @Test
    public void registrationCutOffByTheProcessEndIsSentOnTheNextStart() {
        AppHost.returningUser("987900010", false);
        RbtPreferences.savePreference(AppHost.app(), "KEY_PUSHING_GCM_ID", "token-of-an-earlier-install");
        RbtPreferences.savePreference(AppHost.app(), "KEY_PUSHING_SENT_SUCCESSFULLY", true);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Register requests are held without a reply until release, so the first attempt is still
        // pending when the process ends.
        AppHost.server().hold("/api/device/register");
        AppHost host = new AppHost();
        try {
            // The new token is saved once its registration is under way; this is the point where
            // the reply is still held.
            host.waitFor("the registration sent", 20000, () -> token.equals(RbtPreferences.getPreference(AppHost.app(), "KEY_PUSHING_GCM_ID")));
            // The restart ends the app while its registration waits for the held reply.
            AppHost.restart();
            // A one-element array lets the receiver's callback set a flag that the lambda below
            // reads.
            boolean[] tried = {false};
            LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    tried[0] = true;
                }
            }, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
            host.waitFor("the next start's registration", 20000, () -> tried[0]);
        } finally {
            // Released in finally so a failed wait does not leave register requests held for later
            // tests.
            AppHost.server().release();
        }
        try {
            // At least two stored registrations are expected: the held one once released and the
            // next start's; the limit is 60 seconds.
            host.waitFor("the next start's registration too", 60000, () -> registrations("987900010").size() >= 2);
        } catch (AssertionError e) {
            // The failure message gets everything the server stored for registration, so a failing
            // run shows what arrived.
            throw new AssertionError(e.getMessage() + "; registered: " + AppHost.server().stored("/api/device/register"), e);
        }
    }

    @Test
    public void notificationTapOpensTheAppAndItsCampaignReachesAnalytics() {
        AppHost.returningUser("987900003", false);
        AppHost host = AppHost.launch();
        host.waitFor("home", 20000, () -> host.top(MainActivity.class) != null);
        Map<String, String> data = new HashMap<>();
        // The album image comes from the local server's port; the content handler above hands it
        // over as a stream, which is how the notification ends up with a BitmapDrawable.
        data.put("albumUrl", "http://localhost:" + RbtServer.DEFAULT_PORT + "/img/album/1016.png");
        data.put("utm_campaign", "verano");
        // The listener service is built and created directly and given a message that has both a
        // notification title and a body.
        Robolectric.buildService(RbtGcmListener.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/global", data, "Nuevo", "Escucha Ola de Amor"));

        // Notification id 0 is the one this push must post.
        Notification notification = shadowOf(notifications()).getNotification(0);
        // The custom content view is inflated into a throwaway FrameLayout so its title, text and
        // image can be read.
        View shown = notification.contentView.apply(AppHost.app(), new FrameLayout(AppHost.app()));
        // The title shown comes from the app's resources, not from the push's own title.
        assertEquals(AppHost.app().getString(R.string.rbt_notification_title), Ui.text(shown.findViewById(R.id.rbt_notification_title)));
        assertEquals("Escucha Ola de Amor", Ui.text(shown.findViewById(R.id.rbt_notification_text)));
        assertTrue(((ImageView) shown.findViewById(R.id.rbt_notification_image)).getDrawable() instanceof BitmapDrawable);

        // Opening the saved content intent stands in for the user's tap on the notification.
        host.open(shadowOf(notification.contentIntent).getSavedIntent());
        Ui.tap(host, "Nuevos");
        // Both the campaign event and its utm_campaign value have to appear in the analytics log.
        host.waitFor("the campaign in analytics", 20000, () -> analytics().contains("event campainData")
                && analytics().contains("utm_campaign=verano"));
    }

    @Test
    public void configurationPushShowsTheTutorialOnTheNextStart() {
        AppHost.returningUser("987900004", false);
        Map<String, String> data = new HashMap<>();
        data.put("forceTutorial", "true");
        data.put("tutorialDisabled", "false");
        data.put("showTutorialOnline", "true");
        // This message carries settings only, with no notification text.
        Robolectric.buildService(RbtGcmListener.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/global", data, null, null));
        // A settings-only push posts no notification but stores the tutorial-online flag read at
        // the next start.
        assertNull(shadowOf(notifications()).getNotification(0));
        assertTrue(RbtPreferences.getPreferenceBoolean(AppHost.app(), "KEY_TUTORIAL_ONLINE", false));

        AppHost host = AppHost.launch();
        host.waitFor("the tutorial", 20000, () -> host.top(TutorialActivity.class) != null);
    }

    @Test
    public void dataOnlyPushWithoutSettingsPostsNothing() {
        Map<String, String> data = new HashMap<>();
        data.put("utm_campaign", "verano");
        // No user is seeded here; a push with only a campaign and no settings must post nothing.
        Robolectric.buildService(RbtGcmListener.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/global", data, null, null));
        assertNull(shadowOf(notifications()).getNotification(0));
    }

    @Test
    @Config(shadows = DeviceAccounts.class)
    public void signedInUserHasTheAppAccount() {
        AppHost.returningUser("987900005", false);
        AppHost host = AppHost.launch();
        String type = AppHost.app().getString(R.string.rbt_account_type);
        // Exactly one account of the app's type is expected; the shadow above makes the
        // authenticator actually run.
        host.waitFor("the app's account", 20000, () -> AccountManager.get(AppHost.app()).getAccountsByType(type).length == 1);
        Account account = AccountManager.get(AppHost.app()).getAccountsByType(type)[0];
        assertEquals("987900005", account.name);
        // The account is named after the signed-in number, and contact sync for it runs
        // automatically.
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
    }

    @Test
    public void callersGivenAToneAreContactsUntilTheirLastToneGoes() {
        String token = AppHost.subscriber("987900006", false);
        // Ana gets a personal tone on the server before the launch, while Bruno gets none, so only
        // Ana should become an app contact.
        AppHost.call("POST", "/api/tone/add", token, "{\"toneBoxType\":\"PERSONAL\",\"caller\":{\"msisdn\":\"987900161\",\"name\":\"Ana Flores\"},"
                + "\"tones\":[{\"id\":\"1016\"}]}");
        PhoneContacts contacts = PhoneContacts.install(new String[]{"Ana Flores", "987900161"}, new String[]{"Bruno Diaz", "987900162"});
        String type = AppHost.app().getString(R.string.rbt_account_type);
        String mimeType = AppHost.app().getString(R.string.rbt_account_mime_type);
        AppHost.server().setLine("987900006");
        try {
            AppHost host = AppHost.launch();
            // contacts.of(type) holds only raw contacts under the app's account type.
            host.waitFor("Ana among the app's contacts", 20000, () -> contacts.of(type).size() == 1);
            PhoneContacts.Raw ana = contacts.of(type).get(0);
            assertEquals("Ana Flores", ana.name());
            assertEquals("987900006", ana.accountName);
            // The app's own data row is the last one; it keeps the caller's number in DATA1 and
            // "Tonos: " plus the tone names in DATA2.
            ContentValues row = ana.data.get(ana.data.size() - 1);
            assertEquals(mimeType, row.getAsString(Data.MIMETYPE));
            assertEquals("987900161", row.getAsString(Data.DATA1));
            assertEquals("Tonos: Ola de Amor", row.getAsString(Data.DATA2));

            Ui.skipTutorial(host);
            Ui.openEdit(host, "Ola de Amor");
            View[] anaRow = new View[1];
            host.waitFor("Ana on the edit screen", 20000, () -> (anaRow[0] = row(host.top(), "Ana Flores")) != null);
            // Deleting Ana's row and confirming with the dialog's left button removes her last
            // tone.
            anaRow[0].findViewById(R.id.rbt_callerListItem_delete).performClick();
            Ui.tap(host, Ui.dialog(host, GeneralDialogTwoButtons.class).getView().findViewById(R.id.rbt_generalDialogTwoButtons_btLeft));
            host.waitFor("Ana gone from the app's contacts", 20000, () -> contacts.of(type).isEmpty());
            // Only the two installed phone-book entries are left once the app's raw contact is
            // gone.
            assertEquals(2, contacts.raws.size());
        } finally {
            // The line is cleared in finally so later launches are not identified by this number.
            AppHost.server().setLine(null);
        }
    }

    @Test
    public void newerVersionOnTheServerReplacesTheToneBoxes() {
        String token = AppHost.returningUser("987900007", false);
        // The tone is added on the server after the user is seeded, as if from another phone, so
        // the app must take the server's newer boxes.
        AppHost.call("POST", "/api/tone/add", token, "{\"toneBoxType\":\"PERSONAL\",\"caller\":{\"msisdn\":\"987900171\",\"name\":\"Eva Soto\"},"
                + "\"tones\":[{\"id\":\"1017\"}]}");
        PhoneContacts.install();
        AppHost host = AppHost.launch();
        Ui.openEdit(host, "Ola de Amor");
        // The edit screen is opened to trigger the refresh, and the wait lasts until the other
        // phone's caller shows up in the data provider.
        host.waitFor("the other phone's caller here", 20000, () -> callers().contains("987900171"));
        assertEquals(2, DataProvider.getInstance().getTones().size());
    }

    @Test
    public void screensAndEventsReachAnalytics() {
        AppHost.returningUser("987900008", false);
        AppHost host = AppHost.launch();
        Ui.tap(host, "Nuevos");
        // Opening the tab must log both the screen view and an item_id event for the same path.
        host.waitFor("the tab's screen in analytics", 20000, () -> analytics().contains("screen /home/nuevos in MainActivity")
                && analytics().contains("item_id=/home/nuevos"));
    }

    /** The push registrations of the number the server got. */
    private static List<JsonObject> registrations(String msisdn) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject sent : AppHost.server().stored("/api/device/register")) {
            // Entries whose deviceInfo has no msisdn are skipped; every stored entry is expected
            // to have a deviceInfo object.
            JsonElement number = sent.getAsJsonObject("deviceInfo").get("msisdn");
            if (number != null && number.getAsString().equals(msisdn)) {
                list.add(sent);
            }
        }
        return list;
    }

    private static String analytics() {
        StringBuilder logs = new StringBuilder();
        // Messages are joined one per line, so contains() can match any single log entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logs.append(item.msg).append('\n');
        }
        return logs.toString();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<String> callers() {
        List<String> list = new ArrayList<>();
        for (Caller caller : DataProvider.getInstance().getCallers()) {
            list.add(caller.getMsisdn());
        }
        return list;
    }

    /** The caller's row on the edit screen. */
    private static View row(Activity a, String name) {
        // The list is null before the edit screen is laid out; the method then returns null and
        // the caller's wait keeps polling. Only rows currently attached to the list are searched.
        RecyclerView list = a.findViewById(R.id.rbt_toneEditFragment_rv);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.rbt_callerListItem_name)).getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
