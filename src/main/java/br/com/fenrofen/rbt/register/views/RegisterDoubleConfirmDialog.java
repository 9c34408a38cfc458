/*
 * Second subscription confirmation built on DefaultDialog; it only relabels the OK button with the
 * second-confirmation text. The static helper attaches the caller's dismiss listener and then
 * hands the dialog and message to DefaultDialog.showDialog.
 */
package br.com.fenrofen.rbt.register.views;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.ui.DefaultDialog;

import com.fenrofen.lib.ui.views.DefaultFontButton;

/**
 * Classe responsavel por exibir um alerta de confirmacao de assinatura 
 *
 */
public class RegisterDoubleConfirmDialog extends DefaultDialog
{
    @Override
    public void onclick() {
        super.onclick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DefaultDialog must build the layout first, since the OK button is looked up inside that
        // view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        DefaultFontButton ok = view.findViewById(R.id.rbt_defaultDialog_btOk);
        ok.setText(R.string.rbt_subscription_second_confirmation_bt_text);
        return view;
    }

    public static void showDefaultDialog(FragmentManager fm, String msg, OnDismissListener listener) {
        RegisterDoubleConfirmDialog dia = new RegisterDoubleConfirmDialog();
        // Set before showing, so the listener is in place for any dismissal.
        dia.setOnDismissListener(listener);

        showDialog(fm, dia, msg);
    }
}
