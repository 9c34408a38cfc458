/*
 * Shows a plain confirmation dialog with an OK button that closes it. The static showDialog
 * creates and shows a new instance. onCreateDialog removes the window title before onCreateView
 * inflates the layout and wires the button.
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

import br.com.fenrofen.rbt.R;

/**
 * Dialog shown after a suggestion was sent successfully.
 */
public class DialogSuggestionSuccess extends DialogFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.rbt_fragment_tone_suggestion_success, container);
        View btOk = root.findViewById(R.id.rbt_fragmentToneSuggestion_btOk);
        btOk.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                dismiss ();
            }
        });
        // Keeps this fragment instance across configuration changes, so the dialog stays up after
        // a rotation.
        setRetainInstance (true);
        return root;
    }

    /**
     * Shows the dialog.
     *
     * @param fm fragment manager
     */
    public static void showDialog (FragmentManager fm) {
        DialogSuggestionSuccess dialog = new DialogSuggestionSuccess();
        // Each call creates a fresh instance under the same tag, so two quick calls show two
        // dialogs.
        dialog.show (fm, "DefaultDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        Dialog dialog = super.onCreateDialog(state);
        // requestFeature only works before the window gets content, so it must run here, in
        // onCreateDialog, ahead of the layout added in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
