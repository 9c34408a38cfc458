/*
 * Reuses the edit-tone screen inside the search activity and hides the search UI once the
 * inherited view is built.
 */
package br.com.fenrofen.rbt.tone;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.search.SearchActivity;
import br.com.fenrofen.rbt.search.SearchFragmentInterface;

public class SearchEditToneFragment extends EditToneFragment implements SearchFragmentInterface {

    public SearchEditToneFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getSearchActivity().hideSearch();
        return view;
    }

    @Override
    public SearchActivity getSearchActivity() {
        // The inherited mActivity must be a SearchActivity; any other host makes this cast throw
        // ClassCastException.
        return ((SearchActivity)mActivity);
    }

// End of the class SearchEditToneFragment
}
