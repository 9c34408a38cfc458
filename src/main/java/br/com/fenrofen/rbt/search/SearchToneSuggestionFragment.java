/*
 * Reuses the inherited tone suggestion screen inside the search activity, hiding the search field
 * once the view is built. mActivity is cast to SearchActivity, so this fragment must be hosted
 * there.
 */
package br.com.fenrofen.rbt.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.tone.FragmentToneSuggestion;

public class SearchToneSuggestionFragment extends FragmentToneSuggestion {

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		((SearchActivity) mActivity).hideSearch();
		return v;
	}
	

}
