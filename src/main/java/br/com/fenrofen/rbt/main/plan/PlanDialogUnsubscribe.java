/*
 * Asks the user to confirm cancelling their plan, in a dialog with no title. "No" only dismisses
 * the dialog. "Yes" shows the spinner, disables both buttons and blocks cancelling while
 * UserController.unsubscribe runs. On success the host activity is finished, SplashActivity is
 * started and the dialog is dismissed; on a generic error, while the dialog is still up, a toast
 * is shown and the controls are restored. The isShown flag, cleared in onDismiss, tells the error
 * path whether the dialog is still up.
 */
package br.com.fenrofen.rbt.main.plan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.SplashActivity;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;

public class PlanDialogUnsubscribe extends DialogFragment
{
    /**
     * Starts true and turns false for good in onDismiss; only the error callback reads it.
     */
    private boolean isShown = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rbt_plan_dialog_unsubscribe, container);

        final View progressBar = view.findViewById(R.id.rbt_planDialogUnsubscribe_progressBar);

        final View btNo = view.findViewById(R.id.rbt_planDialogUnsubscribe_btNo);
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlanDialogUnsubscribe.this.dismiss();
            }
        });

        final View btYeas = view.findViewById(R.id.rbt_planDialogUnsubscribe_lkbYeas);
        btYeas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                btYeas.setEnabled(false);
                btNo.setEnabled(false);
                // Blocks back presses and outside taps so the dialog can't be dismissed
                // mid-request; the error path turns cancelling back on.
                PlanDialogUnsubscribe.this.setCancelable(false);
                UserController.getInstance().unsubscribe(getContext(), new HttpListener() {
                    @Override
                    public boolean onSuccess(HttpResponse response, Object obj)
                    {
                        // Finishes the current activity, then starts SplashActivity from the
                        // application context, so the user lands on the splash screen after
                        // unsubscribing.
                        getActivity().finish();
                        getActivity().startActivity(new Intent(getActivity().getApplicationContext(), SplashActivity.class));
                        PlanDialogUnsubscribe.this.dismiss();
                        return true;
                    }

                    @Override
                    public void onGenericError(HttpResponse response, Object obj)
                    {
                        // Skips the toast and the control reset once onDismiss has run, since the
                        // dialog's views are then gone from the screen.
                        if(isShown) {
                            Util.showToast(getContext(), R.string.rbt_toast_error_unsubscribe);
                            progressBar.setVisibility(View.GONE);
                            btYeas.setEnabled(true);
                            btNo.setEnabled(true);
                            PlanDialogUnsubscribe.this.setCancelable(true);
                        }
                    }
                });
            }
        });


        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        isShown = false;
        super.onDismiss(dialog);
    }

    /**
     * Builds a new dialog on each call; the string is only the tag the fragment manager stores it
     * under.
     */
    public static void showDialog(FragmentManager supportFragmentManager) {
        PlanDialogUnsubscribe dialogActivatedPlan = new PlanDialogUnsubscribe();
        dialogActivatedPlan.show(supportFragmentManager, "DialogActivatedPlan");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android requires the no-title feature to be requested before content is set, so it is
        // done here on the superclass dialog, before the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
