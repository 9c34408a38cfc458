/*
 * Shows a title-less dialog that offers a plan upgrade and fills its message from the server's
 * plan list before showing the text and buttons. onCreateView hides the message and button panel
 * behind a progress bar. It wires cancel to dismiss and upgrade to a plan-upgrade request, then
 * asks for the plan list, whose success callback passes the response to doText and reveals the
 * content. Instances are built through showDialog, which stores the broadcast flag in the
 * arguments; setArguments reads the tone extra from the same bundle.
 */
package br.com.fenrofen.rbt.tone;

import android.app.Dialog;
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

import java.util.List;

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

/**
 * Dialog com mensagem do plano e opções cancelar e upgrade
 */
public class FreemiumUpgradeDialog extends DialogFragment{

	/**
	 * Argument key under which showDialog stores its sendBroadcast flag.
	 */
	private static final String EXTRA_SEND_BROADCAST = "EXTRA_SEND_BROADCAST";
	private Tone tone;
	private Bundle bundle;
	private Button upgradeBt;
	private Button cancelBt;
	private ProgressBar progressBar;
	private TextView messageTextView;
	private RelativeLayout buttonsPanel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rbt_freemium_upgrade_dialog, container);

		progressBar = rootView.findViewById( R.id.rbt_freemium_upgrade_dialog_progressBar );
		messageTextView = rootView.findViewById( R.id.rbt_fremiumUpgradeDialog_msg1 );
		buttonsPanel = rootView.findViewById( R.id.rbt_fremiumUpgradeDialog_buttonsPanel );
		// Content stays hidden and the spinner shown until the plan-list callback supplies the
		// price text; on a plan-list error only the spinner is hidden, so the message and buttons
		// stay invisible.
		messageTextView.setVisibility( View.INVISIBLE );
		buttonsPanel.setVisibility( View.INVISIBLE );
		progressBar.setVisibility( View.VISIBLE );

		cancelBt = rootView.findViewById(R.id.rbt_fremiumToneLimitDialog_btCancel );
		cancelBt.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		upgradeBt = rootView.findViewById(R.id.rbt_fremiumToneLimitDialog_btOk );
		upgradeBt.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner is shown again over the visible content while the upgrade request
				// runs, and either callback hides it.
				progressBar.setVisibility( View.VISIBLE );

				UserController.getInstance().upgradePlan(getContext(), new HttpListener<BaseResponse>() {
					@Override
					public boolean onSuccess(HttpResponse httpResponse, BaseResponse baseResponse) {
						if (!isAdded()) return false; // closed by the user meanwhile
						progressBar.setVisibility( View.GONE );
						dismiss();
						// After a successful upgrade this dialog closes and the activated-plan
						// dialog opens on the same fragment manager in its place.
						RegisterDialogActivatedPlan.showEditDialog( getFragmentManager(), true, false );
						return false;
					}

					@Override
					public void onGenericError(HttpResponse httpResponse, BaseResponse baseResponse) {
						if (!isAdded()) return;
						progressBar.setVisibility( View.GONE );
						Util.showToast( getContext(), R.string.rbt_toast_register3g_subscribe_error);
					}
				});
			}
		});

		// The request is sent each time the view is created, so recreating the dialog repeats it.
		SubscriptionController.getInstance(getContext()).getPlanList(getContext(), null, new HttpListener<PlanListResponse>() {
			@Override
			public boolean onSuccess(HttpResponse httpResponse, PlanListResponse planListResponse) {
				if (!isAdded()) return false; // closed by the user meanwhile
				doText(planListResponse);
				progressBar.setVisibility( View.GONE );
				messageTextView.setVisibility( View.VISIBLE );
				buttonsPanel.setVisibility( View.VISIBLE );

				return false;
			}

			@Override
			public void onGenericError(HttpResponse httpResponse, PlanListResponse response) {
				if (!isAdded()) return;
				progressBar.setVisibility( View.GONE );
				Util.showToast( getContext(), R.string.rbt_toast_register_subscribe_wifi_error );

			}
		});

		return rootView;
	}

	/**
	 * Show the upgrade dialog
	 *
	 * @param fragmentManager the fragment manager
	 * @param sendBroadcast   value stored in the arguments as EXTRA_SEND_BROADCAST
	 */
	public static void showDialog(FragmentManager fragmentManager, boolean sendBroadcast) {
		showDialog(fragmentManager, sendBroadcast, null);
	}

	/**
	 * Show the upgrade dialog
	 *
	 * @param fragmentManager the fragment manager
	 * @param sendBroadcast   value stored in the arguments as EXTRA_SEND_BROADCAST
	 * @param bundle          the bundle with information related to the context of the dialog
	 */
	public static void showDialog(FragmentManager fragmentManager, boolean sendBroadcast, Bundle bundle) {
		FreemiumUpgradeDialog dialog = new FreemiumUpgradeDialog();
		// A null bundle is replaced by a fresh one; a caller's bundle is written into directly, so
		// it also receives the EXTRA_SEND_BROADCAST flag.
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putBoolean(EXTRA_SEND_BROADCAST, sendBroadcast);
		dialog.setArguments(bundle);
		// Shown under the tag FreemiumToneLimitDialog, which the fragment manager can use to find
		// it later.
		dialog.show(fragmentManager, "FreemiumToneLimitDialog");
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Reads the tone from EXTRA_TONE on each setArguments call; when the bundle has no such
		// entry, tone becomes null.
		tone = (Tone) args.getSerializable( "EXTRA_TONE" );
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar is removed here, before the dialog's content view is set, because
		// requestFeature is not allowed after that.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		bundle = getArguments();

		return dialog;
	}

	/**
	 * Builds the message from the first plan named plan_default by formatting the configured
	 * currency symbol and that plan's price into the message resource; if no plan matches, the
	 * message is set to an empty string.
	 */
	private void doText (PlanListResponse response ){
		List<Plan> plans = response.getPlans();
		String price ="";

		for (Plan plan : plans) {
			if ("plan_default".equals(plan.getName())){
				price = StringsUtil.getStringWithValue(getContext(), R.string.rbt_freemium_upgrade_dialog_msg1, ConfigController.getInstance().getCurrencySymbol(), plan.getPrice() );
				break;
			}
		}

		messageTextView.setText( price );
	}
}
