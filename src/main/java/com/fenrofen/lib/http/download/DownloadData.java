/*
 * Serializable holder for one download's URL, id, target file path and request headers.
 * HttpDownload.create copies these into a request, and DownloadStatusReceiver reads the object
 * back from an intent extra, so every field type must stay serializable.
 */
package com.fenrofen.lib.http.download;

import java.io.Serializable;
import java.util.HashMap;

public class DownloadData implements Serializable {

	private static final long serialVersionUID = 1L;
	private String downloadUrl;
	private String downloadId;
	private String filePath;
	private HashMap<String, String> headers;

	public DownloadData() {
	}

	/**
	 * Copies field references only: the headers map is shared with the source, so a change to
	 * either map shows in both.
	 */
	public DownloadData(DownloadData clone) {
		this.downloadId = clone.getDownloadId();
		this.downloadUrl = clone.getDownloadUrl();
		this.filePath = clone.getFilePath();
		this.headers = clone.getHeaders();
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public String getDownloadId() {
		return downloadId;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setDownloadId(String downloadId) {
		this.downloadId = downloadId;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setFilePath(String destinationPath) {
		this.filePath = destinationPath;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

}
