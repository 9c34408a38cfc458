/*
 * Hosts the registration flow and picks its first screen from the launch extras. Priority runs
 * upgrade-freemium, then 3G, then freemium, and Wi-Fi otherwise. The 3G flag is set when the
 * launch intent is built, according to whether UserController already holds both a phone number
 * and a validation code. An SMS receiver stores incoming validation codes unless told to stop. All
 * navigation runs under FLOW_ID_REGISTER, and back presses go to the current fragment first. After
 * validation succeeds, a pending tone can be handed back through a local broadcast.
 */
package br.com.fenrofen.rbt.register.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.register.controllers.SmsCodeReceiver;
import br.com.fenrofen.rbt.register.controllers.UserController;

import com.fenrofen.lib.navigation.NavigationManager;
import com.fenrofen.lib.ui.utils.Util;

import java.lang.reflect.InvocationTargetException;

public class RegisterActivity extends FragmentActivity implements RegisterValidateCodeFragment.OnRegisterValidateCodeListener {

    /**
     * Keys read as booleans from the extras in onCreate; a missing key reads as false.
     */
    public static String EXTRA_KEY_IS_FREEMIUM = "EXTRA_KEY_IS_FREEMIUM";
    public static String EXTRA_KEY_HIDE_FREEMIUM_OPTION = "EXTRA_KEY_HIDE_FREEMIUM_OPTION";
    public static String EXTRA_KEY_UPGRADE_FREEMIUM = "EXTRA_KEY_UPGRADE_FREEMIUM";

    public static String EXTRA_KEY_IS3G = "EXTRA_KEY_IS3G";
    /**
     * Local broadcast that carries the pending tone in the EXTRA_TONE extra once validation
     * succeeds.
     */
    public static final String LOCAL_BROADCAST_REGISTER_VALIDATE_COMPLETED = "br.com.fenrofen.rbt.register.views.RegisterActivity.LOCAL_BROADCAST_REGISTER_VALIDATE_COMPLETED";
    private static final int RBT_SMS_PERMISSION_RESPONSE = 1;

    private SmsCodeReceiver receiver;

    private RelativeLayout toolbar;
    private ImageView ivLogo;

    /**
     * When true, incoming SMS codes are ignored instead of overwriting the stored validation code.
     */
    private boolean stopReceiving = false;
    /**
     * Read from the extras only on a fresh start and not written to saved state, so it stays null
     * after the activity is recreated.
     */
    private Tone toneToActivate = null;

    public void setStopReceiving(boolean stopReceiving) {
        this.stopReceiving = stopReceiving;
    }

    private void registerReceiver() {
        // Registered with the application context and unregistered in onDestroy; each received
        // code goes to UserController unless stopReceiving is set.
        receiver = SmsCodeReceiver.createAndRegisterItSelf(getApplicationContext(), new SmsCodeReceiver.SmsReceiverListener() {
            @Override
            public void onSmsReceived(String rbtValidationCode) {
                if (!stopReceiving) {
                    UserController.getInstance().setValidationCode(getApplicationContext(), rbtValidationCode);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        RbtAnalytics.setShowHomeOnResume(true);
    }

    private static Intent createIntent(Context context, Bundle bundle) {
        String msisdn = UserController.getInstance().getMsisdn();
        String validateCode = UserController.getInstance().getValidationCode();

        Intent intent = new Intent(context, RegisterActivity.class);
        // With SINGLE_TOP, a launch while this activity is already on top doesn't stack a second
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null bundle is replaced, so intents built here always carry extras for onCreate to
        // read.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // True only when both values are known; for example, a stored number with no code gives
        // false.
        if (msisdn != null && validateCode != null) {
            bundle.putBoolean(EXTRA_KEY_IS3G, true);
        } else {
            bundle.putBoolean(EXTRA_KEY_IS3G, false);
        }
        intent.putExtras(bundle);
        return intent;
    }

    public static void startRegisterActivity(Context context) {
        startRegisterActivity(context, null);
    }

    public static void startRegisterActivity(Context context, Bundle bundle) {
        context.startActivity(createIntent(context, bundle));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rbt_register_activity);

        Util.setStatusBarColor(this, R.color.rbt_primary_color);


        // Only on a fresh start; after recreation the fragment manager restores the current
        // screen, and adding one again would stack a duplicate.
        if (savedInstanceState == null) {
            // Conditions are checked in order, so extras with both IS3G and IS_FREEMIUM true open
            // the 3G screen, and UPGRADE_FREEMIUM beats both.
            if (getIntent().getExtras().getBoolean(EXTRA_KEY_UPGRADE_FREEMIUM)) {
                Bundle bundle = new Bundle();
                // The last argument, FLOW_ID_REGISTER, must match the value passed to doBack and
                // clear in this activity.
                RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(),
                        RegisterFragments.REGISTER_UPGRADE_FREEMIUM.getInstance(), bundle, R.id.rbt_activity_register_content,
                        NavigationManager.FRAG_TRANS_ADD_BACK_STACK | NavigationManager.FRAG_TRANS_ADD_INSTEAD_OF_REPLACE, RbtNavigationManager.FLOW_ID_REGISTER);
            } else if (getIntent().getExtras().getBoolean(EXTRA_KEY_IS3G)) {
                Bundle bundle = new Bundle();
                RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(),
                        RegisterFragments.REGISTER_3G.getInstance(), bundle, R.id.rbt_activity_register_content, 0, RbtNavigationManager.FLOW_ID_REGISTER);
            } else if (getIntent().getExtras().getBoolean(EXTRA_KEY_IS_FREEMIUM)) {
                Bundle bundle = new Bundle();
                RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(),
                        RegisterFragments.REGISTER_WIFI_FREEMIUM.getInstance(), bundle, R.id.rbt_activity_register_content, 0, RbtNavigationManager.FLOW_ID_REGISTER);
            } else {
                // Only the Wi-Fi screen receives the launch extras; the other branches pass an
                // empty bundle.
                RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(),
                        RegisterFragments.REGISTER_WIFI.getInstance(), getIntent().getExtras(), R.id.rbt_activity_register_content, 0, RbtNavigationManager.FLOW_ID_REGISTER);
            }
            if (getIntent().getExtras() != null) {
                toneToActivate = (Tone) getIntent().getExtras().getSerializable(MainGoToRegisterDialog.KEY_TONE_PARAM);
            }
        }

