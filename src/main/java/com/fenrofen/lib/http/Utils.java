/*
 * Helpers that show a toast from any thread and read a raw resource as text, which AsyncHttp uses
 * for mock responses.
 */
package com.fenrofen.lib.http;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.InputStream;

public class Utils {
	/**
	 * Posts the toast to the activity's UI thread, so it can be called from a background thread.
	 */
	public static void openToastOnIU(final Activity activity, final CharSequence msg, final int toastLength) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, msg, toastLength).show();
			}
		});
	}


    /**
     * Returns null on any failure, which AsyncHttp treats as having no mock; the bytes are decoded
     * with the platform's default charset.
     */
    public static String getRawTextFileContent(Context c, int id){
        InputStream inputStream ;
        String result;

        try{
            inputStream = c.getResources().openRawResource(id);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            result = new String(buffer);

        } catch (Exception ex){
            result = null;
        }

        return result;
    }
}
