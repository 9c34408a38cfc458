/*
 * Debounces search text into local broadcasts. addQuery stores the latest text, and the thread
 * launched by start() keeps calling sendQuery until quit() sets the flag. Both paths share query
 * and lastSearchTime under the object's lock.
 */
package br.com.fenrofen.rbt.search;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrofen.lib.utils.MLog;

public class SearchSender{

	private long lastSearchTime = -1 ;
	private static final long TIME_BETWEEN_QUERIES = 500;
	private volatile boolean quit = false;
	private Context context;
	private volatile String query;

	public SearchSender(Context context) {
		this.context = context;
		lastSearchTime = System.currentTimeMillis();
	}

	public void quit() {
		this.quit = true;
	}

	public synchronized void addQuery( String query){
		this.query = query;
		sendQuery(true);
	}

	public void start(){
		quit = false;

		Thread t = new Thread(){
			@Override
			public void run() {
				while (!quit) sendQuery(false);
			}
		};
		t.start();
	}


	private synchronized void sendQuery(boolean resetLastSearchTime) {
		long now = System.currentTimeMillis();
		long delta = now - lastSearchTime;
		if ( this.query != null && delta >= TIME_BETWEEN_QUERIES ){
			lastSearchTime = System.currentTimeMillis();
			Intent queryIntent = new Intent("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_UPDATE_QUERY");
			queryIntent.putExtra(SearchActivity.BROADCAST_EXTRA_NEW_QUERY, query);
			LocalBroadcastManager.getInstance(context).sendBroadcast(queryIntent);
			MLog.temp("TIME_BETWEEN_QUERIES = " + String.valueOf(delta));
			query = null;
		}else{
			// Each addQuery that comes too soon restarts the wait. For example, text added at
			// t=1000 after a send at 900 is broadcast by the loop at 1500 or later. Sent text is
			// nulled, so it goes out once.
			if (resetLastSearchTime){
				lastSearchTime = System.currentTimeMillis();
			}
		}
	}



}
