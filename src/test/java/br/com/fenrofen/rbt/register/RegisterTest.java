/*
 * Runs sign-up and sign-in flows end to end against the server, starting each one from a fresh app
 * launch. Tests wait for registration fragments by class and resumed state, type numbers, read the
 * code the server sent through AppHost.smsCode, and check login state in UserController and the
 * stored preferences. The helpers chain: numberAndItsCode types the number, codeScreen waits for
 * the code fragment, and touch ends its countdown so the send button shows. Tests that change the
 * server's network line restore it in finally. NoCountryBuild makes rbt_country read empty, so the
 * splash asks for a country first.
 */
package br.com.fenrofen.rbt.register;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.AppTest;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.Ui;
import br.com.fenrofen.rbt.application.RbtApplication;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.dataprovider.model.Subscription;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialogFreemium;
import br.com.fenrofen.rbt.main.home.FreemiumTabFragment;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.CountrySelectFragment;
import br.com.fenrofen.rbt.register.views.Register3GFragment;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.register.views.RegisterDialogActivatedFreemiumPlan;
import br.com.fenrofen.rbt.register.views.RegisterDialogActivatedPlan;
import br.com.fenrofen.rbt.register.views.RegisterDoubleConfirmDialog;
import br.com.fenrofen.rbt.register.views.RegisterUpgradeFreemiumFragment;
import br.com.fenrofen.rbt.register.views.RegisterValidateCodeFragment;
import br.com.fenrofen.rbt.register.views.RegisterWifiFragment;
import br.com.fenrofen.rbt.register.views.RegisterWifiFragmentOldUser;
import br.com.fenrofen.rbt.register.views.RegisterWifiFreemiumFragment;
import br.com.fenrofen.rbt.register.views.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration and sign-in, from the app's start, against the server stand-in (msisdns 987200000-987200999). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

    /**
     * Every wait in this class is capped at 45 seconds.
     */
    private static final long WAIT = 45000;

    /** The app as built for a market with no fixed country: its rbt_country is empty. */
    public static class NoCountryBuild extends RbtApplication {
        /**
         * The wrapper is built on first use and cached, so each later call returns the same
         * Resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // The wrapper shares the base assets, metrics and configuration; only rbt_country
                // is replaced, and every other string id still reads from the base.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.rbt_country ? "" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void wifiSignUpWithWrongCodeAndResend() {
        String msisdn = "987200001";
        AppHost host = AppHost.launch();
        Ui.skipTutorial(host);
        wifiScreen(host, RegisterWifiFragment.class);
        assertTrue(Ui.shown(host, R.id.rbt_registerFragmentWifi_banner1));
        EditText number = (EditText) Ui.view(host, R.id.rbt_registerFragmentWifi_etPhoneNumber);
        // Five digits are too few, so Next stays disabled.
        number.setText("98720");
        assertFalse(Ui.view(host, R.id.rbt_registerFragmentWifi_btNext).isEnabled());
        number.setText(msisdn);
        // The Peru mask puts a hyphen after the fifth digit, so 987200001 shows as 98720-0001.
        assertEquals("98720-0001", number.getText().toString());
        Ui.tap(host, R.id.rbt_registerFragmentWifi_btNext);

        EditText code = codeScreen(host);
        assertEquals("98720-0001", Ui.text(host, R.id.rbt_registerValidateCode_tvNumber));
        String sent = AppHost.smsCode(msisdn);
        // Only the first digit is changed, to 2 if it was 1 and to 1 otherwise, so the typed code
        // always differs from the one sent.
        code.setText((sent.charAt(0) == '1' ? "2" : "1") + sent.substring(1));
        Ui.tap(host, R.id.rbt_smsBtnResend);
        Ui.waitToast(host, Ui.string(R.string.rbt_toast_register_subscribe_wifi_wrong_code));
        // After the wrong-code reply, the field must be enabled again for another try.
        host.waitFor("the code field back", WAIT, () -> code.isEnabled());

        Ui.tap(host, R.id.rbt_registerValidateCode_resend);
        Ui.waitToast(host, Ui.string(R.string.rbt_toast_register_resend_code_success));
        // The field is touched again after the resend so the send button is shown once more.
        touch(host, code);
        code.setText(AppHost.smsCode(msisdn));
        Ui.tap(host, R.id.rbt_smsBtnResend);
        Ui.dialog(host, RegisterDialogActivatedPlan.class);
        // The activity is recreated as on rotation; step lets the restored dialog attach before it
        // is looked up again.
        host.top().recreate(); // the device turned: the dialog comes back
        host.step();
        okOnActivatedPlan(host);
        assertLoggedIn(msisdn);
    }

    /** The keyboard types a number with spaces, which the field's digits-only keys leave out. */
    @Test
    public void spacedNumberTypedOnTheKeyboardIsMasked() {
        AppHost host = AppHost.launch();
        Ui.skipTutorial(host);
        wifiScreen(host, RegisterWifiFragment.class);
        EditText number = (EditText) Ui.view(host, R.id.rbt_registerFragmentWifi_etPhoneNumber);
        InputConnection keyboard = number.onCreateInputConnection(new EditorInfo());
        for (char key : "942 345 678".toCharArray()) {
            // Each character goes through the input connection the way a keyboard commits it; the
            // spaces are dropped and the nine digits become 94234-5678.
            keyboard.commitText(String.valueOf(key), 1);
        }
        assertEquals("94234-5678", number.getText().toString());
    }

    @Test
    public void existingUserSignsInWithTheCodeTheAppReadsFromSms() {
        String msisdn = "987200002";
        AppHost.subscriber(msisdn, false);
        AppHost host = AppHost.launch();
        Ui.skipTutorial(host);
        wifiScreen(host, RegisterWifiFragment.class);
        Ui.tap(host, R.id.rbt_registerFragmentWifi_lkLink);
        screen(host, RegisterWifiFragmentOldUser.class);
        ((EditText) Ui.view(host, R.id.rbt_registerFragmentWifiOldUser_etPhoneNumber)).setText(msisdn);
        Ui.tap(host, R.id.rbt_registerFragmentWifiOldUser_btNext);

        screen(host, RegisterValidateCodeFragment.class);
        assertEquals(AppHost.app().getString(R.string.rbt_register_validate_code_number_signin_active_msg_1),
                Ui.text(host, R.id.rbt_registerSMSFragment_tvTitle));
        EditText code = (EditText) Ui.view(host, R.id.rbt_registerValidateCode_etSMSCode);
        // The first SMS holds no code for this line and must not fill the field; the second is the
        // server's last SMS to the number with an extra line added.
        sms("Bienvenido a RBT\nabc123");
        sms(AppHost.server().lastSms(msisdn) + "\nabc123");
        host.waitFor("the code filled from the SMS", WAIT, () -> AppHost.smsCode(msisdn).equals(code.getText().toString())
                && Ui.shown(host, R.id.rbt_smsBtnResend));
        Ui.tap(host, R.id.rbt_smsBtnResend);
        host.waitFor("home", WAIT, () -> host.find(RegisterActivity.class) == null && host.find(MainActivity.class) != null);
        assertLoggedIn(msisdn);
    }

    @Test
    public void networkLineSubscribesAfterDoubleConfirm() {
        String msisdn = "987200004";
        // Naming this number as the network line makes the app take the network sign-up screen
        // instead of the Wi-Fi one.
        AppHost.server().setLine(msisdn);
        try {
            AppHost host = AppHost.launch();
            Ui.skipTutorial(host);
            screen(host, Register3GFragment.class);
            host.waitFor("the plan", WAIT, () -> Ui.shown(host, R.id.rbt_registerFragment3g_rlRoot));
            Ui.tap(host, R.id.rbt_registerFragment3g_btNext);
            Ui.tap(host, Ui.dialog(host, RegisterDoubleConfirmDialog.class).getView().findViewById(R.id.rbt_defaultDialog_btOk));
            okOnActivatedPlan(host);
            assertLoggedIn(msisdn);
        } finally {
            AppHost.server().setLine(null);
        }
    }

    /** A visitor who has used the app before leaves the sign-up, then wants a free tone of the free tab. */
    @Test
    public void freemiumToneSignUpThenUpgrade() {
        String msisdn = "987200005";
        // With the tutorial marked as seen, the launch goes straight to the sign-up without a
        // tutorial step.
        RbtPreferences.savePreference(AppHost.app(), RbtPreferences.KEY_SEEN_TUTORIAL, true);
        AppHost host = AppHost.launch();
        wifiScreen(host, RegisterWifiFragment.class);
        Ui.tap(host, R.id.rbt_registerFragmentWifi_lkSkip);
        host.waitFor("the free tab", WAIT, () -> host.top(MainActivity.class) != null && Ui.shown(host, R.id.rbt_homeFragment_tabs));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) Ui.view(host, R.id.rbt_homeFragment_tabs)).getChildAt(0);
        // The free tab is the last tab in the strip.
        Ui.tap(host, tabs.getChildAt(tabs.getChildCount() - 1));
        host.waitFor("a free tone", WAIT, () -> Ui.fragment(host, FreemiumTabFragment.class) != null
                && Ui.withText(Ui.fragment(host, FreemiumTabFragment.class).getView(), "Viento del Sur") != null);
        View row = Ui.withText(Ui.fragment(host, FreemiumTabFragment.class).getView(), "Viento del Sur");
        // The climb goes from the tone's title view up through its parents until it reaches the
        // row that holds the activate button.
        while (row.findViewById(R.id.rbt_toneListItem_btActivate) == null) {
            row = (View) row.getParent();
        }
        Ui.tap(host, row.findViewById(R.id.rbt_toneListItem_btActivate));
        Ui.tap(host, Ui.dialog(host, MainGoToRegisterDialogFreemium.class).getView().findViewById(R.id.rbt_defaultDialog_btOk));
        wifiScreen(host, RegisterWifiFreemiumFragment.class);
        EditText code = numberAndItsCode(host, msisdn);
        host.waitFor("the subscription", WAIT, () -> UserController.getInstance().isLoggedIn());
        // Main-looper time is advanced five seconds so the activated-plan dialog, which shows
        // after the subscription, has been posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Ui.dialog(host, RegisterDialogActivatedFreemiumPlan.class);
        assertTrue(UserController.getInstance().isFreemiumSubscription());
        host.top().recreate();
        host.step();
        // The dialog is looked up again after the recreation, so the tap below goes to the
        // instance now on screen.
        RegisterDialogActivatedFreemiumPlan plan = Ui.dialog(host, RegisterDialogActivatedFreemiumPlan.class);

        Ui.network(false); // the upgrade screen's plans can't load: its button shows all the same
        Ui.tap(host, plan.getView().findViewById(R.id.rbt_registerActivatedPlanDialog_msg4));
        screen(host, RegisterUpgradeFreemiumFragment.class);
        host.waitFor("the upgrade", WAIT, () -> Ui.shown(host, R.id.rbt_freemium_upgrade_rlRoot));
        // The network comes back before the upgrade is sent, so only the plan loading was offline.
        Ui.network(true);
        Ui.tap(host, R.id.rbt_freemium_upgrade_btNext);
        okOnActivatedPlan(host);
        assertFalse(UserController.getInstance().isFreemiumSubscription());
        // After the upgrade the server reports the default plan for this number.
        assertTrue(AppHost.post("/api/user/subscription/info", "{\"msisdn\":\"" + msisdn + "\"}").contains("plan_default"));
    }

    /** Also F1: the network answers without naming the line, and the splash must still give way to home. */
    @Test
    public void skipLeavesVisitorOnHome() {
        AppHost.server().setLine("");
        try {
            AppHost host = AppHost.launch();
            Ui.skipTutorial(host);
            wifiScreen(host, RegisterWifiFragment.class);
            Ui.tap(host, R.id.rbt_registerFragmentWifi_lkSkip);
            host.waitFor("home", WAIT, () -> host.find(RegisterActivity.class) == null && host.find(MainActivity.class) != null);
            assertNull(host.find(SplashActivity.class));
            assertFalse(UserController.getInstance().isLoggedIn());
            // An SMS arriving after the sign-up has been left must not be kept as a validation
            // code.
            sms("Tu codigo de validacion RBT: 1234"); // the sign-up left, its code is not kept
            // The short run lets the broadcast be handled before the code is checked.
            host.run(300);
            assertNull(UserController.getInstance().getValidationCode());
        } finally {
            AppHost.server().setLine(null);
        }
    }

    /** A full-plan subscriber signs in to activate a tone; the free plan's upgrade after it is refused. */
    @Test
    public void subscriberSignInGetsTheCodeScreenBackWhenTheUpgradeFails() {
        String msisdn = "987200006";
        AppHost.subscriber(msisdn, false);
        AppHost host = Ui.visitor();
        Ui.tap(host, Ui.row(host, "Cumbia del Puerto"));
        Ui.tap(host, Ui.row(host, "Cumbia del Puerto").findViewById(R.id.rbt_toneListItem_btActivate));
        Ui.tap(host, Ui.dialog(host, MainGoToRegisterDialog.class).getView().findViewById(R.id.rbt_defaultDialog_btOk));
        wifiScreen(host, RegisterWifiFragment.class);
        EditText code = numberAndItsCode(host, msisdn);
        Ui.waitToast(host, Ui.string(R.string.rbt_toast_register3g_subscribe_error));
        // Both the enabled field and the hidden progress bar are needed to show the code screen is
        // usable again.
        host.waitFor("the code screen back", WAIT, () -> code.isEnabled() && !Ui.shown(host, R.id.rbt_registerValidateCode_progressBar));
    }

    /** The sign-up without its skip (as a tone link's preview opens it), rebuilt after the app's process ended. */
    @Test
    public void hiddenSkipStaysHiddenOnTheSignUpRebuiltFromSavedState() {
        AppHost host = Ui.visitor();
        Bundle extras = new Bundle();
        // The extra hides the skip link, as a sign-up opened from a tone link's preview does.
        extras.putBoolean(RegisterActivity.EXTRA_KEY_HIDE_FREEMIUM_OPTION, true);
        RegisterActivity.startRegisterActivity(host.top(), extras);
        wifiScreen(host, RegisterWifiFragment.class);
        assertFalse(Ui.shown(host, R.id.rbt_registerFragmentWifi_lkSkip));
        RegisterActivity rebuilt = AppHost.rebuilt((RegisterActivity) host.top());
        // After rebuilding from saved state the skip link must be INVISIBLE specifically, not only
        // absent from view.
        assertEquals(View.INVISIBLE, rebuilt.findViewById(R.id.rbt_registerFragmentWifi_lkSkip).getVisibility());
    }

    @Test
    @Config(application = NoCountryBuild.class)
    public void countryPickedOnFirstStartIsStoredAndSplashStartsOver() {
        AppHost host = AppHost.launch();
        host.waitFor("the country picker", WAIT, () -> Ui.fragment(host, CountrySelectFragment.class) != null);
        assertTrue(host.top() instanceof SplashActivity);
        // Picking Guatemala stores gt, after which the splash starts over and leads to the
        // sign-up.
        Ui.tap(host, Ui.fragment(host, CountrySelectFragment.class).getView().findViewById(R.id.select_country_dialog_guatemala));
        Ui.skipTutorial(host);
        wifiScreen(host, RegisterWifiFragment.class);
        assertTrue(host.find(MainActivity.class) != null);
        assertEquals("gt", RbtPreferences.getPreference(AppHost.app(), RbtPreferences.KEY_COUNTRY_CODE));
        EditText number = (EditText) Ui.view(host, R.id.rbt_registerFragmentWifi_etPhoneNumber);
        number.setText("12345678");
        // Guatemala's mask splits eight digits four and four, and eight digits enable Next.
        assertEquals("1234-5678", number.getText().toString());
        assertTrue(Ui.view(host, R.id.rbt_registerFragmentWifi_btNext).isEnabled());
    }

    /** F6: the server knows no such number, and the caller must hear of it once. */
    @Test
    public void subscriptionInfoOfUnknownNumberAnswersOnce() {
        // The server is reached first so it is up before the request below.
        AppHost.server();
        final List<String> calls = new ArrayList<>();
        UserController.getInstance().getUserSubscriptionInfo(AppHost.app(), new HttpListener<Subscription>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, Subscription subscription) {
                calls.add("success " + httpResponse.getResponseCode());
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, Subscription subscription) {
                calls.add("error");
            }
        }, "987200990");
        // A new host is used only to poll the main looper for the callback.
        AppHost host = new AppHost();
        host.waitFor("the answer", WAIT, () -> !calls.isEmpty());
        // The extra run leaves time for a second callback, so the check below proves the answer
        // came only once.
        host.run(300);
        // The unknown number's 404 reaches onSuccess exactly once, never onGenericError.
        assertEquals("[success 404]", calls.toString());
    }

    /** An SMS the device's retriever hands to the app. */
    private static void sms(String text) {
        // The send permission is granted so a receiver guarded by that permission accepts the
        // broadcast.
        shadowOf(AppHost.app()).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND");
        // The broadcast is limited to the app's package and carries a success status with the SMS
        // text, as the retriever sends it.
        AppHost.app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(AppHost.app().getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text));
    }

    private static void wifiScreen(AppHost host, Class<? extends Fragment> type) {
        screen(host, type);
        // The fragment being resumed is not enough; the number input area must also be shown.
        host.waitFor("the number field", WAIT, () -> Ui.shown(host, R.id.rbt_registerFragmentWifi_llInput));
    }

    /** Types the number on the sign-up screen shown, then the code the server sent it, and sends that. */
    private static EditText numberAndItsCode(AppHost host, String msisdn) {
        ((EditText) Ui.view(host, R.id.rbt_registerFragmentWifi_etPhoneNumber)).setText(msisdn);
        // Next sends the number; the code screen that follows has its countdown ended before the
        // code is typed and sent.
        Ui.tap(host, R.id.rbt_registerFragmentWifi_btNext);
        EditText code = codeScreen(host);
        code.setText(AppHost.smsCode(msisdn));
        Ui.tap(host, R.id.rbt_smsBtnResend);
        return code;
    }

    /** The code screen, with its countdown ended by a touch on the field, as a user who types the code does. */
    private static EditText codeScreen(AppHost host) {
        screen(host, RegisterValidateCodeFragment.class);
        EditText code = (EditText) Ui.view(host, R.id.rbt_registerValidateCode_etSMSCode);
        touch(host, code);
        return code;
    }

    private static void touch(AppHost host, View view) {
        // A down and an up at the same instant at point (1,1) make a tap on the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The send button only shows once the countdown is over, so this wait confirms the touch
        // ended it.
        host.waitFor("the countdown to end", WAIT, () -> Ui.shown(host, R.id.rbt_smsBtnResend));
    }

    private static void okOnActivatedPlan(AppHost host) {
        Ui.tap(host, Ui.dialog(host, RegisterDialogActivatedPlan.class).getView().findViewById(R.id.rbt_registerActivatedPlanDialog_btOk));
        // Home counts as reached once no registration activity remains and the main activity
        // exists.
        host.waitFor("home", WAIT, () -> host.find(RegisterActivity.class) == null && host.find(MainActivity.class) != null);
    }

    private static void assertLoggedIn(String msisdn) {
        assertTrue(UserController.getInstance().isLoggedIn());
        assertEquals(msisdn, RbtPreferences.getPreference(AppHost.app(), RbtPreferences.KEY_USER_MSISDN));
        // Only the token's presence is checked, since its value comes from the server.
        assertTrue(RbtPreferences.getPreference(AppHost.app(), RbtPreferences.KEY_USER_TOKEN) != null);
    }

    private static <T extends Fragment> void screen(AppHost host, Class<T> type) {
        // The fragment has to exist and be resumed inside a RegisterActivity on top before its
        // views are used.
        host.waitFor(type.getSimpleName(), WAIT, () -> host.top(RegisterActivity.class) != null
                && Ui.fragment(host, type) != null && Ui.fragment(host, type).isResumed());
    }
}
