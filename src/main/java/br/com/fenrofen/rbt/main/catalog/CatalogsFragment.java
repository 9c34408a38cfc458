/*
 * Loads the catalog list and shows it through CatalogsMenuAdapter inside the base list fragment.
 * doRequest fetches the catalogs: a 200 or 204 response becomes content, and any other code or an
 * error goes to setError. onCreateView configures the activity as a top-level screen with an
 * unlocked drawer before the base view is built.
 */
package br.com.fenrofen.rbt.main.catalog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.main.MainBaseListFragment;
import br.com.fenrofen.rbt.main.models.CatalogsResponse;
import br.com.fenrofen.rbt.requests.ServiceRequests;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;

public class CatalogsFragment extends MainBaseListFragment {

    @Override
    public void onResume() {
        super.onResume();
        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.HOME_CATALOG);
    }

    @Override
    protected void doRequest(final boolean isRefreshing) {
        ServiceRequests.getCatalogs(getContext(), new HttpListener<CatalogsResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, CatalogsResponse catalogsResponse) {
                // 200 OK or 204 No Content
                if(httpResponse.getResponseCode() == 200
                        || httpResponse.getResponseCode() == 204 ) {
                    // A 204 response can arrive with no body, so the null branch passes null to
                    // the base class, which chooses the empty state from the response code.
                    if(catalogsResponse != null) {
                        CatalogsMenuAdapter adapter = new CatalogsMenuAdapter(mActivity, catalogsResponse.getCatalogs());
                        return setContentSuccess(adapter, httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
                    } else {
                        return setContentSuccess(null, httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
                    }
                }

                // Any other success code is treated as an error, routed through the same
                // onGenericError, and false is returned.
                onGenericError(httpResponse, catalogsResponse);
                return false;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, CatalogsResponse catalogsResponse) {
                setError(httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
            }
        }, isRefreshing);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mActivity.hideLogo();
        mActivity.enableTitle();
        mActivity.setToolbarTitle(R.string.rbt_screen_title_catalogs);
        // Unlike the detail and about screens, this one leaves the drawer unlocked and shows its
        // indicator.
        mActivity.unlockDrawer();
        mActivity.enableDrawerIndicator();
        mActivity.lockBar();
        mActivity.hideSearch();


        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
