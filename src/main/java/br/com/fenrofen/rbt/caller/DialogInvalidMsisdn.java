/*
 * Shows a dialog telling the user a caller's number is invalid, with the caller's phone number,
 * name and rounded photo, and an OK button that only dismisses it. showDialog passes the caller in
 * a Bundle, and setArguments reads it back before the view is built.
 */
package br.com.fenrofen.rbt.caller;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.Caller;

public class DialogInvalidMsisdn extends DialogFragment {

    private Caller caller;

    public DialogInvalidMsisdn() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rbt_dialog_invalid_msisdn, container);

        TextView tvPhoneNumber = v.findViewById(R.id.rbt_dialogInvalidMsisdn_phoneNumber);
        // Shows the phone number as stored, not the msisdn.
        tvPhoneNumber.setText(caller.getPhoneNumber());

        TextView tvcaller = v.findViewById(R.id.rbt_dialogInvalidMsisdn_callerName);
        tvcaller.setText(caller.getName());

        ImageView img = v.findViewById(R.id.rbt_dialogInvalidMsisdn_image);
        // Loads the small rounded photo, falling back to the generic contact icon.
        CallerLoader.setContactImage(img, caller, R.drawable.rbt_ic_contato, true, true);

        v.findViewById(R.id.rbt_dialogInvalidMsisdn_btOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Retained across configuration changes so the caller field survives.
        this.setRetainInstance(true);
        return v;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the caller as soon as arguments are set; onCreateView relies on it being non-null.
        caller = (Caller) args.getSerializable("Caller");
    }

    public static void showDialog(FragmentManager fragmentManager, Caller caller) {
        DialogInvalidMsisdn d = new DialogInvalidMsisdn();

        Bundle args = new Bundle();
        args.putSerializable("Caller", caller);

        d.setArguments(args);
        d.show(fragmentManager, "DialogInvalidMsisdn");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog ret = super.onCreateDialog(savedInstanceState);
        // The title feature is removed before DialogFragment sets the content.
        ret.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return ret;
    }
}
