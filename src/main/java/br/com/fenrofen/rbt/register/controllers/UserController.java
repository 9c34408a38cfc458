/*
 * Holds the signed-in user's state in one shared instance that load creates and getInstance
 * returns, so load must run before any other call. Phone number, token, validation code, last
 * update version, update flag and freemium flag live in fields. Each setter writes both the field
 * and its matching preference, so a later load restores them. The network methods hand a wrapping
 * HttpListener to ServiceRequests or RBTRequest; the wrapper updates this state, may reset it and
 * send a local broadcast, and then passes the outcome to the caller's listener. Login stores the
 * token that isLoggedIn checks, while reset and unsubscribe clear it.
 */
package br.com.fenrofen.rbt.register.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.account.RbtAccountManager;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.dataprovider.model.Subscription;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.pushing.RbtRegistrationIntentService;
import br.com.fenrofen.rbt.register.models.LoginResponse;
import br.com.fenrofen.rbt.register.models.UserDataResponse;
import br.com.fenrofen.rbt.requests.RBTRequest;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import com.fenrofen.lib.http.AsyncHttp;
import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.pushing.PushingController;
import com.fenrofen.lib.ui.utils.Util;

/**
 * Control class of the user: keeps the phone number, token and subscription state in preferences <br>
 * and provides login, subscription, unsubscription and plan upgrade operations.
 */

public class UserController {
    /**
     * Local broadcast action sent after reset when a fetched subscription status is neither
     * CREATED nor BEING_CREATED, so receivers already find the user logged out.
     */
    public static final String LOCAL_BROADCAST_NO_PLAN = "br.com.fenrofen.rbt.register.controllers.LOCAL_BROADCAST_NO_PLAN";
    public static final String LOCAL_BROADCAST_FREEMIUM_ACTIVATED = "br.com.fenrofen.rbt.register.controllers.LOCAL_BROADCAST_FREEMIUM_ACTIVATED";
    /**
     * Action broadcast by the freemium poll once the server reports the status as CREATED.
     */
    public static final String LOCAL_BROADCAST_FREEMIUM_SUBSCRIPTION_COMPLETED = "br.com.fenrofen.rbt.register.controllers.LOCAL_BROADCAST_FREEMIUM_SUBSCRIPTION_COMPLETED";
    /**
     * Compared with the plan name in login and subscription replies: an equal name sets the
     * freemium flag, and any other non-null plan clears it.
     */
    public static final String PLAN_FREMIUM_TAG = "plan_freemium";

    public static final String TAG = "UserController";
    /**
     * Set only by load; getInstance returns null until then, and each load replaces the object
     * with a new one read from preferences.
     */
    private static UserController instance;
    private String msisdn;
    private String userToken;
    private String validationCode;
    /**
     * Once raised it stays true across shouldUpdateParams calls until setShouldUpdate(false) runs,
     * for example from updateParams.
     */
    private boolean shouldUpdate;
    private long lastUpdateVersion;
    private boolean isFreemiumSubscription;
    private SubscriptionStatus subscriptionStatus;

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the instance, and poll runs happen on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Static so the poll runnable can repost itself from inside the anonymous listener; it holds
     * whichever runnable ran last.
     */
    private static Runnable runnableReference;

    /**
     * Constant names are matched by exact string against the status text in replies; only CREATED
     * and BEING_CREATED count as a valid plan.
     */
    public enum SubscriptionStatus{
        NOT_CREATED,
        BEFORE_CREATING,
        CREATED,
        BEFORE_DELETING,
        DELETED,
        SUSPENDED,
        BEING_CREATED,
        BEING_DELETED,
        BLACKLISTED_DUE_TO_ARREARS

    }


    public void setCanReadSMS(Context context, boolean canReadSms){
        RbtPreferences.savePreference(context, RbtPreferences.KEY_USER_CAN_READ_SMS, canReadSms);
    }

    public boolean canReadSMS(Context context){
        // Defaults to true when the preference was never saved.
        return RbtPreferences.getPreferenceBoolean(context, RbtPreferences.KEY_USER_CAN_READ_SMS, true);
    }

    public void setValidationCode(Context context, String validationCode) {
        this.validationCode = validationCode;
        RbtPreferences.savePreference(context, RbtPreferences.KEY_USER_VALIDATION_CODE, validationCode);
    }

    public void setMsisdn(Context context, String msisdn) {
        this.msisdn = msisdn;
        RbtPreferences.savePreference(context, RbtPreferences.KEY_USER_MSISDN, msisdn);
    }

