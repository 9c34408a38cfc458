/*
 * Finishes the add-account flow without showing any UI. On creation it registers an account named
 * by the user's msisdn, turns on automatic contacts sync for that account, and returns the name,
 * type and token to the AccountManager caller.
 */
package br.com.fenrofen.rbt.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.fenrofen.lib.utils.MLog;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// We have to build the account here
		MLog.temp("AuthenticatorActivity");

		final Intent intent = new Intent();

		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME,
				AccountGeneral.getAccountName());
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE,
				AccountGeneral.getAccountType(this.getApplicationContext()));
		intent.putExtra(AccountManager.KEY_AUTHTOKEN,
				AccountGeneral.getAccountToken());

		final Account account = new Account(AccountGeneral.getAccountName(),
				AccountGeneral.getAccountType(this.getApplicationContext()));

		AccountManager mAccountManager = AccountManager.get(this);

		// Password and user data are null. The account name comes from UserController, so the
		// msisdn must be set before this activity starts.
		mAccountManager.addAccountExplicitly(account, null, null);
		ContentResolver.setSyncAutomatically(account,
				ContactsContract.AUTHORITY, true);

		// Must come before finish(), because that is where the base activity hands this bundle to
		// the waiting response.
		this.setAccountAuthenticatorResult(intent.getExtras());

		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
