/*
 * Shows the freemium confirmation dialog, with two ways out that share one flag, upgrade. OK sends
 * a local broadcast and dismisses. The upgrade link asks RegisterActivity to switch to the upgrade
 * screen and then dismisses. onDismiss reads the flag to decide whether the host activity is
 * finished, so each button sets it before calling dismiss(). The static showDialog overloads put
 * the broadcast option into the arguments and show the dialog.
 */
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
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.ui.views.LinkButton;

/**
 * Classe responsavel por exibir o dialog de assinatura com plano freemium
 *
 */
public class RegisterDialogActivatedFreemiumPlan extends DialogFragment {

    /**
     * Argument key that showDialog writes and setArguments reads back.
     */
    private static final String EXTRA_SEND_BROADCAST = "EXTRA_SEND_BROADCAST";
    private LinkButton upgradeBt;
    /**
     * Stays false for back or cancel, so those dismissals finish the host just as OK does.
     */
    private boolean upgrade = false;

    private boolean refreshOnResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rbt_register_activated_freemium_plan_dialog, container);

        view.findViewById(R.id.rbt_registerActivatedPlanDialog_btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.CONFIRM_SUBSCRIPTION, "");
                Intent intent = new Intent();
                // Any receivers registered for this action hear that the freemium plan was
                // confirmed, before onDismiss finishes the activity.
                intent.setAction(UserController.LOCAL_BROADCAST_FREEMIUM_ACTIVATED);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                // Setting false before dismiss() makes onDismiss finish the host activity.
                upgrade = false;
                dismiss();
            }
        });

        upgradeBt = view.findViewById(R.id.rbt_registerActivatedPlanDialog_msg4);
        upgradeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM, true);

                // The upgrade screen opens only inside RegisterActivity; in any other host the
                // dialog just closes and, with upgrade true, the host stays open.
                if (getActivity() instanceof RegisterActivity) {
                    ((RegisterActivity) getActivity()).goToFragmentAlpha(RegisterActivity.RegisterFragments.REGISTER_UPGRADE_FREEMIUM, bundle);
                }
                // Must be set before dismiss(), since onDismiss runs from it and would otherwise
                // finish the activity now showing the upgrade screen.
                upgrade = true;
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.INTRO_FREEMIUM_UPGRADE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dialog.dismiss();
        // Any dismissal other than the upgrade link, including back or cancel, ends the host
        // activity. A dismissal by the fragment's own teardown, as when the activity is
        // recreated, comes once it is detached, and ends nothing.
        if(!upgrade && getActivity() != null)
            getActivity().finish();
    }

    /**
     * Mostra o dialog
     *
     * @param fm fragment manager
     * @param sendBroadcast valor guardado nos argumentos em EXTRA_SEND_BROADCAST.
     */
    public static void showDialog(FragmentManager fm, boolean sendBroadcast) {
        // Delegates with no extra arguments; the other overload then creates an empty Bundle.
        showDialog(fm, sendBroadcast, null);
    }

    /**
     * Mostra o dialog
     *
     * @param fm fragment manager
     * @param sendBroadcast valor guardado nos argumentos em EXTRA_SEND_BROADCAST.
     * @param args Argument Bundle
     */
    public static void showDialog( FragmentManager fm, boolean sendBroadcast, Bundle args) {
        RegisterDialogActivatedFreemiumPlan dialog = new RegisterDialogActivatedFreemiumPlan();

        // A caller's bundle is not copied; it gains the EXTRA_SEND_BROADCAST entry itself.
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean(EXTRA_SEND_BROADCAST, sendBroadcast);
        dialog.setArguments(args);
        // Unlike RegisterDialogActivatedPlan, show() commits without allowing state loss, so
        // calling it after the host saved its state throws IllegalStateException.
        dialog.show(fm,"DialogActivatedPlan");
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // A missing key gives false; a null args throws NullPointerException here.
        refreshOnResult = args.getBoolean(EXTRA_SEND_BROADCAST, false);
    }

    private Bundle bundle;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the content view is set, so the title bar is
        // removed here, ahead of the view being attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.bundle = getArguments();
        return dialog;
    }
}
