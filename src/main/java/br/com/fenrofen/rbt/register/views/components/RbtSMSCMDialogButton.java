/*
 * Reuses RbtSMSButton's countdown with the rbt_register_sms_cm_dialog_button layout, which must
 * therefore hold the same three view ids.
 */
package br.com.fenrofen.rbt.register.views.components;

import android.content.Context;
import android.util.AttributeSet;

import br.com.fenrofen.rbt.R;

public class RbtSMSCMDialogButton extends RbtSMSButton {
    public RbtSMSCMDialogButton(Context context) {
        super(context, null, R.layout.rbt_register_sms_cm_dialog_button);
    }

    public RbtSMSCMDialogButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.rbt_register_sms_cm_dialog_button);
    }
}
