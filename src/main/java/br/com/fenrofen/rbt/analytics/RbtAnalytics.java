/*
 * Reports screen views and events to Firebase Analytics through one FirebaseAnalytics instance
 * that is created on first use and shared by every call. The screen helpers build a path from a
 * PagesNames base, lowercased suffixes and an optional page number. The private sendScreen then
 * sets the current screen, sends any pending campaign data, and logs a SELECT_CONTENT event that
 * uses the path as both item id and item name. sendEvent logs SELECT_CONTENT with an Events
 * category/action pair and a label. The two home-screen flags are only stored and returned here.
 */
package br.com.fenrofen.rbt.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrofen.lib.utils.MLog;

public class RbtAnalytics {

    /**
     * The bundle waits in a static field until the next screen report sends it. Calling this again
     * before then replaces the earlier bundle.
     */
    public static void setCampaignData(Bundle data) {
        campaignData = data;
    }

    /**
     * Each constant holds the base path used as the screen name. HOME_CATALOG and
     * HOME_CATALOG_DETAIL both carry "/catalog", so they produce identical screen names.
     */
    public enum PagesNames {
        INTRO_3G("/intro/rede"),
        INTRO_WIFI("/intro/wifi"),
        INTRO_WIFI_CODE("/intro/wifi/code"),
        INTRO_WIFI_CODE_ACTIVATED("/intro/wifi/code/activated"),
        INTRO_FREEMIUM_CODE_ACTIVATED("/intro/freemium/code/activated"),
        INTRO_FREEMIUM_UPGRADE("/intro/freemium/upgrade"),
        MENU_DESCADADOS("/menu/home"),
        MENU_GENEROS("/menu/catalog"),
        MENU_MISTONOS("/menu/mytonos"),
        MENU_AYUDA("/menu/help"),
        MY_DOWNLOADS("/menu/mydownloads"),
        HOME("/home"),
        HOME_MY_TONES("/mytones"),
        HOME_MY_CONTACTS("/mycontacts"),
        HOME_PLAN("/plan"),
        HOME_ABOUT("/getUrlAbout"),
        HOME_CATALOG("/catalog"),
        HOME_CATALOG_DETAIL("/catalog"),
        HOME_EDIT_TONE("/editTone"),
        TUTORIAL("/tutorial"),
        SEARCH_MAIN("/search"),
        SEARCH_SINGER_DETAIL("/singer/detail");

        /**
         * Base path that the sendScreenWith helpers extend with "/"-separated parts.
         */
        public String name;

        PagesNames(String name) {
            this.name = name;
        }
    }

    /**
     * Each constant pairs a category with an action. sendEvent stores the category under
     * ITEM_CATEGORY and the action under the "view_item" key.
     */
    public enum Events {
        SUBSCRIBE("subscriptions", "subscribe"),
        CANCEL_SUBSCRIPTION("subscriptions", "cancel"),
        CONFIRM_SUBSCRIPTION("subscriptions", "confirmation"),
        ACTIVATION_ACTIVATE("activation", "activate"),
        ACTIVATION_ACTIVATE_SUGESTION("activation", "Activate preview"),
        ACTIVATION_ACTIVATE_MUSICBOX("activation", "musicbox"),
        ACTIVATION_SHARE_TONE("activation", " compartir tono"),
        ACTIVATION_EDIT("activation", "edit"),
        ERROR_PROVIDER("error", "huawei"),
        ERROR_SERVER("error", "rbtserver"),
        EXCEPTION_ERROR("error", "androidclient"),
        TUTORIAL_PLAY("Video Intro", "Watch"),
        TUTORIAL_TIME_COUNT("Video Engagement", "Skip"),
        DOWNLOAD_REQUEST("clarom\u00fasica", "claro musica button"),
        DOWNLOAD_CONFIRM("clarom\u00fasica", "confirmation"),
        DOWNLOAD_CANCEL("clarom\u00fasica", "cancel"),
        PLAY("play", "play"),
        STOP("play", "stop");

        public String category;
        public String action;

        Events(String category, String action) {
            this.category = category;
            this.action = action;
        }
    }

    /**
     * Null until the first report, then reused. Both getDefaultTracker overloads read and write
     * this field.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Pending campaign bundle. Null means there is nothing to send; setCampaign resets it to null
     * after sending.
     */
    private static Bundle campaignData;
    /**
     * Starts as true; it changes only through setSendHomeAnalytics.
     */
    private static boolean sendHomeAnalytics = true;
    private static boolean showHomeOnResume;

