/*
 * Abstract receiver that turns local download status broadcasts into five typed callbacks. Callers
 * register with a context before the download starts and unregister when done. onReceive pulls the
 * DownloadData, progress and size extras from each intent and dispatches on the action name to the
 * matching abstract method.
 */
package com.fenrofen.lib.http.download.services;

import static com.fenrofen.lib.http.download.broadcast.BroadcastConstants.EXTRA_DOWNLOAD_DATA;
import static com.fenrofen.lib.http.download.broadcast.BroadcastConstants.EXTRA_FILE_SIZE;
import static com.fenrofen.lib.http.download.broadcast.BroadcastConstants.EXTRA_PROGRESS_STATUS;
import static com.fenrofen.lib.http.download.broadcast.BroadcastConstants.INTENT_DOWNLOAD_CANCELLED;
import static com.fenrofen.lib.http.download.broadcast.BroadcastConstants.INTENT_DOWNLOAD_FAIL;
import static com.fenrofen.lib.http.download.broadcast.BroadcastConstants.INTENT_DOWNLOAD_PROGRESS;
import static com.fenrofen.lib.http.download.broadcast.BroadcastConstants.INTENT_DOWNLOAD_START;
import static com.fenrofen.lib.http.download.broadcast.BroadcastConstants.INTENT_DOWNLOAD_SUCCESS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrofen.lib.http.download.DownloadData;

public abstract class DownloadStatusReceiver extends BroadcastReceiver {

	/**
	 * Uses LocalBroadcastManager, so only intents sent through the same manager in this process
	 * arrive here.
	 */
	public void register(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_DOWNLOAD_SUCCESS);
		intentFilter.addAction(INTENT_DOWNLOAD_START);
		intentFilter.addAction(INTENT_DOWNLOAD_FAIL);
		intentFilter.addAction(INTENT_DOWNLOAD_CANCELLED);
		intentFilter.addAction(INTENT_DOWNLOAD_PROGRESS);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
	}

	public void unregister(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Null if the intent carries no data extra; subclasses get it as is.
		DownloadData downloadData = (DownloadData) intent.getSerializableExtra(EXTRA_DOWNLOAD_DATA);
		String action = intent.getAction();
		// Missing progress or size extras arrive as 0, which cannot be told apart from a real
		// zero.
		int progress = intent.getIntExtra(EXTRA_PROGRESS_STATUS, 0);
		int fileLength = intent.getIntExtra(EXTRA_FILE_SIZE, 0);

		// compareTo returning 0 means the strings are equal; an action matching none of the five
		// is ignored.
		if (action.compareTo(INTENT_DOWNLOAD_SUCCESS) == 0) {
			onDownloadCompleted(downloadData, fileLength);
		} else if (action.compareTo(INTENT_DOWNLOAD_FAIL) == 0) {
			// The response code and error message extras are not read, so failure handlers see
			// only progress and length.
			onDownloadFailed(downloadData, progress, fileLength);
		} else if (action.compareTo(INTENT_DOWNLOAD_CANCELLED) == 0) {
			onDownloadCanceled(downloadData, progress, fileLength);
		} else if (action.compareTo(INTENT_DOWNLOAD_START) == 0) {
			onDownloadStarted(downloadData, fileLength);
		} else if (action.compareTo(INTENT_DOWNLOAD_PROGRESS) == 0) {
			onDownloadProgress(downloadData, progress, fileLength);
		}
	}

	/**
	 * Subclasses implement these; the int parameter named state carries the progress byte count.
	 */
	abstract public void onDownloadCompleted(DownloadData downloadData, int fileLength);

	abstract public void onDownloadProgress(DownloadData downloadData, int state, int fileLength);

	abstract public void onDownloadCanceled(DownloadData downloadData, int state, int fileLength);

	abstract public void onDownloadFailed(DownloadData downloadData, int state, int fileLength);

	abstract public void onDownloadStarted(DownloadData downloadData, int fileLength);

}
