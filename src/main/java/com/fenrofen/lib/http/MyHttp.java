/*
 * Performs one blocking HTTP request with HttpURLConnection and returns the response body as a
 * UTF-8 string. Callers set the URL, method, headers, timeout and either params or a body object,
 * then call sendRequest. GET puts the params in the query string, while POST and PUT send the
 * object as Gson JSON or the params as a JSON object. processResponse records the status code and
 * headers, which the getters expose once sendRequest has returned. The protected reading steps can
 * be overridden in subclasses.
 */
package com.fenrofen.lib.http;

import android.net.Uri;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class MyHttp {
	public enum REQUEST_METHOD {
		/**
		 * value is the exact verb passed to setRequestMethod on the connection.
		 */
		POST("POST"), PUT("PUT"), GET("GET"), DELETE("DELETE");
		public String value = "";

		REQUEST_METHOD(String value) {
			this.value = value;
		}
	};

	public static final int DEFAULT_TIMEOUT_MILLIS = 30000;

	private HashMap<String, String> headers;
	private HashMap<String, String> requestParams;
	private Map<String, List<String>> responseHeaders;
	private Object requestObject;
	private String requestUrl;
	private MyHttp.REQUEST_METHOD requestMethod;
	private int timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
	/**
	 * Stays 0 if the request fails before a status line is read.
	 */
	protected int responseCode = 0; // indica el estado del response http

	public int getResponseCode() {
		return responseCode;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	public Object getRequestObject() {
		return requestObject;
	}

	public void setRequestObject(Object requestObject) {
		this.requestObject = requestObject;
	}

	public void setRequestMethod(REQUEST_METHOD rm) {
		this.requestMethod = rm;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	public void setRequestParams(HashMap<String, String> requestParams) {
		this.requestParams = requestParams;
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public void setRequestUrl(String requestUrl) {
		// Used as given, so percent escapes such as %26 in a query stay escaped.
		this.requestUrl = requestUrl;
	}

	/**
	 * Each entry becomes one request header, and a later setRequestProperty call with the same key
	 * replaces the earlier value.
	 */
	private void addHeaders(HashMap<String, String> headers,
			HttpURLConnection connection) {
		if (headers == null)
			return;

		Iterator<Entry<String, String>> it = headers.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String clave = pairs.getKey();
			String valor = pairs.getValue();
			connection.setRequestProperty(clave, valor);
		}
	}

	private String formatParametersURL(HashMap<String, String> requestParams,
			String url) {
		if (requestParams == null)
			return url;

		StringBuilder postData = new StringBuilder();

		if (url != null) {
			postData.append(url);
			postData.append("?");
		}

		boolean primero = true;
		Iterator<Entry<String, String>> it = requestParams.entrySet()
				.iterator();

		while (it.hasNext()) {
			if (primero)
				primero = false;
			else
				postData.append("&");

			Map.Entry<String, String> pairs = it.next();
			String clave = pairs.getKey();
			String valor = pairs.getValue();

			postData.append(clave);
			postData.append("=");
			postData.append(Uri.encode(valor));
		}

		return postData.toString();
	}

	/**
	 * Returns null on any exception, such as a malformed URL, a timeout or a failed connection,
	 * and disconnects the connection in finally whenever one was opened.
	 */
	public String sendRequest() {
        HttpURLConnection connection = null;
		URL url;
		String retorno = null;
		String postDataToString = null;
		try {
			String tempRequestUrl = requestUrl;

			// Add parameters in url for GET requests.
			if (requestMethod == REQUEST_METHOD.GET) {
				tempRequestUrl = formatParametersURL(requestParams,
						tempRequestUrl);
			}

			url = new URL(tempRequestUrl);

			// Both branches lead to the same HttpURLConnection handling; the https cast adds no
			// separate setup.
			if (url.getProtocol().toLowerCase().equals("https")) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();

				connection = httpsConnection;
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			if (headers != null) {
				addHeaders(headers, connection);
			}

			// With no method set, HttpURLConnection keeps its default, GET.
			if (requestMethod != null) {
				connection.setRequestMethod(requestMethod.value);
			}

			// The same value bounds the connect and each read.
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);

			if (requestMethod == REQUEST_METHOD.POST || requestMethod == REQUEST_METHOD.PUT) {
                // Le indica al servidor que va a enviar información para ser procesada
                connection.setDoOutput(true);
                // No usar cache
                connection.setUseCaches(false);
                // NO seguir redirecciones
                connection.setInstanceFollowRedirects(false);

                // A body object takes precedence over params, matching the choice AsyncHttp makes.
                if (requestObject != null) {
                    postDataToString = new Gson().toJson(requestObject);
                } else {
                    if (requestParams != null) {
                        JSONObject json = new JSONObject(requestParams);
                        postDataToString = json.toString();
                    }
                }

                // Nothing is written when there is neither an object nor params.
                if (postDataToString != null) {
                    DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                    writer.write(postDataToString);
                    writer.flush();
                    // Closing the writer also closes the connection's output stream, and this must
                    // happen before the response is read.
                    writer.close();
                }
            }
			retorno = processResponse(connection);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return retorno;
	}

	protected String processResponse(HttpURLConnection connection)
			throws IOException {
		InputStream input;
		responseCode = connection.getResponseCode();
		setResponseHeaders(connection);

		// Non-2xx replies are read from the error stream, so their body is returned too and only
		// responseCode shows the failure.
		if (responseCode >= 200 && responseCode <= 299) {
			input = new BufferedInputStream(connection.getInputStream());
		} else {
			input = new BufferedInputStream(connection.getErrorStream());
		}

		return readContent(input);
	}

	protected String readContent(InputStream input) throws IOException {
		// Reads to the end of the stream; sendRequest disconnects afterwards.
		return IOUtils.toString(input, "UTF-8");
	}

	protected void setResponseHeaders(URLConnection connection) {
		this.responseHeaders = connection.getHeaderFields();
	}
}
