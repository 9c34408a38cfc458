package br.com.fenrofen.rbt.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;

public class DefaultDialog extends DialogFragment {

	private String text;
	/**
	 * Stays false unless OK was pressed. This lets the dismiss listener tell OK apart from back or
	 * an outside touch.
	 */
	private boolean okButtonClicked = false;
	private OnDismissListener onDismissListener;
	
	public void onclick(){
		okButtonClicked = true;
	}
	
	protected View inflateDialogLayout(LayoutInflater i, ViewGroup container){
		return i.inflate(R.layout.rbt_default_dialog, container);
	}
	
	@Override
	public View onCreateView(LayoutInflater i, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflateDialogLayout(i, container);
		((TextView)v.findViewById(R.id.rbt_defaultDialog_tv)).setText(text);
		v.findViewById(R.id.rbt_defaultDialog_btOk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				onclick();
				dismiss();
			}
		});
		// The instance survives configuration changes, so text and the dismiss listener are kept.
		setRetainInstance(true);
		return v;
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// args must not be null. The showDialog helpers always pass a bundle.
		text = args.getString("DefaultDialogText");
	}
	
	public static void showDefaultDialog(FragmentManager fm, String text){
		DefaultDialog d = new DefaultDialog();
		showDialog(fm, d, text);
	}
	
	public static void showDefaultDialog(FragmentManager fm, String text,OnDismissListener onDismissListener){
		DefaultDialog d = new DefaultDialog();
		d.setOnDismissListener(onDismissListener);
		showDialog(fm, d, text);
	}
	
	public static void showDialog(FragmentManager fm, DialogFragment df, String text){
		Bundle b = new Bundle();
		b.putString("DefaultDialogText", text);
		showDialog(fm, df, text, b);
	}
	
	/**
	 * The text goes under "DefaultDialogText", the key setArguments reads back. Any value already
	 * under that key in args is overwritten.
	 */
	public static void showDialog(FragmentManager fm, DialogFragment df, String text, Bundle args){
		if(args == null){
			args = new Bundle();
		}
		args.putString("DefaultDialogText", text);
		df.setArguments(args);
		df.show(fm,"DefaultDialog");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		// The no-title feature has to be requested here, before any content is added to the
		// window.
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return d;
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(onDismissListener != null){
			onDismissListener.onDismiss(okButtonClicked);
		}
	}
	
	public interface OnDismissListener{
		void onDismiss(boolean okButtonCLicked);
	}

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}
}
