/*
 * Fragment of the registration flow that offers the move to the freemium plan. On creation it
 * hides the content behind a progress bar and asks SubscriptionController for the plan list, then
 * for the freemium banner image; any outcome of those calls reveals the content. The upgrade
 * button calls UserController.upgradePlan. Success shows RegisterDialogActivatedPlan, which
 * finishes the host activity when dismissed; failure shows a toast. Back inside RegisterActivity
 * finishes that activity.
 */
package br.com.fenrofen.rbt.register.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.controllers.SubscriptionController;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.PlanListResponse;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;
import com.squareup.picasso.Callback;

/**
 * Classe onde o user pode migrar para um plano freemium
 *
 */
public class RegisterUpgradeFreemiumFragment extends RegisterBaseFragment {

    private ProgressBar progressBar;
    private RelativeLayout rootContentView;
    private Button upgradeBt;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout params set on the layout's root element are not
        // applied.
        View view = inflater.inflate(R.layout.rbt_plan_freemium_fragment, null);

        progressBar = view.findViewById(R.id.rbt_freemium_upgrade_progressBar);
        rootContentView = view.findViewById(R.id.rbt_freemium_upgrade_rlRoot);

        // Content stays hidden behind the progress bar until the freemium banner image has loaded,
        // or its plan list or image has failed; the upgrade needs neither.
        rootContentView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        final ImageView banner = view.findViewById(R.id.rbt_freemium_upgrade_banner1);

        // The plan list callback and the image callback both use this same controller instance.
        final SubscriptionController subscriptionController = SubscriptionController.getInstance(getContext());

        subscriptionController.getPlanList(getContext(), banner, new HttpListener<PlanListResponse>() {
            @Override
            public boolean onSuccess(HttpResponse response, PlanListResponse result) {

                    // Content is revealed when this image loads, and also, without the banner, on
                    // image error or plan list error.
                    subscriptionController.loadImages(subscriptionController.getFreemiumPlan(), banner, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Same reveal as onError and onGenericError, so a missing banner never
                            // leaves the screen stuck on the spinner.
                            rootContentView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            rootContentView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                return false;
            }

            @Override
            public void onGenericError(HttpResponse baseRbtHttpResponse, PlanListResponse error) {
                rootContentView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

        upgradeBt = view.findViewById(R.id.rbt_freemium_upgrade_btNext);
        upgradeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The answer arrives after the tap, possibly once the fragment has left its
               // activity, hence the isAdded() checks in both callbacks.
               UserController.getInstance().upgradePlan(getContext(), new HttpListener<BaseResponse>() {
                            @Override
                            public boolean onSuccess(HttpResponse response, BaseResponse result) {

                                // Sets sendBroadcast to true and asks for the host activity to be
                                // finished when that dialog is dismissed. A screen the user has
                                // left by then shows nothing.
                                if (isAdded()) {
                                    RegisterDialogActivatedPlan.showEditDialog(getFragmentManager(), true, true);
                                }
                                return false;
                            }

                            @Override
                            public void onGenericError(HttpResponse httpResponse, BaseResponse error) {
                                // The guard avoids getContext(), which returns null once the
                                // fragment is detached.
                                if (isAdded()) {
                                    Util.showToast(getContext(), R.string.rbt_toast_register3g_subscribe_error);
                                }
                            }
                        });

        }
        });

        return view;
    }

    @Override
    public boolean onBackPressed() {
        // The base call returns false and has no effect; its result is ignored.
        super.onBackPressed();
        // Inside RegisterActivity back ends the whole activity rather than stepping back, and
        // reports the press handled; in any other host it falls through as unhandled.
        if (getActivity() instanceof RegisterActivity) {
            getActivity().finish();
            return true;
        }
        return false;
    }
}