    public void setUserToken(Context context, String userToken) {
        this.userToken = userToken;
        RbtPreferences.savePreference(context, RbtPreferences.KEY_USER_TOKEN, userToken);
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void setShouldUpdate(Context context, boolean value){
        this.shouldUpdate = value;
        RbtPreferences.savePreference(context, RbtPreferences.KEY_USER_SHOULD_UPDATE, value);
    }

    /**
     * Decides whether user parameters must be fetched again for a given version number, and may
     * record that version or raise the update flag on the way.
     */
    public boolean shouldUpdateParams(Context context, long version, boolean mustCheckVersion, boolean isSequential) {
        // Logged-out users never need an update, and nothing is stored.
        if (!isLoggedIn()){
            return false;
        }

        // Sequential mode looks for a gap. With lastUpdateVersion 4, version 5 gives a difference
        // of 1, so 5 is stored and no flag is raised. Version 7 gives 3, so the flag is raised and
        // the last version is left for updateParams to replace.
        if (mustCheckVersion && isSequential) {
            if (version - lastUpdateVersion > 1) {
                this.setShouldUpdate(context, true);
            } else {
                setLastUpdateVersion(context, version);
            }
        } else if (version != lastUpdateVersion){
            this.setShouldUpdate(context, true);
        }

        // Returns the stored flag, so a flag raised by an earlier call still reports true even
        // when this version matches.
        return shouldUpdate;
    }

    public void setLastUpdateVersion(Context context, long version){
        this.lastUpdateVersion = version;
        RbtPreferences.savePreference(context, RbtPreferences.KEY_LAST_UPDATE_VERSION, Long.valueOf(version));
    }

    public boolean isFreemiumSubscription() {
        return isFreemiumSubscription;
    }

    public void setFreemiumSubscription(Context context, boolean value) {
        this.isFreemiumSubscription = value;
        RbtPreferences.savePreference(context,RbtPreferences.KEY_IS_FREEMIUM_SUBSCRIPTION,value);
    }


    /**
     * True only while a token is held; loginWithoutSubscribe never stores one, so it does not
     * count as logged in.
     */
    public boolean isLoggedIn(){
        return userToken!=null;
    }


    public String getUserToken(){
        return userToken;
    }

    public static void load(Context context){
        instance = new UserController(context);
    }

    private UserController(Context context) {
        //Load phone number, token, update state, validation code and plan flag from preferences
        msisdn = RbtPreferences.getPreference(context, RbtPreferences.KEY_USER_MSISDN);
        userToken = RbtPreferences.getPreference(context, RbtPreferences.KEY_USER_TOKEN);
        lastUpdateVersion = RbtPreferences.getPreferenceLong(context, RbtPreferences.KEY_LAST_UPDATE_VERSION);
        shouldUpdate = RbtPreferences.getPreferenceBoolean(context, RbtPreferences.KEY_USER_SHOULD_UPDATE);
        validationCode = RbtPreferences.getPreference(context, RbtPreferences.KEY_USER_VALIDATION_CODE);
        isFreemiumSubscription = RbtPreferences.getPreferenceBoolean(context,RbtPreferences.KEY_IS_FREEMIUM_SUBSCRIPTION);
    }

    public static UserController getInstance() {
        return instance;
    }

    public void logout(Context context){
        reset(context);
    }

    /**
     * Clears the identity and plan fields, their preferences and the stored tone boxes. It leaves
     * the update flag and the can-read-SMS and pushing preferences as they are.
     */
    public void partialReset(Context context)
    {
        RbtPreferences.removePreference(context, RbtPreferences.KEY_USER_MSISDN);
        RbtPreferences.removePreference(context, RbtPreferences.KEY_USER_TOKEN);
        RbtPreferences.removePreference(context, RbtPreferences.KEY_LAST_UPDATE_VERSION);
        RbtPreferences.removePreference(context, RbtPreferences.KEY_USER_VALIDATION_CODE);
        RbtPreferences.removePreference(context, RbtPreferences.KEY_USER_DEFAULT_TONE_BOX_ID);
        RbtPreferences.removePreference(context, RbtPreferences.KEY_IS_FREEMIUM_SUBSCRIPTION);

        validationCode = null;
        msisdn = null;
        userToken = null;
        // The field becomes -1 while the preference is removed, so after the next load the value
        // is whatever default getPreferenceLong returns.
        lastUpdateVersion = -1;
        isFreemiumSubscription = false;
        // Passing null clears the tone boxes that ToneController keeps.
        ToneController.setToneBoxes(context, null);
    }

    /**
     * Drops cached JSON and the phone mask handler and marks the push registration as not sent;
     * the user's number and token are kept.
     */
    public void resetCountry(Context context){
        AsyncHttp.clearJsonOnCache(context);
        RbtPhoneFactory.removeCurrentPhoneMaskHandler(context);
        RbtPreferences.savePreference(context,RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY,false);
    }

    /**
     * Full reset, used by logout, unsubscribe and an invalid subscription status; on top of
     * partialReset it marks the push registration as not sent.
     */
    public void reset(Context context)
    {
        partialReset(context);
        RbtPreferences.savePreference(context,RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY,false);
    }

    /**
     * Sends the msisdn field as it stands at call time. Only a 200 reply resets local state, and
     * it does so before the caller hears of success. Any other code on the success path is passed
     * on as an error and leaves state alone.
     */
    public void unsubscribe(final Context context, final HttpListener<LoginResponse> httpListener) {
        ServiceRequests.postUnsubscribe(context, new HttpListener<LoginResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, LoginResponse o) {
                if(httpResponse.getResponseCode() == 200)
                {
                    UserController.getInstance().reset(context);
                    httpListener.onSuccess(httpResponse,o);
                    RbtPreferences.savePreference(context,RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY,false);
                }else{
                    httpListener.onGenericError(httpResponse, o);
                }
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, LoginResponse o) {
                httpListener.onGenericError(httpResponse, o);
            }
        }, msisdn);
    }

    /**
     * Asks the server to send a validation SMS to the given number, which may differ from the
     * stored one. A failure shows a toast before the caller's error handler runs.
     */
    public void sendSMSRequest(final Context context, final HttpListener<LoginResponse> httpListener, String number) {
        ServiceRequests.postSMSRequest(context, new HttpListener<LoginResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse,
                                     LoginResponse o) {
                return httpListener.onSuccess(httpResponse, o);
            }

            @Override
            public void onGenericError(HttpResponse httpResponse,
                                       LoginResponse o) {
                // A missing network connection gets its own message, posted to the UI thread;
                // other errors use showToast directly.
                if (!httpResponse.isConnectToNetwork()) {
                    Util.showToastOnUIThread(context,
                            R.string.rbt_toast_error_no_network_connection);
                } else {
                    Util.showToast(context,
                            R.string.rbt_toast_register_sms_request_error);
                }

                httpListener.onGenericError(httpResponse, o);
            }
        }, number);
    }

    /**
     * Uses the stored msisdn, so the reply can reset the current user.
     */
    public void getUserSubscriptionInfo(final Context context, final HttpListener<Subscription> listener){
        getUserSubscriptionInfo(context,listener,msisdn);
    }

    /**
     * Status must not be null because compareTo is called on it; both callers check for null
     * first.
     */
    private boolean isValidSubscription(String status){
        return (status.compareTo(SubscriptionStatus.CREATED.name()) == 0
                || status.compareTo(SubscriptionStatus.BEING_CREATED.name()) == 0);
    }

    /**
     * Stricter than isValidSubscription: BEING_CREATED does not count here.
     */
    private boolean isSubscriptionCreated(String status){
        return status.compareTo(SubscriptionStatus.CREATED.name()) == 0;
    }


    /**
     * Fetches user parameters through RBTRequest. An invalid status resets the user and broadcasts
     * before the reply is forwarded, and the reply reaches the listener whatever the status.
     */
    public void doParamsUpdate(final Context context, final HttpListener<UserDataResponse> listener){
        new RBTRequest().doParamsUpdate(context, new HttpListener<UserDataResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, UserDataResponse userDataResponse) {

                // Checks if the subscription is still valid
                if (userDataResponse != null && userDataResponse.getSubscription() != null && userDataResponse.getSubscription().getStatus() != null && !isValidSubscription(userDataResponse.getSubscription().getStatus())) {

                    Intent intent = new Intent(UserController.LOCAL_BROADCAST_NO_PLAN);
                    UserController.getInstance().reset(context);
                    // Reset runs before the broadcast so receivers find the user already logged
                    // out.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                return listener.onSuccess(httpResponse, userDataResponse);
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, UserDataResponse userDataResponse) {
                listener.onGenericError(httpResponse, userDataResponse);
            }
        });
    }

    /**
     * The caller's listener, which may be null, is notified before the reply changes any state, so
     * it still sees values from before a reset.
     */
    public void getUserSubscriptionInfo(final Context context, final HttpListener<Subscription> httpListener, String msisdn){
        ServiceRequests.getUserSubscriptionInfo(context, new HttpListener<Subscription>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, Subscription subscription) {
                if (httpListener!=null){
                    httpListener.onSuccess(httpResponse,subscription);
                }

                // A reply without status (an error) or without plan changes no state.
                if (subscription.getStatus() != null && !isValidSubscription(subscription.getStatus())){
                    Intent intent = new Intent(UserController.LOCAL_BROADCAST_NO_PLAN);
                    UserController.getInstance().reset(context);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else if (subscription.getPlan() != null){
                    if(PLAN_FREMIUM_TAG.equals(subscription.getPlan().getName())){
                        setFreemiumSubscription(context,true);
                    }else{
                        setFreemiumSubscription(context,false);

                    }

                }
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, Subscription subscription) {
                if (httpListener!=null){
                    httpListener.onGenericError(httpResponse,subscription);
                }
            }
        },msisdn);

    }

    /**
     * Posts the code and number. The reply goes through createLoginListener, which stores the
     * session.
     */
    public void login(Activity activity, HttpListener<LoginResponse> httpListener, String validateCode, String msisdn,
                      boolean shouldOptIn, boolean freemiumPlan) {
        ServiceRequests.postLogin(activity, createLoginListener(activity, httpListener), validateCode, msisdn, shouldOptIn, freemiumPlan);
    }

    public void login(Activity activity, HttpListener<LoginResponse> httpListener, String validateCode, String msisdn,
                      boolean shouldOptIn) {
        // The shorter overloads pass false for each flag they omit.
        login(activity, httpListener, validateCode, msisdn, shouldOptIn, false);
    }

    public void login(Activity activity, HttpListener<LoginResponse> httpListener, String validateCode, String msisdn) {
        login(activity, httpListener, validateCode, msisdn, false, false);
    }

    /**
     * Checks the code without subscribing. Its listener stores only the number, so no session is
     * created.
     */
    public void loginWithoutSubscribe(Activity activity, HttpListener<LoginResponse> httpListener, String validateCode, String msisdn) {
        ServiceRequests.postLoginWithoutSubscription(activity, createLoginWithoutSubscribeListener(activity, httpListener), validateCode, msisdn, false);
    }

    /**
     * The request goes out first, but for a freemium plan the flag is set right away, before any
     * reply, and a poll starts that waits for the CREATED status. The reply itself goes through
     * createLoginListener, which sets the flag again from the returned plan name.
     */
    public void subscribe(Activity activity, HttpListener<LoginResponse> httpListener,  String validateCode, String msisdn, boolean isFreemiumPlan){
        ServiceRequests.postValidateSMSCode(activity,createLoginListener(activity, httpListener),validateCode,msisdn,isFreemiumPlan);
        if(isFreemiumPlan){
            setFreemiumSubscription(activity, true);
            checkSubscriptionCompleted(activity, msisdn);
        }
    }

    /**
     * Applies a parameter reply for the given version. It records that version as the last one and
     * clears the update flag, so shouldUpdateParams reports false until a later gap or mismatch.
     */
    public void updateParams(Context activity, UserDataResponse response, long version) {

        if (!isLoggedIn()){
            return;
        }

        UserController.getInstance().setLastUpdateVersion(activity, version);
        UserController.getInstance().setShouldUpdate(activity, false);
        // A null response or a null list leaves the tone boxes unchanged; an empty list clears
        // them.
        if (response != null && response.getToneBoxes() != null) {
            if (response.getToneBoxes().size()>0){
                ToneController.setToneBoxes(activity, response.getToneBoxes());
            }else {
                ToneController.setToneBoxes(activity,null);
            }
        }
    }

    /**
     * A 200 reply missing the token or user is turned into an error, and false is returned.
     * Otherwise only the msisdn is saved, so isLoggedIn stays false.
     */
    private HttpListener<LoginResponse> createLoginWithoutSubscribeListener(final Activity activity,
            final HttpListener<LoginResponse> httpListener) {
        return new HttpListener<LoginResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, LoginResponse o) {
                if (httpResponse.getResponseCode() == 200) {
                    if (o == null || o.getUserToken() == null || o.getUser() == null) {
                        onGenericError(httpResponse, o);
                        return false;
                    }

                    UserController.this.setMsisdn(activity, o.getUser().getMsisdn());
                    httpListener.onSuccess(httpResponse, o);

                } else {
                    httpListener.onGenericError(httpResponse, o);
                }

                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, LoginResponse o) {
                httpListener.onGenericError(httpResponse, o);
            }
        };
    }


    /**
     * Builds the listener shared by login and subscribe.
     */
    private HttpListener<LoginResponse> createLoginListener(final Activity activity,
            final HttpListener<LoginResponse> httpListener) {
        return new HttpListener<LoginResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, LoginResponse o) {
                if (httpResponse.getResponseCode() == 200) {
                    if (o == null || o.getUserToken() == null || o.getUser() == null) {
                        onGenericError(httpResponse, o);
                        return false;
                    }

                    // On a complete 200 reply the number, token, freemium flag and version are all
                    // stored before the caller is notified, so the caller finds the user logged
                    // in.
                    UserController.this.setMsisdn(activity, o.getUser().getMsisdn());
                    UserController.this.setUserToken(activity, o.getUserToken());

                    if(PLAN_FREMIUM_TAG.equals(o.getUser().getSubscription().getPlan().getName())){
                        setFreemiumSubscription(activity,true);
                    }else{
                        setFreemiumSubscription(activity,false);
                    }

                    UserController.this.setLastUpdateVersion(activity, o.getUser().getVersion());
                    if (o != null) {
                        // Tone boxes are replaced only by a non-empty list; an empty or missing
                        // list keeps the ones stored before, unlike updateParams, which clears on
                        // an empty list.
                        if (o.getUser().getToneBoxes()!=null && o.getUser().getToneBoxes().size()>0) {
                            ToneController.setToneBoxes(activity, o.getUser().getToneBoxes());
                        }
                    }

                    // The push registration is marked as not sent, then tryConnect runs with
                    // RbtRegistrationIntentService.
                    RbtPreferences.savePreference(activity,RbtPreferences.KEY_PUSHING_SENT_SUCCESSFULLY,false);

                    PushingController.tryConnect(activity,  RbtRegistrationIntentService.class);
                    httpListener.onSuccess(httpResponse, o);

                    // The account is added only after the caller's onSuccess returns.
                    RbtAccountManager.addNewAccount(activity);

                } else {
                    httpListener.onGenericError(httpResponse, o);
                }

                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, LoginResponse o) {
                httpListener.onGenericError(httpResponse, o);
            }
        };
    }

    public String getMsisdn() {
        return msisdn;
    }


    // Polls every 5 seconds until the subscription is created, then broadcasts it
    protected void checkSubscriptionCompleted(final Context context, final String msisdn) {
        // The first check runs 5000 ms after this call. Each run saves itself in runnableReference
        // so the listener can repost it 5000 ms later while the status is not CREATED. CREATED
        // broadcasts completion and ends the poll, while an error or an exception ends it without
        // any broadcast.
        final Runnable runnable = new Runnable() {
            public void run() {
                runnableReference = this;
                try {
                    // The check goes through getUserSubscriptionInfo, so a status other than
                    // CREATED or BEING_CREATED reposts the poll here and then also resets the user
                    // and broadcasts the no-plan action.
                    UserController.getInstance().getUserSubscriptionInfo(context, new HttpListener<Subscription>() {
                            @Override
                            public boolean onSuccess(HttpResponse fenrofenResponse, Subscription subscription) {
                                if (isSubscriptionCreated(subscription.getStatus())) {
                                    Intent intent = new Intent(LOCAL_BROADCAST_FREEMIUM_SUBSCRIPTION_COMPLETED);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    Log.i(TAG,"Subscription created!");
                                } else {
                                    Log.i(TAG,"Subscription not yet created!");
                                    handler.postDelayed(runnableReference,5000);
                                }
                                // The wrapping listener in getUserSubscriptionInfo ignores this
                                // return value.
                                return false;
                            }

                            @Override
                            public void onGenericError(HttpResponse fenrofenResponse, Subscription tonesResponse) {
                            Log.i(TAG,"Subscription check failed");
                            }
                        },msisdn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Schedules the first check; later checks are scheduled only by the listener above.
        handler.postDelayed(runnable,5000);
    }


    /**
     * Sends the stored msisdn; the listener may be null, and each path checks it before use.
     */
    public void upgradePlan(final Context context, final HttpListener<BaseResponse> listener) {
        ServiceRequests.postPlanUpgrade(context,new HttpListener<BaseResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, BaseResponse baseResponse) {
                // Only a 200 clears the freemium flag and notifies success. Other codes on this
                // path leave state untouched and go to the listener's onGenericError.
                if (httpResponse.getResponseCode() == 200){
                    setFreemiumSubscription(context,false);
                    if(listener!=null){
                        listener.onSuccess(httpResponse,baseResponse);
                    }
                }else if(listener!=null){
                    listener.onGenericError(httpResponse,baseResponse);
                }
                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, BaseResponse baseResponse) {
                if(listener!=null){
                    listener.onGenericError(httpResponse,baseResponse);
                }
            }
        },msisdn);

    }

}
