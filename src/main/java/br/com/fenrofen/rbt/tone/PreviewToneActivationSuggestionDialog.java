/*
 * Shows a dialog suggesting that the user activate a previewed tone, and routes them by login and
 * subscription state when they accept. showDialog packs the tone and a tag into the arguments
 * bundle. onCreateView reads the tone back, swaps the message for logged-out users and wires the
 * close and OK buttons. onCreateDialog captures the host activity, which acceptActivateTone needs
 * later. Accepting opens registration, or sends a local broadcast that either opens the tone's
 * edit screen or asks for the go-to-register dialog with the freemium upgrade flag.
 */
package br.com.fenrofen.rbt.tone;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.MainFragments;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.ui.BaseActivity;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;

public class PreviewToneActivationSuggestionDialog extends DialogFragment {

    /**
     * Set in onCreateDialog. acceptActivateTone uses it to launch registration and, when it is a
     * MainActivity, to store the tone and the screen to open next.
     */
    private BaseActivity mActivity;
    /**
     * Stays null when the dialog was created without arguments; showDialog always supplies them.
     */
    private Tone tone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rbt_dialog_activate_tone_request, container);

        //Obtém os parâmetros
        Bundle bundle = getArguments();

        if (bundle != null) {
            tone = (Tone) bundle.getSerializable(MainGoToRegisterDialog.KEY_TONE_PARAM);
        }

        //Inicializa views e eventos
        View closeButton = rootView.findViewById(R.id.rbt_dialog_activate_tone_request_close_bt);
        View okButton = rootView.findViewById(R.id.rbt_dialog_activate_tone_request_ok_bt);
        TextView dialogText = rootView.findViewById(R.id.rbt_dialog_activate_tone_request_message_1);

        // Logged-in users keep the layout's default text, and logged-out users get the alternate
        // message.
        if(!UserController.getInstance().isLoggedIn()) {
            dialogText.setText(R.string.rbt_dialog_tone_activation_request_dialog_msg_2);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before dismiss(), while the fragment is still attached, because
                // acceptActivateTone calls getContext().
                acceptActivateTone();
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature must come before the window gets content, which DialogFragment adds only
        // after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The host must be a BaseActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (BaseActivity) getActivity();

        return dialog;
    }

    /**
     * The tag parameter is stored only in the arguments; the fragment transaction always uses the
     * fixed tag below.
     */
    public static void showDialog(FragmentManager fragmentManager, Tone tone, String tag) {
        PreviewToneActivationSuggestionDialog dialog = new PreviewToneActivationSuggestionDialog();

        //Cria o bundle a ser enviado ao Dialog
        Bundle bundle = new Bundle();
        bundle.putSerializable(MainGoToRegisterDialog.KEY_TONE_PARAM, tone);
        bundle.putSerializable(MainGoToRegisterDialog.KEY_TAG_PARAM, tag);
        dialog.setArguments(bundle);

        dialog.show(fragmentManager, "PreviewToneActivationDialog");
    }

    /**
     * Branches: a logged-out user goes to registration; a logged-in freemium subscriber with a
     * freemium tone, or any other logged-in user, gets the edit broadcast; a freemium subscriber
     * with a non-freemium tone gets the go-to-register broadcast with the upgrade flag.
     */
    private void acceptActivateTone() {

        RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.ACTIVATION_ACTIVATE_SUGESTION, "Song");

        //Caso o usuario não estiver logado ele deve ser redirecionado para a tela de registro
        if (!UserController.getInstance().isLoggedIn()) {

            Bundle extras = new Bundle();
            extras.putSerializable(MainGoToRegisterDialog.KEY_TONE_PARAM, tone);

            if(mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).setToneExtra(tone);
                ((MainActivity) mActivity).saveGoToScree(MainFragments.EDIT_TONE);
            }

            if (ToneController.isFreemiumTone(tone)) {
                //Nesse caso deve ser informado na tela de registro que é uma tone com opção freemium
                //para diferenciar a mensagem com gratuita pois nesse caso ela ira ser comprada
                extras.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM, true);
            }

            // The extras always carry the tone, plus the freemium upgrade flag when the tone is
            // freemium.
            RegisterActivity.startRegisterActivity(mActivity, extras);

        } else if(UserController.getInstance().isFreemiumSubscription()) {

            if (ToneController.isFreemiumTone(tone)) {

                Intent intent = new Intent();
                // Same broadcast as the final branch: the tone goes under "EXTRA_TONE", along with
                // the properties value 4.
                intent.setAction(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EDIT);
                intent.putExtra("EXTRA_TONE", tone);
                intent.putExtra(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES,
                        4);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            } else {

                // Only the upgrade flag is sent here; the tone is not attached to this broadcast.
                Intent broadcastIntent = new Intent(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);

                Bundle extras = new Bundle();
                extras.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM, true);

                broadcastIntent.putExtras(extras);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
            }
        } else {

            Intent intent = new Intent();
            intent.setAction(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EDIT);
            intent.putExtra("EXTRA_TONE", tone);
            intent.putExtra(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES,
                    4);

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

}
