/*
 * Intent action names and extra keys for download status broadcasts; DownloadStatusReceiver
 * registers for all five actions and reads the data, progress and size extras.
 */
package com.fenrofen.lib.http.download.broadcast;

public class BroadcastConstants {
	public static final String INTENT_DOWNLOAD_SUCCESS = "com.fenrofen.libdownload.downloadcompleted";
	public static final String INTENT_DOWNLOAD_START = "com.fenrofen.libdownload.downloadstart";
	public static final String INTENT_DOWNLOAD_FAIL = "com.fenrofen.libdownload.downloadfail";
	public static final String INTENT_DOWNLOAD_CANCELLED = "com.fenrofen.libdownload.downloadcancelled";
	public static final String INTENT_DOWNLOAD_PROGRESS = "com.fenrofen.libdownload.downloadprogress";

	// EXTRAS
	public static final String EXTRA_DOWNLOAD_DATA = "EXTRA_DOWNLOAD_DATA";
	/**
	 * Progress and size are read as ints that default to 0. The download data key has the same
	 * string value as ServiceExtras.EXTRA_DOWNLOAD_DATA.
	 */
	public static final String EXTRA_PROGRESS_STATUS = "EXTRA_PROGRESS_STATUS";
	public static final String EXTRA_FILE_SIZE = "EXTRA_FILE_SIZE";
	public static final String EXTRA_RESPONSE_CODE = "EXTRA_RESPONSE_CODE";
	public static final String EXTRA_ERROR_MESSAGE = "EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
	public static final String EXTRA_HEADERS = "EXTRA_HEADERS";
}
