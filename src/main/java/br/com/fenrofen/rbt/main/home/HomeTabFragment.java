/*
 * Shows one home tab as a header plus a tone list, loading up to LIST_PAGE_SIZE tones per request
 * for the tab alias given in the arguments. doRequest optionally refreshes the user's params and
 * then calls getTabContent. That method issues the HTTP request, and its listener passes
 * successful results to setTabContent. The first result builds the HomeTabAdapter hierarchy; later
 * results either rebuild the inner list on refresh or append tones when loadMoreTones paginates.
 * setArguments must run before any request or analytics call, since homeTabResponse supplies the
 * alias and the name.
 */
package br.com.fenrofen.rbt.main.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.main.MainToneListFragment;
import br.com.fenrofen.rbt.main.models.HomeTabResponse;
import br.com.fenrofen.rbt.main.views.HomeTabHeadersView;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.UserDataResponse;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.tone.EditableToneAdapter;
import br.com.fenrofen.rbt.tone.SelectableToneAdapter;
import br.com.fenrofen.rbt.ui.headerrecyclerview.HeaderListScrollListener;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class HomeTabFragment extends MainToneListFragment implements EditableToneAdapter.EndlessListAdapterListener {
    /**
     * Sets the request window: the first page asks for 1 to 20, and with 20 tones loaded the next
     * asks for 20 to 40.
     */
    public static final int LIST_PAGE_SIZE = 20;
    /**
     * setArguments expects a serialized HomeTabResponse under this key, and args must not be null.
     */
    public static final String KEY_TAB_CONTENT = "KEY_TAB_CONTENT";
    private HomeTabResponse homeTabResponse;
    private BroadcastReceiver homeTabReceiver;
    protected HomeTabAdapter homeAdapter;

    public HomeTabFragment() {
    }


    @Override
    protected View inflateRoot(LayoutInflater inflater) {
        return inflater.inflate(R.layout.rbt_home_tab_fragment, null);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);


        // On each scroll, if the open tone's row is no longer visible it is closed without
        // animation, and the header is stopped too when row 0 is off the top.
        statusListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (!statusListView.isItemVisible(homeAdapter.getCurrentItemPosition()))
                    homeAdapter.closeCurrent(false, statusListView.getFirstVisible());

            }
        });
        // A local broadcast with this action scrolls the list to the top. It is registered per
        // created view and unregistered in onDestroyView.
        homeTabReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statusListView.scrollToTop();
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                homeTabReceiver,
                new IntentFilter("br.com.fenrofen.rbt.BROADCAST_ITEM_OPENED")
        );


        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(homeTabReceiver);
    }

    /**
     * Restart analytics on visible fragment
     */
    @Override
    public void onResume() {
        super.onResume();

        // The home screen event is sent with the tab name only when both flags allow it, then the
        // resume flag is cleared so later resumes skip it until it is set again.
        if(RbtAnalytics.isShowHomeOnResume() && RbtAnalytics.isSendHomeAnalytics()) {
            RbtAnalytics.sendScreenWithSuffix(getActivity(), RbtAnalytics.PagesNames.HOME, homeTabResponse.getName());
            RbtAnalytics.setShowHomeOnResume(false);
        }
    }


    /**
     * The first call only arms the send flag and sends nothing; later calls send the event while
     * the fragment is attached.
     */
    private void tryAnalytics() {
        if(!RbtAnalytics.isSendHomeAnalytics()) {
            RbtAnalytics.setSendHomeAnalytics(true);
        } else if(isAdded()) {
            RbtAnalytics.sendScreenWithSuffix(getActivity(), RbtAnalytics.PagesNames.HOME, homeTabResponse.getName());
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            tryAnalytics();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The adapter stays null until the first successful load.
        if (homeAdapter != null) {

            homeAdapter.closeAll();
        }
    }

    /**
     * Rest Operation to load data from server.
     */
    @Override
    protected void doRequest(final boolean isRefreshing) {
        super.doRequest(isRefreshing);


        // On refresh for a logged-in user, the params update runs first and the tab request
        // follows whether it succeeds or fails (a failure also shows a toast). Otherwise the
        // request runs directly.
        if (isRefreshing) {

            if (UserController.getInstance().isLoggedIn()) {
                UserController.getInstance().doParamsUpdate(getContext(), new HttpListener<UserDataResponse>() {
                    @Override
                    public boolean onSuccess(HttpResponse httpResponse, UserDataResponse userDataResponse) {
                        getTabContent(isRefreshing, false);
                        return true;
                    }

                    @Override
                    public void onGenericError(HttpResponse httpResponse, UserDataResponse userDataResponse) {
                        Util.showToastOnUIThread(getContext(), R.string.rbt_toast_user_info_update_error);
                        getTabContent(isRefreshing, false);
                    }
                });
            } else {
                getTabContent(isRefreshing, false);
            }
        } else
            getTabContent(isRefreshing, false);

    }

    protected boolean setTabContent(HomeTabResponse result, int responseCode, boolean fromHttp, boolean paginate, boolean isRefreshing) {

        // A null result clears the background and reports success with no adapter.
        if (result == null) {
            statusListView.setListBackgroundColor(R.color.rbt_transparent);
            return this.setContentSuccess(null, responseCode, fromHttp);
        }


        //highlight
        ArrayList<Tone> highlights = result.getHighlights();

        //lista geral
        ArrayList<Tone> lista = result.getTones();

        //boxes
        ArrayList<ToneBox> boxes = result.getMusicBoxes();


        // Adapter criado?
        if (this.homeAdapter != null) {

            // With an existing adapter and no pagination, the adapter is set again. Only a refresh
            // replaces its data, using a new SelectableToneAdapter in listing mode with the new
            // boxes and highlights; otherwise the response's lists are not used.
            if (!paginate) {

                setAdapter(this.homeAdapter);
                // Vai limpar a lista se houver necessidade
                if (isRefreshing) {
                    this.homeAdapter.getMusicAdapter().clearTones();
                    SelectableToneAdapter musicAdapter = new SelectableToneAdapter(getContext());
                    musicAdapter.setShowDownloadOption(true);
                    musicAdapter.setTones(lista);
                    musicAdapter.setMode(SelectableToneAdapter.ListingMode.LISTING_MODE);
                    musicAdapter.setEndlessListAdapterListener(HomeTabFragment.this);
                    this.homeAdapter.setData(boxes, highlights, musicAdapter);
                    this.homeAdapter.notifyDataSetChanged();
                    setAdapter(this.homeAdapter);
                }

                return super.setContentSuccess(responseCode, fromHttp);

            } // Paginate
            else {

                // addItem returns the inner position or -1 when nothing is added. The insert is
                // shifted by one for the header, e.g. inner 20 becomes row 21. This branch returns
                // true without calling setContentSuccess.
                for (Tone tone : lista) {
                    int pos = this.homeAdapter.getMusicAdapter().addItem(tone);
                    if (pos != -1) {
                        getAdapter().notifyItemRangeInserted(pos + 1, 1);
                    }
                }
                return true;
            }

        }
        //primeira vez, criar toda hierarquia

        this.homeAdapter = new HomeTabAdapter();

        // This first-time inner adapter is not given a listing mode, unlike the one built on
        // refresh.
        SelectableToneAdapter musicAdapter = new SelectableToneAdapter(getContext());
        musicAdapter.setShowDownloadOption(true);
        musicAdapter.setTones(lista);
        musicAdapter.setEndlessListAdapterListener(this);
        this.homeAdapter.setData(boxes, highlights, musicAdapter);


        // The header listener is set before the adapter goes to setContentSuccess, so a header
        // created afterwards gets its scroll listener.
        homeAdapter.setHomeTabAdapterListener(new HomeTabAdapter.HomeTabAdapterListener() {
            @Override
            public void onCreateHeader(HomeTabHeadersView banner) {

                statusListView.addOnScrollListener(new HeaderListScrollListener(banner));
            }
        });


        // The adapter becomes the fragment's ToneListListener, which routes updateItem, updateList
        // and closeAll to it.
        this.setToneListListener(this.homeAdapter);
        return setContentSuccess(homeAdapter, responseCode, fromHttp);
    }


    private void getTabContent(final boolean isRefreshing, final boolean paginate) {

        statusListView.setCanShowHomeOnError(false);

        HttpListener<HomeTabResponse> listener = new HttpListener<HomeTabResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, HomeTabResponse homeTabResponse) {

                // Only 200 and 204 count as success. Any other code goes to the error path and
                // returns false; a null result reaching setTabContent takes its null branch.
                if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK || httpResponse.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                    return setTabContent(homeTabResponse, httpResponse.getResponseCode(), httpResponse.isConnectToNetwork(), paginate, isRefreshing);
                }

                onGenericError(httpResponse, homeTabResponse);
                return false;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, HomeTabResponse homeTabResponse) {
                statusListView.setListBackgroundColor(R.color.rbt_transparent);
                setError(httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
            }
        };

        // Non-paged requests ask for 1 to LIST_PAGE_SIZE. Paged requests start at the inner item
        // count and end LIST_PAGE_SIZE later, e.g. 20 loaded gives 20 and 40.
        if (!paginate)
            ServiceRequests.getHomeTab(getContext(), listener, homeTabResponse.getAlias(), 1, LIST_PAGE_SIZE, isRefreshing);
        else
            ServiceRequests.getHomeTab(getContext(), listener, homeTabResponse.getAlias(), homeAdapter.getMusicAdapter().getItemCount(), homeAdapter.getMusicAdapter().getItemCount() + LIST_PAGE_SIZE, isRefreshing);

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The stored descriptor supplies the alias for requests and the name for analytics.
        homeTabResponse = (HomeTabResponse) args.getSerializable(KEY_TAB_CONTENT);
    }

    /**
     * Called through the endless-list listener registered on the inner adapter, it fetches the
     * next page without refreshing.
     */
    @Override
    public void loadMoreTones() {
        getTabContent(false, true);
    }

}
