/*
 * Builds the phone-number entry screen of the Wi-Fi registration flow, and keeps the input area
 * hidden until a plan-list request succeeds. onCreateView inflates the layout and adds a length
 * check and a phone mask watcher to the number field. It wires the next, skip and link buttons,
 * clears the stored validation code and then calls getSubscriptionData. That method shows the
 * progress bar and either reveals the input or fills the error status view, whose button repeats
 * the same request.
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
import android.widget.ProgressBar;
import android.widget.ScrollView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.register.controllers.SubscriptionController;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.PlanListResponse;
import br.com.fenrofen.rbt.ui.views.LinkButton;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.BaseErrorStatusView;
import com.fenrofen.lib.ui.utils.Util;

public class RegisterWifiFreemiumFragment extends RegisterWifiFragment{
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup conteiner, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.rbt_register_fragment_wifi_freemium, null);
        rlInput = v.findViewById(R.id.rbt_registerFragmentWifi_llInput);
        // INVISIBLE rather than GONE keeps the input's layout space while it waits for the plan
        // list; the error view takes no space until a request fails.
        rlInput.setVisibility(View.INVISIBLE);
        errorStatusView = (BaseErrorStatusView) v.findViewById(R.id.rbt_registerFragmentWifi_status);
        errorStatusView.setVisibility(View.GONE);

        editText = (EditText) v.findViewById(R.id.rbt_registerFragmentWifi_etPhoneNumber);
        btNext = v.findViewById(R.id.rbt_registerFragmentWifi_btNext);
        // Next starts disabled and only the length watcher below turns it on.
        btNext.setEnabled(false);


        scrollView = (ScrollView) v.findViewById(R.id.rbt_registerFragmentWifi_mainScroll);

        // Registered before the mask watcher, this one enables next once the field reaches the
        // masked minimum; if that minimum were 14, a 13-character field leaves next disabled and a
        // 14-character one enables it.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The minimum is a masked length, so it is compared with the formatted text in the
                // field rather than with a bare digit count.
                int phoneNumberLength = RbtPhoneFactory.getMinMaskedPhoneLength();

                if (editable.length() < phoneNumberLength) {
                    btNext.setEnabled(false);
                } else {
                    btNext.setEnabled(true);
                }
            }
        });
        phoneNumberTextWatcher = RbtPhoneFactory.createPhoneNumberTextWatcher(editText);
        editText.addTextChangedListener(phoneNumberTextWatcher);
        progressBar = v.findViewById(R.id.rbt_registerFragmentWifi_progressBar);
        Util.tintProgressBar(this.getContext(), (ProgressBar) progressBar, R.color.rbt_primary_color);
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtAnalytics.sendScreenWithSuffix(getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI, "signup");
                requestSms(true);
            }
        });
        btSkip = (LinkButton) v.findViewById(R.id.rbt_registerFragmentWifi_lkSkip);

        btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only schedules the close, so getActivity still returns the activity for
                // the analytics call on the next line.
                getActivity().finish();
                RbtAnalytics.sendScreenWithSuffix(getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI, "skip");
            }
        });
        // INVISIBLE keeps the skip link's space, so the layout does not shift when the freemium
        // option is hidden.
        if(hideFreemiumOption) btSkip.setVisibility(View.INVISIBLE);
        btLink = (LinkButton) v.findViewById(R.id.rbt_registerFragmentWifi_lkLink);
        btLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // Passes the field text exactly as typed, mask formatting included, to the
                // old-user screen under EXTRA_MSISDN.
                b.putString(RegisterWifiFragmentOldUser.EXTRA_MSISDN, editText.getText().toString());
                mActivity.goToFragmentAlpha(RegisterActivity.RegisterFragments.REGISTER_WIFI_OLD_USER, b);
                RbtAnalytics.sendScreenWithSuffix(getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI, "signin");
            }
        });
        this.scrollToTop();
        // Sets the stored validation code to null each time the view is built, before the plan
        // request starts.
        UserController.getInstance().setValidationCode(getContext(), null);
        getSubscriptionData();
        mActivity.setToolbarSecondaryBackGround();
        return v;
    }

    private void getSubscriptionData() {
        progressBar.setVisibility(View.VISIBLE);
        SubscriptionController.getInstance(getContext()).getPlanList(getContext(), null, new HttpListener<PlanListResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, PlanListResponse planListResponse) {
                // Success is the only path that shows the input, and it also hides any error left
                // from an earlier failed attempt.
                rlInput.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorStatusView.setVisibility(View.GONE);
                return false;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, PlanListResponse planListResponse) {
                errorStatusView.setHasNetwork(httpResponse.isConnectToNetwork());
                errorStatusView.setStatus(httpResponse.getResponseCode());
                errorStatusView.setCanShowHome(true);
                errorStatusView.setConnectionErrorMsgResId(R.string.status_list_connection_error_register);
                errorStatusView.setGenericErrorMsgResId(R.string.status_list_connection_error_register);
                errorStatusView.setGenericButtonTextResId(R.string.status_list_error_bt_register);
                // The first failure builds the status views with loadViews(-1) and shows them,
                // while a failure on a retry only refreshes the already visible view with the new
                // status.
                if (errorStatusView.getVisibility() != View.VISIBLE) {
                    errorStatusView.loadViews(-1);
                    errorStatusView.setVisibility(View.VISIBLE);
                } else {
                    errorStatusView.updateStatus();
                }
                // Retry calls getSubscriptionData again, which shows the progress bar while the
                // error view stays on screen until a success hides it.
                errorStatusView.setOnButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getSubscriptionData();
                    }
                });
                progressBar.setVisibility(View.GONE);
                // Hides the input again, so a failed retry cannot leave it usable.
                rlInput.setVisibility(View.INVISIBLE);
            }
        });
    }
}
