/*
 * Collects a phone number for sign-up and sends it through two chained requests before code
 * validation. The number input stays hidden until the plan list loads; a failed load shows a retry
 * status view instead. The next button is enabled only once the masked text reaches the minimum
 * length. On submit the SMS request runs first, and only a 200 reply leads to the subscription
 * lookup, whose result sets the new-user flag passed to the validate-code fragment. A phone number
 * stored under KEY_PHONE_NUMBER in NavigationDataProvider is cleared on create and on pause, and
 * read back into the field on resume.
 */
package br.com.fenrofen.rbt.register.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.net.HttpURLConnection;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.dataprovider.model.Subscription;
import br.com.fenrofen.rbt.main.MainFragments;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.register.controllers.SubscriptionController;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.LoginResponse;
import br.com.fenrofen.rbt.register.models.PlanListResponse;
import br.com.fenrofen.rbt.ui.views.LinkButton;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.navigation.NavigationDataProvider;
import com.fenrofen.lib.ui.list.BaseErrorStatusView;
import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;
import com.fenrofen.lib.ui.views.listeners.PhoneNumberTextWatcher;

/**
 * Sign-up fragment of the register flow, asking for the user's phone number
 */
public class RegisterWifiFragment extends RegisterBaseFragment {

    /**
     * Key in the NavigationDataProvider singleton, shared with RegisterWifiFragmentOldUser, whose
     * text watcher writes its field text under it on every change.
     */
    public static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";

    /**
     * Set only from the arguments and passed on unchanged to the validate-code fragment as
     * ARG_UPGRADE_FREEMIUM_ON_LOGIN.
     */
    private boolean isToUpgradeFreemiumOnLogin = false;

    protected View rlInput;
    protected ScrollView scrollView;
    protected EditText editText;
    protected View btNext;
    protected LinkButton btSkip;
    protected LinkButton btLink;
    private ImageView banner1;
    protected BaseErrorStatusView errorStatusView;

    // Phone mask handler
    protected PhoneNumberTextWatcher phoneNumberTextWatcher;
    /**
     * Declared as a View but cast to ProgressBar for tinting, so the layout must supply a
     * ProgressBar under this id.
     */
    protected View progressBar;

    /**
     * Says if the option to skip the subscription (free access) must be hidden
     */
    protected boolean hideFreemiumOption = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same instance and its argument-derived fields survive activity recreation, and
        // onCreate is not run again for it.
        this.setRetainInstance(true);

