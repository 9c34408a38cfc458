/*
 * Base for search result lists that page tones through EndlessToneListFragment. The host search
 * screen passes each query in through executeQuery, and the query is kept in a field that
 * subclasses can read.
 */
package br.com.fenrofen.rbt.search;

import android.os.Bundle;
import android.support.annotation.Nullable;

import br.com.fenrofen.rbt.tone.EndlessToneListFragment;

public abstract class BaseSearchToneListFragment extends EndlessToneListFragment implements SearchFragmentInterface, SearchableFragment {

    protected String query = null;

    public SearchActivity getSearchActivity() {
        return (SearchActivity) mActivity;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void executeQuery(String query) {
        setQuery(query);
        // The query is always stored, but the refresh indicator and a request start only while the
        // fragment is visible; a hidden fragment just keeps the new query.
        if(isVisible()){
            statusListView.setListRefreshing(true);
            doRequest(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
