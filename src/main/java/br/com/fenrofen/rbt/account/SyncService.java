package br.com.fenrofen.rbt.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the SyncAdapter that keeps the contacts in step.
 */
public class SyncService extends Service {

	private SyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
