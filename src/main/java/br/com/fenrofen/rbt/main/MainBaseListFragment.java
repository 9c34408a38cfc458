package br.com.fenrofen.rbt.main;

import android.content.Context;

import com.fenrofen.lib.ui.list.GenericListFragment;

/**
 * List counterpart of MainBaseFragment: a GenericListFragment hosted by MainActivity.
 */
public abstract class MainBaseListFragment extends GenericListFragment {

    protected MainActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if attached to any other activity.
        mActivity = (MainActivity) context;
    }

}
