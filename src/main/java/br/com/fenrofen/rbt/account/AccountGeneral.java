/*
 * Static lookups for the account. The type and mime type come from string resources, the name is
 * the msisdn held by the UserController singleton, and the token is a fixed string.
 */
package br.com.fenrofen.rbt.account;

import android.content.Context;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.controllers.UserController;

/**
 * Provides Account Details for the application.
 * 
 */
public class AccountGeneral {
	public static String getAccountType(Context context) {
		return context.getResources().getString(R.string.rbt_account_type);
	}

	public static String getAccountName() {
		return UserController.getInstance().getMsisdn();
	}

	public static String getMimeType(Context context) {
		return context.getResources().getString(R.string.rbt_account_mime_type);
	}

	public static String getAccountToken() {
		return "12345";
	}

}
