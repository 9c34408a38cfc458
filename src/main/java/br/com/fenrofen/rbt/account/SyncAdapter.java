/*
 * Sync adapter whose sync pass runs ContactsManager.sync on the sync thread. It ignores the
 * account, extras, authority and provider client, and never updates syncResult.
 */
package br.com.fenrofen.rbt.account;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.fenrofen.lib.utils.MLog;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		MLog.temp("Sync adapter created");
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		ContactsManager.sync(getContext());
	}
}
