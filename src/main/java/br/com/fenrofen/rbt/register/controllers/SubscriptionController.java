/*
 * Fetches the plan list through ServiceRequests, keeps it in one shared instance and answers
 * price, type and freemium queries from it. getPlanList must finish with HTTP 200 before the
 * queries return anything but null. When an ImageView is given, the caller is told of success only
 * after the first plan's banner has downloaded, within what is left of one overall timeout.
 */
package br.com.fenrofen.rbt.register.controllers;

import android.content.Context;
import android.widget.ImageView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.models.Plan;
import br.com.fenrofen.rbt.register.models.PlanListResponse;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.ui.ImageDownloader;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.squareup.picasso.Callback;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class SubscriptionController {

    public enum PlanType{
        WEEKLY, MONTHLY, FREEMIUM
    }

    private static SubscriptionController instance;
    private ArrayList<Plan> plans;
    private ImageDownloader imageDownloaderLogin;
    private static final long CACHE_EXPIRATION_TIME_MILLIS = 600000L; // 10 minutes
    /**
     * Overall time budget for the list request and the banner download together. The banner
     * download gets whatever the request did not use.
     */
    private static final int SUBSCRIPTION_TIMEOUT = 18000;

    /**
     * The context is not used. Every caller shares one lazily created instance, so they all share
     * the same plan list.
     */
    public static SubscriptionController getInstance(Context context) {
        if(instance == null){
            instance = new SubscriptionController();
        }
        return instance;
    }

    public String getPlanValueAsString(){
        if(plans != null && plans.size() >= 1){
            return getPlanValueAsString(0);
        }
        return null;
    }

    public String getPlanValueAsString(int planIndex){
        if(plans != null && plans.size() > planIndex){
            return plans.get(planIndex).getPrice();
        }
        return null;
    }

    /**
     * Only the periodicity string is compared with the two string resources. Any other value,
     * including null, counts as FREEMIUM. With no plans loaded, or the index past the end, the
     * result is null.
     */
    public PlanType getPlanType(Context context, int index){
        if(plans != null && plans.size() > index){
            if(context.getString(R.string.plan_type_monthly).equals(plans.get(index).getPeriodicity())){
                return PlanType.MONTHLY;
            }else if(context.getString(R.string.plan_type_weekly).equals(plans.get(index).getPeriodicity())){
                return PlanType.WEEKLY;
            }
            return PlanType.FREEMIUM;
        }
        return null;
    }

    public void getPlanList(final Context context, final ImageView imageView, final HttpListener<PlanListResponse> httpListener){
        ServiceRequests.getPlanListRequest(context, new HttpListener<PlanListResponse>() {
            @Override
            public void onGenericError(HttpResponse httpResponse, PlanListResponse response) {
                httpListener.onGenericError(httpResponse, response);
            }

            @Override
            public boolean onSuccess(final HttpResponse httpResponse, final PlanListResponse response) {
                boolean success = true;
                if(httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Overwrites the stored list before it is checked, so an empty or null list in
                    // a 200 response also clears the plans loaded earlier.
                    plans = response.getPlans();
                    if(plans == null || plans.size() < 1){
                        success = false;
                    }else if(imageView != null ) {
                        // Downloads only the first plan's banner. For example, a request that took
                        // 3000 out of 18000 leaves 15000 for the download.
                        SubscriptionController.getInstance(context).loadImages(plans, imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                if(httpListener != null){
                                    httpListener.onSuccess(httpResponse, response);
                                }
                            }

                            @Override
                            public void onError() {
                                // A failed banner download is reported as an error with the
                                // response code rewritten to 401, even though the list itself
                                // loaded.
                                httpResponse.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                                if(httpListener != null){
                                    httpListener.onGenericError(httpResponse, response);
                                }
                            }
                        }, SUBSCRIPTION_TIMEOUT - httpResponse.getTransactionTime());
                    }else{
                        httpListener.onSuccess(httpResponse, response);
                    }
                }else{
                    success = false;
                }

                if(!success && httpListener != null){
                    httpListener.onGenericError(httpResponse, response);
                }
                // Returns true in every case; success or failure reaches the caller only through
                // httpListener.
                return true;
            }
        });
    }

    public void loadImages(Plan plan, ImageView imageView, Callback callback){
        loadImages(plan, imageView, callback, SUBSCRIPTION_TIMEOUT);
    }

    private void loadImages(ArrayList<Plan> planList, ImageView imageView, final Callback callback, long timeout){
        if(planList == null || planList.size() == 0)return;
        loadImages(planList.get(0), imageView, callback, timeout);
    }

    private void loadImages(final Plan plan, final ImageView imageView, final Callback callback, long timeout) {

        // With no list loaded, this returns without downloading and without calling the callback,
        // so the caller gets no answer.
        if (plans == null) {
            return;
        }

        if (imageDownloaderLogin == null) {
            imageDownloaderLogin = new ImageDownloader();
        }

        // Applied again on each call, so every download uses the ten-minute cache expiry.
        imageDownloaderLogin.setCacheExpirationTimeMills(CACHE_EXPIRATION_TIME_MILLIS);
        imageDownloaderLogin.download(plan.getBannerUrl(), imageView, -1, callback, timeout, -1, -1);
    }

    /**
     * Needs a loaded list and an index inside it; the index is passed to plans.get without any
     * check.
     */
    public boolean isFreemiumPlan(int index){
        return isFreemiumPlan(plans.get(index));
    }

    public boolean isFreemiumPlan(Plan plan){
        return plan != null && "plan_freemium".equals(plan.getName());
    }

    /**
     * Returns the first plan whose name is "plan_freemium", or null. Freemium is decided here by
     * name, while getPlanType decides it by periodicity.
     */
    public Plan getFreemiumPlan(){
        if(plans != null) {
            for (Plan plan : plans) {
                if ("plan_freemium".equals(plan.getName())) {
                    return plan;
                }
            }
        }
        return null;
    }
}
