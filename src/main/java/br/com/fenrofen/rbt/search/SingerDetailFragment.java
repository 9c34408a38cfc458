/*
 * Lists the tones of one singer taken from the fragment arguments. doRequest loads the first page
 * and replaces the list, and the endless-list callback fetches further pages that are appended.
 * Both go through requestData, which searches tones by singer and hands the result or error to the
 * base class's content methods. The toolbar shows the singer's name, with the search field hidden.
 */
package br.com.fenrofen.rbt.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.dataprovider.model.Singer;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.search.requests.SearchToneRequest;
import br.com.fenrofen.rbt.search.requests.SearchTonesResponse;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.EndlessListAdapter;

public class SingerDetailFragment extends BaseSearchToneListFragment {

    /**
     * The end record of the first page, counted from record 0.
     */
    private static final int DEFAULT_SEARCH_LIST_SIZE = 50;

    public static final String EXTRA_ARTIST = "EXTRA_ARTIST";

    /**
     * Set only in setArguments. onResume and onCreateView read its name, so arguments holding
     * EXTRA_ARTIST must be set before the fragment is shown.
     */
    private Singer singer;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is reported with the singer's name as suffix on each resume.
        RbtAnalytics.sendScreenWithSuffix(
                getActivity(),
                RbtAnalytics.PagesNames.SEARCH_SINGER_DETAIL,
                singer.getName()
        );
    }
	

	/*
	 * FRAGMENT METHODS
	 */

    public SingerDetailFragment() {
        // Text shown by the base list when a search returns no tones.
        setEmptyMessageResource(R.string.rbt_search_empty_result);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

		/* List Configs */
        setEndlessListAdapterListener(new EndlessListAdapter.EndlessListAdapterListener() {
            @Override
            public void onEnd() {
                // The next page starts at the current item count and spans DEFAULT_LIST_SIZE
                // records, inclusive. For example, a count of 50 asks for 50 through 49 +
                // DEFAULT_LIST_SIZE. append is true and refreshing false.
                requestData(
                        mAdapter.getItemCount(),
                        mAdapter.getItemCount() + DEFAULT_LIST_SIZE - 1,
                        true,
                        false
                );
            }
        });


		/* Top Bar Configs */
        getSearchActivity().enableTitle();
        getSearchActivity().setToolbarTitle(singer.getName());
        getSearchActivity().hideLogo();
        getSearchActivity().enableBackButton();

        // Detail screens hide the search field, so queries typed elsewhere do not apply here.
        getSearchActivity().hideSearch();

        return v;
    }


    /**
     * Request data
     *
     * @param append whether the result is appended to the current list
     */
    private void requestData(final int startRecord, final int endRecord, final boolean append, final boolean isRefreshing) {

        // The start and end record numbers bound the page the service returns.
        SearchToneRequest request = new SearchToneRequest();
        request.setStartRecordNum(startRecord);
        request.setEndRecordNum(endRecord);

        // The search criterion is a tone whose only field set is the singer, so results are that
        // singer's tones.
        Tone t = new Tone();
        t.setSinger(singer);
        request.setTone(t);

        ServiceRequests.getSearchTones(
                getContext(),
                new HttpListener<SearchTonesResponse>() {

                    @Override
                    public boolean onSuccess(
                            HttpResponse httpResponse,
                            SearchTonesResponse responseObj
                    ) {
                        // A null body still goes to setContentSuccess, with null tones, so the
                        // base class can show the empty or status state.
                        if (responseObj != null) {
                            if (append) {
                                // Page analytics are sent only for appended pages. The item count
                                // before appending is used as the page value.
                                RbtAnalytics.sendScreenWithSuffixAndPage(
                                        getActivity(),
                                        RbtAnalytics.PagesNames.SEARCH_SINGER_DETAIL,
                                        singer.getName(),
                                        mAdapter.getItemCount()

                                );
                            }
                            // The boolean from setContentSuccess is returned as the listener's
                            // result.
                            return setContentSuccess(
                                    responseObj.getTones(),
                                    httpResponse.getResponseCode(),
                                    httpResponse.isConnectToNetwork(),
                                    isRefreshing,
                                    append
                            );
                        } else {
                            return setContentSuccess(
                                    null,
                                    httpResponse.getResponseCode(),
                                    httpResponse.isConnectToNetwork(),
                                    isRefreshing,
                                    append
                            );
                        }
                    }

                    @Override
                    public void onGenericError(
                            HttpResponse httpResponse,
                            SearchTonesResponse responseObj
                    ) {
                        // Failures report only the response code and network state to the base
                        // class.
                        setError(httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
                    }
                },
                request
        );
    }


    @Override
    protected void doRequest(boolean isRefreshing) {

        // The base request logic runs before the first page is fetched.
        super.doRequest(isRefreshing);

        // Loads records 0 to DEFAULT_SEARCH_LIST_SIZE and replaces the current content. append is
        // false.
        requestData(
                0,
                DEFAULT_SEARCH_LIST_SIZE,
                false,
                isRefreshing
        );
    }

    /*
	 *  Arguments
	 */

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Reads the singer passed by SingerAdapter's broadcast. A bundle without EXTRA_ARTIST
        // leaves singer null.
        singer = (Singer) args.getSerializable(EXTRA_ARTIST);
    }

}
