/*
 * Collects the SMS verification code for one phone number and sends it to the server. For a new
 * user the code goes to a subscription request; otherwise it goes to a login, optionally followed
 * by a plan upgrade. A code can be typed, delivered by SmsCodeReceiver, or taken from
 * UserController on resume; each of these fills the field and cancels the next button's countdown.
 * Results go to an OnRegisterValidateCodeListener, which is the host RegisterActivity when one is
 * attached. Freemium subscriptions finish asynchronously through a local broadcast that is
 * registered in onResume and unregistered in onPause. Arguments must be set before onCreateView,
 * because the number and the flags drive the texts.
 */
package br.com.fenrofen.rbt.register.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.configurations.ConfigController;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.register.controllers.SmsCodeReceiver;
import br.com.fenrofen.rbt.register.controllers.SubscriptionController;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.LoginResponse;
import br.com.fenrofen.rbt.register.views.components.RbtSMSButton;
import br.com.fenrofen.rbt.requests.ErrorMessages;
import br.com.fenrofen.rbt.requests.models.BaseResponse;
import br.com.fenrofen.rbt.ui.views.LinkButton;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.utils.StringsUtil;

public class RegisterValidateCodeFragment extends RegisterBaseFragment {

    /**
     * Argument keys read in setArguments; the boolean keys default to false when missing from the
     * bundle.
     */
    public static final String ARG_NEW_USER = "ARG_NEW_USER";
    public static final String ARG_IS_SIGN_UP = "ARG_IS_SIGN_UP";
    public static final String ARG_MSISDN = "ARG_MSISDN";
    public static final String ARG_UPGRADE_FREEMIUM_ON_LOGIN = "ARG_UPGRADE_FREEMIUM_ON_LOGIN";
    public static final String ARG_IS_FREEMIUM = "ARG_IS_FREEMIUM";
    /**
     * Passed to btNext.startCountDown whenever the app can read SMS. It is not final, so other
     * code can change it before a countdown starts.
     */
    public static long COUNTDOWN_TIME = 15000;
    private OnRegisterValidateCodeListener onRegisterValidateCodeListenerCallback;
    /**
     * The true default only survives if setArguments is never called, because getBoolean returns
     * false for an absent ARG_NEW_USER.
     */
    private boolean isNewUser = true, isSignUp;
    private String msisdn;
    private EditText smsCode;
    private RbtSMSButton btNext;
    private View llBanner;
    private View progress;
    private LinkButton btResend;
    private SmsCodeReceiver receiver;
    /**
     * When true, codes from the SMS receiver are ignored; the value is mirrored to the host
     * activity through setStopReceiving.
     */
    private boolean stopReceiving = false;
    private boolean isFreemium = false;

