/*
 * Freemium-type home tab that builds its own adapter from a cached HomeTabResponse. setTabContent
 * combines the response's music boxes and highlights with an initially empty selectable tone list,
 * which shows download options and reports to this fragment as its endless-list listener. It then
 * hands the adapter to the base class for display.
 */
package br.com.fenrofen.rbt.main.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.main.models.HomeTabResponse;
import br.com.fenrofen.rbt.main.views.HomeTabHeadersView;
import br.com.fenrofen.rbt.tone.SelectableToneAdapter;
import br.com.fenrofen.rbt.ui.headerrecyclerview.HeaderListScrollListener;

import java.util.ArrayList;

public class FreemiumTabFragment extends HomeTabFragment {

    private static final String KEY_FREEMIUM_CONTENT = "KEY_FREEMIUM_CONTENT";

    @Override
    protected View inflateRoot(LayoutInflater inflater) {
        // No parent is passed, so layout params from the XML root are not applied at inflation.
        return inflater.inflate(R.layout.rbt_home_freemium_tab_fragment, null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected boolean setTabContent(HomeTabResponse responseCache, int responseCode, boolean connectedToInternet, boolean isFromNet, boolean isModified) {
        // Each call builds a new adapter and replaces whatever homeAdapter held before.
        homeAdapter = new HomeFreemiumTabAdapter();
        SelectableToneAdapter endlessListAdapter = new SelectableToneAdapter(getContext());
        endlessListAdapter.setShowDownloadOption(true);
        // The tone list starts empty. This fragment is registered as its listener, so later pages
        // can be loaded into it.
        endlessListAdapter.setTones(new ArrayList());
        endlessListAdapter.setEndlessListAdapterListener(this);
        homeAdapter.setData(responseCache.getMusicBoxes(),
                responseCache.getHighlights(),
                endlessListAdapter);

        // When the adapter creates its header view, a scroll listener on the status list is tied
        // to that header.
        homeAdapter.setHomeTabAdapterListener(new HomeTabAdapter.HomeTabAdapterListener() {
            @Override
            public void onCreateHeader(HomeTabHeadersView headersView) {
                statusListView.addOnScrollListener(new HeaderListScrollListener(headersView));
            }
        });

        // The empty-list flag is cleared only when there is at least one highlight. With none, the
        // adapter keeps its default.
        if (responseCache.getHighlights() != null && responseCache.getHighlights().size() > 0) {
            homeAdapter.setEmptyList(false);
        }

        setToneListListener(homeAdapter);

        // The method's outcome is whatever setContentSuccess returns.
        return setContentSuccess(homeAdapter, responseCode, connectedToInternet);
    }
}
