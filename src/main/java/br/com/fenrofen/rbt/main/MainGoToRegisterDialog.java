/*
 * Asks the user whether to go to registration, and on confirmation starts RegisterActivity with
 * the bundle stored on the instance. Each static showGoToRegisterDialog overload builds a new
 * instance, sets either the bundle or the dismiss listener (never both), and passes the localized
 * prompt to the inherited showDialog. onclick records the confirmation in ok, and the dismiss hook
 * built in onCreateDialog reports that flag to the listener.
 */
package br.com.fenrofen.rbt.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.ui.DefaultDialog;

public class MainGoToRegisterDialog extends DefaultDialog {

    public static final String LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG = "br.com.fenrofen.rbt.main.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG";

    public static final String KEY_TONE_PARAM = "br.com.fenrofen.rbt.tone.MainGoToRegisterDialog.KEY_TONE_PARAM";
    public static final String KEY_TAG_PARAM = "br.com.fenrofen.rbt.tone.MainGoToRegisterDialog.KEY_TAG_PARAM";

    private GoToRegisterDialogListener onDismissListener;
    /**
     * Stays false unless onclick runs, so a dismiss without confirming reports false to the
     * listener.
     */
    private boolean ok = false;

    /**
     * Forwarded to RegisterActivity on confirm; only the bundle overload sets it, so it is null
     * when the dialog comes from the other two.
     */
    protected Bundle bundle;

    @Override
    public void onclick() {
        super.onclick();
        // The bundle may be null here, which happens when the dialog was shown through an overload
        // that does not set it.
        RegisterActivity.startRegisterActivity(getContext(), bundle);
        ok = true;
    }

    public void setOnDismissListener(GoToRegisterDialogListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public static void showGoToRegisterDialog(final Context c
            , final FragmentManager supportFragmentManager
    ) {
        final MainGoToRegisterDialog fragment = new MainGoToRegisterDialog();

        showDialog(supportFragmentManager
                , fragment
                , c.getResources().getString(R.string.rbt_go_to_register_dialog_msg));
    }

    public static void showGoToRegisterDialog(final Context c
            , final FragmentManager supportFragmentManager
            , final Bundle bundle
    ) {

        String txtMsg = c.getResources().getString(R.string.rbt_go_to_register_dialog_msg);

        final MainGoToRegisterDialog fragment = new MainGoToRegisterDialog();
        // Assigned before showDialog, so the later onclick can hand it to the registration screen.
        fragment.bundle = bundle;

        showDialog(supportFragmentManager
                , fragment
                , txtMsg
                , bundle);
    }

    public static void showGoToRegisterDialog(final Context c
            , final FragmentManager supportFragmentManager
            , GoToRegisterDialogListener dismissListener
    ) {
        final MainGoToRegisterDialog fragment = new MainGoToRegisterDialog();
        fragment.setOnDismissListener(dismissListener);

        showDialog(supportFragmentManager
                , fragment
                , c.getResources().getString(R.string.rbt_go_to_register_dialog_msg));

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Reports whatever ok holds at the moment of dismissal, whether the dialog closes after
        // confirming or any other way.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Null when the dialog was shown through either overload that takes no listener.
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(ok);
                }
            }
        });

        return dialog;
    }

    /**
     * Callback receiving true only when the user confirmed through onclick.
     */
    public interface GoToRegisterDialogListener {
        void onDismiss(boolean ok);
    }
}
