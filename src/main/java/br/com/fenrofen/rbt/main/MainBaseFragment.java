/*
 * Base fragment for MainActivity screens: onAttach stores the context cast to MainActivity, so
 * attaching to any other activity throws ClassCastException.
 */
package br.com.fenrofen.rbt.main;

import android.content.Context;

import br.com.fenrofen.rbt.ui.BaseFragment;

public abstract class MainBaseFragment extends BaseFragment {

    protected MainActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }

}
