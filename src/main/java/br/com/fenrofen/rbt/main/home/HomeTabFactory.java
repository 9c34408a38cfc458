/*
 * Chooses the fragment for a home tab from the response's behavior string. An exact "FREEMIUM"
 * match stores the response's tones and highlights in ToneController and yields a
 * FreemiumTabFragment. Any other value, null included, yields a plain HomeTabFragment.
 */
package br.com.fenrofen.rbt.main.home;

import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.main.models.HomeTabResponse;

public class HomeTabFactory {
    public static final String BEHAVIOR_FREEMIUM = "FREEMIUM";
    public static final String BEHAVIOR_DEFAULT = "TAB";

    public static HomeTabFragment createHomeTabFragment(HomeTabResponse homeTabResponse) {

        HomeTabFragment fragment = null;

        if (homeTabResponse.getBehavior() != null && homeTabResponse.getBehavior().equals(BEHAVIOR_FREEMIUM)) {
            ToneController.setFreemiumTones(homeTabResponse.getTones(),homeTabResponse.getHighlights());
            fragment = new FreemiumTabFragment();
        } else {
            fragment = new HomeTabFragment();

        }


        return fragment;
    }
}
