package br.com.fenrofen.rbt.register.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;

/**
 * Classe responsavel por exibir o aviso de plano corporativo.
 *
 */
public class RegisterDialogCorporatePlan extends DialogFragment {

    private static final String EXTRA_SEND_BROADCAST = "EXTRA_SEND_BROADCAST";
    private boolean refreshOnResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rbt_register_corporate_plan_dialog, container);

        view.findViewById(R.id.rbt_registerCorporatePlanDialog_btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the same screen name as RegisterDialogActivatedPlan.
        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI_CODE_ACTIVATED);
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Every dismissal, whether OK, back or cancel, finishes the host activity; there is no
        // option to keep it. A dismissal by the fragment's own teardown, as when the activity is
        // recreated, comes once it is detached, and ends nothing.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Mostra o dialog
     *
     * @param fm fragment manager
     * @param sendBroadcast valor guardado nos argumentos em EXTRA_SEND_BROADCAST.
     */
    public static void showEditDialog( FragmentManager fm, boolean sendBroadcast) {
        RegisterDialogCorporatePlan dialog = new RegisterDialogCorporatePlan();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SEND_BROADCAST, sendBroadcast);
        dialog.setArguments(args);
        dialog.show(fm,"DialogCorporatePlan");
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Arguments are required; a null bundle would throw here.
        refreshOnResult = args.getBoolean(EXTRA_SEND_BROADCAST, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the content view is set, so it cannot move to onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
