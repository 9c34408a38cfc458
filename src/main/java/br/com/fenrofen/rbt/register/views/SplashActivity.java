/*
 * Shows the splash animations and decides when to leave for MainActivity. Once permissions are
 * granted, either at once in onCreate or later in onRequestPermissionsResult, startTask runs. For
 * a logged-in user it schedules a plain delayed launch; otherwise it probes the network, may log
 * in with the returned msisdn, and starts a TASK_TIME timer alongside. The timer sets timeEnded
 * and the probe paths set responseReceived, and the synchronized tryStartActivity launches only
 * when both are set, so the splash lasts at least TASK_TIME. A local receiver, active between
 * onResume and onPause, shows the country picker for an invalid msisdn and recreates the activity
 * after a country is chosen.
 */
package br.com.fenrofen.rbt.register.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.configurations.ConfigController;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.permissions.DialogPermissionsExplanation;
import br.com.fenrofen.rbt.permissions.PermissionsManager;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.pushing.RbtRegistrationIntentService;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.LoginResponse;
import br.com.fenrofen.rbt.register.models.TryNetworkResponse;
import br.com.fenrofen.rbt.requests.RBTRequest;
import br.com.fenrofen.rbt.requests.ServiceRequests;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.pushing.PushingController;
import com.fenrofen.lib.ui.utils.Util;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    /**
     * In milliseconds, both the shortest splash time before a launch and the delay before the
     * three-dots animation appears.
     */
    private static final long TASK_TIME = 3000L;

    private BroadcastReceiver splashActivityReciever;

    /**
     * Read once in onCreate from the stored country code. It decides whether an invalid-msisdn
     * broadcast opens the picker and whether a non-200 probe still counts as a response.
     */
    private boolean countryAlreadyDefined = false;

    /**
     * timeEnded and responseReceived are the two gates that tryStartActivity needs before it
     * launches.
     */
    private boolean timeEnded = false;
    private boolean responseReceived = false;
    /**
     * volatile because Timer threads read it while onDestroy writes it on the main thread.
     */
    private volatile boolean cancelCount;

    /**
     * Request code handed to tryAllPermissions and matched again when the permission result comes
     * back.
     */
    private static final int RBT_PERMISSION_RESPONSE = 18282;

    private PermissionsManager permissionsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rbt_splash_activity);
        Util.setStatusBarColor(this, R.color.rbt_secondary_color);

        Intent intent = getIntent();
        String action = intent.getAction();
        // A VIEW deep link carrying a non-empty toneid query parameter stores that id and marks
        // the session as coming from an external link; an empty or missing value stores nothing.
        if (action != null && action.equals(Intent.ACTION_VIEW)){
            Uri u = intent.getData();
            if (u != null) {
                // cadastra caso o usuario esteja acessando uma musica específica nos shared preferencer
                String toneId = u.getQueryParameter("toneid");
                if (toneId != null && !toneId.equals("")){
                    RbtPreferences.savePreference(this, RbtPreferences.KEY_TONE_ID_PARAM, toneId);
                    RbtPreferences.savePreference(this, RbtPreferences.KEY_COMES_FROM_EXTERNAL_LINK, true);
                }
            }
        }

        // Verifica se o país já foi definido
        if(RbtPreferences.getPreference(this, RbtPreferences.KEY_COUNTRY_CODE) != null) {
            countryAlreadyDefined = true;
        }

        permissionsManager = new PermissionsManager();
        cancelCount = false;
        // A false result means the permission prompt is pending, and startTask then runs from
        // onRequestPermissionsResult instead.
        if (permissionsManager.tryAllPermissions(this, RBT_PERMISSION_RESPONSE)) {
            startTask();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerSplashActivityBroadcastReciever();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsManager.PermissionResponse response = permissionsManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        // Mandatory permissions granted start the splash task; a denial that warrants an
        // explanation shows a dialog whose button closes the splash; any other case closes it at
        // once.
        if(response.isHasMandatoryPermissions()){
            startTask();
        } else if(response.isShowExplanationDialog()){
            DialogPermissionsExplanation.show(getSupportFragmentManager(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering on pause means invalid-msisdn and country-selected broadcasts are only
        // handled while the splash is in the foreground.
        unregisterSplashActivityBroadcastReciever();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Turns tryStartActivity and the logged-in timer into no-ops after destruction.
        cancelCount = true;
    }

    private synchronized void tryStartActivity(){
        // If the timer fires at 3000 ms while the probe is still pending, nothing happens, and a
        // response at 4500 ms then launches; a response at 1200 ms waits instead for the timer.
        if (timeEnded && responseReceived && !cancelCount) {
            // SINGLE_TOP plus CLEAR_TOP reuse an existing MainActivity at the top instead of
            // stacking another, and NEW_TASK allows the launch from the application context.
            Intent i = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(i);
        }
    }

    private void scheduleThreeDots(){

        final RelativeLayout threeDotsAnimationRl = findViewById(R.id.rbt_splash_threeDotsAnimationRl);
        final ImageView threeDotsIv = findViewById(R.id.rbt_splash_threeDotsAnimation);

        final AnimationDrawable anim = (AnimationDrawable)SplashActivity.this.getResources().getDrawable(R.drawable.rbt_three_dots_animation);
        threeDotsIv.setImageDrawable(anim);
        // The dots are hidden but already animating, so they appear mid-animation once the timer
        // reveals them.
        threeDotsAnimationRl.setVisibility(View.INVISIBLE);
        anim.start();

        TimerTask loggedInTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view change is posted to the UI
                // thread.
                SplashActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        threeDotsAnimationRl.setVisibility(View.VISIBLE);
                        anim.start();
                    }
                });

            }
        };
        Timer t1 = new Timer();
        t1.schedule(loggedInTask, TASK_TIME);
    }

    private void registerSplashActivityBroadcastReciever() {
        splashActivityReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // compareTo returning 0 is used as string equality for the action.
                if (intent.getAction().compareTo(RBTRequest.LOCAL_BROADCAST_INVALID_MSISDN) == 0) {
                    // The picker opens only when no country was stored at creation; otherwise the
                    // broadcast is ignored.
                    if(!countryAlreadyDefined) {
                        Bundle bundle = getIntent().getExtras();
                        CountrySelectFragment.showDialog(getSupportFragmentManager(),bundle);
                    }
                } else if(intent.getAction().compareTo(CountrySelectFragment.LOCAL_BROADCAST_COUNTRY_SELECTED_ACTION) == 0) {
                    // Recreating reruns onCreate, so countryAlreadyDefined is read again and the
                    // permission check and startTask run again.
                    recreate();
                }
            }
        };

        IntentFilter filter = new IntentFilter(RBTRequest.LOCAL_BROADCAST_INVALID_MSISDN);
        filter.addAction(CountrySelectFragment.LOCAL_BROADCAST_COUNTRY_SELECTED_ACTION);


        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(splashActivityReciever, filter);
    }

    private void unregisterSplashActivityBroadcastReciever() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(splashActivityReciever);
    }

    private void startTask() {
        // Timer for the three dots animation
        scheduleThreeDots();

        ImageView ivAnim = findViewById(R.id.rbt_splash_animationIv);
        AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.rbt_splash_animation);
        ivAnim.setBackgroundDrawable(anim);

        anim.start();

        // Logged-in users skip the network probe entirely. MainActivity opens after TASK_TIME,
        // unless the splash was destroyed before then.
        if(UserController.getInstance().isLoggedIn()){
            TimerTask loggedInTask = new TimerTask() {
                @Override
                public void run() {
                    if (cancelCount) {
                        return;
                    }
                    Intent i = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    finish();
                    startActivity(i);
                }
            };
            Timer t = new Timer();
            t.schedule(loggedInTask, TASK_TIME);
            return;
        }
        // Runs only for users who are not logged in, just before the network probe.
        UserController.getInstance().partialReset(getApplicationContext());
        ServiceRequests.getTryNetwork(getApplicationContext(), new HttpListener<TryNetworkResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, TryNetworkResponse tryNetworkResponse) {
                // A 200 response without an msisdn launches only when a country is stored; without
                // one it shows the picker and leaves responseReceived false, so the splash waits
                // until the country-selected broadcast recreates it.
                if(httpResponse.getResponseCode() == 200) {
                    // Com internet
                    if(tryNetworkResponse.getMsisdn() == null){
                        if(RbtPreferences.getPreference(SplashActivity.this, RbtPreferences.KEY_COUNTRY_CODE) != null) {
                            RbtNavigationManager.getInstance().goHome(getApplicationContext(), getSupportFragmentManager());
                            // MainActivity opens and starts the registration for the logged-out user.
                            responseReceived = true;
                            tryStartActivity();
                        } else {
                            Bundle bundle = getIntent().getExtras();
                            if(bundle == null) bundle = new Bundle();
                            CountrySelectFragment.showDialog(getSupportFragmentManager(),bundle);
                        }
                    } else {
                        // With an msisdn, the returned country code, when present, is applied
                        // before the phone handler is created, and push is connected. The msisdn
                        // and validation code are stored before login, and login success and error
                        // both count as the response.
                        if(tryNetworkResponse.getCountryCode() != null) {
                            ConfigController.getInstance().setCountryString(getApplicationContext(), tryNetworkResponse.getCountryCode());
                            RbtPhoneFactory.getCreateHandlerInstance(getApplicationContext());
                        }
                        PushingController.tryConnect(getApplicationContext(), RbtRegistrationIntentService.class);
                        UserController.getInstance().setMsisdn(getApplicationContext(), tryNetworkResponse.getMsisdn());
                        UserController.getInstance().setValidationCode(getApplicationContext(), tryNetworkResponse.getValidateCode());
                        UserController.getInstance().login(SplashActivity.this, new HttpListener<LoginResponse>() {
                            @Override
                            public boolean onSuccess(HttpResponse httpResponse, LoginResponse loginResponse) {
                                responseReceived = true;
                                tryStartActivity();
                                return true;
                            }

                            @Override
                            public void onGenericError(HttpResponse httpResponse, LoginResponse loginResponse) {
                                responseReceived = true;
                                tryStartActivity();
                            }
                        }, tryNetworkResponse.getValidateCode(), tryNetworkResponse.getMsisdn(), true);
                    }
                } else {
                    // A non-200 success counts as a response only when a country was already
                    // defined; otherwise responseReceived stays false and no launch happens from
                    // this path.
                    if(countryAlreadyDefined) {
                        responseReceived = true;
                        tryStartActivity();
                    }
                }
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, TryNetworkResponse tryNetworkResponse) {
                // A failed probe still opens MainActivity once the timer has also ended.
                responseReceived = true;
                tryStartActivity();
            }
        });

        // Started right after the probe request, so the probe and the TASK_TIME wait run in
        // parallel.
        TimerTask loggedInTask = new TimerTask() {
            @Override
            public void run() {
                timeEnded = true;
                tryStartActivity();
            }
        };
        Timer t = new Timer();
        t.schedule(loggedInTask, TASK_TIME);
    }
}
