/*
 * Sends server requests through AsyncHttp with shared default headers and a timeout. doRequest
 * wraps the caller's listener so that each successful callback first runs processHeader and then
 * processResponse. processHeader can start doParamsUpdate when the LastVersion header reports a
 * user-data version that UserController wants fetched. processResponse sends analytics events and
 * local broadcasts for invalid token, required upgrade and invalid MSISDN errors.
 * analyticsExtraSuffix is per-instance state read during response processing, and the three static
 * executors are shared by every instance.
 */
package br.com.fenrofen.rbt.requests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.configurations.ConfigController;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.UserDataResponse;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import com.fenrofen.lib.http.AsyncHttp;
import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.http.MyHttp;
import com.fenrofen.lib.utils.Application;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RBTRequest {
    /**
     * Action strings for the broadcasts processResponse sends through LocalBroadcastManager;
     * receivers register for these same values.
     */
    public static final String LOCAL_BROADCAST_INVALID_TOKEN = "br.com.fenrofen.rbt.requests.INVALID_TOKEN";
    public static final String LOCAL_BROADCAST_INVALID_MSISDN = "br.com.fenrofen.rbt.requests.LOCAL_BROADCAST_INVALID_MSISDN";
    public static final String LOCAL_BROADCAST_APP_UPGRADE_REQUIRED = "br.com.fenrofen.rbt.requests.LOCAL_BROADCAST_APP_UPGRADE_REQUIRED";
    private static final String HEADER_KEY_LAST_USER_UPDATE = "LastVersion";
    /**
     * 120000 ms, or two minutes; despite the name, both request paths pass it to setTimeOut.
     */
    public static final int DEFAULT_MILLIS_CACHE = 1000 * 60 * 2;

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE = 1;
    /**
     * One factory serves all three pools, so thread numbers keep rising across them: "AsyncTask
     * #1", "AsyncTask #2" and so on.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * The download executor's queue; the other two have their own, so clearing the search queue
     * drops only searches. Holds at most 128 waiting tasks; a ThreadPoolExecutor only adds threads
     * beyond its core size once this queue is full.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
    /**
     * Core size is processors + 1, capped at 4, with a maximum of 4: two processors give 3 core
     * threads and eight give 4.
     */
    public static final ThreadPoolExecutor DOWNLOAD_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors() + 1 < 4 ? Runtime.getRuntime().availableProcessors() + 1 : 4,
            4, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    public static final ThreadPoolExecutor SEARCH_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors() + 1 < 4 ? Runtime.getRuntime().availableProcessors() + 1 : 4,
            4, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128), sThreadFactory);
    /**
     * A single thread, so tone edits submitted here run one at a time in submission order.
     */
    public static final ThreadPoolExecutor TONE_EDIT_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128), sThreadFactory);

    /**
     * Appended straight onto the HTTP status in ERROR_SERVER events, e.g. 500 followed by the
     * suffix; while null, only the status is sent.
     */
    private String analyticsExtraSuffix = null;

    public RBTRequest() {
    }

    /**
     * A fresh map is built on every call, so UserToken reflects the current login and is left out
     * when logged out; "" + turns a null country into the text "null".
     */
    public static HashMap<String, String> createDefaultHeaders(Context context) {
        String version = Application.getVersionCode(context);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Content-Type", "application/json;charset=utf-8");
        params.put("deviceInfo", Build.MODEL);
        params.put("apiVersion", "1.0");
        params.put("appVersion", version);
        params.put("ct", "" + ConfigController.getInstance().getCountryString(context));
        params.put("osVersion", br.com.fenrofen.rbt.ui.System.getAndroidVersion());
        params.put("platform", "telcel");
        if (UserController.getInstance().isLoggedIn())
            params.put("UserToken", UserController.getInstance().getUserToken());

        return params;
    }

    private static String getAppVersion(Context context) {
        return Application.getVersionCode(context);
    }

    public void doParamsUpdate(Context context, HttpListener<UserDataResponse> postExec) {
        doParamsUpdate(context, postExec, false);
    }

    /**
     * directThread picks where the listener runs, the worker or the main thread. Unlike doRequest,
     * this callback never calls processHeader, so a params fetch cannot trigger another
     * doParamsUpdate.
     */
    public void doParamsUpdate(final Context context, final HttpListener<UserDataResponse> listener, boolean directThread) {
        final AsyncHttp http = new AsyncHttp(context);

        if (directThread)
            http.setProcessThread(AsyncHttp.PROCESS_THREAD.WORKER);
        else
            http.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        http.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        http.setProperties(0);
        http.setRequestUrl(Urls.getUrlUserInfo(context));
        http.setHeaders(RBTRequest.createDefaultHeaders(context));
        http.setTimeOut(DEFAULT_MILLIS_CACHE);
        http.setPostExec(new HttpListener<UserDataResponse>() {

            @Override
            public boolean onSuccess(HttpResponse httpResponse, UserDataResponse response) {
                // This runs before the status check, so analytics events and broadcasts also
                // happen for non-200 responses.
                processResponse(context, httpResponse, response);

                if (httpResponse.getResponseCode() == 200) {
                    // The version comes from the AsyncHttp object's headers; it is -1 when the
                    // LastVersion header is absent.
                    long version = getHeaderLastUpdateVersion(http.getResponseHeaders());
                    UserController.getInstance().updateParams(context, response, version);
                    if (listener != null) {
                        listener.onSuccess(httpResponse, response);
                    }
                } else {
                    // A non-200 status goes to this listener's own onGenericError, which forwards
                    // it to the caller; true is returned either way.
                    onGenericError(httpResponse, response);
                }
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, UserDataResponse response) {
                if (listener != null) {
                    listener.onGenericError(httpResponse, response);
                }
            }
        });
        http.execute();
    }

    @SuppressLint("UseValueOf")
    public static long getHeaderLastUpdateVersion(Map<String, List<String>> headers) {
        List<String> values = headers.get(HEADER_KEY_LAST_USER_UPDATE);
        if (values != null) {
            Iterator<String> it = values.iterator();
            String value = it.hasNext() ? it.next() : null;
            return new Long(value);
        }
        return -1;
    }

    private void processHeader(Context context, HttpResponse response, boolean update) {
        if (response.getResponseHeaders() != null) {
            long headerVersion = getHeaderLastUpdateVersion(response.getResponseHeaders());
            // -1 means no version header, so nothing is checked. Otherwise UserController decides,
            // given the update flag and whether the status was 200, and the refresh starts with no
            // listener.
            if (headerVersion != -1) {
                if (UserController.getInstance().shouldUpdateParams(context, headerVersion, update, (response.getResponseCode() == 200))) {
                    doParamsUpdate(context, null);
                }
            }
        }
    }

    public void setAnalyticsExtraSuffix(String analyticsExtraSuffix) {
        this.analyticsExtraSuffix = analyticsExtraSuffix;
    }

    /**
     * A provider error code takes priority over the HTTP status, so at most one analytics event is
     * sent. The three error checks after it are independent and each needs an exact string match;
     * null content skips everything.
     */
    private void processResponse(Context context, HttpResponse response, BaseResponse content) {
        if (content != null) {
            if (content.getProviderErrorCode() != null) {
                RbtAnalytics.sendEvent(context, RbtAnalytics.Events.ERROR_PROVIDER, content.getProviderErrorCode());
            } else if (response.getResponseCode() != 200) {
                if (analyticsExtraSuffix != null) {
                    RbtAnalytics.sendEvent(context, RbtAnalytics.Events.ERROR_SERVER, response.getResponseCode() + analyticsExtraSuffix);
                } else {
                    RbtAnalytics.sendEvent(context, RbtAnalytics.Events.ERROR_SERVER, String.valueOf(response.getResponseCode()));
                }
            }

            if (content.getError() != null && content.getError().compareTo(ErrorMessages.INVALID_TOKEN) == 0) {
                Intent intent = new Intent(LOCAL_BROADCAST_INVALID_TOKEN);
                // The stored user is reset before the broadcast is sent, so receivers see the
                // logged-out state.
                UserController.getInstance().reset(context);
                (LocalBroadcastManager.getInstance(context)).sendBroadcast(intent);
            }
            if (content.getError() != null && content.getError().compareTo(ErrorMessages.APP_UPGRADE_REQUIRED) == 0) {
                Intent intent = new Intent(LOCAL_BROADCAST_APP_UPGRADE_REQUIRED);
                (LocalBroadcastManager.getInstance(context)).sendBroadcast(intent);
                // The force-update flag is saved in preferences, so it lasts beyond this one
                // broadcast.
                RbtPreferences.savePreference(context, RbtPreferences.KEY_APP_FORCE_UPDATE, true);
            }
            if (content.getError() != null && content.getError().compareTo(ErrorMessages.INVALID_MSISDN) == 0) {
                Intent intent = new Intent(LOCAL_BROADCAST_INVALID_MSISDN);
                (LocalBroadcastManager.getInstance(context)).sendBroadcast(intent);

            }

        }
    }

    public void doRequest(final Context context, AsyncHttp http, HttpListener postExec, boolean isUpdateTransaction) {
        doRequest(context, http, postExec, isUpdateTransaction, null);
    }

    /**
     * The response class is taken from postExec through AsyncHttp.getResponseClass. The wrapper
     * casts each response to BaseResponse, so those classes must extend it; a null response passes
     * through.
     */
    public void doRequest(final Context context, AsyncHttp http, final HttpListener postExec, final boolean isUpdateTransaction, Executor executor) {
        http.setHeaders(RBTRequest.createDefaultHeaders(context));
        http.setTimeOut(RBTRequest.DEFAULT_MILLIS_CACHE);
        http.setResponseClass(AsyncHttp.getResponseClass(postExec));
        http.setPostExec(new HttpListener() {

            @Override
            public boolean onSuccess(HttpResponse httpResponse, Object response) {
                // Header processing comes before response processing and before postExec, so any
                // params refresh starts before the caller sees the result; without postExec this
                // returns false.
                processHeader(context, httpResponse, isUpdateTransaction);
                processResponse(context, httpResponse, (BaseResponse) response);
                if (postExec != null) {
                    return postExec.onSuccess(httpResponse, response);
                }
                return false;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, Object response) {
                if (postExec != null) {
                    postExec.onGenericError(httpResponse, response);
                }
            }
        });
        // A null executor falls back to AsyncHttp's own execute(); callers can pass one of the
        // static pools to separate downloads, searches and tone edits.
        if (executor != null) {
            http.executeOnExecutor(executor);
        } else {
            http.execute();
        }
    }
}
