/*
 * Shows a dialog with a caller's name and photo, a phone number field and a prefix field, and on
 * OK hands prefix plus number to an OnClickListener. The required lengths come from the mask
 * handler and are recomputed from the current number whenever a field changes, so OK is enabled
 * only while both fields are long enough. showDialogAddPrefix packs the inputs into a Bundle, and
 * setArguments unpacks them into fields that onCreateView reads, so arguments must be set before
 * the view is built.
 */
package br.com.fenrofen.rbt.caller;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.phone.RbtPhoneFactory;

import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler;
import com.fenrofen.lib.ui.views.listeners.PhoneMaskHandler.PhoneNumber;

public class DialogAddPrefix extends DialogFragment {

    /**
     * Receives the clicked view and the prefix joined directly to the number, e.g. "11" and
     * "999998888" give "11999998888".
     */
    public interface OnClickListener {
        void onClick(View v, String phone);
    }

    private PhoneNumber phoneNumber;
    private String preferredPrefix;
    private Caller caller;
    /**
     * When false the number field is disabled, and in practice only the prefix length gates OK.
     */
    private boolean editPhoneNumber;
    private OnClickListener onClick;

    public DialogAddPrefix() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rbt_dialog_add_prefix, container);

        TextView tvcaller = v.findViewById(R.id.rbt_dialogAddPrefix_callerName);
        tvcaller.setText(caller.getName());

        ImageView img = v.findViewById(R.id.rbt_dialogAddPrefix_image);
        CallerLoader.setContactImage(img, caller, R.drawable.rbt_ic_contato, true, true);

        final Button buttonOk = v.findViewById(R.id.rbt_dialogAddPrefix_btOk);

        final EditText etPhoneNumber = v.findViewById(R.id.rbt_dialogAddPrefix_phoneNumber);
        final EditText editTextPrefix = v.findViewById(R.id.rbt_dialogAddPrefix_ddd);
        // The number field starts with the stored number and is capped at the phone length
        // computed for that number.
        etPhoneNumber.setText(phoneNumber.getNumber());
        etPhoneNumber.setEnabled(editPhoneNumber);
        Util.setMaxLength(etPhoneNumber, getPhoneLength());
        etPhoneNumber.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // OK stays disabled while the field is shorter than the length the mask handler gives
            // for the stored number, or the prefix is shorter than its size.
            public void afterTextChanged(Editable s) {
                final int phoneLength = getPhoneLength();
                // Keeps phoneNumber in step with the field, so getPrefixSize and getPhoneLength
                // reflect the typed digits and OK sends the edited number.
                phoneNumber.setNumber(etPhoneNumber.getText().toString());

                if (etPhoneNumber.getText().length() < phoneLength || editTextPrefix.getText().length() < getPrefixSize()) {
                    buttonOk.setEnabled(false);
                } else {
                    buttonOk.setEnabled(true);
                }
            }

        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dialog rebuilt after the process ended has lost its listener.
                if (onClick != null) {
                    onClick.onClick(v, editTextPrefix.getText().toString() + phoneNumber.getNumber());
                }
                dismiss();
            }
        });
        v.findViewById(R.id.rbt_dialogAddPrefix_btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // A known area code is shown as is. Otherwise the preferred prefix is used only if its
        // length equals the required size: with size 2, "11" fills the field, while "011" leaves
        // it blank and OK disabled. With size zero the field is hidden but keeps its layout space,
        // and the empty prefix passes the length check.
        if (getPrefixSize() != 0) {
            if (phoneNumber.getAreaCode() != null) {
                editTextPrefix.setText(phoneNumber.getAreaCode());
            } else {
                if (getPrefixSize() != preferredPrefix.length()) {
                    editTextPrefix.setText("");
                    buttonOk.setEnabled(false);
                } else {
                    editTextPrefix.setText(preferredPrefix);
                }
            }
        } else {
            editTextPrefix.setText("");
            editTextPrefix.setVisibility(View.INVISIBLE);
        }
        // The cap follows the size for the starting number and is not updated if the number is
        // edited later.
        Util.setMaxLength(editTextPrefix, getPrefixSize());
        editTextPrefix.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                final int prefixSize = getPrefixSize();

                // A number the user may edit must be complete too.
                if (editTextPrefix.getText().length() < prefixSize
                        || (editPhoneNumber && etPhoneNumber.getText().length() < getPhoneLength())) {
                    buttonOk.setEnabled(false);
                } else {
                    buttonOk.setEnabled(true);
                }
            }

        });

        // Retaining the instance keeps the fields, the listener included, across configuration
        // changes.
        this.setRetainInstance(true);
        return v;
    }

    /**
     * Both sizes are derived from the digits of phoneNumber, so they follow edits made in the
     * number field.
     */
    private int getPrefixSize() {
        String phone = PhoneMaskHandler.getCleanNumbers(phoneNumber.getNumber());
        return RbtPhoneFactory.getMaskHandlerInstance().getPrefixPhoneLength(phone);
    }

    private int getPhoneLength() {
        String phone = PhoneMaskHandler.getCleanNumbers(phoneNumber.getNumber());
        return RbtPhoneFactory.getMaskHandlerInstance().getPhoneLength(phone);
    }

    public void setOnClick(OnClickListener onClick) {
        this.onClick = onClick;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Unpacked here so the fields are ready before onCreateView reads them; missing keys leave
        // them null and editPhoneNumber false.
        phoneNumber = (PhoneNumber) args.getSerializable("PhoneNumber");
        caller = (Caller) args.getSerializable("Caller");
        preferredPrefix = args.getString("PreferredPrefix");
        editPhoneNumber = args.getBoolean("EditPhoneNumber", false);
    }

    /**
     * The listener is set on the instance itself; only the Serializable data, the prefix and the
     * flag travel in the Bundle.
     */
    public static void showDialogAddPrefix(FragmentManager fragmentManager, Caller caller, PhoneNumber phoneNumber, String preferredPrefix,
            boolean editPhoneNumber, OnClickListener onClick) {
        DialogAddPrefix d = new DialogAddPrefix();
        d.setOnClick(onClick);

        Bundle args = new Bundle();
        args.putSerializable("PhoneNumber", phoneNumber);
        args.putSerializable("Caller", caller);
        args.putString("PreferredPrefix", preferredPrefix);
        args.putBoolean("EditPhoneNumber", editPhoneNumber);

        d.setArguments(args);
        d.show(fragmentManager, "DialogAddPrefix");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog ret = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog gets its content, which DialogFragment
        // supplies after this method returns.
        ret.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return ret;
    }
}
