/*
 * Builds each backend endpoint string by appending a fixed path to the host read from the string
 * resource rbt_config_host_url, so changing that resource moves every endpoint built here. Each
 * call reads the resource again through the Context, and nothing is cached. Path values such as
 * ids, tab codes and paging numbers are concatenated as given, with no escaping. The class also
 * hands out the default request headers, which RBTRequest builds.
 */
package br.com.fenrofen.rbt.requests;

import android.content.Context;

import br.com.fenrofen.rbt.R;

import java.util.HashMap;

public class Urls {
    /**
     * Every path below starts with a slash, so a trailing slash in the resource would put a double
     * slash into each URL.
     */
    public static String getBaseUrl(Context context){
        return context.getString(R.string.rbt_config_host_url);
    }

    /*GET SEARCH SINGERS URLS*/
    public static String getUrlSearchSinger(Context context) {
        return getBaseUrl(context) + "/api/tone/search/singer";
    }

    /*GET SEARCH URLS*/
    public static String getUrlSearch(Context context) {
        return getBaseUrl(context) + "/api/tone/search";
    }

    /*DOWNLOAD URL*/
    public static String getUrlDownload(Context context) {
        return getBaseUrl(context) + "/api/tone/download";
    }

    /*GET SINGLE SEARCH URLS*/
    public static String getUrlSingleSearch(Context context) {
        return getBaseUrl(context) + "/api/tone/search/single";
    }

    /*TERMS URL*/
    public static String getUrlTerms(Context context) {
        return getBaseUrl(context) + "/api/user/terms";
    }

    public static String getUrlTermsFreemium(Context context) {
        return getBaseUrl(context) + "/api/user/terms_freemium";
    }

    //ABOUT URL
    public static String getUrlAbout(Context context) {
        return getBaseUrl(context) + "/api/user/about";
    }

    //PUSH REGISTRATION URL
    public static String getUrlPushRegistration(Context context) {
        return getBaseUrl(context) + "/api/device/register";
    }

    //PRIVACY POLICY URL
    public static String getUrlPrivacyPolicy(Context context) {
        return getBaseUrl(context) + "/api/user/privacy";
    }

    //SUGGESTION URL
    public static String getUrlSugestions(Context context) {
        // Returns the same /api/user/report path as getUrlErrorReport.
        return getBaseUrl(context) + "/api/user/report";
    }

    //ERROR REPORT URL
    public static String getUrlErrorReport(Context context) {
        return getBaseUrl(context) + "/api/user/report";
    }

    //DEFAULT REQUEST HEADERS
    public static HashMap<String, String> getCtHeader(Context context) {
        // Returns headers, not a URL: it delegates to RBTRequest.createDefaultHeaders and returns
        // that map.
        return RBTRequest.createDefaultHeaders(context);
    }

    //USER INFO URL
    public static String getUrlUserInfo(Context context) {
        return getBaseUrl(context) + "/api/user/info";
    }

    //FAQ URL
    public static String getUrlFaq(Context context) {
    	return getBaseUrl(context) + "/api/user/faq";
    }

    /*GET CATALOG DETAIL URLS*/
    public static String getUrlCategoryDetail(Context context, String categoryId, int start, int count) {
        // Values are concatenated raw, so a null categoryId becomes the text "null". For example,
        // id "12", start 40 and count 60 give .../id/12/start/40/end/60.
        return getBaseUrl(context) + "/api/tone/catalog/id/" + categoryId + "/start/" + start + "/end/" + count;
    }

    /*GET CATALOG URLS*/
    public static String getUrlCatalogs(Context context) {
        return getBaseUrl(context) + "/api/tone/catalog/list";
    }


    public static String getUrlRemoveTone(Context context) {
        return getBaseUrl(context) + "/api/tone/del";
    }

    /*TONE CUSTOMIZATIONS URLS*/
    public static String getUrlSuggestion(Context context) {
        return getBaseUrl(context) + "/api/tone/suggestion";
    }

    public static String getUrlAddTone(Context context) {
        return getBaseUrl(context) + "/api/tone/add";
    }

    /*USER URLS*/
    public static String getUrlLogin(Context context) {
        return getBaseUrl(context) + "/api/user/login";
    }

    public static String getUrlLoginWithoutSubscription(Context context) {
        return getBaseUrl(context) + "/api/user/loginWithoutSubscription";
    }

    public static String getUrlUserSubscriptionInfo(Context context) {
        return getBaseUrl(context) + "/api/user/subscription/info";
    }

    public static String getUrlValidateSMSCode(Context context) {
        // Returns the subscribe path, which postValidateSMSCode posts to.
        return getBaseUrl(context) + "/api/user/subscribe";
    }

    public static String getUrlUnsubscribe(Context context) {
        return getBaseUrl(context) + "/api/user/unsubscribe";
    }

    public static String getUrlPlanList(Context context) {
        return getBaseUrl(context) + "/api/user/plan/list";
    }

    public static String getUrlSendSms(Context context) {
        // Returns the validate path, which postSMSRequest posts to.
        return getBaseUrl(context) + "/api/user/validate";
    }

    public static String getUrlTryNetwork(Context context) {
        return getBaseUrl(context) + "/api/user/msisdn";
    }

    public static String getUrlHome(Context context) {
        return getBaseUrl(context) + "/api/tone/catalog/editorial";
    }

    public static String getUrlTabHome(Context context, String tabCode) {
        // Unpaged form; getHomeTab removes the cached JSON for this string, and for getUrlHome,
        // when isOnStart is true.
        return getBaseUrl(context) + "/api/tone/catalog/editorial/" + tabCode;
    }

    public static String getUrlTabHome(Context context, String section, int start, int end) {
        // Paged form: section "top", start 0 and end 20 give .../editorial/top/start/0/end/20.
        return getBaseUrl(context) + "/api/tone/catalog/editorial/" + section + "/start/" + start + "/end/" + end;
    }

    public static String getUrlUpgrade(Context context) {
        return getBaseUrl(context) + "/api/user/upgrade";
    }
}
