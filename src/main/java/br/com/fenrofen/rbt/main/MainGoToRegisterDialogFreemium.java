/*
 * Freemium variant of the go-to-register dialog, with its own layout and subscription message. Its
 * showGoToRegisterDialog marks the caller's bundle as freemium before storing it, so confirming
 * opens RegisterActivity with EXTRA_KEY_IS_FREEMIUM set. Being static, that method hides the
 * parent's overload with the same signature rather than overriding it.
 */
package br.com.fenrofen.rbt.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.views.RegisterActivity;

public class MainGoToRegisterDialogFreemium extends MainGoToRegisterDialog {
    @Override
    protected View inflateDialogLayout(LayoutInflater inflater, ViewGroup container){
        // Swaps the inherited dialog layout for the freemium one.
        return inflater.inflate(R.layout.rbt_freemim_dialog, container);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    public static void showGoToRegisterDialog(final Context c
            , final FragmentManager supportFragmentManager
            , final Bundle bundle
    ) {

        String txtMsg = c.getResources().getString(R.string.freemiun_subscribe_message);

        final MainGoToRegisterDialogFreemium fragment = new MainGoToRegisterDialogFreemium();
        // Writes into the caller's own Bundle, so it must be non-null, and the flag stays in that
        // object after the call.
        bundle.putBoolean(RegisterActivity.EXTRA_KEY_IS_FREEMIUM,true);
        fragment.bundle = bundle;

        showDialog(supportFragmentManager
                , fragment
                , txtMsg
                , bundle);
    }

}
