/*
 * Requests the five mandatory permissions and interprets the answer. tryAllPermissions asks for
 * whichever are missing. The activity's permission callback is then forwarded to
 * onRequestPermissionsResult, which flags when an explanation dialog is needed and runs the
 * follow-up work for newly granted permissions. The result is returned as a PermissionResponse
 * that holds two flags.
 */
package br.com.fenrofen.rbt.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import br.com.fenrofen.rbt.account.RbtAccountManager;
import br.com.fenrofen.rbt.pushing.RbtRegistrationIntentService;
import br.com.fenrofen.rbt.register.controllers.UserController;

import com.fenrofen.lib.pushing.PushingController;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {

    /**
     * Below API 23 it returns true without checking. Otherwise it collects every one of the five
     * that is not granted, asks for them in a single request, and returns false if any were
     * missing. The return value reflects the state before the user answers.
     */
    public boolean tryAllPermissions(Activity activity, int requestCode)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        boolean hasMandatoryPermissions = true;

        List<String> permissions = new ArrayList<>();

        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            hasMandatoryPermissions = false;
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {

            hasMandatoryPermissions = false;
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        }

        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            hasMandatoryPermissions = false;
            permissions.add(Manifest.permission.READ_CONTACTS);
        }

        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            hasMandatoryPermissions = false;
            permissions.add(Manifest.permission.WRITE_CONTACTS);
        }

        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            hasMandatoryPermissions = false;
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // When all five are already granted, no request is made and true is returned.
        if(permissions.size() > 0) {

            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]),
                    requestCode);
        }

        return hasMandatoryPermissions;
    }

    public static boolean hasReadPhoneStatePermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Example: permissions [READ_PHONE_STATE, GET_ACCOUNTS] with results [GRANTED, DENIED] and no
     * rationale for GET_ACCOUNTS. The push connection starts, showExplanationDialog becomes true,
     * and hasMandatoryPermissions comes from the final re-check, so false here.
     */
    public PermissionResponse onRequestPermissionsResult(Activity activity, int requestCode, String permissions[],
                                           int[] grantResults)
    {
        PermissionResponse permissionResponse = new PermissionResponse();
        permissionResponse.setShowExplanationDialog(false);

        // An empty result array, as from an interrupted request, is reported as having the
        // permissions, and the explanation flag stays false.
        if(grantResults.length <= 0) {

            permissionResponse.setHasMandatoryPermissions(true);
            return permissionResponse;
        }

        for(int i = 0; i < permissions.length; i++)
        {
            // shouldShowRequestPermissionRationale exists only from API 23. It is false for a
            // granted permission too, so only a refused one counts.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                    isMandatoryPermissions(permissions[i]))
            {
                if (activity.shouldShowRequestPermissionRationale(permissions[i]) == false)
                {
                    // the user denied requesting the permission and marks not ask again
                    permissionResponse.setShowExplanationDialog(true);
                }
            }

            // compareTo returning 0 means the strings are equal. Push registration starts only
            // once phone state access is granted.
            if(permissions[i].compareTo(Manifest.permission.READ_PHONE_STATE) == 0 &&
                    grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                PushingController.tryConnect(activity, RbtRegistrationIntentService.class);
            }

            if(permissions[i].compareTo(Manifest.permission.GET_ACCOUNTS)  == 0 &&
                    grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                // The account is added only for a logged-in user, even when GET_ACCOUNTS was
                // granted.
                if(UserController.getInstance().isLoggedIn()) {

                    RbtAccountManager.addNewAccount(activity);
                }
            }
        }

        // The flag comes from querying all five again, not from grantResults, so permissions
        // granted before this request also count.
        permissionResponse.setHasMandatoryPermissions(hasMandatoryPermissions(activity.getApplicationContext()));

        return permissionResponse;
    }

    /**
     * Matches the same five permissions that tryAllPermissions requests.
     */
    public static boolean isMandatoryPermissions(String permission)
    {
        return Manifest.permission.READ_PHONE_STATE.compareTo(permission) == 0 ||
                Manifest.permission.GET_ACCOUNTS.compareTo(permission) == 0 ||
                Manifest.permission.WRITE_CONTACTS.compareTo(permission) == 0 ||
                Manifest.permission.WRITE_EXTERNAL_STORAGE.compareTo(permission) == 0 ||
                Manifest.permission.READ_CONTACTS.compareTo(permission) == 0;
    }

    /**
     * True only when all five are granted. The && chain stops at the first one that is denied.
     */
    public static boolean hasMandatoryPermissions(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED;

    }


    /**
     * Result of onRequestPermissionsResult. Both flags start false and are set by the caller of
     * the setters.
     */
    public static class PermissionResponse
    {
        private boolean hasMandatoryPermissions = false;
        private boolean showExplanationDialog = false;

        public boolean isHasMandatoryPermissions() {
            return hasMandatoryPermissions;
        }

        public void setHasMandatoryPermissions(boolean hasMandatoryPermissions) {
            this.hasMandatoryPermissions = hasMandatoryPermissions;
        }

        public boolean isShowExplanationDialog() {
            return showExplanationDialog;
        }

        public void setShowExplanationDialog(boolean showExplanationDialog) {
            this.showExplanationDialog = showExplanationDialog;
        }
    }
}
