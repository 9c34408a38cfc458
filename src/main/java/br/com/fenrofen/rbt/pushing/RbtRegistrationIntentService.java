/*
 * Sends the push token to the backend along with device details and, when a user is logged in,
 * user details. The send is skipped when no country is configured, when the same token was already
 * accepted, or when phone-state permission is missing. Two preferences, the stored token and the
 * sent flag, record the last attempt and drive that skip check on the next call. On API 26 and
 * later, onCreate puts the service in the foreground with a notification on RbtGcmListener's
 * default channel.
 */
package br.com.fenrofen.rbt.pushing;

import android.app.Notification;
import android.os.Build;

import br.com.fenrofen.rbt.BuildConfig;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.configurations.ConfigController;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.permissions.PermissionsManager;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.requests.ServiceRequests;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.pushing.RegistrationIntentService;
import com.fenrofen.lib.utils.Application;

public class RbtRegistrationIntentService extends RegistrationIntentService {

    /**
     * Fixed id for the foreground notification posted in onCreate.
     */
    private static final int RBT_REGISTRATION_SERVICE_ID = 89547;

    @Override
    protected void sendRegistrationToServer(String token) {
        // An empty country clears the sent flag, so a later call after a country is chosen sends
        // even an unchanged token.
        if ("".equalsIgnoreCase(ConfigController.getInstance().getCountryString(getApplicationContext()))) {
            RbtPreferences.savePreference(getApplicationContext(), RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY, false);
            return;
        }

        String gcmId = RbtPreferences.getPreference(getApplicationContext(), RbtPreferences.KEY_PUSHING_GCM_ID);
        // Example: stored token "abc" with the flag true and incoming "abc" returns here; incoming
        // "abd" goes on to send.
        if (RbtPreferences.getPreferenceBoolean(getApplicationContext(), RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY, false) && gcmId != null && gcmId.compareTo(token) == 0) {
            return;
        }

        // Returns before saving anything, so the previous token and flag stay as they were.
        if (!PermissionsManager.hasReadPhoneStatePermission(getApplicationContext())) {
            return;
        }
        // The token is stored and the sent flag cleared before sending, so a send that fails or
        // never completes forces a retry for the same token.
        RbtPreferences.savePreference(getApplicationContext(), RbtPreferences.KEY_PUSHING_GCM_ID, token);
        RbtPreferences.savePreference(getApplicationContext(), RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY, false);

        // The request is keyed by the device id, and the remaining details are attached as device
        // info.
        PushRequest pushRequest = new PushRequest(br.com.fenrofen.rbt.ui.System.getUniqueDeviceId(getApplicationContext()));
        pushRequest.addDeviceInfo("gcmId", token);
        pushRequest.addDeviceInfo("deviceModel", Build.MODEL);
        pushRequest.addDeviceInfo("osVersion", br.com.fenrofen.rbt.ui.System.getAndroidVersion());
        // String concatenation turns a null country into the text "null" rather than failing.
        pushRequest.addDeviceInfo("ct", "" + ConfigController.getInstance().getCountryString(getApplicationContext()));
        pushRequest.addDeviceInfo("appVersion", Application.getVersionCode(getApplicationContext()));

        // msisdn and the request's ct are set only for a logged-in user; isLoggedIn is sent in
        // both cases.
        if (UserController.getInstance().isLoggedIn()) {
            pushRequest.addDeviceInfo("msisdn", "" + UserController.getInstance().getMsisdn());
            pushRequest.setCt(ConfigController.getInstance().getCountryString(getApplicationContext()));
        }
        pushRequest.addDeviceInfo("isLoggedIn", "" + UserController.getInstance().isLoggedIn());

        ServiceRequests.postPushRegister(getApplicationContext(), new HttpListener<PushResponse>() {
            @Override
            public boolean onSuccess(HttpResponse response, PushResponse status) {
                // Other codes reach here too; only a 200 counts as sent.
                RbtPreferences.savePreference(getApplicationContext(), RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY, response.getResponseCode() == 200);
                return true;
            }

            @Override
            public void onGenericError(HttpResponse response, PushResponse status) {
                // In the HOMOLOG flavor an error still marks the token as sent, so it is not
                // retried. In other flavors the flag stays false and the next call sends again.
                if ("HOMOLOG".equalsIgnoreCase(BuildConfig.FLAVOR_enviroment)) {
                    RbtPreferences.savePreference(getApplicationContext(), RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY, true);
                } else {
                    RbtPreferences.savePreference(getApplicationContext(), RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY, false);
                }
            }
        }, pushRequest);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(getApplicationContext(), RbtGcmListener.DEFAULT_NOTIFICATION_CHANNEL)
                    .setContentTitle("Registration Intent Service")
                    .setContentText("Checking registration")
                    .setSmallIcon(R.drawable.rbt_ic_push_small)
                    .build();
            // Keeps the service in the foreground, showing this notification under the fixed id.
            startForeground(RBT_REGISTRATION_SERVICE_ID, notification);
        }
    }
}
