/*
 * Robolectric shadow of AccountManager whose addAccount runs the app's own account authenticator
 * in-process, the way the device's account service would. It resolves the service that the
 * activity's package declares for the authenticator action, then builds and creates that service
 * with Robolectric. It binds to the service and calls addAccount on it through the
 * IAccountAuthenticator binder interface. When the authenticator answers with an intent, that
 * intent is started from the calling activity; an error answer fails the test. The shadow's
 * inherited addAccount then runs as well, and its future is what the caller receives. Tests opt in
 * with @Config(shadows = DeviceAccounts.class).
 */
package br.com.fenrofen.rbt.push;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric's AccountManager leaves out: asked from an activity to add an
 * account, Android's account service binds the authenticator service the app's manifest declares, asks
 * it to add the account, and AccountManager starts the screen it answers with from that activity.
 */
@Implements(AccountManager.class)
public class DeviceAccounts extends ShadowAccountManager {

    @Implementation
    @Override
    @SuppressWarnings("unchecked")
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle options, final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Restricting the intent to the activity's package means only this app's declared
        // authenticator can match.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(activity.getPackageName());
        // The manifest must declare an authenticator service in that package; otherwise
        // resolveService gives null and this line throws before any account is added.
        String name = activity.getPackageManager().resolveService(bind, 0).serviceInfo.name;
        // The permission is granted so the authenticator's check on its caller's ACCOUNT_MANAGER
        // permission passes in the test process.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        try {
            // The resolved class name is assumed to be a Service subclass; create() runs the
            // service's onCreate before it is bound below.
            Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), bind).create().get();
            // The binder that onBind returns is turned into the authenticator interface, and this
            // anonymous response receives its answer.
            IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    // Only a result carrying KEY_INTENT opens a screen; a result that names the
                    // account directly starts nothing here.
                    if (result.containsKey(AccountManager.KEY_INTENT)) {
                        activity.startActivity((Intent) result.getParcelable(AccountManager.KEY_INTENT));
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    // An authenticator error fails the test with the authenticator's own message.
                    throw new AssertionError(message);
                }
            }, accountType, authTokenType, requiredFeatures, options);
        } catch (ClassNotFoundException | RemoteException e) {
            // A missing class or a binder failure means the declared authenticator cannot run, so
            // the test stops here.
            throw new IllegalStateException(e);
        }
        // The inherited shadow behaviour still runs, so the future and callback the caller gets
        // are the shadow's own.
        return super.addAccount(accountType, authTokenType, requiredFeatures, options, activity, callback, handler);
    }
}
