/*
 * Shows the tones of one catalog as an endless list. The catalog arrives as a serializable
 * argument in safeSetArguments and must be set before onResume and onCreateView, which read its
 * name and id. When a logged-in user refreshes, user parameters are updated first, and the first
 * page loads whatever that update returns. Later pages load when the adapter reports reaching its
 * end. Results and errors are handed to the base list fragment through setContentSuccess and
 * setError.
 */
package br.com.fenrofen.rbt.main.catalog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.models.CatalogDetailResponse;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.UserDataResponse;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.tone.EndlessToneListFragment;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.EndlessListAdapter;
import com.fenrofen.lib.ui.utils.Util;

public class CatalogDetailFragment extends EndlessToneListFragment {

    /**
     * This is the argument key under which the caller places the Catalog; CatalogsMenuAdapter uses
     * it when opening this screen.
     */
    public static final String IDX_CATEGORY = "idx_category";
    private Catalog mCatalog;

    @Override
    protected void doRequest(final boolean isRefreshing) {
        // The base request runs first, and then this class starts loading page one.
        super.doRequest(isRefreshing);
        if(isRefreshing && UserController.getInstance().isLoggedIn()) {
            UserController.getInstance().doParamsUpdate(getContext(), new HttpListener<UserDataResponse>() {
                @Override
                public boolean onSuccess(HttpResponse httpResponse, UserDataResponse userDataResponse) {
                    getCatalogDetail(isRefreshing, 1, DEFAULT_LIST_SIZE, false);
                    return true;
                }

                @Override
                public void onGenericError(HttpResponse httpResponse, UserDataResponse userDataResponse) {
                    // A failed user update only shows a toast. The catalog still loads, so the
                    // list does not stay empty.
                    Util.showToastOnUIThread(getContext(), R.string.rbt_toast_user_info_update_error);
                    getCatalogDetail(isRefreshing, 1, DEFAULT_LIST_SIZE, false);
                }
            });
        } else {
            getCatalogDetail(isRefreshing, 1, DEFAULT_LIST_SIZE, false);
        }
    }

    /**
     * first and last are item positions sent along with the catalog id. isNewPage marks an append
     * from onEnd, as opposed to a first load or a refresh.
     */
    private void getCatalogDetail(final boolean isRefreshing, int first, int last, final boolean isNewPage) {
        ServiceRequests.getCatalogDetail(getContext(), new HttpListener<CatalogDetailResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, CatalogDetailResponse catalogDetailResponse) {
                if (catalogDetailResponse != null) {
                    // Page views are reported only for appended pages, using the current item
                    // count as the page marker. The first page is reported by onResume instead.
                    if(isNewPage){
                        RbtAnalytics.sendScreenWithSuffixAndPage(getActivity(), RbtAnalytics.PagesNames.HOME_CATALOG_DETAIL, mCatalog.getName(), mAdapter.getItemCount());
                    }
                    return setContentSuccess(catalogDetailResponse.getTones(), httpResponse.getResponseCode(), httpResponse.isConnectToNetwork(), isRefreshing, isNewPage);
                } else {
                    // A null body still goes through setContentSuccess with a null list, so the
                    // base class decides how to show an empty result from the response code.
                    return setContentSuccess(null, httpResponse.getResponseCode(), httpResponse.isConnectToNetwork(), isRefreshing, isNewPage);
                }
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, CatalogDetailResponse catalogDetailResponse) {
                setError(httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
            }
        }, String.valueOf(mCatalog.getId()), first, last,isRefreshing);
    }


    @Override
    protected void safeSetArguments(Bundle args) {
        // Reads the Catalog that the caller stored under IDX_CATEGORY; later methods use its name
        // and id.
        mCatalog = (Catalog) args.getSerializable(IDX_CATEGORY);
    }

    @Override
    public void onResume() {
        super.onResume();
        RbtAnalytics.sendScreenWithSuffix(getActivity(), RbtAnalytics.PagesNames.HOME_CATALOG_DETAIL, mCatalog.getName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This is enabled before the base onCreateView runs and asks the base fragment to run
        // doRequest on resume.
        setDoRequestOnResume(true);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setEndlessListAdapterListener(new EndlessListAdapter.EndlessListAdapterListener() {
            @Override
            public void onEnd() {
                // The next page starts at the current item count, which counts the loading footer
                // added before onEnd. For example, after the first page (1..30) this requests 31..60.
                getCatalogDetail(false, mAdapter.getItemCount(), mAdapter.getItemCount() + DEFAULT_LIST_SIZE - 1, true);
            }
        });

        ((MainActivity) mActivity).enableTitle();
        ((MainActivity) mActivity).setToolbarTitle(mCatalog.getName());
        ((MainActivity) mActivity).lockDrawer();
        ((MainActivity) mActivity).hideLogo();
        ((MainActivity) mActivity).enableBackButton();
        ((MainActivity) mActivity).disableDrawerIndicator();
        ((MainActivity) mActivity).hideSearch();
        ((MainActivity) mActivity).lockBar();

        return view;
    }
}
