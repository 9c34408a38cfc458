/*
 * Shows search results as a list with a tone section and a singer section, built from a
 * SearchController. New queries arrive by a local broadcast. That receiver is registered in
 * onCreateView and removed in onDestroyView. Tone-state broadcasts are received from onCreate to
 * onDestroy and refresh the tone adapter. Because the instance is retained, the controller and its
 * stored results survive recreation, so onCreateView can rebuild the list without a new request.
 * executeQuery shows the progress bar and sends the request. Its callbacks reveal the list and
 * either build sections through setSearchContent or report an error.
 */
package br.com.fenrofen.rbt.search;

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
import br.com.fenrofen.rbt.player.RbtMediaPlayer;
import br.com.fenrofen.rbt.search.requests.SingleSearchResponse;
import br.com.fenrofen.rbt.tone.SelectableToneAdapter;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.navigation.NavigationManager;
import com.fenrofen.lib.ui.list.GenericListFragment;
import com.fenrofen.lib.ui.utils.Util;

import java.util.ArrayList;
import br.com.fenrofen.rbt.caller.ToneController;

public class SearchResultFragment extends GenericListFragment implements SearchableFragment {
    private String query;
    private SelectableToneAdapter editableToneAdapter;

    private BroadcastReceiver broadcastToneStateReceiver;
    private BroadcastReceiver searchReceiver;

    private SearchController searchController;

    private View suggestionsLink;
    private View progressBar;

    /**
     * Gives the base list fragment an empty argument bundle and the text and image to show for an
     * empty result.
     */
    public SearchResultFragment() {
        this.setArguments(new Bundle());
        this.setEmptyMessageResource(R.string.rbt_search_result_empty);
        this.setEmptyMessageImageResource(R.drawable.status_list_empty_list);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as query and searchController alive when the activity is recreated.
        setRetainInstance(true);

        // Paired with the unregister in onDestroy, so tone updates are received for the fragment's
        // whole life.
        registerToneStateReceiver();
    }

