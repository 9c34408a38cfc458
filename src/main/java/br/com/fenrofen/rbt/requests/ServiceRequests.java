/*
 * Builds and starts the app's HTTP calls to its backend, with one static method per endpoint. Each
 * method creates a fresh AsyncHttp and sets on it the result listener, the result thread, the HTTP
 * method, the flag bits and the URL from Urls. It adds any body either as a request object or as a
 * string parameter map. It then passes the request and the listener to RBTRequest.doRequest,
 * sometimes naming a specific executor; getHtmlContent instead calls execute itself. Flag bits
 * come from tryCache, which also sets a cache lifetime, and from tryMock, which contributes 0; the
 * only state shared between calls is the pair of RBTRequest executors.
 */
package br.com.fenrofen.rbt.requests;

import android.content.Context;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.Subscription;
import br.com.fenrofen.rbt.dataprovider.model.Suggestion;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.main.help.model.SugestionRequestModel;
import br.com.fenrofen.rbt.main.models.AboutResponse;
import br.com.fenrofen.rbt.main.models.CatalogDetailResponse;
import br.com.fenrofen.rbt.main.models.CatalogsResponse;
import br.com.fenrofen.rbt.main.models.HomeResponse;
import br.com.fenrofen.rbt.main.models.HomeTabResponse;
import br.com.fenrofen.rbt.pushing.PushRequest;
import br.com.fenrofen.rbt.pushing.PushResponse;
import br.com.fenrofen.rbt.register.controllers.HelpFaqResponse;
import br.com.fenrofen.rbt.register.models.LoginResponse;
import br.com.fenrofen.rbt.register.models.PlanListResponse;
import br.com.fenrofen.rbt.register.models.SubscribeRequest;
import br.com.fenrofen.rbt.register.models.TryNetworkResponse;
import br.com.fenrofen.rbt.requests.models.BaseResponse;
import br.com.fenrofen.rbt.search.requests.SearchSingerRequest;
import br.com.fenrofen.rbt.search.requests.SearchToneRequest;
import br.com.fenrofen.rbt.search.requests.SingleSearchRequest;

import com.fenrofen.lib.http.AsyncHttp;
import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.MyHttp;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;

/**
 * Every public method returns void, so callers get outcomes only through the HttpListener they
 * pass in.
 */
public class ServiceRequests {
    private static final boolean USES_MOCK = false;

    /**
     * Passed to setAnalyticsExtraSuffix on every getTryNetwork call, and by postLogin and
     * postLoginWithoutSubscription only when isBackground is true.
     */
    private static final String BACKGROUND_SUFFIX = "-background";

    /**
     * 1000 * 60 * 60 = 3,600,000, which fits an int; tryCache hands this value to setTimeToCache.
     */
    private static final int DEFAULT_TIME_TO_CACHE = 1000 * 60 * 60; //1hr