        toolbar = findViewById(R.id.rbt_homeActivity_toolbar);
        ivLogo = findViewById(R.id.rbt_homeActivity_ivLogo);

        // Runs on every onCreate, including recreation; onDestroy unregisters it, so each instance
        // owns one receiver.
        registerReceiver();
    }


    /**
     * Uses toolbar and ivLogo, which are looked up in onCreate, so it works only after that.
     */
    public void setToolbarSecondaryBackGround() {
        ivLogo.setImageResource(R.drawable.rbt_logo_cor);
        toolbar.setBackgroundColor(getResources().getColor(R.color.rbt_register_secondary_bk_color));
    }

    public void setToolbarDefaultBackGround() {
        ivLogo.setImageResource(R.drawable.rbt_logo);
        toolbar.setBackgroundColor(getResources().getColor(R.color.rbt_primary_color));
    }

    @Override
    public void onSuccess() {
        // Broadcasts only when a tone is pending and either the user is logged in, or both the
        // tone and the subscription are freemium. For example, a freemium tone with a logged-in
        // paid user still qualifies through isLoggedIn.
        if (toneToActivate != null && ((ToneController.isFreemiumTone(toneToActivate) && UserController.getInstance().isFreemiumSubscription()) || UserController.getInstance().isLoggedIn())) {
            Intent localIntent = new Intent();
            localIntent.setAction(LOCAL_BROADCAST_REGISTER_VALIDATE_COMPLETED);
            localIntent.putExtra("EXTRA_TONE", toneToActivate);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
        }
    }

    @Override
    public void onFailure() {
    }

    /**
     * Maps each register screen to its fragment class; each getInstance call builds a fresh
     * fragment.
     */
    public enum RegisterFragments {
        REGISTER_WIFI(RegisterWifiFragment.class),
        REGISTER_WIFI_OLD_USER(RegisterWifiFragmentOldUser.class),
        REGISTER_3G(Register3GFragment.class),
        VALIDATE_CODE(RegisterValidateCodeFragment.class),
        REGISTER_WIFI_FREEMIUM(RegisterWifiFreemiumFragment.class),
        REGISTER_UPGRADE_FREEMIUM(RegisterUpgradeFreemiumFragment.class);

        private Class fragClass;

        RegisterFragments(Class fragClass) {
            this.fragClass = fragClass;
        }

        /**
         * Needs an accessible no-argument constructor; if reflection fails, it prints the stack
         * trace and returns null.
         */
        public Fragment getInstance() {
            try {
                return (Fragment) fragClass.getDeclaredConstructor().newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the navigation state kept under the same FLOW_ID_REGISTER used by goToFragment
        // and doBack.
        RbtNavigationManager.getInstance().clear(RbtNavigationManager.FLOW_ID_REGISTER);
        // receiver is assigned in every onCreate, so it is set by the time this runs.
        receiver.unregister();
    }

    @Override
    public void onBackPressed() {
        // The current fragment gets the press first, and true means it handled it. The cast needs
        // every fragment in this container to extend RegisterBaseFragment.
        RegisterBaseFragment fragment =
                (RegisterBaseFragment) getSupportFragmentManager().findFragmentById(R.id.rbt_activity_register_content);
        if (fragment != null) {
            if (fragment.onBackPressed()) {
                return;
            }
        }
        // When doBack returns false, the activity finishes instead.
        if (!RbtNavigationManager.getInstance().doBack(getApplicationContext(), getSupportFragmentManager(), RbtNavigationManager.FLOW_ID_REGISTER)) {
            finish();
        }
    }

    /**
     * Ignores doBack's result, so unlike onBackPressed it never finishes the activity.
     */
    public void doBack() {
        RbtNavigationManager.getInstance().doBack(getApplicationContext(), getSupportFragmentManager(), RbtNavigationManager.FLOW_ID_REGISTER);
    }

    /**
     * Adds the screen with an alpha transition and puts it on the back stack of the register flow.
     */
    public void goToFragmentAlpha(RegisterFragments fragment, Bundle bundle) {
        RbtNavigationManager.getInstance().goToFragment(getApplicationContext(), getSupportFragmentManager(), fragment.getInstance(), bundle, R.id.rbt_activity_register_content,
                NavigationManager.FRAG_TRANS_ALPHA | NavigationManager.FRAG_TRANS_ADD_BACK_STACK, RbtNavigationManager.FLOW_ID_REGISTER);
    }

}
