/*
 * Dialog that explains why permissions are needed. Its OK button opens this app's page in the
 * system settings. Any other way the fragment is destroyed calls the cancel listener from
 * onDestroy. setRetainInstance keeps the fragment, along with its listener and flag, across
 * configuration changes, so a rotation does not run onDestroy and report a cancel.
 */
package br.com.fenrofen.rbt.permissions;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import br.com.fenrofen.rbt.R;

public class DialogPermissionsExplanation extends DialogFragment {

    /**
     * Set before dismiss in the OK handler, so onDestroy, which runs after the dismissal, sees it
     * and skips the cancel listener.
     */
    private boolean clickedOk = false;
    private View.OnClickListener onCancelClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.rbt_permissions_explanation_dialog, container);

        view.findViewById(R.id.rbt_permissionsExplanationDialog_btOk).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        clickedOk = true;

                        dismiss();

                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI makes the settings screen open this app's details rather
                        // than a general list.
                        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                    }
                }
        );

        // Retained fragments are not destroyed on configuration change, so onDestroy, and with it
        // the cancel callback, runs only when the dialog really goes away.
        setRetainInstance(true);

        return view;


    }

    /**
     * onDestroy calls cancelClickListener whenever OK was not pressed. A dialog rebuilt after the
     * process ended has none.
     */
    public static void show(FragmentManager fragmentManager, View.OnClickListener cancelClickListener) {

        DialogPermissionsExplanation dlgPermissionExplanation =
                new DialogPermissionsExplanation();

        dlgPermissionExplanation.setOnCancelClickListener(cancelClickListener);

        dlgPermissionExplanation.setArguments(new Bundle());
        dlgPermissionExplanation.show(fragmentManager, "DialogPermissionsExplanation");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener is called with a null View, since no button was clicked.
        if(clickedOk == false && onCancelClickListener != null) {
            onCancelClickListener.onClick(null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide dialog default title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    public void setOnCancelClickListener(View.OnClickListener onCancelClickListener) {
        this.onCancelClickListener = onCancelClickListener;
    }
}
