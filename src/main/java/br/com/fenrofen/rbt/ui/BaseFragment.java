package br.com.fenrofen.rbt.ui;

import android.content.Context;

import br.com.fenrofen.rbt.ui.views.BaseNavigationActivity;

public abstract class BaseFragment extends com.fenrofen.lib.ui.BaseFragment {

    protected BaseNavigationActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseNavigationActivity, or this cast throws ClassCastException.
        mActivity = (BaseNavigationActivity)context;
    }

}
