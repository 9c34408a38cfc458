/*
 * Reports the platform version and builds a device identifier string from telephony and
 * secure-settings values.
 */
package br.com.fenrofen.rbt.ui;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class System {

    public static String getAndroidVersion() {
        // Yields text like "Android 9 (SDK=28)" from the release name and the API level.
        return  "Android " + Build.VERSION.RELEASE + " (SDK="+ Build.VERSION.SDK_INT + ")";
    }

    public static String getUniqueDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Each value is concatenated onto "", so a null result turns into the text "null" and can
        // still be hashed.
        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The settings id hash fills the high 64 bits, and the low 64 bits hold the device id hash
        // shifted up 32 bits, OR'd with the serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

}
