/*
 * Registration screen used when the phone number and validation code are already known. It hides
 * its content behind a spinner until the plan list request succeeds. If that request fails, it
 * shows an error view whose button retries the request. The Next button subscribes through
 * UserController, after an optional confirmation dialog. Success opens the activated-plan dialog.
 * An invalid plan type opens the corporate-plan dialog, and any other failure shows a toast and
 * re-enables the button.
 */
package br.com.fenrofen.rbt.register.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.register.controllers.SubscriptionController;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.LoginResponse;
import br.com.fenrofen.rbt.register.models.PlanListResponse;
import br.com.fenrofen.rbt.requests.ErrorMessages;
import br.com.fenrofen.rbt.ui.DefaultDialog;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.BaseErrorStatusView;
import com.fenrofen.lib.ui.utils.Util;

public class Register3GFragment extends RegisterBaseFragment {
    /**
     * Kept invisible until the plan list loads, so the user can't press Next before the request
     * succeeds.
     */
    private View rlRoot;
    private BaseErrorStatusView errorStatusView;
    private ImageView banner1;
    private View progressBar;
    private View btNext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same instance survives configuration changes, but onCreateView still runs again and
        // restarts the plan list request.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.INTRO_3G);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so no container supplies layout params for the layout's
        // root.
        View v = inflater.inflate(R.layout.rbt_register_fragment3g, null);

        rlRoot = v.findViewById(R.id.rbt_registerFragment3g_rlRoot);
        rlRoot.setVisibility(View.INVISIBLE);
        errorStatusView = v.findViewById(R.id.rbt_registerFragment3g_status);
        errorStatusView.setVisibility(View.GONE);
        banner1 = v.findViewById(R.id.rbt_registerFragment3g_banner1);
        progressBar = v.findViewById(R.id.rbt_registerFragment3g_progressBar);
        // The spinner uses the primary color while plans load; subscribe retints it with the
        // subscription loading color.
        Util.tintProgressBar(getContext(), (ProgressBar) progressBar, R.color.rbt_primary_color);
        progressBar.setVisibility(View.VISIBLE);

        // The freemium option only closes the register activity; it makes no subscribe call.
        v.findViewById(R.id.rbt_registerFragment3g_freemium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        btNext = v.findViewById(R.id.rbt_registerFragment3g_btNext);
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once to stop a double tap from sending two subscriptions. Cancelling
                // the confirmation or any subscribe error re-enables it; success does not.
                btNext.setEnabled(false);
                // A boolean resource chooses between subscribing directly and asking a second
                // confirmation first; with it true, a cancel only re-enables the button.
                if (!getResources().getBoolean(R.bool.enable_double_confirmation_on_network_subscription)) {
                    subscribe(false);
                } else {
                    RegisterDoubleConfirmDialog.showDefaultDialog(getChildFragmentManager(),
                            getText(R.string.rbt_subscription_second_confirmation_message).toString(), new DefaultDialog.OnDismissListener() {
                                @Override
                                public void onDismiss(boolean confirmed) {
                                    if (confirmed) {
                                        subscribe(false);
                                    } else {
                                        btNext.setEnabled(true);
                                    }
                                }
                            });
                }
            }
        });

        // Runs on every view creation, including after rotation, so the content is hidden and
        // reloaded each time.
        getSubscriptionData();

        // Switches the host toolbar to its secondary color and logo for this screen.
        mActivity.setToolbarSecondaryBackGround();
        return v;
    }

    /**
     * isFreemium picks the success outcome and is passed on to UserController; this screen only
     * calls it with false.
     */
    private void subscribe(final boolean isFreemium) {
        Util.tintProgressBar(getContext(), (ProgressBar) progressBar, R.color.rbt_subscription_loading_color);
        progressBar.setVisibility(View.VISIBLE);
        RbtAnalytics.sendEvent(getActivity(), RbtAnalytics.Events.SUBSCRIBE, "3g");
        HttpListener<LoginResponse> listener = new HttpListener<LoginResponse>() {
            @Override
            public boolean onSuccess(HttpResponse response, LoginResponse dataContent) {
                // A freemium subscription just closes the activity. A paid one opens the
                // activated-plan dialog and leaves the spinner visible.
                if (isFreemium) {
                    getActivity().finish();
                } else {
                    RegisterDialogActivatedPlan.showEditDialog(getChildFragmentManager(), true, true);
                }
                return true;
            }

            @Override
            public void onGenericError(HttpResponse response, LoginResponse dataContent) {

                // An error equal to INVALID_PLAN_TYPE (compareTo returning 0) opens the
                // corporate-plan dialog. Any other error or a null body shows the generic
                // subscribe toast.
                if (dataContent != null && dataContent.getError() != null) {
                    if (dataContent.getError().compareTo(ErrorMessages.INVALID_PLAN_TYPE) == 0) {
                        RegisterDialogCorporatePlan.showEditDialog(getChildFragmentManager(), true);
                    } else {
                        Util.showToast(getContext(), R.string.rbt_toast_register3g_subscribe_error);
                    }
                } else {
                    Util.showToast(getContext(), R.string.rbt_toast_register3g_subscribe_error);
                }
                // On every error path the spinner is hidden and the button re-enabled so the user
                // can try again.
                progressBar.setVisibility(View.GONE);
                btNext.setEnabled(true);
            }

        };
        // The validation code and phone number come from UserController, the same two values
        // RegisterActivity checks before choosing this screen.
        UserController.getInstance().subscribe(mActivity, listener,
                UserController.getInstance().getValidationCode(),
                UserController.getInstance().getMsisdn(),
                isFreemium);
    }

    private void getSubscriptionData() {
        progressBar.setVisibility(View.VISIBLE);
        // banner1 is passed along with the request; the success handler never reads the plan list
        // and only reveals the content.
        SubscriptionController.getInstance(getContext()).getPlanList(getContext(), banner1, new HttpListener<PlanListResponse>() {
            @Override
            public boolean onSuccess(HttpResponse response, PlanListResponse planListResponse) {
                rlRoot.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                errorStatusView.setVisibility(View.GONE);
                return false;
            }

            @Override
            public void onGenericError(HttpResponse response, PlanListResponse dataContent) {
                // The error view takes its network flag and status code from the response; both
                // messages use the same register string.
                errorStatusView.setHasNetwork(response.isConnectToNetwork());
                errorStatusView.setStatus(response.getResponseCode());
                errorStatusView.setCanShowHome(true);
                errorStatusView.setConnectionErrorMsgResId(R.string.status_list_connection_error_register);
                errorStatusView.setGenericErrorMsgResId(R.string.status_list_connection_error_register);
                errorStatusView.setGenericButtonTextResId(R.string.status_list_error_bt_register);
                // The first failure builds the view with loadViews(-1) and shows it; later
                // failures while it is visible only call updateStatus.
                if (errorStatusView.getVisibility() != View.VISIBLE) {
                    errorStatusView.loadViews(-1);
                    errorStatusView.setVisibility(View.VISIBLE);
                } else {
                    errorStatusView.updateStatus();
                }
                // Retry reruns getSubscriptionData; the error view stays visible during the retry
                // and is hidden only on success.
                errorStatusView.setOnButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getSubscriptionData();
                    }
                });
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
