/*
 * Reuses the tone-suggestion screen built by FragmentToneSuggestion. After the parent's view is
 * made, it locks the drawer, hides its indicator and locks the bar on the host activity, and the
 * casts require that host to be a MainActivity or they throw ClassCastException.
 */
package br.com.fenrofen.rbt.main.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.tone.FragmentToneSuggestion;

public class HelpToneSuggestionFragment extends FragmentToneSuggestion {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ((MainActivity) mActivity).lockDrawer();
        ((MainActivity) mActivity).disableDrawerIndicator();
        ((MainActivity) mActivity).lockBar();

        return rootView;
    }
}
