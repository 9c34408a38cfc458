package br.com.fenrofen.rbt.ui;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;

/**
 * DefaultDialog with another layout. That layout must still contain the rbt_defaultDialog_tv and
 * rbt_defaultDialog_btOk ids that onCreateView looks up.
 */
public class RbtAlertDialog extends DefaultDialog {

	@Override
	protected View inflateDialogLayout(LayoutInflater i, ViewGroup container) {
		return i.inflate(R.layout.rbt_default_alert_dialog, container);
	}
	
	public static void showRbtAlertDialog(FragmentManager fm, String text){
		RbtAlertDialog d = new RbtAlertDialog();
		showDialog(fm, d, text);
	}
	
	public static void showRbtAlertDialog(FragmentManager fm, String text,OnDismissListener onDismissListener){
		RbtAlertDialog d = new RbtAlertDialog();
		d.setOnDismissListener(onDismissListener);
		showDialog(fm, d, text);
	}
	

}
