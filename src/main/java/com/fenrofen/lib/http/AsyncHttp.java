/*
 * Runs one HTTP request as an AsyncTask, answering from a mock raw resource, a SharedPreferences
 * JSON cache or the network, and turns the JSON into the listener's type with Gson. doInBackground
 * picks the source from the properties bit flags and falls back to the cache on failure. It then
 * hands the parsed object to processResponse, either at the end of the background work (WORKER) or
 * from onPostExecute on the main thread (MAIN). processResponse calls the HttpListener and writes
 * fresh 200 responses to the cache under getCacheKey. All setters must be called before execute,
 * since doInBackground reads the fields directly.
 */
package com.fenrofen.lib.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.fenrofen.lib.http.network.NetworkState;
import com.fenrofen.lib.http.network.NetworkUtils;
import com.fenrofen.libdownload.R;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncHttp extends AsyncTask<String, String, Object> {
	/**
	 * Bit flags for setProperties, combined with OR; for example CACHE_RESPONSE |
	 * USES_CACHE_ON_ERROR is 3, and doInBackground tests each flag with a mask.
	 */
	public static final int CACHE_RESPONSE = 1;
	public static final int USES_CACHE_ON_ERROR = 2;
	public static final int USES_CACHE_ALWAYS_IF_CAN = 4;
	public static final int DO_REQUISITION_WHEN_USING_CACHE = 8;
	public static final int USES_MOCK = 16;
	
	private Context context = null;
	private HttpListener postExec = null;
	private Class responseClass;
	
	private enum STATUS_ERROR {Ok, GENERIC_ERROR}; 
	/**
	 * Reset to Ok at the start of each run and set to GENERIC_ERROR when no JSON is found or Gson
	 * fails; processResponse picks the callback from it.
	 */
	private STATUS_ERROR	status;

	public enum PROCESS_THREAD {MAIN, WORKER};

	/**
	 * With MAIN, processResponse runs in onPostExecute; with WORKER, it runs at the end of
	 * doInBackground, so listener callbacks then run off the UI thread.
	 */
	private PROCESS_THREAD 	processThread = PROCESS_THREAD.MAIN;
	private HashMap<String, String> headers = null;
	private HashMap<String, String> requestParams = null;
	private Object			requestObject = null;
	private Map<String, List<String>> responseHeaders = null;
	
	private String 			requestUrl;
	private int 	       	properties = 0;
	private String 			responseJson;
	/**
	 * Maximum age in milliseconds for a cached entry to be read back; with the default 0, an entry
	 * is usable only within the millisecond it was saved.
	 */
	private long		    timeToCache = 0;
	private MyHttp.REQUEST_METHOD 	requestMethod = MyHttp.REQUEST_METHOD.GET;
	private int			    timeoutMillis = MyHttp.DEFAULT_TIMEOUT_MILLIS;
	private long    	    mockTimeToWait = 0;
	private int 	        mockId;
	private int 	        responseCode = 0;
	private long    		transactionTime = 0;
	private NetworkState	networkState = NetworkState.NETWORK_STATE_CONNECTED; 
	/**
	 * Set when the JSON came from the cache or a mock, which stops processResponse from saving it
	 * again.
	 */
	private boolean	        gotJsonFromCache = false;

	// Prefijo de la clave donde se guarda la hora de cacheo.
	private static final String TIME_SUFFIX = "_TIME_";


	public void setMockTimeToWait(long mockTimeToWait) {
		this.mockTimeToWait = mockTimeToWait;
	}

	public void setResponseClass(Class responseClass) {
		this.responseClass = responseClass;
	}

	public Object getRequestObject() {
		return requestObject;
	}

	public void setRequestObject(Object requestObject) {
		this.requestObject = requestObject;
	}

	public AsyncHttp(Context c) {
		this.context = c;
	}
	
	public void setPostExec(HttpListener httpListener) {
		this.postExec = httpListener;
	}
	

	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	public void setTimeToCache(long timeToCache) {
		this.timeToCache = timeToCache;
	}

	public void setMockId(int mockId) {
		this.mockId = mockId;
	}

	public void setProcessThread(PROCESS_THREAD processThread) {
		this.processThread = processThread;
	}


	public void setRequestParams(HashMap<String, String> requestParams) {
		this.requestParams = requestParams;
	}

	public void setProperties(int props) {
		this.properties = props;
	}
	

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	public void setRequestMethod(MyHttp.REQUEST_METHOD rm) {
		requestMethod = rm;
	}	

	public void setTimeOut(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
	
	@Override
	protected Object doInBackground(String... arg0) {
		status = STATUS_ERROR.Ok;
		String responseJson = null;
		Object object = null;
		long startTime = System.currentTimeMillis();

        // opcion 0: obtener json de mock.
        if ((properties & USES_MOCK) == USES_MOCK){
            // A missing or unreadable resource gives null here, so the run falls through to a
            // network request.
            responseJson = Utils.getRawTextFileContent(context, mockId);
            try {
                Thread.sleep(mockTimeToWait);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            responseCode = HttpResponse.RESPONSE_CODE_200;

		}

		// opcion 1: buscar json en cache.
		else if ((properties & USES_CACHE_ALWAYS_IF_CAN) == USES_CACHE_ALWAYS_IF_CAN){
			responseJson = getCache(getCacheKey(), timeToCache);
		}
		
		// Reached with mock or cached JSON; it is flagged as coming from the cache, so it is never
		// saved back, and a 200 code is reported.
		if (responseJson != null){
			gotJsonFromCache = true;
			responseCode = HttpResponse.RESPONSE_CODE_200;

			// The cached copy is served now, and a separate request is started whose response only
			// refreshes the cache.
			if ((properties & DO_REQUISITION_WHEN_USING_CACHE) == DO_REQUISITION_WHEN_USING_CACHE) {
				requestContentForCache();
			}
		}

		else {
			// opcion 2: obtener json desde web.
			if (!NetworkUtils.isNetworkAvailable(context)) {
				// No request is made; responseJson stays null, and the cache-on-error or error
				// path below reports the disconnected state.
				networkState = NetworkState.NETWORK_STATE_DISCONNECTED;
			}
			else {
				MyHttp myHttp = new MyHttp();
				myHttp.setHeaders(headers);
				myHttp.setRequestUrl(requestUrl);
				myHttp.setRequestMethod(requestMethod);
				myHttp.setTimeoutMillis(timeoutMillis);
				// A body object takes precedence over params, matching the choice getCacheKey
				// makes for the key.
				if (requestObject != null) {
					myHttp.setRequestObject(requestObject);
				}
				else {
					myHttp.setRequestParams(requestParams);
				}
				// This is null on any exception, but a non-2xx reply still returns its error body,
				// so status stays Ok and callers must check the response code.
				responseJson = myHttp.sendRequest();
				responseCode = myHttp.getResponseCode();
				responseHeaders = myHttp.getResponseHeaders();
			}
		}

		// Measured across whichever source was used, including the mock sleep.
		transactionTime = System.currentTimeMillis() - startTime;
		
		// Procesamos el json.

		if (responseJson == null){
			// With no JSON from any source, the cache is tried with the same age limit; failing
			// that, the run ends in GENERIC_ERROR, and in WORKER mode the listener is told here
			// because onPostExecute will not call it.
			if ((properties & USES_CACHE_ON_ERROR) == USES_CACHE_ON_ERROR) {
				responseJson = getCache(getCacheKey(), timeToCache);
				
				if (responseJson == null){
					status = STATUS_ERROR.GENERIC_ERROR;
					if (processThread == PROCESS_THREAD.WORKER) processResponse(null);
					return null;
				}

				gotJsonFromCache = true;
			}
			else {
				status = STATUS_ERROR.GENERIC_ERROR;
				if (processThread == PROCESS_THREAD.WORKER) processResponse(null);
				return null;
			}
		}
		
		// Kept for processResponse, which saves this raw text rather than the parsed object.
		this.responseJson = responseJson;
		Class responseClass = getResponseClass();

		// Without a response class, object stays null, and in WORKER mode no callback is made at
		// all.
		if (responseClass != null) {
			try {
				// String.class skips Gson and passes the raw text through, which
				// requestContentForCache relies on; a parse failure leaves object null with
				// GENERIC_ERROR.
				object = responseClass == String.class ? responseJson :  new Gson().fromJson(responseJson, responseClass);
			}
			catch (Exception e) {
				status = STATUS_ERROR.GENERIC_ERROR;
			}
			
			// Con WORKER la respuesta se procesa en este hilo de fondo.
			if (processThread == PROCESS_THREAD.WORKER) {
				processResponse(object);
			}
		}
		
		return object;		
	}

	private void requestContentForCache() {
		// Starts a copy of this request with no listener, so its processResponse just saves a
		// fresh 200 response under the same cache key; WORKER mode makes that save happen on its
		// background thread.
		AsyncHttp myRequest = new AsyncHttp(context);
		myRequest.setTimeOut(timeoutMillis);
		myRequest.setProperties(CACHE_RESPONSE); // Estoy forzando que lo cachee.
		myRequest.setRequestMethod(requestMethod);
		myRequest.setHeaders(headers);
		myRequest.setProcessThread(PROCESS_THREAD.WORKER);
		myRequest.setRequestParams(requestParams);
		myRequest.setRequestObject(requestObject);
		myRequest.setRequestUrl(requestUrl);
		myRequest.setResponseClass(String.class);
		myRequest.execute();
	}

	private void processResponse(Object object) {
		// Built from the fields doInBackground filled in, including on the error path.
		HttpResponse response = new HttpResponse(this.responseHeaders, this.networkState, this.responseCode, this.transactionTime);
		
		if (status == STATUS_ERROR.GENERIC_ERROR){
			if (postExec  != null){
				postExec.onGenericError(response, object);
			}
		}
		else if (postExec == null) {
			// With no listener, a fresh 200 response is cached whenever CACHE_RESPONSE is set.
			if ((properties & CACHE_RESPONSE) == CACHE_RESPONSE && !gotJsonFromCache && responseCode == HttpResponse.RESPONSE_CODE_200)
				saveJsonOnCache(getCacheKey(), responseJson);
		}
		else if (postExec.onSuccess(response, object)){ // Si onSuccess devuelve true, se cachea.
			if ((properties & CACHE_RESPONSE) == CACHE_RESPONSE && !gotJsonFromCache && responseCode == HttpResponse.RESPONSE_CODE_200)
				saveJsonOnCache(getCacheKey(), responseJson);
		}
	}

	// --- ResponseClass ----
	public Class getResponseClass() {
		// Derived lazily from the listener's generic type and then kept, so a class set earlier
		// through setResponseClass takes precedence.
		if (responseClass == null) {
			responseClass = getResponseClass(this.postExec);			
		}

		return responseClass;			
	}
	
	/**
	 * Reads the type arguments of the interfaces the handler's class implements directly; for
	 * example, a class implementing HttpListener<User> gives User.class. If there are several
	 * arguments, the last one seen is kept. The result is null for a null handler or for one that
	 * implements only raw interfaces.
	 */
	public static Class getResponseClass(Object handlerResponse) {
		Class retour = null;
		
		if (handlerResponse == null)
			return retour;
		
	    Type[] genericInterfaces = handlerResponse.getClass().getGenericInterfaces();
	    for (Type genericInterface : genericInterfaces) {
	        if (genericInterface instanceof ParameterizedType) {
	            Type[] genericTypes = ((ParameterizedType) genericInterface).getActualTypeArguments();
	            for (Type genericType: genericTypes) {
	                retour = (Class)genericType; 
	            }
	        }
	    }
		
		return retour;	
	}


	@Override
	public void onPostExecute(Object object) {
		try {
			// In WORKER mode processResponse has already run in doInBackground, so nothing is done
			// here.
			if (processThread == PROCESS_THREAD.MAIN) {
				processResponse(object);
			}
		}
		catch (Exception e) {
			postExec.onGenericError(new HttpResponse(this.responseHeaders, this.networkState,  this.responseCode, this.transactionTime), object);
		}
	}	

    /**
     * Example: an entry cached at 1,000 ms and read at 61,000 ms with a 60,000 limit is 60,000
     * apart, within the limit, so it is used; one millisecond later it is not.
     */
    private boolean canUseCache(long timeCached, long timeToCache) {
        long millisecondsApart;
        long currentTime;

        currentTime = Calendar.getInstance().getTimeInMillis();
        millisecondsApart = currentTime - timeCached;
        if (millisecondsApart <= timeToCache)
            return true;
        else
            return false;
    }


    /**
     * The URL followed by the body object's JSON or the params, so requests that differ in them are
     * cached apart. A request with neither is keyed by its URL alone, as removeJsonOnCache expects.
     */
    private String getCacheKey() {
        return requestUrl + (requestObject != null ? new Gson().toJson(requestObject) : requestParams != null ? requestParams.toString() : "");
    }

    // Clave nombreCache, Valor json.
    private String getCache(String tag, long tiemToCache){
        String responseJson;

        // All entries share one private preferences file named by a string resource, and each save
        // time sits under TIME_SUFFIX plus the key.
        SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.imc_transactions_cache), android.content.Context.MODE_PRIVATE);
        responseJson = mPrefs.getString(tag, "");

        // An empty string is the default for a missing entry, so it counts as no cache.
        if (responseJson.compareTo("") == 0)
            return null;

        // A missing time reads as 0, which makes the entry look very old.
        long timeCached = mPrefs.getLong(TIME_SUFFIX + tag, 0);
		
        if (canUseCache(timeCached, tiemToCache))
            return responseJson;
        else
        	return null;
    }

    /**
     * Deletes the JSON stored under the given key, which must have the form getCacheKey builds;
     * commit writes the change before returning.
     */
    public static void removeJsonOnCache(Context c, String nombreCache) {
        SharedPreferences mPrefs = c.getSharedPreferences(c.getString(R.string.imc_transactions_cache), android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.remove(nombreCache);
        prefsEditor.commit();
    }

	/**
	 * Stores the JSON and the current time together; apply writes them to disk asynchronously.
	 */
	private void saveJsonOnCache(String nombreCache, String responseJson) {
		SharedPreferences mPrefs = context.getSharedPreferences(context.getString(R.string.imc_transactions_cache), android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		prefsEditor.putString(nombreCache, responseJson);
		prefsEditor.putLong(TIME_SUFFIX + nombreCache, Calendar.getInstance().getTimeInMillis());
		prefsEditor.apply();
	}


	/**
	 * Empties the whole preferences file, both JSON and time entries, for every request.
	 */
	public static void clearJsonOnCache(Context c) {
		SharedPreferences mPrefs = c.getSharedPreferences(c.getString(R.string.imc_transactions_cache), android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.clear();
        prefsEditor.apply();
	}


}