    /**
     * Posts the request object to /api/tone/search/singer with flags 0. Unlike the two tone
     * searches below, it passes no executor and leaves the search queue untouched.
     */
    public static void getSearchSingers(Context context, HttpListener listener, SearchSingerRequest searchSingerRequest) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        httpRequest.setPostExec(listener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);
        httpRequest.setProperties(0);
        httpRequest.setRequestUrl(Urls.getUrlSearchSinger(context));
        httpRequest.setRequestObject(searchSingerRequest);

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, listener, false);
    }


    public static void getSingleSearch(Context context, HttpListener listener, SingleSearchRequest searchSongRequest) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        httpRequest.setPostExec(listener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);
        httpRequest.setProperties(0);
        httpRequest.setRequestUrl(Urls.getUrlSingleSearch(context));
        httpRequest.setRequestObject(searchSongRequest);

        // Drops every search task still waiting in the shared search executor's queue, so the
        // newest query does not wait behind stale ones. BlockingQueue.clear only removes queued
        // entries, so a search already running keeps running.
        BlockingQueue<Runnable> queue = RBTRequest.SEARCH_THREAD_POOL_EXECUTOR.getQueue();
        if(queue != null && queue.size() > 0){
            queue.clear();
        }

        RBTRequest.SEARCH_THREAD_POOL_EXECUTOR.getQueue().clear();
        RBTRequest request = new RBTRequest();
        // Runs on the search executor whose queue was just emptied, with doRequest's fourth
        // argument false.
        request.doRequest(context, httpRequest, listener, false, RBTRequest.SEARCH_THREAD_POOL_EXECUTOR);
    }

    public static void getSearchTones(Context context, HttpListener listener, SearchToneRequest searchSongRequest) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        httpRequest.setPostExec(listener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);
        httpRequest.setProperties(0);
        httpRequest.setRequestUrl(Urls.getUrlSearch(context));
        httpRequest.setRequestObject(searchSongRequest);

        // Both getSingleSearch and getSearchTones use SEARCH_THREAD_POOL_EXECUTOR, so a new tone
        // search also discards queued single searches, and the reverse.
        BlockingQueue<Runnable> queue = RBTRequest.SEARCH_THREAD_POOL_EXECUTOR.getQueue();
        if(queue != null && queue.size() > 0){
            queue.clear();
        }

        RBTRequest.SEARCH_THREAD_POOL_EXECUTOR.getQueue().clear();
        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, listener, false, RBTRequest.SEARCH_THREAD_POOL_EXECUTOR);
    }

    public static void getCatalogs(Context context, HttpListener<CatalogsResponse> catalogsResultListener, boolean isCacheValid) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        // tryCache adds its cache flag and the one-hour lifetime only when isCacheValid is false;
        // when isCacheValid is true it returns 0 and changes nothing on the request.
        int cacheProperty = tryCache(httpRequest, isCacheValid);
        // tryMock returns 0, so the raw resource id named here leaves the flags unchanged.
        int mockProperty = tryMock(httpRequest, R.raw.categories_mock);

        // property flag 1 is always combined with the cache and mock flags
        int property = cacheProperty | AsyncHttp.CACHE_RESPONSE | mockProperty;

        httpRequest.setPostExec(catalogsResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        // Worked case: with isCacheValid false the flags are USES_CACHE_ALWAYS_IF_CAN |
        // CACHE_RESPONSE, and with isCacheValid true they are CACHE_RESPONSE alone.
        httpRequest.setProperties(property);
        httpRequest.setRequestUrl(Urls.getUrlCatalogs(context));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, catalogsResultListener, false);
    }

    /**
     * GET to /api/user/faq with flags 0, so none of the cache bits apply to this call.
     */
    public static void getFaq(Context context, HttpListener<HelpFaqResponse> faqResultListener) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        httpRequest.setPostExec(faqResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        httpRequest.setProperties(0);
        httpRequest.setRequestUrl(Urls.getUrlFaq(context));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, faqResultListener, false);
    }

    public static void getCatalogDetail(Context context, HttpListener<CatalogDetailResponse> catalogDetailResponseHttpListener,
                                        String categoryId, int start, int count, boolean isCacheValid) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        // Same flag rule as getCatalogs: a false isCacheValid brings in the one-hour cache flag,
        // and CACHE_RESPONSE is added either way.
        int cacheProperty = tryCache(httpRequest, isCacheValid);
        int mockProperty = tryMock(httpRequest, R.raw.category_detail_mock);

        int property = cacheProperty | AsyncHttp.CACHE_RESPONSE | mockProperty;

        httpRequest.setPostExec(catalogDetailResponseHttpListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        httpRequest.setProperties(property);
        // count fills the URL's end segment. For example, categoryId "7", start 0 and count 20
        // give .../api/tone/catalog/id/7/start/0/end/20.
        httpRequest.setRequestUrl(Urls.getUrlCategoryDetail(context, categoryId, start, count));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, catalogDetailResponseHttpListener, false);
    }

    public static void getPlanListRequest(Context context, HttpListener<PlanListResponse> planListResponseHttpListener) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        httpRequest.setPostExec(planListResponseHttpListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        httpRequest.setProperties(0);
        httpRequest.setRequestUrl(Urls.getUrlPlanList(context));

        RBTRequest request = new RBTRequest();
        // Uses TONE_EDIT_THREAD_POOL_EXECUTOR, the executor the tone add, tone delete and
        // suggestion posts also use, but passes false where those pass true.
        request.doRequest(context, httpRequest, planListResponseHttpListener, false, RBTRequest.TONE_EDIT_THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts to /api/user/validate, the path from getUrlSendSms. The number travels in a parameter
     * map under the key msisdn, not as a request object.
     */
    public static void postSMSRequest(Context context, HttpListener<LoginResponse> loginResultListener, String msisdn) {
        final AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = 0;

        mockProperty = tryMock(httpRequest, R.raw.empty_response_mock);

        httpRequest.setPostExec(loginResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("msisdn", msisdn);

        httpRequest.setRequestParams(params);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlSendSms(context));

        final RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, loginResultListener, false);
    }

    /**
     * GET to /api/user/msisdn with no body. The suffix is set on the RBTRequest before doRequest
     * starts the call.
     */
    public static void getTryNetwork(Context context, HttpListener<TryNetworkResponse> tryNetworkResultListener) {
        final AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = 0;

        mockProperty = tryMock(httpRequest, R.raw.msisdn_error_mock);

        httpRequest.setPostExec(tryNetworkResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlTryNetwork(context));

        final RBTRequest request = new RBTRequest();
        request.setAnalyticsExtraSuffix(BACKGROUND_SUFFIX);
        request.doRequest(context, httpRequest, tryNetworkResultListener, false);
    }

    /**
     * Same shape as postSMSRequest: msisdn goes as a parameter to /api/user/unsubscribe, and the
     * listener is typed for LoginResponse.
     */
    public static void postUnsubscribe(Context context, HttpListener<LoginResponse> unsubscribeResultListener, String msisdn) {
        final AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = 0;

        mockProperty = tryMock(httpRequest, R.raw.empty_response_mock);

        httpRequest.setPostExec(unsubscribeResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("msisdn", msisdn);

        httpRequest.setRequestParams(params);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlUnsubscribe(context));

        final RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, unsubscribeResultListener, false);
    }

    public static void postLogin(Context context, HttpListener<LoginResponse> loginResultListener,
                                 final String tokenValidate, final String msisdn, boolean isBackground, boolean sendBrand) {
        final AsyncHttp httpRequest = new AsyncHttp(context);

        httpRequest.setPostExec(loginResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);

        // The body is a SubscribeRequest object carrying msisdn and validateCode, sent to
        // /api/user/login.
        SubscribeRequest loginRequest = new SubscribeRequest();
        loginRequest.setMsisdn(msisdn);
        loginRequest.setValidateCode(tokenValidate);

        // Brand 30 is set only when sendBrand is true; otherwise the field keeps whatever value
        // SubscribeRequest starts with.
        if (sendBrand){
            loginRequest.setBrand(30);
        }

        httpRequest.setRequestObject(loginRequest);

        httpRequest.setProperties(0);
        httpRequest.setRequestUrl(Urls.getUrlLogin(context));

        final RBTRequest request = new RBTRequest();
        // The suffix is attached before doRequest, so it is in place when the request starts.
        if(isBackground){
            request.setAnalyticsExtraSuffix(BACKGROUND_SUFFIX);
        }
        request.doRequest(context, httpRequest, loginResultListener, false);
    }

    /**
     * Sends the same two values as postLogin, but as a parameter map with the keys msisdn and
     * validateCode, to /api/user/loginWithoutSubscription. It never sends a brand.
     */
    public static void postLoginWithoutSubscription(Context context, HttpListener<LoginResponse> loginResultListener, final String tokenValidate, final String msisdn, boolean isBackground) {
        final AsyncHttp httpRequest = new AsyncHttp(context);

        httpRequest.setPostExec(loginResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msisdn", msisdn);
        params.put("validateCode", tokenValidate);

        httpRequest.setRequestParams(params);

        httpRequest.setProperties(0);
        httpRequest.setRequestUrl(Urls.getUrlLoginWithoutSubscription(context));

        final RBTRequest request = new RBTRequest();
        if(isBackground){
            request.setAnalyticsExtraSuffix(BACKGROUND_SUFFIX);
        }
        request.doRequest(context, httpRequest, loginResultListener, false);
    }

    /**
     * GET to /api/user/about; the flags end up 0 because tryMock returns 0.
     */
    public static void getAbout(Context context, HttpListener<AboutResponse> aboutResponseHttpListener) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = 0;

        mockProperty = tryMock(httpRequest, R.raw.subscription_info_mock);

        httpRequest.setPostExec(aboutResponseHttpListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlAbout(context));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, aboutResponseHttpListener, false);
    }

    /**
     * Request for getting HTML content inside an URL, if headers are not null it is necessary to pass the headers.
     *
     * @param context Application context.
     * @param url Url to be requested for HTML content.
     * @param headers Headers to be used for HTML content request, it can be null.
     * @param htmlResultListener Listener to be notified when the request finishes.
     */
    public static void getHtmlContent(Context context, String url, HashMap<String, String> headers, HttpListener<String> htmlResultListener) {
        // Unlike every other method here, this one never builds an RBTRequest. It calls execute
        // directly, and the url is used exactly as passed.
        AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = 0;

        mockProperty = tryMock(httpRequest, R.raw.subscription_info_mock);

        httpRequest.setPostExec(htmlResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);

        // When headers is null, setHeaders is skipped and the request keeps whatever headers
        // AsyncHttp sets up itself.
        if(headers != null) {
            httpRequest.setHeaders(headers);
        }

        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(url);
        // This is the only method in this class that sets a timeout; the value 120000 is passed to
        // setTimeOut as is.
        httpRequest.setTimeOut(120000);
        httpRequest.execute();
    }

    /**
     * POSTs msisdn as a parameter to /api/user/subscription/info, with the listener typed for
     * Subscription.
     */
    public static void getUserSubscriptionInfo(Context context, HttpListener<Subscription> subscriptionHttpListener, String msisdn) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = 0;

        mockProperty = tryMock(httpRequest, R.raw.subscription_info_mock);

        httpRequest.setPostExec(subscriptionHttpListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("msisdn", msisdn);

        httpRequest.setRequestParams(params);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlUserSubscriptionInfo(context));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, subscriptionHttpListener, false);
    }

    /**
     * Builds the same SubscribeRequest body as postLogin, including brand 30 when sendBrand is
     * true. It posts to /api/user/subscribe, the path from getUrlValidateSMSCode, and has no
     * background option.
     */
    public static void postValidateSMSCode(Context context, HttpListener<LoginResponse> validateSMSCodeResultListener, final String tokenValidate, final String msisdn, boolean sendBrand) {
        final AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = 0;

        mockProperty = tryMock(httpRequest, R.raw.subscribe_mock);

        httpRequest.setPostExec(validateSMSCodeResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);

        final SubscribeRequest loginRequest = new SubscribeRequest();
        loginRequest.setMsisdn(msisdn);
        loginRequest.setValidateCode(tokenValidate);

        if (sendBrand){
            loginRequest.setBrand(30);
        }

        httpRequest.setRequestObject(loginRequest);

        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlValidateSMSCode(context));

        final RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, validateSMSCodeResultListener, false);
    }

    /**
     * Posts the ToneBox itself as the body to /api/tone/del. The listener is typed for ToneBox as
     * well.
     */
    public static void postDeleteTone(Context context, HttpListener<ToneBox> toneBoxHttpListener, ToneBox toneBox) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = tryMock(httpRequest, R.raw.empty_response_mock);

        httpRequest.setPostExec(toneBoxHttpListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);
        httpRequest.setRequestObject(toneBox);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlRemoveTone(context));

        RBTRequest request = new RBTRequest();
        // True as the fourth argument is passed only here, in postSuggestion and in postAddTone.
        // The tone-edit executor also keeps these posts out of the search queue that the searches
        // clear.
        request.doRequest(context, httpRequest, toneBoxHttpListener, true, RBTRequest.TONE_EDIT_THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the Suggestion object to /api/tone/suggestion, a different endpoint from
     * postHelpSugestion's /api/user/report.
     */
    public static void postSuggestion(Context context, HttpListener<BaseResponse> suggestionResultListener, Suggestion suggestion) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = tryMock(httpRequest, R.raw.empty_response_mock);

        httpRequest.setPostExec(suggestionResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);
        httpRequest.setRequestObject(suggestion);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlSuggestion(context));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, suggestionResultListener, true, RBTRequest.TONE_EDIT_THREAD_POOL_EXECUTOR);
    }

    /**
     * Mirror of postDeleteTone that posts the ToneBox to /api/tone/add on the same executor and
     * with the same true argument.
     */
    public static void postAddTone(Context context, HttpListener<ToneBox> toneBoxHttpListener, ToneBox toneBox) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = tryMock(httpRequest, R.raw.empty_response_mock);

        httpRequest.setPostExec(toneBoxHttpListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);
        httpRequest.setRequestObject(toneBox);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlAddTone(context));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, toneBoxHttpListener, true, RBTRequest.TONE_EDIT_THREAD_POOL_EXECUTOR);
    }

    public static void postPushRegister(Context context, HttpListener<PushResponse> pushResultListener, PushRequest pushRequest) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = 0;

        mockProperty = tryMock(httpRequest, R.raw.empty_response_mock);

        httpRequest.setPostExec(pushResultListener);
        // This is the only method here that sets PROCESS_THREAD.WORKER; every other request in
        // this class uses MAIN.
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.WORKER);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);
        httpRequest.setRequestObject(pushRequest);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlPushRegistration(context));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, pushResultListener, false);
    }

    public static void getHome(Context context, HttpListener<HomeResponse> catalogsResultListener) {
        final AsyncHttp httpRequest = new AsyncHttp(context);

        // tryCache with true returns 0 and sets no lifetime, so the flags are USES_CACHE_ON_ERROR
        // alone.
        int property = tryCache(httpRequest, true) | AsyncHttp.USES_CACHE_ON_ERROR;

        // setPostExec is not called here, so the listener reaches the request only through
        // doRequest.
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        httpRequest.setProperties(property);
        httpRequest.setRequestUrl(Urls.getUrlHome(context));

        final RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, catalogsResultListener, false);
    }

    public static void getHomeTab(Context context, HttpListener<HomeTabResponse> catalogsResultListener, String tabCode, int start, int end, boolean isOnStart) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        // On start, this removes the cached JSON stored for the home URL and for the unpaged tab
        // URL before the call. The paged URL built below, such as
        // .../editorial/top/start/0/end/20, is a different string.
        if (isOnStart) {
            AsyncHttp.removeJsonOnCache(context, Urls.getUrlHome(context));
            AsyncHttp.removeJsonOnCache(context, Urls.getUrlTabHome(context, tabCode));
        }

        int cacheProperty;

        // On start, tryCache gives 0, so the flags are USES_CACHE_ON_ERROR. Otherwise they are
        // USES_CACHE_ALWAYS_IF_CAN | CACHE_RESPONSE, with the one-hour lifetime set.
        if (isOnStart) {
            cacheProperty = tryCache(httpRequest, isOnStart) | AsyncHttp.USES_CACHE_ON_ERROR;
        } else {
            cacheProperty = tryCache(httpRequest, isOnStart) | AsyncHttp.CACHE_RESPONSE;
        }

        int mockProperty = tryMock(httpRequest, R.raw.home_recomendados_mock);

        httpRequest.setPostExec(catalogsResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        httpRequest.setProperties(cacheProperty | mockProperty);
        // start and end go into the URL's two paging segments unchanged.
        httpRequest.setRequestUrl(Urls.getUrlTabHome(context, tabCode, start, end));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, catalogsResultListener, false);
    }

    public static void getHomeTab(Context context, HttpListener<HomeTabResponse> catalogsResultListener, String tabCode, boolean isOnStart) {
        final AsyncHttp httpRequest = new AsyncHttp(context);

        if (isOnStart) {
            AsyncHttp.removeJsonOnCache(context, Urls.getUrlHome(context));
            AsyncHttp.removeJsonOnCache(context, Urls.getUrlTabHome(context, tabCode));
        }

        // Here CACHE_RESPONSE is added in both cases and USES_CACHE_ON_ERROR is never added,
        // unlike the paged overload.
        int cacheProperty = tryCache(httpRequest, isOnStart) | AsyncHttp.CACHE_RESPONSE;
        int mockProperty = tryMock(httpRequest, R.raw.home_recomendados_mock);

        int property = cacheProperty | mockProperty;

        // setPostExec is not called here either; the listener reaches the request only through
        // doRequest.
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        httpRequest.setProperties(property);
        // Requests the unpaged tab URL, the same string that is removed from the cache above when
        // isOnStart is true.
        httpRequest.setRequestUrl(Urls.getUrlTabHome(context, tabCode));

        final RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, catalogsResultListener, false);
    }

    // Enables caching (property flag 4) for one hour unless the request is made on start
    private static int tryCache(AsyncHttp httpRequest, boolean isOnStart) {
        // The flag and the lifetime come together: a caller receives USES_CACHE_ALWAYS_IF_CAN only
        // after setTimeToCache has run on the same request. With true, the request is left
        // unchanged and the result is 0.
        if (!isOnStart) {
            httpRequest.setTimeToCache(DEFAULT_TIME_TO_CACHE);
            return AsyncHttp.USES_CACHE_ALWAYS_IF_CAN;
        }

        return 0;
    }

    public static void postHelpSugestion(Context context, HttpListener<BaseResponse> suggestionResultListener, SugestionRequestModel sugestionRequestModel) {
        AsyncHttp httpRequest = new AsyncHttp(context);

        httpRequest.setPostExec(suggestionResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);
        // Nine values are copied from the model under fixed keys. A getter that returns null puts
        // a null value in the map, which HashMap accepts.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("countryId", sugestionRequestModel.getCountryId());
        params.put("appId", sugestionRequestModel.getAppId());
        params.put("userEmail", sugestionRequestModel.getUserEmail());
        params.put("message", sugestionRequestModel.getMessageStr());
        params.put("soVersion", sugestionRequestModel.getSoVersion());
        params.put("userAgent", sugestionRequestModel.getUserAgent());
        params.put("userId", sugestionRequestModel.getUserId());
        params.put("commentType", sugestionRequestModel.getCommentType());
        params.put("emailDest", sugestionRequestModel.getEmailDest());

        httpRequest.setRequestParams(params);

        httpRequest.setProperties(0);
        // Posts to /api/user/report, the same path Urls returns from getUrlErrorReport.
        httpRequest.setRequestUrl(Urls.getUrlSugestions(context));

        RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, suggestionResultListener, false);
    }

    /**
     * POSTs msisdn as a parameter to /api/user/upgrade, with the listener typed for BaseResponse.
     */
    public static void postPlanUpgrade(Context context, HttpListener<BaseResponse> planUpgradeResultListener, String msisdn) {
        final AsyncHttp httpRequest = new AsyncHttp(context);

        int mockProperty = tryMock(httpRequest, R.raw.empty_response_mock);

        httpRequest.setPostExec(planUpgradeResultListener);
        httpRequest.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        httpRequest.setRequestMethod(MyHttp.REQUEST_METHOD.POST);

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("msisdn", msisdn);

        httpRequest.setRequestParams(params);
        httpRequest.setProperties(mockProperty);
        httpRequest.setRequestUrl(Urls.getUrlUpgrade(context));

        final RBTRequest request = new RBTRequest();
        request.doRequest(context, httpRequest, planUpgradeResultListener, false);
    }

    // Mocking is disabled, so no mock property is ever added
    private static int tryMock(AsyncHttp httpRequest, int mockRawId) {
        return 0;
    }
}
