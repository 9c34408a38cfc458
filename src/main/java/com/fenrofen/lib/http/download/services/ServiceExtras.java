/*
 * Intent extra keys for download service commands: a command key with play, stop and stop-current
 * values, plus keys for the download data and id.
 */
package com.fenrofen.lib.http.download.services;

public class ServiceExtras  {

    // Extras
	public static final String EXTRA_COMMAND 			 = "EXTRA_COMMAND";
    public static final String EXTRA_COMMAND_PLAY        = "EXTRA_COMMAND_PLAY";
    public static final String EXTRA_COMMAND_STOP        = "EXTRA_COMMAND_STOP";
    public static final String EXTRA_COMMAND_STOP_CURRENT= "EXTRA_COMMAND_STOP_CURRENT";
    public static final String EXTRA_DOWNLOAD_DATA       = "EXTRA_DOWNLOAD_DATA";
    public static final String EXTRA_DOWNLOAD_ID       	 = "EXTRA_DOWNLOAD_ID";
}
