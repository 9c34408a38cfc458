/*
 * Shows the user's plan screen. The phone number comes from the locally held MSISDN, and price,
 * periodicity and subscription state come from getUserSubscriptionInfo. A spinner shows while that
 * request runs; an HTTP 200 reveals the main layout, and a generic error shows an ErrorStatusView
 * with the response code and network state. The cancel button opens PlanDialogUnsubscribe and logs
 * an analytics event tagged with the connection type. onCreateView also sets up the host
 * activity's toolbar and drawer, and onResume reports the screen view.
 */
package br.com.fenrofen.rbt.main.plan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.configurations.ConfigController;
import br.com.fenrofen.rbt.dataprovider.model.Subscription;
import br.com.fenrofen.rbt.main.MainBaseFragment;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;
import br.com.fenrofen.rbt.register.controllers.UserController;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.http.network.NetworkUtils;
import com.fenrofen.lib.ui.list.ErrorStatusView;

import java.net.HttpURLConnection;

public class PlanFragment extends MainBaseFragment
{
    private TextView tvCelphone;
    private TextView tvValue;
    private TextView tvPeriodicity;
    private TextView tvSubscription;
    private View btCancel;


    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so coming back to this screen is reported again.
        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.HOME_PLAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rbt_plan_fragment, null);

        tvCelphone = view.findViewById(R.id.rbt_planFragment_cellphone);
        tvValue = view.findViewById(R.id.rbt_planFragment_value);
        tvPeriodicity = view.findViewById(R.id.rbt_planFragment_periodicity);
        tvSubscription = view.findViewById(R.id.rbt_planFragment_subscription);
        // Filled at once and masked for display; the other texts wait for the request.
        tvCelphone.setText(RbtPhoneFactory.putMask(UserController.getInstance().getMsisdn()));

        final RelativeLayout rlMain = view.findViewById(R.id.rbt_planFragment_mainRl);
        final ErrorStatusView errorStatusView = view.findViewById(R.id.rbt_planFragment_errorMessage);
        final ProgressBar progressBar = view.findViewById(R.id.rbt_planFragment_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        btCancel = view.findViewById(R.id.rbt_planFragment_cancel);
        btCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PlanDialogUnsubscribe.showDialog(getActivity().getSupportFragmentManager());
                // Any connection that isn't Wi-Fi is reported as "3g".
                String connection = NetworkUtils.isWifi(getContext())?"wifi":"3g";
                RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.CANCEL_SUBSCRIPTION, connection);
            }
        });

        UserController.getInstance().getUserSubscriptionInfo(getContext(), new HttpListener<Subscription>()
        {
            @Override
            public boolean onSuccess(HttpResponse response, Subscription obj)
            {
                // The main layout is revealed only for a 200; any other code that reaches
                // onSuccess just hides the spinner and shows nothing else.
                if(response.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    // The configured currency symbol and the plan price are joined with no
                    // separator between them.
                    String value = ConfigController.getInstance().getCurrencySymbol() +obj.getPlan().getPrice();
                    tvValue.setText(value);
                    tvPeriodicity.setText(obj.getPlan().getPeriodicity());

                    // Only CREATED and BEING_CREATED choose a text; a null or any other status
                    // keeps whatever the layout shows by default.
                    if(obj.getStatus() != null){
                        if(obj.getStatus().compareTo(UserController.SubscriptionStatus.CREATED.name()) == 0){
                            tvSubscription.setText(R.string.rbt_plan_subscription_value);
                        } else if(obj.getStatus().compareTo(UserController.SubscriptionStatus.BEING_CREATED.name()) == 0) {
                            tvSubscription.setText(R.string.rbt_plan_subscription_value2);
                        }
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    rlMain.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
                return true;
            }

            @Override
            public void onGenericError(HttpResponse response, Subscription obj)
            {
                progressBar.setVisibility(View.GONE);
                // Passes the response code and the network-connected flag to the error view before
                // making it visible.
                errorStatusView.setData(response.getResponseCode(), -1, response.isConnectToNetwork(), true);
                errorStatusView.setVisibility(View.VISIBLE);
            }
        });

        // Sets up the host activity as a sub-screen: title shown with this screen's name, drawer
        // locked with its indicator off, back button on, logo and search hidden, bar locked.
        mActivity.enableTitle();
        mActivity.setToolbarTitle(R.string.rbt_screen_title_plan);
        mActivity.lockDrawer();
        mActivity.hideLogo();
        mActivity.enableBackButton();
        mActivity.disableDrawerIndicator();
        mActivity.hideSearch();
        mActivity.lockBar();
        return view;
    }
}