    public static void setShowHomeOnResume(boolean show) {
        showHomeOnResume = show;
    }

    public static boolean isShowHomeOnResume() {
        return showHomeOnResume;
    }

    public static boolean isSendHomeAnalytics() {
        return sendHomeAnalytics;
    }

    public static void setSendHomeAnalytics(boolean visible) {
        sendHomeAnalytics = visible;
    }

    /**
     * Static synchronized locks the class, so this overload and the Activity overload share one
     * lock and concurrent first calls create a single instance.
     */
    private static synchronized FirebaseAnalytics getDefaultTracker(Context context) {
        if(mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return mFirebaseAnalytics;
    }

    /**
     * The label may be null, and Bundle.putString accepts a null value. Example: (ctx, PLAY, "x")
     * logs select_content with item_category "play", view_item "play" and content "x".
     */
    public static void sendEvent(Context context, Events eventID, String label) {
        MLog.temp("-----SEND EVENT----- category = " + eventID.category + " action = " + eventID.action);
        FirebaseAnalytics tracker = getDefaultTracker(context);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, eventID.category);
        params.putString("view_item", eventID.action);
        params.putString(FirebaseAnalytics.Param.CONTENT, label);
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * The suffix must be non-null because toLowerCase is called on it, which uses the default
     * locale. Example: (HOME_CATALOG, "Rock", 2) reports "/catalog/rock/2".
     */
    public static void sendScreenWithSuffixAndPage(Activity activity, PagesNames pageName, String suffix, int page) {
        sendScreen(activity, pageName.name+"/"+suffix.toLowerCase()+"/"+String.valueOf(page));
    }

    /**
     * Example: (HOME_CATALOG, "Pop", "Latin", 1) reports "/catalog/pop/latin/1". Both suffixes
     * must be non-null.
     */
    public static void sendScreenWith2SuffixesAndPage(Activity activity, PagesNames pageName, String suffix, String suffix2, int page) {
        sendScreen(activity, pageName.name+"/"+suffix.toLowerCase()+"/"+suffix2.toLowerCase()+"/"+String.valueOf(page));
    }

    public static void sendScreenWith2Suffixes(Activity activity, PagesNames pageName, String suffix, String suffix2) {
        sendScreen(activity, pageName.name+"/"+suffix.toLowerCase()+"/"+suffix2.toLowerCase());
    }

    /**
     * Example: (SEARCH_MAIN, "Ana") reports "/search/ana".
     */
    public static void sendScreenWithSuffix(Activity activity, PagesNames pageName, String suffix) {
        sendScreen(activity, pageName.name+"/"+suffix.toLowerCase());
    }

    public static void sendScreen(Activity activity, PagesNames pageName) {
        sendScreen(activity, pageName.name);
    }

    /**
     * Copies only the five utm keys, and any key missing from the stored bundle is copied as a
     * null value. The event name "campainData" is used as written. Clearing the field afterwards
     * means each setCampaignData call is logged once, with the first screen reported after it.
     */
    private static void setCampaign(Activity activity) {
        if(campaignData != null) {
            String utmSource = campaignData.getString("utm_source");
            String utmMedium = campaignData.getString("utm_medium");
            String utmTerm = campaignData.getString("utm_term");
            String utmContent = campaignData.getString("utm_content");
            String utmCampaign = campaignData.getString("utm_campaign");
            Bundle analyticsData = new Bundle();
            analyticsData.putString("utm_source",utmSource);
            analyticsData.putString("utm_medium",utmMedium);
            analyticsData.putString("utm_term",utmTerm);
            analyticsData.putString("utm_content",utmContent);
            analyticsData.putString("utm_campaign",utmCampaign);
            MLog.temp("-----ANALYTICS----- " + analyticsData);
            getDefaultTracker(activity).logEvent("campainData", analyticsData);
            campaignData = null;
        }
    }

    /**
     * Order of steps: the screen is set first, then the pending campaign event is sent, then the
     * SELECT_CONTENT event is logged with the full path.
     */
    private static void sendScreen(Activity activity, String screenName) {
        FirebaseAnalytics tracker = getDefaultTracker(activity);
        tracker.setCurrentScreen(activity, screenName, null);
        setCampaign(activity);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, screenName);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        MLog.temp("-----ANALYTICS----- " + screenName);
    }

    /**
     * An Activity argument picks this overload rather than the Context one. It uses the same class
     * lock and the same field.
     */
    private static synchronized FirebaseAnalytics getDefaultTracker(Activity activity) {
        if(mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
        return mFirebaseAnalytics;
    }
}
