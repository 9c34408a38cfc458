/*
 * Shows singers whose name matches the search query, with paging. The query comes from arguments,
 * setQuery, or the local broadcast that SearchSender sends, which this fragment listens for while
 * its view exists. executeQuery or doRequest call requestData for the first page. That builds a
 * new SingerAdapter wrapped in an EndlessListAdapter, whose end callback asks for later pages that
 * are appended. The wrapper is kept across view recreation, so doRequest shows it again unless
 * refreshing.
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
import br.com.fenrofen.rbt.dataprovider.model.Singer;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.search.requests.SearchSingerRequest;
import br.com.fenrofen.rbt.search.requests.SingersResponse;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.EndlessListAdapter;
import com.fenrofen.lib.ui.list.GenericListFragment;

import java.util.ArrayList;

public class SingerSearchResultFragment extends GenericListFragment implements SearchableFragment {

    public static final String EXTRA_KEY_QUERY = "EXTRA_KEY_QUERY";

    /**
     * Null until the first non-append success. doRequest uses that null to decide whether to
     * fetch.
     */
    private EndlessListAdapter endlessListAdapter;
    /**
     * the search query
     */
    protected String query = null;

    /**
     * Page size, used both for request ranges and as the page size given to appendAll.
     */
    private int DEFAULT_SEARCH_LIST_SIZE = 50;

    private BroadcastReceiver searchReceiver;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the registration in onCreateView, so each view creation registers one receiver
        // and view destruction removes it.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(searchReceiver);
    }

    private void registerSearchReceiver() {

        // Runs each query broadcast by SearchSender as a fresh first-page search.
        searchReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String newQuery = intent.getStringExtra(SearchActivity.BROADCAST_EXTRA_NEW_QUERY);
                executeQuery(newQuery);
            }
        };

        LocalBroadcastManager
                .getInstance(getContext())
                .registerReceiver(
                        searchReceiver,
                        new IntentFilter("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_UPDATE_QUERY")
                );
    }

    public SingerSearchResultFragment() {
        // Text shown when no singers match.
        setEmptyMessageResource(R.string.rbt_search_empty_result);
    }

    @Override
    public SearchActivity getSearchActivity() {
        // mActivity is cast, so this fragment must be hosted by SearchActivity.
        return (SearchActivity) mActivity;
    }

    @Override
    protected View inflateRoot(LayoutInflater inflater) {
        return inflater.inflate(R.layout.rbt_singer_search_reuslt_fragment, null);
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Pull-to-refresh is turned off. New results come from query broadcasts instead.
        disableRefresh();

		/* Top Bar Configs */
        getSearchActivity().enableTitle();
        // The toolbar title is the query at view creation. It is not updated when executeQuery
        // changes the query.
        getSearchActivity().setToolbarTitle(query);
        getSearchActivity().hideLogo();
        getSearchActivity().hideSearch();
        getSearchActivity().enableBackButton();

        registerSearchReceiver();

        return v;
    }


    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Reads the initial query. A bundle without EXTRA_KEY_QUERY leaves it null, and doRequest
        // then fetches nothing.
        query = args.getString(EXTRA_KEY_QUERY);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reported under the main search page with the query and the singer tab as suffixes.
        RbtAnalytics.sendScreenWith2Suffixes(
                getActivity(),
                RbtAnalytics.PagesNames.SEARCH_MAIN,
                query,
                "singer"
        );
    }


    @Override
    public void executeQuery(String query) {
        // The query is always stored, even when no request is made.
        setQuery(query);

        // Only a visible fragment fetches right away. A hidden one keeps the query for its next
        // doRequest.
        if (isVisible()) {
            statusListView.setListRefreshing(true);
            // First page, replacing any loaded pages.
            requestData(false, 0, DEFAULT_SEARCH_LIST_SIZE);
        }
    }

    private void requestData(final boolean append, final int start, final int end) {

        SearchSingerRequest request = new SearchSingerRequest();
        request.setStartRecordNum(start);
        request.setEndRecordNum(end);

        // The search criterion is a singer whose only field set is the query as name.
        Singer s = new Singer();
        s.setName(query);
        request.setSinger(s);

        ServiceRequests.getSearchSingers(
            getContext(),
            new HttpListener<SingersResponse>() {

                @Override
                public boolean onSuccess(
                        HttpResponse httpResponse,
                        SingersResponse responseObj
                ) {
                    if (responseObj == null) {
                        // A null body is passed to the status view as a success with no content.
                        return statusListView.onRequestSuccess(httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
                    } else {
                        // Appended pages go into the existing endlessListAdapter together with the
                        // page size, so a shorter page ends the list. If the page has no singers
                        // the list stays unchanged but the call still reports success.
                        if (append) {
                            if (responseObj.getSingers() != null) {
                                endlessListAdapter.appendAll(responseObj.getSingers(), DEFAULT_SEARCH_LIST_SIZE);
                                // analytics
                                RbtAnalytics.sendScreenWith2SuffixesAndPage(
                                        getActivity(),
                                        RbtAnalytics.PagesNames.SEARCH_MAIN,
                                        query,
                                        "singer",
                                        start
                                );
                            }
                            return true;
                        } else {

                            // A non-append load builds new adapters, which discards any pages
                            // loaded before.
                            // An absent list is no singers found.
                            ArrayList<Singer> singers = responseObj.getSingers() != null ? responseObj.getSingers() : new ArrayList<Singer>();

                            SingerAdapter recyclerAdapter = new SingerAdapter(
                                getActivity(),
                                singers
                            );

                            // endlessListAdapter calls onEnd when the end of the list is reached
                            endlessListAdapter = new EndlessListAdapter();
                            endlessListAdapter.setEndlessListAdapterListener(new EndlessListAdapter.EndlessListAdapterListener() {
                                @Override
                                public void onEnd() {
                                    // The next page starts one past the count of singers shown
                                    // (the loading row left out). For example, a count of 50
                                    // gives newStart 51 and newEnd 100, a span of
                                    // DEFAULT_SEARCH_LIST_SIZE records.
                                    int currentItemCount = endlessListAdapter.getAdapter().getItemCount();
                                    int newStart = currentItemCount + 1;
                                    int newEnd = DEFAULT_SEARCH_LIST_SIZE + newStart - 1;

                                    requestData(true, newStart, newEnd);
                                }
                            });
                            endlessListAdapter.setAdapter(recyclerAdapter);

                            // Shows the new wrapper as the list content and returns the base
                            // class's result.
                            return setContentSuccess(
                                    endlessListAdapter,
                                    httpResponse.getResponseCode(),
                                    httpResponse.isConnectToNetwork()
                            );
                        }
                    }
                }

                @Override
                public void onGenericError(
                        HttpResponse httpResponse,
                        SingersResponse responseObj
                ) {
                    // Failures report only the response code and network state.
                    setError(httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
                }
            },
            request
        );
    }

    @Override
    protected void doRequest(boolean isRefreshing) {

        // A refresh, or no results loaded yet, triggers a new first-page fetch, but only when a
        // query exists.
        if (isRefreshing || endlessListAdapter == null) {

            if (query != null) {
                requestData(false, 0, DEFAULT_SEARCH_LIST_SIZE);
            }
        } else {
            // Otherwise the kept wrapper is shown again with a fixed 200 code and connected state,
            // without a network call.
            setContentSuccess(endlessListAdapter, 200, true);
        }
    }


}