    @Override
    protected View inflateRoot(LayoutInflater inflater) {
        return inflater.inflate(R.layout.rbt_search_result_fragment, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so each view gets exactly one query
        // receiver.
        registerSearchReceiver();

        View rootView;
        // No stored results yet. A query of at least two characters uses the three-argument base
        // overload, any other uses the one given false. The list then stays invisible until a
        // response arrives.
        if (searchController == null || (searchController.getSingers() == null && searchController.getTones() == null)) {
            if (SearchController.isValidQuery(query)) {
                rootView = super.onCreateView(inflater, container, savedInstanceState);
            } else {
                rootView = super.onCreateView(inflater, container, savedInstanceState, false);
            }
            showInitialPage();
        } else {
            rootView = super.onCreateView(inflater, container, savedInstanceState, false);
            showResult();
            // Stored results only exist after a 200 reply, so they are rebuilt as a connected 200
            // response.
            setSearchContent(searchController, 200, true);
        }

        suggestionsLink = rootView.findViewById(R.id.rbt_searchResultFragment_rlSuggestion);
        // The suggestion button gets its handler only when the resource flag is on; otherwise its
        // container is hidden.
        if (getResources().getBoolean(R.bool.show_suggestion_button_on_search)) {
            rootView.findViewById(R.id.searchResultFragment_btSuggestion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchActivity activity = (SearchActivity) mActivity;
                    activity.goToFragment(new SearchToneSuggestionFragment(), null, NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                }
            });

        } else {
            rootView.findViewById(R.id.rbt_searchResultFragment_rlSuggestion).setVisibility(View.GONE);
        }

        // Collapses the open tone row as soon as it scrolls out of view.
        statusListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (editableToneAdapter != null && !statusListView.isItemVisible(editableToneAdapter.getCurrentItemPosition())) {
                    editableToneAdapter.closeCurrent(false);
                }
            }
        });

        // executeQuery and its callbacks use this view, so they need onCreateView to have run
        // first.
        progressBar = rootView.findViewById(R.id.rbt_searchResultFragment_progressBar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.SEARCH_MAIN);

        // Puts the host activity's toolbar into search mode each time the page is shown.
        getSearchActivity().disableTitle();
        getSearchActivity().hideLogo();
        getSearchActivity().enableBackButton();
        getSearchActivity().showSearch();
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.closeKeyBoard(getActivity());

        // para de tocar o tom ao sair da página
        RbtMediaPlayer.getInstance(getContext()).stop();
        // Also collapses any expanded tone rows, so nothing is left open on return.
        if (editableToneAdapter != null) {
            editableToneAdapter.closeAll();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(searchReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastToneStateReceiver);
    }

    private void registerSearchReceiver() {
        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A query from the activity runs as a first attempt, so the progress bar is shown.
                String newQuery = intent.getStringExtra(SearchActivity.BROADCAST_EXTRA_NEW_QUERY);

                executeQuery(newQuery);
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(searchReceiver,
                new IntentFilter("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_UPDATE_QUERY"));
    }

    /**
     * Reloads tones into the current adapter. It does nothing until setSearchContent has built an
     * adapter and the controller holds tones.
     */
    public void updateList() {
        if (editableToneAdapter != null && searchController != null && searchController.getTones() != null) {
            editableToneAdapter.setTones(searchController.getTones());
            editableToneAdapter.notifyDataSetChanged();
        }
    }

    private void registerToneStateReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ToneController.TONE_BROADCAST_TONE_LIST_UPDATED);
        filter.addAction(ToneController.TONE_BROADCAST_TONE_UPDATED);
        filter.addAction(ToneController.TONE_BROADCAST_STOP_ALL);

        broadcastToneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A list update reloads the tones, a single tone update redraws only if the extra
                // holds a tone, and stop-all collapses the open row.
                if (intent.getAction().compareTo(ToneController.TONE_BROADCAST_TONE_LIST_UPDATED) == 0) {
                    updateList();
                } else if (intent.getAction().compareTo(ToneController.TONE_BROADCAST_TONE_UPDATED) == 0) {
                    if (editableToneAdapter != null) {
                        Tone tone = (Tone) intent.getExtras().getSerializable(ToneController.BROADCAST_EXTRA_TONE);
                        // só atualiza a lista quando o tom recebido é válido
                        if (tone != null) {
                            editableToneAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (intent.getAction().compareTo(ToneController.TONE_BROADCAST_STOP_ALL) == 0) {
                    if (editableToneAdapter != null) {
                        editableToneAdapter.closeCurrent();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastToneStateReceiver, filter);
    }

    @Override
    protected void doRequest(boolean retry) {
        // On retry, a stop-all broadcast is sent first. This fragment's own receiver also gets it
        // and collapses its open row.
        if (retry) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .sendBroadcast(new Intent(ToneController.TONE_BROADCAST_STOP_ALL));
        }

        // Repeats the stored query rather than taking a new one.
        executeQuery(query, retry);
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    private void showInitialPage() {
        statusListView.setVisibility(View.INVISIBLE);
    }

    private void showResult() {
        statusListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void executeQuery(String query) {
        this.executeQuery(query, false);
    }

    /**
     * tryingAgain skips showing the progress bar, but both callbacks hide it either way.
     */
    public void executeQuery(String query, boolean tryingAgain) {
        if (searchController == null) {
            searchController = new SearchController();
        }

        setQuery(query);
        if (!tryingAgain) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // SearchController calls back with success only for the newest query, so stale replies
        // never replace the list.
        searchController.executeQuery(getContext(), query, new HttpListener<SingleSearchResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, SingleSearchResponse response) {
                showResult();
                progressBar.setVisibility(View.GONE);
                setSearchContent(searchController, httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());

                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, SingleSearchResponse response) {
                showResult();
                setError(httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds fresh adapters on every call. The new tone adapter replaces the old one, so the
     * receivers and the scroll listener act on it from then on. The tone section is added before
     * the singer section, so tones come first. A section is added only for a non-empty list, so no
     * results give a list with no rows.
     */
    private void setSearchContent(SearchController searchController, int statusCode, boolean isConnected) {
        ArrayList<SearchArea> searchAreas = new ArrayList<>();

        editableToneAdapter = new SelectableToneAdapter(getContext());
        editableToneAdapter.setTones(searchController.getTones());

        boolean hasTones = false;
        boolean hasSingers = false;

        if (searchController.getTones() != null && searchController.getTones().size() > 0) {
            // Type ids are header 0, footer 3, item 4. The singer section uses 0, 1 and 2, so item
            // and footer types differ between sections and the joined adapter can route them; only
            // header 0 is shared.
            SearchArea toneArea = new SearchArea(
                    editableToneAdapter,
                    getActivity().getString(R.string.rbt_search_result_tone_header),
                    getActivity().getString(R.string.rbt_search_result_tone_footer),
                    0,
                    3,
                    4,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The footer asks the activity, by local broadcast, to open the full
                            // tone list for the current query with a translation transition added
                            // to the back stack.
                            Intent intent = new Intent();
                            intent.setAction("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_TONE_LIST_FRAGMENT");
                            intent.putExtra("EXTRA_KEY_QUERY", query);
                            intent.putExtra("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES", NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(intent);
                        }
                    }
            );

            hasTones = true;
            searchAreas.add(toneArea);
        }

        if (searchController.getSingers() != null && searchController.getSingers().size() > 0) {
            RecyclerView.Adapter singerAdapter = new SingerAdapter(getContext(), searchController.getSingers());

            SearchArea singerArea = new SearchArea(
                    singerAdapter,
                    getActivity().getString(R.string.rbt_search_result_singer_header),
                    getActivity().getString(R.string.rbt_search_result_singer_footer),
                    0,
                    1,
                    2,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same as the tone footer, but opens the full singer list.
                            Intent intent = new Intent();
                            intent.setAction("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_SINGER_LIST_FRAGMENT");
                            intent.putExtra("EXTRA_KEY_QUERY", query);
                            intent.putExtra("br.com.fenrofen.rbt.search.SearchActivity.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES", NavigationManager.FRAG_TRANS_TRANSLATION | NavigationManager.FRAG_TRANS_ADD_BACK_STACK);
                            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(intent);
                        }
                    }
            );

            hasSingers = true;
            searchAreas.add(singerArea);
        }

        if (getResources().getBoolean(R.bool.show_suggestion_button_on_search)) {
            // This test reduces to hasTones. The suggestion link is hidden when tones were found
            // and shown for singers only or no results.
            if ((hasSingers && hasTones) || hasTones) {
                suggestionsLink.setVisibility(View.GONE);
            } else {
                suggestionsLink.setVisibility(View.VISIBLE);
            }
        }

        // Passes the joined sections to the base fragment together with the response status and
        // connectivity.
        setContentSuccess(new SearchResultAdapter(searchAreas), statusCode, isConnected);
    }

    @Override
    public SearchActivity getSearchActivity() {
        // Casts the base class's activity field, so the host must be a SearchActivity.
        return (SearchActivity) mActivity;
    }
}