        // Drops any number left by an earlier visit so onResume does not put a stale value into
        // the field.
        NavigationDataProvider.getInstance().removeByKey(KEY_PHONE_NUMBER);
    }

    @Override
    public void setArguments(Bundle args) {
        // Kept as the fragment's arguments, so a fragment rebuilt from saved state reads them
        // again here. args must not be null. Missing keys read as false, so by default freemium
        // is not upgraded and the skip option stays visible.
        super.setArguments(args);
        this.isToUpgradeFreemiumOnLogin = args.getBoolean(RegisterValidateCodeFragment.ARG_UPGRADE_FREEMIUM_ON_LOGIN);

        // Read here, before onCreateView, which is where the skip link is hidden based on this
        // flag.
        this.hideFreemiumOption = args.getBoolean(RegisterActivity.EXTRA_KEY_HIDE_FREEMIUM_OPTION);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because the key is cleared on pause, a value found in onResume can only have been
        // written while this fragment was paused, as the old-user screen's watcher does.
        NavigationDataProvider.getInstance().removeByKey(KEY_PHONE_NUMBER);
    }

    @Override
    public void onResume() {
        super.onResume();
        RbtAnalytics.sendScreen(this.getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI);

        // A null or empty stored value leaves the field as it is. A non-empty value replaces the
        // text, which passes through both text watchers, so the mask and the next-button state are
        // recomputed.
        if(NavigationDataProvider.getInstance().getString(KEY_PHONE_NUMBER)!=null && NavigationDataProvider.getInstance().getString(KEY_PHONE_NUMBER).compareTo("") != 0) {
            editText.setText(NavigationDataProvider.getInstance().getString(KEY_PHONE_NUMBER));
            // Puts the cursor after the restored text so further typing appends to it.
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Inflated without a parent, so root layout attributes that need one are not applied; the
        // fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.rbt_register_fragment_wifi, null);

        // Gets the views
        this.rlInput = view.findViewById(R.id.rbt_registerFragmentWifi_llInput);
        // INVISIBLE keeps the input's space in the layout; only a successful plan-list load makes
        // it visible.
        this.rlInput.setVisibility(View.INVISIBLE);
        this.errorStatusView = view.findViewById(R.id.rbt_registerFragmentWifi_status);
        this.errorStatusView.setVisibility(View.GONE);
        this.editText = view.findViewById(R.id.rbt_registerFragmentWifi_etPhoneNumber);
        this.scrollView = view.findViewById(R.id.rbt_registerFragmentWifi_mainScroll);
        this.btNext = view.findViewById(R.id.rbt_registerFragmentWifi_btNext);
        // Stays disabled until the watcher below sees enough characters.
        this.btNext.setEnabled(false);

        // Enables the next button only when the input reaches the minimum masked phone length
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int minSize = RbtPhoneFactory.getMinMaskedPhoneLength();

                // The length is that of the masked text, mask characters included. If the minimum
                // were 14, then 13 characters keep the button disabled and 14 enable it; deleting
                // back below the minimum disables it again.
                if (s.length() < minSize) {
                    RegisterWifiFragment.this.btNext.setEnabled(false);
                } else {
                    RegisterWifiFragment.this.btNext.setEnabled(true);
                }
            }
        });

        // Creates the watcher which will handle the input phone number
        this.phoneNumberTextWatcher = RbtPhoneFactory.createPhoneNumberTextWatcher(this.editText);
        this.editText.addTextChangedListener(this.phoneNumberTextWatcher);

        this.banner1 = view.findViewById(R.id.rbt_registerFragmentWifi_banner1);
        this.progressBar = view.findViewById(R.id.rbt_registerFragmentWifi_progressBar);
        // Tinted for the plan-list load; requestSms retints the same bar with the subscription
        // loading color.
        Util.tintProgressBar(this.getContext(), (ProgressBar) this.progressBar, R.color.rbt_primary_color);

        this.btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtAnalytics.sendScreenWithSuffix(RegisterWifiFragment.this.getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI, "signup");
                // Passes false, so a request started from this button always forwards
                // ARG_IS_FREEMIUM as false.
                RegisterWifiFragment.this.requestSms(false);
            }
        });

        this.btSkip = view.findViewById(R.id.rbt_registerFragmentWifi_lkSkip);
        this.btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves HOME as the fragment the main activity should open, then closes the
                // register activity. finish() only schedules closing, so getActivity() still
                // returns the activity for the analytics call after it.
                RbtPreferences.savePreference(RegisterWifiFragment.this.getActivity().getApplicationContext(), RbtPreferences.KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO, MainFragments.HOME.getSimpleName());
                RegisterWifiFragment.this.getActivity().finish();
                RbtAnalytics.sendScreenWithSuffix(RegisterWifiFragment.this.getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI, "skip");
            }
        });

        if (this.hideFreemiumOption) {
            // INVISIBLE rather than GONE, so the link's space in the layout is kept.
            this.btSkip.setVisibility(View.INVISIBLE);
        }

        this.btLink = view.findViewById(R.id.rbt_registerFragmentWifi_lkLink);
        this.btLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // Passes the masked field text as it is; the old-user screen fills it into its own
                // field and cleans it before each request.
                args.putString(RegisterWifiFragmentOldUser.EXTRA_MSISDN, RegisterWifiFragment.this.editText.getText().toString());

                RegisterWifiFragment.this.mActivity.goToFragmentAlpha(RegisterActivity.RegisterFragments.REGISTER_WIFI_OLD_USER, args);
                RbtAnalytics.sendScreenWithSuffix(RegisterWifiFragment.this.getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI, "signin");
            }
        });

        // Scrolls up
        this.scrollToTop();

        // Clean the last sms token
        UserController.getInstance().setValidationCode(this.getContext(), null);

        //load data
        this.getSubscriptionData();

        // Sets the toolbar
        this.mActivity.setToolbarSecondaryBackGround();


        return view;
    }

    /**
     * Load needed data to the register fragment
     */
    private void getSubscriptionData() {
        // Hidden again by both callbacks, whether the load succeeds or fails.
        this.progressBar.setVisibility(View.VISIBLE);

        // The banner view is handed to the controller along with the request; the input and banner
        // are shown only from onSuccess.
        SubscriptionController.getInstance(getContext()).getPlanList(getContext(), this.banner1, new HttpListener<PlanListResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, PlanListResponse planListResponse) {
                RegisterWifiFragment.this.rlInput.setVisibility(View.VISIBLE);
                RegisterWifiFragment.this.banner1.setVisibility(View.VISIBLE);
                RegisterWifiFragment.this.progressBar.setVisibility(View.GONE);
                RegisterWifiFragment.this.errorStatusView.setVisibility(View.GONE);

                return false;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, PlanListResponse planListResponse) {
                // The error view is reconfigured on each failure from the latest response's
                // network state and status code.
                RegisterWifiFragment.this.errorStatusView.setHasNetwork(httpResponse.isConnectToNetwork());
                RegisterWifiFragment.this.errorStatusView.setStatus(httpResponse.getResponseCode());
                RegisterWifiFragment.this.errorStatusView.setCanShowHome(true);
                RegisterWifiFragment.this.errorStatusView.setConnectionErrorMsgResId(R.string.status_list_connection_error_register);
                RegisterWifiFragment.this.errorStatusView.setGenericErrorMsgResId(R.string.status_list_connection_error_register);
                RegisterWifiFragment.this.errorStatusView.setGenericButtonTextResId(R.string.status_list_error_bt_register);

                // On the first failure the status view is built and shown. Later failures while it
                // is still visible only refresh its status.
                if (RegisterWifiFragment.this.errorStatusView.getVisibility() != View.VISIBLE) {
                    RegisterWifiFragment.this.errorStatusView.loadViews(-1);
                    RegisterWifiFragment.this.errorStatusView.setVisibility(View.VISIBLE);
                } else {
                    RegisterWifiFragment.this.errorStatusView.updateStatus();
                }

                // Retry reruns the whole load, which shows the progress bar again and, on success,
                // hides this status view.
                RegisterWifiFragment.this.errorStatusView.setOnButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RegisterWifiFragment.this.getSubscriptionData();
                    }
                });

                RegisterWifiFragment.this.progressBar.setVisibility(View.GONE);
                // Keeps the number input hidden while the plan list is unavailable.
                RegisterWifiFragment.this.rlInput.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Requests the validation SMS for the informed phone number
     * @param isFreemium true iff the user is signing in as a freemium
     */
    protected void requestSms(final boolean isFreemium) {
        // Gets the msisdn informed by the user
        final String msisdn = PhoneMaskHandler.getCleanNumbers(this.editText.getText().toString());

        // Shows the progress bar
        Util.tintProgressBar(this.getContext(), (ProgressBar) this.progressBar, R.color.rbt_subscription_loading_color);
        // The field and next button stay disabled for the whole request chain. Only the error
        // callbacks enable them again, so a repeated tap cannot send a second request.
        this.progressBar.setVisibility(View.VISIBLE);
        this.editText.setEnabled(false);
        this.btNext.setEnabled(false);

        // Sends the sms request to the server
        UserController.getInstance().sendSMSRequest(this.getContext(), new HttpListener<LoginResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, LoginResponse o) {
                // Only a 200 reply goes on to the subscription lookup. Any other code shows a
                // toast and then reuses this listener's own onGenericError to restore the input.
                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    // Gets the user subscription information to know if the user already has a subscription
                    UserController.getInstance().getUserSubscriptionInfo(RegisterWifiFragment.this.getContext(), new HttpListener<Subscription>() {
                        @Override
                        public boolean onSuccess(HttpResponse httpResponse, Subscription subscription) {
                            // A 200 reply with a created subscription means an existing user
                            // (new-user flag false). A 200 reply without one, or any non-200 code,
                            // sends the flag as true.
                            if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // A created subscription means the user is not new
                                if (subscription.isCreated()) {
                                    RegisterWifiFragment.this.goToValidateCode(msisdn, false, isFreemium);
                                } else {
                                    RegisterWifiFragment.this.goToValidateCode(msisdn, true, isFreemium);
                                }

                                // The progress bar is hidden only in the 200 branch; in the
                                // non-200 branch it stays visible while the fragment changes.
                                RegisterWifiFragment.this.progressBar.setVisibility(View.GONE);
                            }else {
                                // Goes to the next register fragment
                                RegisterWifiFragment.this.goToValidateCode(msisdn, true, isFreemium);
                            }
                            return true;
                        }

                        @Override
                        public void onGenericError(HttpResponse httpResponse, Subscription subscription) {
                            // A failed lookup cancels navigation and makes the input usable again
                            // so the user can retry.
                            RegisterWifiFragment.this.progressBar.setVisibility(View.GONE);
                            RegisterWifiFragment.this.btNext.setEnabled(true);
                            RegisterWifiFragment.this.editText.setEnabled(true);
                        }
                    }, msisdn);

                    return true;
                } else {
                    Util.showToast(RegisterWifiFragment.this.getContext(), R.string.rbt_toast_register_sms_request_error);

                    // Calls the anonymous listener's own onGenericError, not the fragment's.
                    this.onGenericError(httpResponse, o);
                    return false;
                }
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, LoginResponse o) {
                RegisterWifiFragment.this.progressBar.setVisibility(View.GONE);
                RegisterWifiFragment.this.btNext.setEnabled(true);
                RegisterWifiFragment.this.editText.setEnabled(true);
            }
        }, msisdn);
    }

    /**
     * @param msisdn The MSISDN to be validated
     * @param isToShowFirstAccess Says if the user should be informed that this is his first access or not
     * @param isFreemium true iff the user is signing in as a freemium
     */
    private void goToValidateCode(String msisdn, boolean isToShowFirstAccess, boolean isFreemium) {
        // Prepares the data that must be sent to the next fragment
        Bundle args = new Bundle();
        // true when the lookup found no created subscription, or when it answered with a non-200
        // code.
        args.putBoolean(RegisterValidateCodeFragment.ARG_NEW_USER, isToShowFirstAccess);
        args.putString(RegisterValidateCodeFragment.ARG_MSISDN, msisdn);
        // Always true from this screen; the old-user screen sends false.
        args.putBoolean(RegisterValidateCodeFragment.ARG_IS_SIGN_UP, true);
        args.putBoolean(RegisterValidateCodeFragment.ARG_IS_FREEMIUM, isFreemium);
        // Forwards the flag read in setArguments, so the upgrade option reaches the validate step.
        args.putBoolean(RegisterValidateCodeFragment.ARG_UPGRADE_FREEMIUM_ON_LOGIN, this.isToUpgradeFreemiumOnLogin);

        // Goes to the next register fragment
        this.getRegisterActivity().goToFragmentAlpha(RegisterActivity.RegisterFragments.VALIDATE_CODE, args);
    }

    /**
     * Scrolls the content to the top
     */
    public void scrollToTop() {
        // Runs in onCreateView, so each new view starts scrolled to the top.
        this.scrollView.fullScroll(View.FOCUS_UP);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the whole register activity instead of returning to an earlier fragment.
        this.getActivity().finish();
        return true;
    }

}
