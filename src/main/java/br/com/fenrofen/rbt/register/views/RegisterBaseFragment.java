/*
 * Base class for the registration fragments: it keeps the host activity once attached and lets
 * each subclass say whether it handled a back press.
 */
package br.com.fenrofen.rbt.register.views;

import android.content.Context;

import com.fenrofen.lib.ui.BaseFragment;

/**
 * Classe base para qualquer fragment do processo de cadastro 
 *
 */
public class RegisterBaseFragment extends BaseFragment {
    protected RegisterActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host is not a RegisterActivity.
        mActivity = (RegisterActivity) context;
    }

    /**
     * Reads the current host instead of mActivity, so it returns null once the fragment is
     * detached.
     */
    public RegisterActivity getRegisterActivity() {
        return (RegisterActivity) getActivity();
    }
    /**
     * The default handles nothing; subclasses return true after acting on the press themselves.
     */
    public boolean onBackPressed() {
        return false;
    }
}
