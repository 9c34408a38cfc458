/*
 * Reuses the tone-editing fragment inside MainActivity. Once its view is built, it locks the
 * drawer, turns off the drawer indicator, locks the bar and hides search. The activity comes from
 * casting the inherited mActivity field, so it must be attached to a MainActivity.
 */
package br.com.fenrofen.rbt.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.tone.EditToneFragment;

public class MainEditToneFragment extends EditToneFragment implements MainActivityFragmentInterface {

    @Override
    public MainActivity getMainActivity() {
        return (MainActivity) mActivity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        getMainActivity().lockDrawer();
        getMainActivity().disableDrawerIndicator() ;
        getMainActivity().lockBar();
        getMainActivity().hideSearch() ;
        return v;
    }

}
