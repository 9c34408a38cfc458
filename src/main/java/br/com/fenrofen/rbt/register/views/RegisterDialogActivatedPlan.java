package br.com.fenrofen.rbt.register.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.home.HomeFragment;

/**
 * Classe responsavel por exibir o dialog de plano ativado 
 *
 */
public class RegisterDialogActivatedPlan extends DialogFragment {

    private static final String EXTRA_SEND_BROADCAST = "EXTRA_SEND_BROADCAST";
    private static final String EXTRA_KILL_PARENT = "EXTRA_KILL_PARENT";

    private boolean refreshOnResult;
    /**
     * Defaults to true, so the host activity is finished on dismiss unless a caller passes false.
     */
    private boolean killParent = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rbt_register_activated_plan_dialog, container);

        view.findViewById(R.id.rbt_registerActivatedPlanDialog_btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.CONFIRM_SUBSCRIPTION, "");
                // Two separate local broadcasts go out, one to hide the freemium tab and one to
                // retry the restore screen, before the dialog closes.
                Intent intent = new Intent(HomeFragment.LOCAL_BROADCAST_HIDE_FREEMIUM_TAB);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                intent = new Intent(MainActivity.BROADCAST_RETRY_RESTORE_SCREEN);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.INTRO_WIFI_CODE_ACTIVATED);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, including back or cancel, not just after the OK button. A
        // dismissal by the fragment's own teardown, as when the activity is recreated, comes once
        // it is detached, and ends nothing.
        if (killParent && getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Mostra o dialog
     *
     * @param fm fragment manager
     * @param sendBroadcast valor guardado nos argumentos em EXTRA_SEND_BROADCAST.
     * @param killParent true para encerrar a activity pai da chamada do dialog.
     *                   A activity so tem o nome de parent, nao tem relacao hierarquica com o parent fragment manager
     */
    public static void showEditDialog( FragmentManager fm, boolean sendBroadcast, boolean killParent) {
        RegisterDialogActivatedPlan dialog = new RegisterDialogActivatedPlan();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SEND_BROADCAST, sendBroadcast);
        args.putBoolean(EXTRA_KILL_PARENT, killParent);
        dialog.setArguments(args);
        // Allowing state loss, an answer that comes while the screen is stopped still shows the
        // dialog once it is back.
        fm.beginTransaction().add(dialog, "DialogActivatedPlan").commitAllowingStateLoss();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        refreshOnResult = args.getBoolean(EXTRA_SEND_BROADCAST, false);
        // A missing key falls back to true, matching the field default.
        killParent = args.getBoolean(EXTRA_KILL_PARENT, true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here because requestFeature must precede the dialog's content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
