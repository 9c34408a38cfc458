/*
 * Asks an existing user for their phone number and runs the same SMS request and subscription
 * lookup chain as the sign-up screen before opening code validation with sign-up set to false. The
 * field is prefilled from the EXTRA_MSISDN argument. Every text change is copied into
 * NavigationDataProvider under RegisterWifiFragment.KEY_PHONE_NUMBER, so the sign-up screen can
 * restore it on resume. The field keeps its masked text, which is cleaned each time it is sent or
 * forwarded.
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

import java.net.HttpURLConnection;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.dataprovider.model.Subscription;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.LoginResponse;
import br.com.fenrofen.rbt.ui.views.LinkButton;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.navigation.NavigationDataProvider;
import com.fenrofen.lib.ui.list.BaseErrorStatusView;
import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;
import com.fenrofen.lib.ui.views.listeners.PhoneNumberTextWatcher;

public class RegisterWifiFragmentOldUser extends RegisterBaseFragment {

    private BaseErrorStatusView errorStatusView;
    private EditText editText;
    /**
     * Prefill value from the arguments; it is never null once setArguments has run, because a
     * missing key yields an empty string.
     */
    private String msisdn;
    private View btNext;
    private LinkButton btSkip;
    private LinkButton btLink;

    // Number mask handler
    private PhoneNumberTextWatcher phoneNumberTextWatcher;
    private View progressBar;

    /**
     * Argument key under which the sign-up screen passes its current masked field text.
     */
    public static final String EXTRA_MSISDN = "EXTRA_MSISDN";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps msisdn, so the prefill is reapplied when the view is
        // recreated.
        this.setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        RbtAnalytics.sendScreen(this.getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // getString with a default returns "" when the key is absent, so the null check in
        // onCreateView only matters if no arguments were ever set.
        this.msisdn = args.getString(EXTRA_MSISDN, "");
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rbt_register_fragment_wifi_old_user, null);

        this.errorStatusView = view.findViewById(R.id.rbt_registerFragmentWifiOldUser_status);
        this.errorStatusView.setVisibility(View.GONE);
        this.editText = view.findViewById(R.id.rbt_registerFragmentWifiOldUser_etPhoneNumber);
        this.btNext = view.findViewById(R.id.rbt_registerFragmentWifiOldUser_btNext);
        this.btNext.setEnabled(false);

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
                if (s.length() < minSize) {
                    RegisterWifiFragmentOldUser.this.btNext.setEnabled(false);
                } else {
                    RegisterWifiFragmentOldUser.this.btNext.setEnabled(true);
                }
                // Writes on every change, including the prefill below and mask reformatting, so
                // the shared value always matches the field's latest text.
                NavigationDataProvider.getInstance().addString(RegisterWifiFragment.KEY_PHONE_NUMBER, s.toString());
            }
        });

        this.phoneNumberTextWatcher = RbtPhoneFactory.createPhoneNumberTextWatcher(this.editText);
        this.editText.addTextChangedListener(this.phoneNumberTextWatcher);

        // An empty string still passes this check; setting it leaves the field empty and the next
        // button disabled.
        if (this.msisdn != null) {
            this.editText.setText(this.msisdn);
            this.editText.setSelection(this.editText.getText().length());
        }

        this.progressBar = view.findViewById(R.id.rbt_registerFragmentWifiOldUser_progressBar);


        this.btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterWifiFragmentOldUser.this.requestSms();
            }
        });

        this.btSkip = view.findViewById(R.id.rbt_registerFragmentWifiOldUser_lkSkip);
        this.btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the register activity without saving a main-activity target, unlike the
                // sign-up screen's skip link.
                RegisterWifiFragmentOldUser.this.getActivity().finish();
            }
        });

        this.btLink = view.findViewById(R.id.rbt_registerFragmentWifiOldUser_lkLink);
        this.btLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous register fragment, whose onResume then reads the number
                // stored by the watcher above.
                RegisterWifiFragmentOldUser.this.mActivity.doBack();
            }
        });

        //clean the last sms token
        UserController.getInstance().setValidationCode(this.getContext(), null);

        //Set toolbar resources
        this.mActivity.setToolbarDefaultBackGround();

        return view;
    }

    private void requestSms() {
        // Keeps the masked text; each use cleans it with PhoneMaskHandler.getCleanNumbers, and so
        // does goToValidateCode.
        final String msisdn = this.editText.getText().toString();
        this.progressBar.setVisibility(View.VISIBLE);
        this.editText.setEnabled(false);
        // Stays disabled until an error callback runs; a successful chain navigates away instead.
        this.btNext.setEnabled(false);

        UserController.getInstance().sendSMSRequest(this.getContext(), new HttpListener<LoginResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, LoginResponse o) {
                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    // decide if the user is new or not
                    UserController.getInstance().getUserSubscriptionInfo(RegisterWifiFragmentOldUser.this.getContext(), new HttpListener<Subscription>() {
                        @Override
                        public boolean onSuccess(HttpResponse httpResponse, Subscription subscription) {
                            // Same decision as on sign-up: a created subscription marks an
                            // existing user, and no subscription or a non-200 reply marks a new
                            // one.
                            if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                if (subscription.isCreated()) {
                                    RegisterWifiFragmentOldUser.this.goToValidateCode(msisdn, false);
                                } else {
                                    // go to code validation as a new user
                                    RegisterWifiFragmentOldUser.this.goToValidateCode(msisdn, true);
                                }
                                RegisterWifiFragmentOldUser.this.progressBar.setVisibility(View.GONE);
                            } else {
                                // go to the next fragment
                                RegisterWifiFragmentOldUser.this.goToValidateCode(msisdn, true);
                            }
                            return true;
                        }

                        @Override
                        public void onGenericError(HttpResponse httpResponse, Subscription subscription) {
                            RegisterWifiFragmentOldUser.this.progressBar.setVisibility(View.GONE);
                            RegisterWifiFragmentOldUser.this.btNext.setEnabled(true);
                            RegisterWifiFragmentOldUser.this.editText.setEnabled(true);
                        }
                    }, PhoneMaskHandler.getCleanNumbers(msisdn));
                    return true;
                } else {
                    Util.showToast(RegisterWifiFragmentOldUser.this.getContext(), R.string.rbt_toast_register_sms_request_error);
                    // Calls this listener's own onGenericError to hide the progress bar and enable
                    // the input again after the toast.
                    this.onGenericError(httpResponse, o);
                    return false;
                }
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, LoginResponse o) {
                RegisterWifiFragmentOldUser.this.progressBar.setVisibility(View.GONE);
                RegisterWifiFragmentOldUser.this.btNext.setEnabled(true);
                RegisterWifiFragmentOldUser.this.editText.setEnabled(true);
            }
        }, PhoneMaskHandler.getCleanNumbers(msisdn));
    }

    private void goToValidateCode(String msisdn, boolean isToShowFirstAccess) {
        Bundle args = new Bundle();
        // Cleans the masked text passed in, so ARG_MSISDN holds the same form that was sent in
        // both requests.
        msisdn = PhoneMaskHandler.getCleanNumbers(msisdn);
        args.putBoolean(RegisterValidateCodeFragment.ARG_NEW_USER, isToShowFirstAccess);
        // Marks a sign-in. No freemium or upgrade arguments are added on this path.
        args.putBoolean(RegisterValidateCodeFragment.ARG_IS_SIGN_UP, false);
        args.putString(RegisterValidateCodeFragment.ARG_MSISDN, msisdn);

        this.getRegisterActivity().goToFragmentAlpha(RegisterActivity.RegisterFragments.VALIDATE_CODE, args);
    }

}
