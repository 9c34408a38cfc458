/*
 * Callbacks HttpDownload makes at each download stage; progress counts bytes read so far, and
 * fileLength is the server's content length, or -1 when it is unknown.
 */
package com.fenrofen.lib.http.download.http;

import com.fenrofen.lib.http.download.DownloadData;

public interface DownloadListener {
	public void publishProgress(DownloadData data, int progress, int fileLength);

	public void sendFail(DownloadData data, int responseCode, String errorMessage, int progress, int fileLength);

	public void sendSuccess(DownloadData data, int fileLength);

	public void sendStart(DownloadData data, int fileLength);

	public void sendCanceled(DownloadData data, int progress, int fileLength);
}
