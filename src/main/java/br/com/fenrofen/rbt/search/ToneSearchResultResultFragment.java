/*
 * Shows paged tone search results for a query that comes from the fragment arguments or from a
 * local broadcast. onCreateView sets up the host search activity's toolbar, hooks endless
 * scrolling and registers the broadcast receiver, and onDestroyView unregisters it. Every load
 * goes through requestData, which builds a SearchToneRequest with the query as the tone name and a
 * record range. It then passes the outcome to the base class through setContentSuccess or
 * setError. The first page always starts at record 0, and later pages are appended starting at the
 * adapter's item count.
 */
package br.com.fenrofen.rbt.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.search.requests.SearchToneRequest;
import br.com.fenrofen.rbt.search.requests.SearchTonesResponse;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.EndlessListAdapter;

public class ToneSearchResultResultFragment extends BaseSearchToneListFragment {
    /**
     * Bundle key that setArguments reads the initial query from.
     */
    public static final String EXTRA_KEY_QUERY = "EXTRA_KEY_QUERY";
    /**
     * Created in onCreateView and unregistered in onDestroyView, so a receiver is registered only
     * while the view exists.
     */
    private BroadcastReceiver searchReceiver;

    public ToneSearchResultResultFragment() {
        setEmptyMessageResource(R.string.rbt_search_empty_result);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must not be null, or this throws after the base call. A bundle without the key
        // leaves query null, and doRequest then skips loading.
        query = args.getString(EXTRA_KEY_QUERY);
    }

    @Override
    public void executeQuery(String query) {
        setQuery(query);
        // When the fragment is not visible, the new query is only stored and no request is sent
        // here.
        if (isVisible()) {
            statusListView.setListRefreshing(true);
            // Requests records 0 to DEFAULT_LIST_SIZE, replacing the list contents rather than
            // appending, and does not clear the cache.
            requestData(0, DEFAULT_LIST_SIZE, false, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen on every resume, with the current query and "tone" as suffixes.
        RbtAnalytics.sendScreenWith2Suffixes(getActivity(), RbtAnalytics.PagesNames.SEARCH_MAIN, query, "tone");
    }

    private void registerSearchReceiver() {
        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String newQuery = intent.getStringExtra(SearchActivity.BROADCAST_EXTRA_NEW_QUERY);
                executeQuery(newQuery);
            }
        };
        // LocalBroadcastManager delivers only intents whose action equals this literal, so the
        // sender must use the same string.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(searchReceiver, new IntentFilter("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_UPDATE_QUERY"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root =  super.onCreateView(inflater, container, savedInstanceState);
        // Turns off pull-to-refresh for this list.
        disableRefresh();

        setEndlessListAdapterListener(new EndlessListAdapter.EndlessListAdapterListener() {
            @Override
            public void onEnd() {
                // The next page starts at the current item count and spans DEFAULT_LIST_SIZE
                // records inclusive: with 20 items and a size of 20, it asks for records 20 to 39
                // and appends them.
                requestData(mAdapter.getItemCount(), mAdapter.getItemCount() + DEFAULT_LIST_SIZE - 1, true, false);
            }
        });

        // The toolbar shows the query as its title, hides the logo and search field, and shows the
        // back button.
        getSearchActivity().enableTitle();
        getSearchActivity().setToolbarTitle(query);
        getSearchActivity().hideLogo();
        getSearchActivity().hideSearch();
        getSearchActivity().enableBackButton();
        registerSearchReceiver();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(searchReceiver);
    }

    private void requestData(int startRecordNum, int endRecordNum, final boolean appendData, final boolean clearCache) {
        SearchToneRequest searchToneRequest = new SearchToneRequest();
        searchToneRequest.setStartRecordNum(startRecordNum);
        searchToneRequest.setEndRecordNum(endRecordNum);
        Tone searchTone = new Tone();
        searchTone.setName(this.query);
        searchToneRequest.setTone(searchTone);
        ServiceRequests.getSearchTones(getContext(), new HttpListener<SearchTonesResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, SearchTonesResponse tonesResponse) {
                // A null body still goes to setContentSuccess, with a null list, so the base class
                // can settle the list state from the response code and connectivity.
                if (tonesResponse != null) {
                    if (appendData) {
                        // Paging analytics fire only for appended pages. The page value is the
                        // item count before the new tones are added.
                        RbtAnalytics.sendScreenWith2SuffixesAndPage(getActivity(), RbtAnalytics.PagesNames.SEARCH_MAIN, query, "tone", mAdapter.getItemCount());
                    }
                    return setContentSuccess(tonesResponse.getTones(), httpResponse.getResponseCode(),
                            httpResponse.isConnectToNetwork(), clearCache, appendData);
                } else {
                    return setContentSuccess(null, httpResponse.getResponseCode(),
                            httpResponse.isConnectToNetwork(),
                            clearCache, appendData);
                }
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, SearchTonesResponse tonesResponse) {
                // Forwards the response code and connectivity flag so the base class can show the
                // matching error state.
                setError(httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
            }
        }, searchToneRequest);
    }

    @Override
    protected void doRequest(boolean refreshing) {
        super.doRequest(refreshing);
        // Without a query, nothing is requested, but the base doRequest has already run.
        if (query != null) {
            requestData(0, DEFAULT_LIST_SIZE, false, refreshing);
        }
    }
}
