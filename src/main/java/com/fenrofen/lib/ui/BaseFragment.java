package com.fenrofen.lib.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base fragment. Arguments reach subclasses through safeSetArguments, both when they are set and
 * when the fragment is recreated from a saved state.
 */
public abstract class BaseFragment extends Fragment {

    protected FragmentActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            safeSetArguments(args);
        }
    }

    /**
     * Reads the arguments into fields. Called with a non-null bundle only.
     */
    protected void safeSetArguments(Bundle args) {
    }

    /**
     * A recreated fragment gets its arguments back without setArguments, so they are read again
     * here. Does nothing when savedInstanceState is null.
     */
    protected void processSavedInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null && getArguments() != null) {
            safeSetArguments(getArguments());
        }
    }
}
