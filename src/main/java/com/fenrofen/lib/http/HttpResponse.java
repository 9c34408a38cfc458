/*
 * Carries the outcome of an AsyncHttp run to HttpListener callbacks: the response headers, the
 * network state, the status code and the elapsed milliseconds. The constants name common status
 * codes, and AsyncHttp caches a response only when its code is RESPONSE_CODE_200.
 */
package com.fenrofen.lib.http;

import com.fenrofen.lib.http.network.NetworkState;

import java.util.List;
import java.util.Map;

public class HttpResponse {
	public static final int RESPONSE_CODE_200 = 200;
	public static final int RESPONSE_CODE_204 = 204;
	public static final int RESPONSE_CODE_401 = 401;
	public static final int RESPONSE_CODE_412 = 412;
	public static final int RESPONSE_CODE_501 = 501;

	private Map<String, List<String>> responseHeaders;
	/**
	 * The only constructor always overwrites this default.
	 */
	private NetworkState networkState =  NetworkState.NETWORK_STATE_CONNECTED;
	private int responseCode;
	private long transactionTime;


	public HttpResponse(Map<String, List<String>> responseHeaders, NetworkState networkState, int responseCode, long transactionTime) {
		super();
		this.responseHeaders = responseHeaders;
		this.responseCode = responseCode;
		this.networkState = networkState;
		this.transactionTime = transactionTime;
	}

	/**
	 * Milliseconds from the start of doInBackground until the JSON was obtained, whether from a
	 * mock, the cache or the network.
	 */
	public long getTransactionTime() {
		return transactionTime;
	}

	/**
	 * True only for NETWORK_STATE_CONNECTED; AsyncHttp reports a disconnected state when it
	 * skipped the request for lack of network.
	 */
	public boolean isConnectToNetwork() {
		return networkState == NetworkState.NETWORK_STATE_CONNECTED;
	}	

	public NetworkState getNetworkState() {
		return networkState;
	}

	public void setNetworkState(NetworkState networkState) {
		this.networkState = networkState;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}
	
}
