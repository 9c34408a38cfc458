/*
 * Callbacks for AsyncHttp; an onSuccess result of true lets the response be cached.
 */
package com.fenrofen.lib.http;

public interface HttpListener <T> {
	boolean onSuccess(HttpResponse response, T object);
	void onGenericError(HttpResponse response, T object);
}
