/*
 * Adds and removes ringback tones for individual callers and for the user's default tone box. Each
 * operation builds a ToneBox request, sends it through ServiceRequests, and on HTTP 200 updates
 * the DataProvider cache, forwards the result to an optional HttpListener and announces the change
 * with LocalBroadcastManager intents that carry a state code. Caller operations also start a
 * MyTimer that broadcasts an adding or removing state right away and again every minute until the
 * response handler cancels it. Success handlers return false and touch nothing once the user is no
 * longer logged in. Static freemium tone lists are kept here for id lookups.
 */
package br.com.fenrofen.rbt.caller;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.dataprovider.model.Suggestion;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.requests.models.BaseResponse;
import br.com.fenrofen.rbt.ui.GeneralDialogTwoButtons;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ToneController {


    /**
     * Intent action and extra keys shared by the broadcasts below; receivers read the state code
     * under BROADCAST_EXTRA_STATE and may find the caller or tone extras absent.
     */
    public static final String BROADCAST_EXTRA_TONE_ID = "br.com.imusca.rbt.BROADCAST_EXTRA_TONE_ID";
    public static final String BROADCAST_FREMIUM_TONES_LIMIT_REACHED = "br.com.imusca.rbt.BROADCAST_FREMIUM_TONES_LIMIT_REACHED";
    public static final String BROADCAST_EXTRA_STATE = "br.com.imusca.rbt.TONE_BROADCAST_EXTRA_STATE";
    public static final String BROADCAST_EXTRA_TONE = "br.com.imusca.rbt.TONE_BROADCAST_EXTRA_TONE_ID";

    public static final String TONE_BROADCAST_TONE_LIST_UPDATED = "br.com.imusca.rbt.TONE_BROADCAST_TONE_ADDED";

    public static final String TONE_BROADCAST_TONE_UPDATED = "br.com.imusca.rbt.TONE_BROADCAST_TONE_UPDATED";

    public static final String BROADCAST_EXTRA_CALLER = "br.com.imusca.rbt.TONE_BROADCAST_EXTRA_CALLER_ID";

    public static final String TONE_BROADCAST_STOP_ALL = "br.com.imusca.rbt.TONE_BROADCAST_STOP_ALL";

    /**
     * State codes put in BROADCAST_EXTRA_STATE; all nine values are distinct (0 to 8), so a
     * receiver can switch on them to tell pending, done and failed caller changes apart from
     * tone-level changes.
     */
    public static int CALLER_STATE_ADDING = 1;
    public static int CALLER_STATE_ADDED = 2;
    public static int CALLER_STATE_ADDING_ERROR = 3;
    public static int CALLER_STATE_REMOVING = 0;
    public static int CALLER_STATE_REMOVED = 4;
    public static int CALLER_STATE_REMOVED_ERROR = 5;
    public static int TONE_STATE_REMOVED = 8;
    public static int TONE_STATE_ADDED = 6;
    public static int TONEBOX_STATE_ADDED = 7;

    /**
     * Run by checkLastTone once a removal may go ahead, either at once or after the user confirms
     * the warning dialog.
     */
    public static interface LastToneCallback {
        public void remove();
    }

    public static final int MAX_FREMIUM_TONES = 5;

    /**
     * Both lists start empty, so isFreemiumTone returns false until setFreemiumTones supplies real
     * lists.
     */
    private static List<Tone> freemiumTones  = new ArrayList<>();
    private static List<Tone> freemiumHighlights = new ArrayList<>();

    /*
        Send a broadcast updating a Tone
     */
    private static void sendBroadcastToneUpdated(Context context, ToneBox toneBox, int state){
        Intent intent = new Intent(TONE_BROADCAST_TONE_UPDATED);

        if (toneBox.getCaller() != null) {
            intent.putExtra(BROADCAST_EXTRA_CALLER, toneBox.getCaller());
        }

        // Only the first tone of the box is reported, so a box holding three tones yields a
        // broadcast about the first one alone; with no tones the tone extras are left out while
        // the state extra is still sent.
        if (toneBox.getTones() != null && toneBox.getTones().size() > 0) {
            intent.putExtra(BROADCAST_EXTRA_TONE, toneBox.getTones().get(0));
            intent.putExtra(BROADCAST_EXTRA_TONE_ID, toneBox.getTones().get(0).getId());
        }
        intent.putExtra(BROADCAST_EXTRA_STATE, state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A null caller or tone simply leaves its extras out of the intent; the state extra is set in
     * every case.
     */
    public static void sendBroadcastToneUpdated(Context context, Tone tone, Caller caller,  int state){
        Intent intent = new Intent(TONE_BROADCAST_TONE_UPDATED);

        if (caller != null) {
            intent.putExtra(BROADCAST_EXTRA_CALLER, caller);
        }

        if (tone != null) {
            intent.putExtra(BROADCAST_EXTRA_TONE, tone);
        }

        intent.putExtra(BROADCAST_EXTRA_STATE, state);
        if (tone != null) {
            intent.putExtra(BROADCAST_EXTRA_TONE_ID, tone.getId());
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The tone travels under its own literal key rather than BROADCAST_EXTRA_TONE, so receivers of
     * this action must read that key.
     */
    public static void sendBroadcastFremiumToneLimitReached(Context context, Tone tone){
        Intent intent = new Intent(BROADCAST_FREMIUM_TONES_LIMIT_REACHED);

        if (tone != null) {
            intent.putExtra("br.com.fenrofen.rbt.tone.MainGoToRegisterDialog.KEY_TONE_PARAM", tone);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A null or empty list is stored as a new empty list, so DataProvider is never handed null;
     * the list-updated broadcast, which has no extras, is sent in both branches.
     */
    public static void setToneBoxes(final Context context, ArrayList<ToneBox> toneBoxes) {
        if (toneBoxes == null || toneBoxes.size() == 0){
            DataProvider.getInstance().setToneBoxes(context,new ArrayList<ToneBox>());
        }
        else {
            DataProvider.getInstance().setToneBoxes(context, toneBoxes);
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(TONE_BROADCAST_TONE_LIST_UPDATED);
        lbm.sendBroadcast(intent);
    }


    /**
     * When DataProvider reports this is the last tone (default or personal, chosen by isDefault),
     * a confirmation dialog is shown and remove runs only from the left button; the right button
     * just dismisses, so nothing is removed. Otherwise remove runs at once, before this method
     * returns.
     */
    public static void checkLastTone(FragmentActivity activity, final LastToneCallback lastToneCallback, boolean isDefault) {
        if (DataProvider.getInstance().isLastTone(isDefault)) {
            GeneralDialogTwoButtons.showDefaultDialog(activity.getSupportFragmentManager(), activity.getString(R.string.rbt_tone_last_caller_warning), new GeneralDialogTwoButtons.GeneralDialogTwoButtonsListener() {
                @Override
                public void onClickLeft(DialogFragment dialog, View view) {
                    lastToneCallback.remove();
                    dialog.dismiss();
                }

                @Override
                public void onClickRight(DialogFragment dialog, View view) {
                    dialog.dismiss();
                }
            });
        } else {
            lastToneCallback.remove();
        }
    }


    /**
     * Builds a personal ToneBox that holds only this tone, starts the timer (which broadcasts
     * CALLER_STATE_REMOVING immediately) and posts the delete request; the timer is cancelled in
     * the 200 and error paths.
     */
    public static void removeCaller(final Context context, final Tone tone, final Caller caller, final HttpListener<ToneBox> httpListener){
        final ToneBox toneBox = findToneBox(caller, tone);
        final MyTimer timer = createTimer(context, tone, caller, false);
        ServiceRequests.postDeleteTone(context, new HttpListener<ToneBox>() {
            public boolean onSuccess(HttpResponse httpResponse, ToneBox model) {
                if (!UserController.getInstance().isLoggedIn()){
                    return false;
                }
                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    model.setCaller(caller);
                    DataProvider.getInstance().removeToneFromCaller(context, tone, caller);

                    // After the cache update, if no tone box still contains the tone,
                    // TONE_STATE_REMOVED is broadcast first so listeners learn the tone itself is
                    // gone before they get CALLER_STATE_REMOVED.
                    if (DataProvider.getInstance().findToneBoxesByTone(tone).size() == 0){
                        sendBroadcastToneUpdated(context, tone, caller, TONE_STATE_REMOVED);
                    }

                    // Cancelling sets MyTimer's flag before the final state is sent, so a tick
                    // that fires late cannot broadcast REMOVING after REMOVED.
                    timer.cancel();
                    sendBroadcastToneUpdated(context, tone, caller, CALLER_STATE_REMOVED);

                    if (httpListener != null){
                        httpListener.onSuccess(httpResponse, model);
                    }

                    return true;
                }

                // Any non-200 status is sent through the same error path, so the listener is told,
                // a toast is shown, the timer is cancelled and CALLER_STATE_REMOVED_ERROR is
                // broadcast.
                onGenericError(httpResponse,model);

                return false;
            }

            public void onGenericError(HttpResponse httpResponse, ToneBox model) {
                if (httpListener != null) {
                    httpListener.onGenericError(httpResponse, model);
                }
                // httpResponse may be null here; a null response or one that reached the network
                // gets the generic remove-failed toast, and only a response flagged as offline
                // gets the no-connection toast.
                if (httpResponse != null && !httpResponse.isConnectToNetwork()) {
                    Util.showToastOnUIThread(context, R.string.rbt_toast_error_no_network_connection);
                } else {
                    Util.showToastOnUIThread(context, R.string.rbt_toast_error_remove_tone);
                }
                timer.cancel();

                sendBroadcastToneUpdated(context, tone, caller, CALLER_STATE_REMOVED_ERROR);
            }
        }, toneBox);
    }


    public static void addCaller(final Context context, final Tone tone, final Caller caller){
        addCaller(context, tone, caller, null);
    }

    /**
     * Marks the box as the DEFAULT type and stamps the logged-in user's msisdn; the second
     * overload also replaces the box's tone list.
     */
    private static void enrichToneBox(ToneBox toneBox){
        toneBox.setToneBoxType(ToneBox.UserToneBoxType.DEFAULT);
        toneBox.setMsisdn(UserController.getInstance().getMsisdn());
    }

    private static void enrichToneBox(ToneBox toneBox, ArrayList<Tone> tones){
        toneBox.setToneBoxType(ToneBox.UserToneBoxType.DEFAULT);
        toneBox.setMsisdn(UserController.getInstance().getMsisdn());
        toneBox.setTones(tones);
    }

    /**
     * Enriches and returns the very instance passed in, so the caller's ToneBox is changed as
     * well.
     */
    private static ToneBox findToneBoxDefault(ToneBox toneBox){
        enrichToneBox(toneBox);
        return toneBox;
    }


    /**
     * Reuses the cached default box that holds this tone or creates a new one, then replaces its
     * tones with a one-element list, so the request carries only this tone whatever the cached box
     * held.
     */
    private static ToneBox findToneBoxDefault(Tone tone){
        ArrayList<Tone> tones = new ArrayList<Tone>();
        tones.add(tone);
        ToneBox toneBox = DataProvider.getInstance().findDefaultToneBox(tone);

        if (toneBox == null){
            toneBox = new ToneBox();
            toneBox.setToneBoxType(ToneBox.UserToneBoxType.DEFAULT);
        }

        enrichToneBox(toneBox, tones);

        return toneBox;
    }


    /**
     * Sends the given box after enrichment; on 200 the returned model goes into the cache, the
     * listener hears of it, and then TONEBOX_STATE_ADDED is broadcast about the model's first
     * tone.
     */
    public static void addToneDefault(final Context context, ToneBox toneBox, final HttpListener<ToneBox> httpListener){
        final ToneBox newToneBox =  findToneBoxDefault(toneBox);
        ServiceRequests.postAddTone(context, new HttpListener<ToneBox>() {
            public boolean onSuccess(HttpResponse httpResponse, ToneBox model) {
                if (!UserController.getInstance().isLoggedIn()){
                    return false;
                }
                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    DataProvider.getInstance().addToneToToneBox(context, model);

                    if (httpListener != null){
                        httpListener.onSuccess(httpResponse, model);
                    }

                    sendBroadcastToneUpdated(context, model, TONEBOX_STATE_ADDED);

                    return true;
                }

                onGenericError(httpResponse, model);

                return false;
            }

            public void onGenericError(HttpResponse httpResponse, ToneBox model) {
                if (httpListener != null) {
                    httpListener.onGenericError(httpResponse, model);
                }

                // A 412 whose model error is exactly SUBSCRIPTION_NOT_ACTIVE (compareTo returns 0
                // only on equal strings) gets its own toast; every other failure falls through to
                // the offline or generic add-failed toast.
                if (httpResponse != null && httpResponse.getResponseCode() == HttpURLConnection.HTTP_PRECON_FAILED &&
                        model != null && model.getError() != null &&
                        model.getError().compareTo("SUBSCRIPTION_NOT_ACTIVE") == 0) {
                    Util.showToast(context, R.string.rbt_toast_error_tone_subscription_not_activated_yet);
                }
                else {
                    if (httpResponse != null && !httpResponse.isConnectToNetwork()) {
                        Util.showToastOnUIThread(context, R.string.rbt_toast_error_no_network_connection);
                    } else {
                        Util.showToastOnUIThread(context, R.string.rbt_toast_error_add_tone);
                    }
                }
            }
        }, newToneBox);
    }


    /**
     * Same flow as the ToneBox overload, but the box is built from one tone and success broadcasts
     * TONE_STATE_ADDED rather than TONEBOX_STATE_ADDED.
     */
    public static void addToneDefault(final Context context, Tone tone, final HttpListener<ToneBox> httpListener){
        final ToneBox newToneBox =  findToneBoxDefault(tone);
        ServiceRequests.postAddTone(context, new HttpListener<ToneBox>() {
            public boolean onSuccess(HttpResponse httpResponse, ToneBox model) {
                if (!UserController.getInstance().isLoggedIn()){
                    return false;
                }
                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    DataProvider.getInstance().addToneToToneBox(context, model);

                    if (httpListener != null){
                        httpListener.onSuccess(httpResponse, model);
                    }

                    sendBroadcastToneUpdated(context, model, TONE_STATE_ADDED);

                    return true;
                }

                onGenericError(httpResponse, model);

                return false;
            }

            public void onGenericError(HttpResponse httpResponse, ToneBox model) {
                if (httpListener != null) {
                    httpListener.onGenericError(httpResponse, model);
                }

                if (httpResponse != null && httpResponse.getResponseCode() == HttpURLConnection.HTTP_PRECON_FAILED &&
                        model != null && model.getError() != null &&
                        model.getError().compareTo("SUBSCRIPTION_NOT_ACTIVE") == 0) {
                    Util.showToast(context, R.string.rbt_toast_error_tone_subscription_not_activated_yet);
                }
                else {
                    if (httpResponse != null && !httpResponse.isConnectToNetwork()) {
                        Util.showToastOnUIThread(context, R.string.rbt_toast_error_no_network_connection);
                    } else {
                        Util.showToastOnUIThread(context, R.string.rbt_toast_error_add_tone);
                    }
                }
            }
        }, newToneBox);
    }

    /**
     * Removal from the default box runs without a timer or pending-state broadcasts; on 200 the
     * tone is taken out of the returned model box in the cache before TONE_STATE_REMOVED is
     * broadcast.
     */
    public static void removeToneDefault(final Context context, final Tone tone, final HttpListener<ToneBox> httpListener) {
        final ToneBox toneBox = findToneBoxDefault(tone);

        ServiceRequests.postDeleteTone(context, new HttpListener<ToneBox>() {
            public boolean onSuccess(HttpResponse httpResponse, ToneBox model) {
                if (!UserController.getInstance().isLoggedIn()){
                    return false;
                }
                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    DataProvider.getInstance().removeToneFromToneBox(context, tone, model );
                    if (httpListener != null){
                        httpListener.onSuccess(httpResponse, model);
                    }
                    sendBroadcastToneUpdated(context, model, TONE_STATE_REMOVED);
                    return true;
                }

                onGenericError(httpResponse, model);
                return false;
            }

            public void onGenericError(HttpResponse httpResponse, ToneBox model) {
                // Unlike the other handlers, the toast comes before the listener is told of the
                // error.
                if (httpResponse != null && !httpResponse.isConnectToNetwork()) {
                    Util.showToastOnUIThread(context, R.string.rbt_toast_error_no_network_connection);
                } else {
                    Util.showToastOnUIThread(context, R.string.rbt_toast_error_remove_tone);
                }

                if (httpListener != null) {
                    httpListener.onGenericError(httpResponse, model);
                }
            }
        }, toneBox);
    }



    public static void removeCaller(Context context, Tone tone, Caller caller){
        removeCaller(context, tone, caller, null);
    }

    /**
     * The timer is already running when returned, so every response path of the request it tracks
     * has to cancel it.
     */
    private static MyTimer createTimer(final Context context, final Tone tone, final Caller caller, final boolean add) {
        final MyTimer myTimer = new MyTimer();
        myTimer.start(context, tone, caller, add);
        return myTimer;
    }


    /**
     * The cancel flag covers a task already in progress or fired just as cancel is called: run
     * checks it and sends nothing, while super.cancel stops any later runs.
     */
    private static class MyTimer extends Timer {
        private boolean cancel = false;

        public void cancel() {
            cancel = true;
            super.cancel();
        }

        public void start(final Context context, final Tone tone, final Caller caller, final boolean add) {
            // The first pending broadcast is sent right away, so the UI shows the state before the
            // first tick; repeats follow after 1000 ms and then every 60000 ms on the Timer's
            // background thread.
            sendBroadcastToneUpdated(context, tone, caller, add?CALLER_STATE_ADDING:CALLER_STATE_REMOVING);

            this.scheduleAtFixedRate(new TimerTask() {
                public synchronized void run() {
                    if (!cancel) {
                        sendBroadcastToneUpdated(context, tone, caller, add?CALLER_STATE_ADDING:CALLER_STATE_REMOVING);
                    }
                }
            }, TimeUnit.SECONDS.toMillis(1), TimeUnit.MINUTES.toMillis(1));
        }
    }

    /**
     * Reuses the caller's cached box or creates a PERSONAL one, then sets the caller, the user's
     * msisdn and a tone list holding only this tone, so the request concerns just that pair.
     */
    private static ToneBox findToneBox(Caller caller, Tone tone){
        ArrayList<Tone> tones = new ArrayList<Tone>();
        tones.add(tone);
        ToneBox toneBox = DataProvider.getInstance().findToneBoxByCaller(caller);

        if (toneBox == null){
            toneBox = new ToneBox();
            toneBox.setToneBoxType(ToneBox.UserToneBoxType.PERSONAL);
        }

        toneBox.setCaller(caller);
        toneBox.setMsisdn(UserController.getInstance().getMsisdn());
        toneBox.setTones(tones);

        return toneBox;
    }

    /**
     * Skips the login check, toasts and broadcasts: a 200 goes to the listener's onSuccess and any
     * other status to its onGenericError.
     */
    public static void sendSuggestion(final Context context, Suggestion suggestion, final HttpListener<BaseResponse> httpListener) {

        ServiceRequests.postSuggestion(context, new HttpListener<BaseResponse>() {
            public boolean onSuccess(HttpResponse httpResponse, BaseResponse model) {

                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (httpListener != null){
                        httpListener.onSuccess(httpResponse, model);
                    }
                    return true;
                }

                onGenericError(httpResponse, model);

                return false;
            }

            public void onGenericError(HttpResponse httpResponse, BaseResponse model) {
                if (httpListener != null) {
                    httpListener.onGenericError(httpResponse, model);
                }
            }
        }, suggestion);
    }

    /**
     * Values compared against the model's error and provider error code in addCaller's error path
     * to pick a specific toast.
     */
    private static final String INVALID_MSISDN = "INVALID_MSISDN";
    private static final String CALLERS_LIMIT_ACHIEVED = "303015";


    /**
     * On 200 the caller is set on the returned model before caching, so the stored box stays tied
     * to this caller; after the listener, the timer is cancelled, then CALLER_STATE_ADDED for the
     * original tone and caller and TONE_STATE_ADDED for the model's first tone are broadcast in
     * that order.
     */
    public static void addCaller(final Context context, final Tone tone, final Caller caller, final HttpListener<ToneBox> httpListener){
        final ToneBox toneBox = findToneBox(caller, tone);

        final MyTimer timer = createTimer(context, tone, caller, true);
        ServiceRequests.postAddTone(context, new HttpListener<ToneBox>() {
            public boolean onSuccess(HttpResponse httpResponse, ToneBox model) {
                if (!UserController.getInstance().isLoggedIn()){
                    return false;
                }
                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    model.setCaller(caller);
                    DataProvider.getInstance().addToneToToneBox(context, model);

                    if (httpListener != null){
                        httpListener.onSuccess(httpResponse, model);
                    }

                    timer.cancel();
                    sendBroadcastToneUpdated(context, tone, caller, CALLER_STATE_ADDED);

                    sendBroadcastToneUpdated(context, model, TONE_STATE_ADDED);

                    return true;
                }

                onGenericError(httpResponse, model);

                return false;
            }

            public void onGenericError(HttpResponse httpResponse, ToneBox model) {
                if (httpListener != null) {
                    httpListener.onGenericError(httpResponse, model);
                }
                timer.cancel();

                // Checks run in order: an INVALID_MSISDN error wins over a matching provider code,
                // and both show long toasts; only when neither matches does the offline or generic
                // message appear. CALLER_STATE_ADDING_ERROR is broadcast after the toast in every
                // case.
                if (model != null && model.getError() != null &&
                        model.getError().compareTo(INVALID_MSISDN) == 0) {
                    Util.showToastOnUIThread(context, R.string.rbt_toast_error_callers_invalid_msisdn, Toast.LENGTH_LONG);
                }
                else if (model != null && model.getProviderErrorCode() != null
                        && model.getProviderErrorCode().compareTo(CALLERS_LIMIT_ACHIEVED) == 0) {
                    Util.showToastOnUIThread(context, R.string.rbt_toast_error_callers_limit_achieved, Toast.LENGTH_LONG);
                }
                else
                {
                    if (httpResponse != null && !httpResponse.isConnectToNetwork()) {
                        Util.showToastOnUIThread(context, R.string.rbt_toast_error_no_network_connection);
                    } else {
                        Util.showToastOnUIThread(context, R.string.rbt_toast_error_add_tone);
                    }
                }

                sendBroadcastToneUpdated(context, tone, caller, CALLER_STATE_ADDING_ERROR);

            }
        }, toneBox);
    }


    /**
     * Returns the stored list itself, so changes made by the caller show up in isFreemiumTone.
     */
    public static List<Tone> getFreemiumTones() {
        return freemiumTones;
    }

    /**
     * Both lists are replaced by reference; passing null for either makes later isFreemiumTone
     * calls throw when they iterate it.
     */
    public static void setFreemiumTones(List<Tone> freemiumTones, List<Tone> freemiumHighlights) {
        ToneController.freemiumTones = freemiumTones;
        ToneController.freemiumHighlights = freemiumHighlights;
    }


    /**
     * Matches by id equality and returns at the first hit: a tone whose id appears only among the
     * highlights returns true after the whole freemiumTones list has been scanned, and one found
     * in neither list returns false.
     */
    public static boolean isFreemiumTone(Tone tone){
        for (Tone tone1: freemiumTones) {
            if (tone1.getId().equals(tone.getId())) return true;
        }
        for (Tone tone1: freemiumHighlights) {
            if (tone1.getId().equals(tone.getId())) return true;
        }

        return false;
    }

}
