/*
 * A DialogFragment with no title bar that shows one text and an OK button. The text comes from the
 * arguments bundle under "DefaultDialogText" and is read when the arguments are set. OK runs the
 * onclick hook and then dismisses the dialog.
 */
package br.com.fenrofen.rbt.download;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;

public class SimpleTextOkDialog extends DialogFragment {

    private String text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rbt_simple_text_ok_dialog, container);
        TextView tv = v.findViewById(R.id.rbt_simpleTextOkDialog_tv);
        tv.setText(text);
        View btOk = v.findViewById(R.id.rbt_simpleTextOkDialog_btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclick();
                dismiss();
            }
        });
        // Keeps the fragment instance, and so the text field, across configuration changes.
        setRetainInstance(true);
        return v;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The text is read here, so it is already set when onCreateView fills the TextView.
        text = args.getString("DefaultDialogText");
    }

    public static void showSimpleTextOkDialog(final FragmentManager fm, final String text) {
        final DialogFragment dialog = new SimpleTextOkDialog();
        showDialog(fm, dialog, text);
    }

    private static void showDialog(final FragmentManager fm, final DialogFragment dialog, final String text) {
        Bundle args = new Bundle();
        args.putString("DefaultDialogText", text);
        dialog.setArguments(args);
        dialog.show(fm, "DefaultDialog");
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed on the dialog's window before any content is added to it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Does nothing here; subclasses can override it to act on OK before the dialog closes.
     */
    public void onclick(){
    }
}
