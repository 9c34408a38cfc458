/*
 * Starts a caller-given service only when Google Play Services report success on this device,
 * using the start call the platform version requires.
 */
package com.fenrofen.lib.pushing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PushingController {
    /**
     * Starts the given service if Google Play Services are available
     */
    public static void tryConnect(Context context, Class serviceClass) {
        if (checkPlayServices(context)) {
            Intent intent = new Intent(context, serviceClass);
            // From Android O the service is started as a foreground service, and the platform then
            // expects it to call startForeground soon after starting.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }

        }
    }

    /**
     * Checks whether the device has usable Google Play Services.
     */
    private static boolean checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS, resolvable or not, yields false, so no service is
        // started.
        if (resultCode != ConnectionResult.SUCCESS) {
            apiAvailability.isUserResolvableError(resultCode);
            return false;
        }
        return true;
    }
}
