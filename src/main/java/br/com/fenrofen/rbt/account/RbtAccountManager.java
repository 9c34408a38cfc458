/*
 * Entry points for the app's account, which is identified by the user's msisdn and by the account
 * type from resources. addNewAccount asks AccountManager to add the account, which leads through
 * Authenticator to AuthenticatorActivity. requestSync asks the system to sync that account's
 * contacts, and removeAccount deletes the account. Each call rebuilds the Account from the current
 * values, so a changed msisdn names a different account.
 */
package br.com.fenrofen.rbt.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.controllers.UserController;

import com.fenrofen.lib.utils.MLog;

import java.io.IOException;

public class RbtAccountManager {
    public static void requestSync(Context context) {
        // Passes empty extras. The sync runs when the system schedules it, not inside this call.
        ContentResolver.requestSync(new Account(getAccountName(), getAccountType(context)), ContactsContract.AUTHORITY, new Bundle());
    }

    public static void removeAccount(Context context) {
        AccountManager mAccountManager = AccountManager.get(context);
        // With a null handler, AccountManager runs the callback on the main thread; any errors are
        // only printed.
        mAccountManager.removeAccount(new Account(getAccountName(), getAccountType(context)), new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                try {
                    future.getResult();
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                }
            }
        }, null /* Handler */);

    }

    public static String getAuthority(Context context) {
        return context.getString(R.string.rbt_account_authority);
    }

    public static String getAccountName() {
        return UserController.getInstance().getMsisdn();
    }

    public static String getAccountType(Context context) {
        return context.getString(R.string.rbt_account_type);
    }

    public static String getMimeType(Context context) {
        return context.getString(R.string.rbt_account_mime_type);
    }

    public static void addNewAccount(Activity activity) {
        // The fixed token string is passed as the auth token type.
        addNewAccount(activity, getAccountType(activity), AccountGeneral.getAccountToken());
    }

    private static void addNewAccount(Activity activity, String accountType, String authTokenType) {
        // Passing the activity lets AccountManager launch the intent returned by
        // Authenticator.addAccount by itself.
        AccountManager.get(activity).addAccount(accountType, authTokenType, null, null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    future.getResult();

                    MLog.temp("Account was created");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Ignores the context and returns a fixed string.
     */
    public static String getAccountToken(Context context) {
        return "123123";
    }
}
