/*
 * Presents a title-less yes/no dialog to confirm logout. The yes link logs the user out through
 * UserController, asks RbtNavigationManager to go home using the hosting activity's fragment
 * manager, and then dismisses. The no button only dismisses. Callers open the dialog through
 * showDialog.
 */
package br.com.fenrofen.rbt.main.about;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.register.controllers.UserController;

public class AboutDialogLogout extends DialogFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rbt_about_dialog_logout, container);

        view.findViewById(R.id.rbt_aboutDialogLogout_lkbYeas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserController.getInstance().logout(getContext());
                RbtNavigationManager.getInstance().goHome(getContext(), getActivity().getSupportFragmentManager());
                dismiss();
            }
        });

        view.findViewById(R.id.rbt_aboutDialogLogout_btNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }


    public static void showDialog(FragmentManager fragmentManager) {
        DialogFragment dialogFragment = new AboutDialogLogout();
        // Each call creates a new instance and adds it under this tag, so calling twice shows two
        // stacked dialogs.
        dialogFragment.show(fragmentManager, "DialogActivatedPlan");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before content is added to the window, and
        // onCreateDialog runs before the view is attached, so the request is made here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