    /**
     * When true, a successful login is followed by an upgradePlan request before the activity
     * finishes.
     */
    private boolean isToUpgradeFreemiumOnLogin=false;

    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives configuration changes, so onCreate, and with it receiver
        // registration, runs once per instance and pairs with the unregister in onDestroy.
        setRetainInstance(true);
        registerReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI_CODE);
        registerFreemiumSubscriptionCompleteReceiver();
        // A code already held by UserController is applied on every resume, filling the field and
        // stopping the countdown as if it had just arrived.
        if (UserController.getInstance().getValidationCode() != null) {
            onCodeReceived(UserController.getInstance().getValidationCode());
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must be non-null here, since each getter is called on it directly.
        isNewUser = args.getBoolean(ARG_NEW_USER);
        isSignUp = args.getBoolean(ARG_IS_SIGN_UP);
        msisdn = args.getString(ARG_MSISDN);
        isFreemium = args.getBoolean(ARG_IS_FREEMIUM);
        isToUpgradeFreemiumOnLogin =args.getBoolean(ARG_UPGRADE_FREEMIUM_ON_LOGIN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        receiver.unregister();
    }

    private void registerReceiver() {
        receiver = SmsCodeReceiver.createAndRegisterItSelf(getContext(), new SmsCodeReceiver.SmsReceiverListener() {
            @Override
            public void onSmsReceived(String code) {
                // Incoming codes are dropped while stopReceiving is set.
                if (!stopReceiving) {
                    onCodeReceived(code);
                }
            }
        });
    }

    private void onCodeReceived(String code) {
        // Setting the text fires afterTextChanged, so a code of four or more characters also
        // enables btNext.
        smsCode.setText(code);
        btNext.cancelCountDown();
    }

    private void setStopReceiving(boolean stopReceiving) {
        this.stopReceiving = stopReceiving;
        // mActivity comes from RegisterBaseFragment; the host keeps its own copy of the flag.
        mActivity.setStopReceiving(stopReceiving);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rbt_register_validate_code_fragment, null);
        llBanner = v.findViewById(R.id.rbt_registerValidateCode_llBanner);

        btResend = v.findViewById(R.id.rbt_registerValidateCode_resend);
        btResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With SMS access the next button counts down and resend stays disabled until
                // onCountFinished re-enables it; without it only the spinner shows.
                if (UserController.getInstance().canReadSMS(getContext())) {
                    btNext.startCountDown(COUNTDOWN_TIME);
                    disableViews();
                } else {
                    progress.setVisibility(View.VISIBLE);
                }
                Util.closeKeyBoard(mActivity);
                // Passes the current value, so the flag keeps its state and only the host
                // activity's copy is re-synced.
                setStopReceiving(stopReceiving);
                UserController.getInstance().sendSMSRequest(getContext(), new HttpListener<LoginResponse>() {
                    @Override
                    public boolean onSuccess(HttpResponse responseHttp, LoginResponse response) {
                        // Only HTTP 200 counts as success; any other code is routed to
                        // onGenericError, and false is returned.
                        if (responseHttp.getResponseCode() == 200) {
                            Util.showToast(getContext(), R.string.rbt_toast_register_resend_code_success);
                            progress.setVisibility(View.INVISIBLE);
                            return true;
                        }
                        onGenericError(responseHttp, response);
                        return false;
                    }

                    @Override
                    public void onGenericError(HttpResponse responseHttp, LoginResponse response) {
                        // Reverses whichever UI change the click made, using the same canReadSMS
                        // test.
                        if (UserController.getInstance().canReadSMS(getContext())) {
                            btNext.cancelCountDown();
                        } else {
                            progress.setVisibility(View.INVISIBLE);
                        }
                    }
                }, msisdn);
            }
        });
        LinkButton lkSkip = v.findViewById(R.id.rbt_registerValidateCode_lkSkip);
        lkSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RbtAnalytics.sendScreenWithSuffix(getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI_CODE, "skip");
                Util.closeKeyBoard(mActivity);
                // Skipping ends the host activity without validating any code.
                getActivity().finish();
            }
        });

        btNext = v.findViewById(R.id.rbt_registerValidateCode_btNext);
        TextView tvNumber = v.findViewById(R.id.rbt_registerValidateCode_tvNumber);
        tvNumber.setText(RbtPhoneFactory.putMask(msisdn));
        smsCode = v.findViewById(R.id.rbt_registerValidateCode_etSMSCode);
        smsCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field stops the countdown so the user can type manually; returning
                // false lets the EditText still take focus and place the cursor.
                btNext.cancelCountDown();
                setStopReceiving(stopReceiving);
                return false;
            }
        });
        // Starts disabled; the text watcher below enables it once enough characters are present.
        btNext.setEnabled(false);
        smsCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only length is checked: "123" keeps the button disabled and "1234" enables it,
                // with no upper bound or digit check.
                if (s.length() >= 4) {
                    btNext.setEnabled(true);
                } else {
                    btNext.setEnabled(false);
                }
            }
        });
        progress = v.findViewById(R.id.rbt_registerValidateCode_progressBar);
        // When the countdown ends, resend becomes available again.
        btNext.setCallback(new RbtSMSButton.SMSButtonListener() {
            @Override
            public void onCountFinished(TextView tvButton) {
                enableViews();
            }
        });
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the length rule in case the button is clicked while it is enabled with a
                // short code.
                if (smsCode.getText().length() < 4) {
                    Util.showToast(getContext(), R.string.rbt_toast_register_invalid_code);
                    return;
                }
                // The field, button and resend are locked and the spinner is shown until a
                // callback below restores them.
                Util.closeKeyBoard(mActivity);
                btNext.setEnabled(false);
                smsCode.setEnabled(false);
                progress.setVisibility(View.VISIBLE);
                disableViews();
                // New users subscribe with the code; existing users log in with it.
                if (isNewUser) {
                    RbtAnalytics.sendEvent(getActivity(), RbtAnalytics.Events.SUBSCRIBE, "wifi");
                    HttpListener<LoginResponse> registerUserHttpListener = new HttpListener<LoginResponse>() {
                        @Override
                        public boolean onSuccess(HttpResponse responseHttp, LoginResponse response) {
                            // For freemium subscriptions this success leaves the UI locked;
                            // unlocking, onSuccess and the freemium dialog come later from the
                            // LOCAL_BROADCAST_FREEMIUM_SUBSCRIPTION_COMPLETED receiver.
                            if(!isFreemium) {
                                progress.setVisibility(View.GONE);
                                smsCode.setEnabled(true);
                                btNext.setEnabled(true);
                                // Shows the activated-plan dialog in a child fragment, then
                                // notifies the listener.
                                RegisterDialogActivatedPlan.showEditDialog(getChildFragmentManager(), true, true);
                                if (onRegisterValidateCodeListenerCallback != null)
                                    onRegisterValidateCodeListenerCallback.onSuccess();
                            }
                            return true;
                        }

                        @Override
                        public void onGenericError(HttpResponse responseHttp, LoginResponse response) {
                            // INVALID_PLAN_TYPE opens the corporate-plan dialog and
                            // INVALID_AUTHORIZATION_CODE shows the wrong-code toast. Any other
                            // error shows the generic error with the provider code appended, e.g.
                            // provider code 42 gives "<message> (42)". A null response or null
                            // error shows the plain generic error.
                            if (response != null && response.getError() != null) {
                                if (response.getError().compareTo(ErrorMessages.INVALID_PLAN_TYPE) == 0) {
                                    RegisterDialogCorporatePlan.showEditDialog(getChildFragmentManager(), true);
                                } else if (response.getError().compareTo(ErrorMessages.INVALID_AUTHORIZATION_CODE) == 0) {
                                    Util.showToast(getContext(), R.string.rbt_toast_register_subscribe_wifi_wrong_code);
                                } else {
                                    String toast = getString(R.string.rbt_toast_register_subscribe_wifi_error);
                                    if (response.getProviderErrorCode() != null) {
                                        toast += " (" + response.getProviderErrorCode() + ")";
                                    }
                                    Util.showToast(getContext(), toast);
                                }
                            } else {
                                Util.showToast(getContext(), R.string.rbt_toast_register_subscribe_wifi_error);
                            }
                            // Whatever the error, the listener hears onFailure and every locked
                            // view is restored.
                            if (onRegisterValidateCodeListenerCallback != null) {
                                onRegisterValidateCodeListenerCallback.onFailure();
                            }
                            progress.setVisibility(View.GONE);
                            enableViews();
                            btNext.setEnabled(true);
                            smsCode.setEnabled(true);

                        }
                    };
                    // Sends the typed code, the number and the freemium flag; the listener above
                    // receives the outcome.
                    UserController.getInstance().subscribe(mActivity, registerUserHttpListener, smsCode.getText().toString(), msisdn, isFreemium);
                } else {
                    HttpListener<LoginResponse> registerUserHttpListener = new HttpListener<LoginResponse>() {
                        @Override
                        public boolean onSuccess(HttpResponse responseHttp, LoginResponse response) {
                            // Login succeeded; with the upgrade flag the activity only finishes
                            // after the upgrade request returns.
                            if(isToUpgradeFreemiumOnLogin){
                                UserController.getInstance().upgradePlan(getContext(), new HttpListener<BaseResponse>() {
                                    @Override
                                    public boolean onSuccess(HttpResponse responseHttp, BaseResponse response) {
                                        if (onRegisterValidateCodeListenerCallback != null)
                                            onRegisterValidateCodeListenerCallback.onSuccess();

                                        // finish() is called before the view updates; the
                                        // fragment's views are still referenced here, since
                                        // finishing does not tear them down immediately.
                                        getActivity().finish();
                                        progress.setVisibility(View.GONE);
                                        smsCode.setEnabled(true);
                                        btNext.setEnabled(true);

                                        return true;

                                    }

                                    @Override
                                    public void onGenericError(HttpResponse responseHttp, BaseResponse response) {
                                        // Reached after a successful login, so only the upgrade
                                        // failed; the toast uses the 3G subscribe error text.
                                        Util.showToast(getContext(), R.string.rbt_toast_register3g_subscribe_error);
                                        if (onRegisterValidateCodeListenerCallback != null) {
                                            onRegisterValidateCodeListenerCallback.onFailure();
                                        }
                                        progress.setVisibility(View.GONE);
                                        enableViews();
                                        smsCode.setEnabled(true);
                                        btNext.setEnabled(true);
                                    }
                                });

                            }else {
                                if (onRegisterValidateCodeListenerCallback != null)
                                    onRegisterValidateCodeListenerCallback.onSuccess();

                                // Without an upgrade, a successful login notifies the listener and
                                // closes the activity at once.
                                getActivity().finish();
                                progress.setVisibility(View.GONE);
                                smsCode.setEnabled(true);
                                btNext.setEnabled(true);
                            }

                            return true;
                        }

                        @Override
                        public void onGenericError(HttpResponse responseHttp, LoginResponse response) {
                            // Same mapping as the subscribe path plus ErrorMessages.INVALID, which
                            // shows validate_invalid_status; no provider error code is appended
                            // here.
                            if (response != null && response.getError() != null) {
                                if (response.getError().compareTo(ErrorMessages.INVALID_PLAN_TYPE) == 0) {
                                    RegisterDialogCorporatePlan.showEditDialog(getChildFragmentManager(), true);
                                } else if (response.getError().compareTo(ErrorMessages.INVALID_AUTHORIZATION_CODE) == 0) {
                                    Util.showToast(getContext(), R.string.rbt_toast_register_subscribe_wifi_wrong_code);
                                } else if (response.getError().compareTo(ErrorMessages.INVALID) == 0) {
                                    Util.showToast(getContext(), getString(R.string.validate_invalid_status));
                                } else {
                                    Util.showToast(getContext(), R.string.rbt_toast_register_subscribe_wifi_error);
                                }
                            } else {
                                Util.showToast(getContext(), R.string.rbt_toast_register_subscribe_wifi_error);
                            }
                            if (onRegisterValidateCodeListenerCallback != null) {
                                onRegisterValidateCodeListenerCallback.onFailure();
                            }
                            progress.setVisibility(View.GONE);
                            enableViews();
                            smsCode.setEnabled(true);
                            btNext.setEnabled(true);
                        }
                    };
                    // Sends the typed code and number with a fixed false and the freemium flag to
                    // the login request.
                    UserController.getInstance().login(mActivity, registerUserHttpListener, smsCode.getText().toString(), msisdn, false, isFreemium);
                }
            }
        });
        // The banner is shown only to new users.
        if (!isNewUser) {
            llBanner.setVisibility(View.GONE);
        }

        mActivity.setToolbarDefaultBackGround();
        // Runs after btNext and the other views are bound, because doTexts may start the
        // countdown.
        doTexts(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a RegisterActivity host is taken as the listener automatically; other hosts must
        // call setOnRegisterValidateCodeListenerCallback.
        if (getActivity() instanceof RegisterActivity) {
            onRegisterValidateCodeListenerCallback = ((RegisterActivity) getActivity());
        }
    }

    /**
     * Starts the countdown when SMS can be read, then picks the title and description. The branch
     * depends on sign-up or freemium versus sign-in, new versus existing user, SMS access, and
     * whether a second plan value exists.
     */
    private void doTexts(View v) {
        TextView tvTitle = v.findViewById(R.id.rbt_registerSMSFragment_tvTitle);
        TextView tvDesc = v.findViewById(R.id.rbt_registerValidateCode_tvDesc);
        boolean canReadSMS = UserController.getInstance().canReadSMS(getContext());
        if (canReadSMS) {
            btNext.startCountDown(COUNTDOWN_TIME);
            disableViews();
        }
        String planValue = SubscriptionController.getInstance(getContext()).getPlanValueAsString();
        // The second plan value may be null; when it is, the description gets only one currency
        // and value pair instead of two.
        String deactivatedPlanValue = SubscriptionController.getInstance(getContext()).getPlanValueAsString(1);
        // Example: a new, non-freemium sign-up user with SMS access and no second plan value gets
        // signup_inactive_msg_2 filled with the currency symbol and planValue.
        if (isSignUp || isFreemium) {
            if (isNewUser) {
                tvTitle.setText(R.string.rbt_register_validate_code_number_signup_inactive_msg_1);
                if (canReadSMS) {
                    if (isFreemium) {
                        // The freemium text with SMS access takes only planValue, without a
                        // currency symbol, unlike its no-SMS counterpart.
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signup_active_msg_2_freemium, planValue);
                    } else if (deactivatedPlanValue==null){
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signup_inactive_msg_2, ConfigController.getInstance().getCurrencySymbol(), planValue);
                    } else {
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signup_inactive_msg_2, ConfigController.getInstance().getCurrencySymbol(), planValue, ConfigController.getInstance().getCurrencySymbol(), deactivatedPlanValue);
                    }
                } else {
                    if (isFreemium) {
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signup_active_msg_2_freemium_no_sms, ConfigController.getInstance().getCurrencySymbol(), planValue);
                    } else if (deactivatedPlanValue==null){
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signup_inactive_msg_2_no_sms, ConfigController.getInstance().getCurrencySymbol(), planValue);
                    } else {
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signup_inactive_msg_2_no_sms, ConfigController.getInstance().getCurrencySymbol(), planValue, ConfigController.getInstance().getCurrencySymbol(), deactivatedPlanValue);
                    }
                }
            } else {
                // Existing users on the sign-up or freemium path get the active texts; the second
                // plan value is not used there.
                tvTitle.setText(R.string.rbt_register_validate_code_number_signup_active_msg_1);
                if (canReadSMS) {
                    setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signup_active_msg_2, planValue);
                } else {
                    setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signup_active_msg_2_no_sms, ConfigController.getInstance().getCurrencySymbol(), planValue);
                }
            }
        } else {
            if (isNewUser) {
                // Sign-in path for new users, with the same one- or two-value choice as sign-up.
                tvTitle.setText(R.string.rbt_register_validate_code_number_signin_inactive_msg_1);
                if (canReadSMS) {
                    if (deactivatedPlanValue==null){
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signin_inactive_msg_2, ConfigController.getInstance().getCurrencySymbol(), planValue);
                    } else{
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signin_inactive_msg_2, ConfigController.getInstance().getCurrencySymbol(), planValue, ConfigController.getInstance().getCurrencySymbol(), deactivatedPlanValue);
                    }
                } else {
                    if (deactivatedPlanValue==null){
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signin_inactive_msg_2_no_sms, ConfigController.getInstance().getCurrencySymbol(), planValue);
                    } else {
                        setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signin_inactive_msg_2_no_sms, ConfigController.getInstance().getCurrencySymbol(), planValue, ConfigController.getInstance().getCurrencySymbol(), deactivatedPlanValue);
                    }
                }
            } else {
                // Sign-in for existing users always passes the currency symbol and planValue.
                tvTitle.setText(R.string.rbt_register_validate_code_number_signin_active_msg_1);
                if (canReadSMS) {
                    setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signin_active_msg_2, ConfigController.getInstance().getCurrencySymbol(), planValue);
                } else {
                    setTextValue(tvDesc, R.string.rbt_register_validate_code_number_signin_active_msg_2_no_sms, ConfigController.getInstance().getCurrencySymbol(), planValue);
                }
            }
        }
        // The divisor follows the same rule as the banner: visible only for new users.
        if (!isNewUser) {
            v.findViewById(R.id.rbt_registerSMSFragment_divisor).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.rbt_registerSMSFragment_divisor).setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the first parameter is an empty string, the raw resource text is shown without
     * substitution; otherwise StringsUtil fills the resource with all parameters in order.
     */
    private void setTextValue(TextView tvDesc, int resId, String... params) {
        if (params == null || params[0].compareTo("") == 0) {
            tvDesc.setText(resId);
        } else {
            String value = StringsUtil.getStringWithValue(getContext(), resId, params);
            tvDesc.setText(value);
        }
    }

    /**
     * Only the resend button is toggled; the field and next button are handled separately by each
     * caller.
     */
    private void enableViews() {
        btResend.setEnabled(true);
    }

    private void disableViews() {
        btResend.setEnabled(false);
    }

    public OnRegisterValidateCodeListener getOnRegisterValidateCodeListenerCallback() {
        return onRegisterValidateCodeListenerCallback;
    }

    /**
     * Replaces the listener set in onAttach, or supplies one when the host is not a
     * RegisterActivity.
     */
    public void setOnRegisterValidateCodeListenerCallback(OnRegisterValidateCodeListener onRegisterValidateCodeListenerCallback) {
        this.onRegisterValidateCodeListenerCallback = onRegisterValidateCodeListenerCallback;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the freemium completion broadcast is only
        // handled while the fragment is resumed.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(freemiumSubscriptionCompleteReciever);
    }

    /**
     * Recreated on every onResume, so onPause always unregisters the instance from the latest
     * registration.
     */
    private BroadcastReceiver freemiumSubscriptionCompleteReciever;

    private void registerFreemiumSubscriptionCompleteReceiver() {

        freemiumSubscriptionCompleteReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action check matches the single action in the filter below.
                if (intent.getAction().equals(UserController.LOCAL_BROADCAST_FREEMIUM_SUBSCRIPTION_COMPLETED)) {
                    progress.setVisibility(View.GONE);
                    smsCode.setEnabled(true);
                    btNext.setEnabled(true);
                    if (onRegisterValidateCodeListenerCallback != null)
                        onRegisterValidateCodeListenerCallback.onSuccess();
                    // Unlocks the views left locked by the freemium subscribe success, notifies
                    // the listener, and shows the freemium dialog through the activity's fragment
                    // manager.
                    RegisterDialogActivatedFreemiumPlan.showDialog(mActivity.getSupportFragmentManager(), true);

                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UserController.LOCAL_BROADCAST_FREEMIUM_SUBSCRIPTION_COMPLETED);
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(freemiumSubscriptionCompleteReciever, filter);

    }


    /**
     * Implemented by RegisterActivity. onSuccess fires after a subscription, a login or login plus
     * upgrade, or a freemium broadcast; onFailure fires after any failed request.
     */
    interface OnRegisterValidateCodeListener {
        void onSuccess();

        void onFailure();
    }

}
