/*
 * Runs a GET download through the MyHttp base class and streams a successful response body to a
 * file, reporting start, throttled progress, success, failure or cancellation to a
 * DownloadListener. Build it with create, set the listener, then let the base class call
 * processResponse. The status field is shared between cancelDownload and the read loop, which
 * checks it after each chunk, so a cancel takes effect at the next chunk read.
 */
package com.fenrofen.lib.http.download.http;

import android.content.Context;

import com.fenrofen.lib.http.MyHttp;
import com.fenrofen.lib.http.download.DownloadData;
import com.fenrofen.lib.http.download.FileUtils;
import com.fenrofen.lib.utils.MLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpDownload extends MyHttp {
	private static final String TAG = "__HttpDownload__";
	/**
	 * Minimum gap between progress callbacks; chunks read in between are not reported.
	 */
	private static final long PUBLISH_TIME_MILLIS = 1000;// one second
	private static final int CHUNK_SIZE = 1024;

	public enum DOWNLOAD_STATUS {
		FINISHED, CANCELED, NONE, DOWNLOADING, FAILED
	}

	private String downloadId;
	private String filePath;
	private DOWNLOAD_STATUS status = DOWNLOAD_STATUS.NONE;
	private long lastProgressTimeMillis = 0;
	private DownloadListener downloadListener;
	private Context context;
	private DownloadData downloadData;

	public HttpDownload(Context context, String downloadId) {
		this.downloadId = downloadId;
		this.context = context;
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	public void setDownloadData(DownloadData data) {
		this.downloadData = data;

	}

	/**
	 * Copies URL, headers and target path from the data and fixes the method to GET with the
	 * default timeout. The listener is not set here and must be added before the request runs,
	 * because every send method calls it without a null check.
	 */
	public static HttpDownload create(DownloadData data, Context context) {
		HttpDownload d = new HttpDownload(context, data.getDownloadId());
		d.setFileData(data.getFilePath());
		d.setHeaders(data.getHeaders());
		d.setRequestUrl(data.getDownloadUrl());
		d.setRequestMethod(REQUEST_METHOD.GET);
		d.setTimeoutMillis(DEFAULT_TIMEOUT_MILLIS);
		d.setDownloadData(data);
		return d;
	}

	public void setFileData(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Only sets the flag; the read loop stops at its next chunk, reports the cancel and deletes
	 * the partial file.
	 */
	public void cancelDownload() {
		this.status = DOWNLOAD_STATUS.CANCELED;
	}

	protected void sendCanceled(DownloadData data, int progress, int fileLength) {
		MLog.d(TAG, "sendCanceled id=" + downloadId);
		downloadListener.sendCanceled(data, progress, fileLength);
	}

	protected void sendStart(DownloadData data, int fileLength) {
		MLog.d(TAG, "sendStart id=" + downloadId);
		downloadListener.sendStart(data, fileLength);
	}

	protected void sendFail(DownloadData data, int responseCode, String errorMessage, int progress, int fileLength) {
		MLog.d(TAG, "sendFail id=" + downloadId);
		MLog.d(TAG, "sendFail message=" + errorMessage);
		status = DOWNLOAD_STATUS.FAILED;
		downloadListener.sendFail(data, responseCode, errorMessage, progress, fileLength);
	}

	protected void sendSuccess(DownloadData data, int fileLength) {
		MLog.d(TAG, "sendSuccess id=" + downloadId);
		status = DOWNLOAD_STATUS.FINISHED;
		downloadListener.sendSuccess(data, fileLength);

	}

	protected void publishProgress(DownloadData data, int progress, int fileLength) {
		long currentMillis = System.currentTimeMillis();

		// lastProgressTimeMillis starts at 0, so the first call always publishes; after a publish
		// at t=5000, calls until t=5999 return here and a call at t=6000 publishes.
		if (currentMillis < lastProgressTimeMillis + PUBLISH_TIME_MILLIS) {
			return;
		}
		MLog.d(TAG, "publishProgress id=" + downloadId + " % progress =" + (float) progress / (float) fileLength);
		lastProgressTimeMillis = currentMillis;
		downloadListener.publishProgress(data, progress, fileLength);
	}

	@Override
	protected String processResponse(HttpURLConnection connection) {
		String content = null;
		int fileLength = 0;
		int totalBytes = 0;
		try {
			fileLength = connection.getContentLength();

			this.sendStart(downloadData, fileLength);
			this.responseCode = connection.getResponseCode();
			setResponseHeaders(connection);
			if (responseCode >= 200 && responseCode <= 299) {
				// Null means neither storage has fileLength bytes free; the data itself is written
				// to filePath.
				String absolutePath = FileUtils.getStoragePath(fileLength, context);
				if (absolutePath == null) {
					this.sendFail(downloadData, responseCode, "NO STORAGE AVAILABLE", totalBytes, fileLength);
					return null;
				}
				// A cancel that came while the response was awaited stays, and ends the read loop.
				if (status != DOWNLOAD_STATUS.CANCELED) status = DOWNLOAD_STATUS.DOWNLOADING;
				File file = new File(filePath);
				// getParent is null for a bare file name, which makes new File throw; the catch
				// below turns that into sendFail.
				File parent = new File(file.getParent());
				parent.mkdirs();
				InputStream input = connection.getInputStream();
				BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
				OutputStream output = new FileOutputStream(file);
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(output);
				byte data[] = new byte[CHUNK_SIZE];
				int count;
				// totalBytes includes the chunk just read before the cancel check, so a canceled
				// report counts one chunk that was never written.
				while ((count = bufferedInputStream.read(data)) != -1) {
					totalBytes += count;
					if (status == DOWNLOAD_STATUS.CANCELED) {
						sendCanceled(downloadData, totalBytes, fileLength);
						break;
					}
					publishProgress(downloadData, totalBytes, fileLength);
					bufferedOutputStream.write(data, 0, count);
				}

				// flushing output
				output.flush();
				// closing streams
				bufferedInputStream.close();
				bufferedOutputStream.close();
				output.close();
				input.close();

				// A canceled download leaves no partial file behind and sends no success.
				if (status == DOWNLOAD_STATUS.CANCELED) {
					file.delete();
					return null;
				}
				this.sendSuccess(downloadData, fileLength);
				return null;
			} else {
				// Non-2xx responses send no fail callback; the error body is returned to the
				// caller as content.
				BufferedInputStream bufferedErrorStream = new BufferedInputStream(connection.getErrorStream());
				content = readContent(bufferedErrorStream);
			}
		} catch (Exception e) {
			// Any exception, including an I/O failure mid-stream, reports code -1 with the bytes
			// counted so far; content stays null.
			this.sendFail(downloadData, -1, e.getMessage(), totalBytes, fileLength);
			e.printStackTrace();
		}

		return content;
	}
}
