/*
 * Dialog shown when a freemium user reaches a tone limit, offering a plan upgrade. On creation it
 * requests the plan list; when the list arrives, it writes the default plan's price into the
 * message and reveals the message and buttons. The upgrade button calls UserController.upgradePlan
 * and, on success, replaces this dialog with the activated-plan dialog. Callers open it through
 * showDialog, which fills the arguments that setArguments reads into fields.
 */
package br.com.fenrofen.rbt.tone;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.configurations.ConfigController;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.register.controllers.SubscriptionController;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.Plan;
import br.com.fenrofen.rbt.register.models.PlanListResponse;
import br.com.fenrofen.rbt.register.views.RegisterDialogActivatedPlan;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.utils.StringsUtil;

public class FreemiumToneLimitDialog extends DialogFragment {

    /**
     * Argument key under which refreshOnResult is stored.
     */
    private final static String EXTRA_SEND_BROADCAST = "EXTRA_SEND_BROADCAST";

    private TextView messageTextView;
    private Button cancelBt;
    private Button upgradeBt;
    private Tone tone;
    private boolean refreshOnResult;
    private ProgressBar progressBar;
    private RelativeLayout buttonsPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rbt_freemium_tone_limit_dialog, container);

        this.progressBar = v.findViewById(R.id.rbt_freemium_toneLimit_dialog_progressBar);
        messageTextView = v.findViewById(R.id.rbt_fremiumToneLimitDialog_msg1);
        buttonsPanel = v.findViewById(R.id.rbt_fremiumToneLimitDialog_buttonsPanel);

        cancelBt = v.findViewById(R.id.rbt_fremiumToneLimitDialog_btCancel);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        upgradeBt = v.findViewById(R.id.rbt_fremiumToneLimitDialog_btOk);
        upgradeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is asynchronous, so each callback checks isAdded because the dialog
                // may have been dismissed before the reply arrives.
                UserController.getInstance().upgradePlan(getContext(), new HttpListener<BaseResponse>() {
                    @Override
                    public boolean onSuccess(HttpResponse response, BaseResponse baseResponse) {
                        if (!isAdded()) return false; // closed by the user meanwhile
                        progressBar.setVisibility(View.GONE);
                        // This dialog is dismissed first so the activated-plan dialog replaces it
                        // rather than stacking on top of it.
                        dismiss();
                        RegisterDialogActivatedPlan.showEditDialog(getFragmentManager(), true, false);
                        return false;
                    }

                    @Override
                    public void onGenericError(HttpResponse response, BaseResponse baseResponse) {
                        if (!isAdded()) return;
                        progressBar.setVisibility(View.GONE);
                        Util.showToast(getContext(), R.string.rbt_toast_register3g_subscribe_error);
                    }
                });
            }
        });


        // Message and buttons are made visible only in the success callback; the error callback
        // only hides the progress bar and shows a toast.
        SubscriptionController.getInstance(getContext()).getPlanList(getContext(), null, new HttpListener<PlanListResponse>() {
            @Override
            public boolean onSuccess(HttpResponse response, PlanListResponse planListResponse) {
                if (!isAdded()) return false; // closed by the user meanwhile
                doText(planListResponse);
                progressBar.setVisibility(View.GONE);
                messageTextView.setVisibility(View.VISIBLE);
                buttonsPanel.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public void onGenericError(HttpResponse response, PlanListResponse planListResponse) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Util.showToast(getContext(), R.string.rbt_toast_register_subscribe_wifi_error);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public static void showDialog(FragmentManager fm, boolean refreshOnResult) {
        showDialog(fm, refreshOnResult, null);
    }

    /**
     * A caller's bundle is reused and extended, so extras it already holds, such as a tone under
     * EXTRA_TONE, reach setArguments together with the refresh flag.
     */
    public static void showDialog(FragmentManager fm, boolean refreshOnResult, Bundle bundle) {
        FreemiumToneLimitDialog f = new FreemiumToneLimitDialog();

        if (bundle == null)
            bundle = new Bundle();

        bundle.putBoolean(EXTRA_SEND_BROADCAST, refreshOnResult);

        f.setArguments(bundle);
        // The tag identifies this dialog in the fragment manager.
        f.show(fm, "FreemiumToneLimitDialog");
    }

    /**
     * Overridden so the fields are filled as soon as arguments are attached; refreshOnResult
     * defaults to false when its key is absent, and tone is null when no tone was passed.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        tone = (Tone) args.getSerializable("EXTRA_TONE");
        refreshOnResult = args.getBoolean(EXTRA_SEND_BROADCAST, false);
    }

    private Bundle bundle;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature must be requested before the dialog's content is set, which
        // DialogFragment does after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        bundle = getArguments();
        return dialog;
    }

    /**
     * Looks for the plan named plan_default and formats its price with the configured currency
     * symbol, stopping at the first match. With no such plan, the message is set to an empty text.
     */
    private void doText(PlanListResponse planList) {
        String message = "";
        for (Plan plan : planList.getPlans()) {
            if ("plan_default".equals(plan.getName())) {
                message = StringsUtil.getStringWithValue(getContext(),
                        R.string.rbt_freemium_tone_limit_dialog_msg1,
                        ConfigController.getInstance().getCurrencySymbol(),
                        plan.getPrice());
                break;
            }
        }

        messageTextView.setText(message);
    }
}
