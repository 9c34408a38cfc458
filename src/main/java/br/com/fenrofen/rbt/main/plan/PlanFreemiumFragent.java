/*
 * Shows the freemium upgrade offer and lets the user upgrade. Loading takes two steps: getPlanList
 * fetches the plans, then loadImages loads the freemium plan's banner through a Picasso callback.
 * Only that callback's success reveals the panel. The upgrade button calls
 * UserController.upgradePlan; on success it moves to the plan fragment with a translation
 * transition and a back-stack entry, and on error it shows a toast. Both upgrade callbacks check
 * isAdded first, as they can arrive after the fragment has left its activity.
 */
package br.com.fenrofen.rbt.main.plan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.main.MainBaseFragment;
import br.com.fenrofen.rbt.main.MainFragments;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.register.controllers.SubscriptionController;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.PlanListResponse;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.navigation.NavigationManager;
import com.fenrofen.lib.ui.utils.Util;
import com.squareup.picasso.Callback;

public class PlanFreemiumFragent extends MainBaseFragment
{
    private Button upgradeBt;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rbt_plan_freemium_fragment, null);

        final View dataPanel = view.findViewById(R.id.rbt_freemium_upgrade_rlRoot);
        // The panel stays hidden until the banner image loads. If the image or the plan list fails,
        // the spinner goes away and the panel stays hidden; a failed list also shows a toast.
        dataPanel.setVisibility(View.GONE);

        final ProgressBar progressBar = view.findViewById(R.id.rbt_freemium_upgrade_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        final ImageView banner = view.findViewById(R.id.rbt_freemium_upgrade_banner1);

        // The same controller fetches the list and later returns the freemium plan;
        // getFreemiumPlan is called only inside onSuccess, after the list has arrived.
        final SubscriptionController subscriptionController = SubscriptionController.getInstance(getContext());
        subscriptionController.getPlanList(getContext(), banner, new HttpListener<PlanListResponse>() {
            @Override
            public boolean onSuccess(HttpResponse response, PlanListResponse obj)
            {
                // The banner is loaded only after the plan list succeeds, so a failed list never
                // starts an image load.
                subscriptionController.loadImages(subscriptionController.getFreemiumPlan(), banner, new Callback() {
                    @Override
                    public void onSuccess()
                    {
                        progressBar.setVisibility(View.GONE);
                        dataPanel.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError()
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                return false;
            }

            @Override
            public void onGenericError(HttpResponse response, PlanListResponse obj) {
                // The view's context stays valid if the user has already left this screen.
                progressBar.setVisibility(View.GONE);
                Util.showToast(progressBar.getContext(), R.string.rbt_toast_error_generic);
            }
        });

        upgradeBt = view.findViewById(R.id.rbt_freemium_upgrade_btNext);

        upgradeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserController.getInstance().upgradePlan(PlanFreemiumFragent.this.getContext(), new HttpListener<BaseResponse>() {
                    @Override
                    public boolean onSuccess(HttpResponse response, BaseResponse obj)
                    {
                        if (!isAdded()) return true; // the user left this screen meanwhile
                        // Puts the plan screen on top with a back-stack entry, so pressing back
                        // returns to this offer.
                        RbtNavigationManager.getInstance().goToFragment(PlanFreemiumFragent.this.getContext(), PlanFreemiumFragent.this.getFragmentManager(), MainFragments.PLAN.getInstance(), null, R.id.rbt_mainActivity_contentFrag, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                        return true;
                    }

                    @Override
                    public void onGenericError(HttpResponse response, BaseResponse obj) {
                        // Same guard as onSuccess: no toast once the fragment is detached, when
                        // getContext would return null.
                        if (!isAdded()) return;
                        Util.showToast(PlanFreemiumFragent.this.getContext(), R.string.rbt_toast_register3g_subscribe_error);
                    }
                });
            }
        });

        return view;
    }
}
