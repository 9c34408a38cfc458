package br.com.fenrofen.rbt.ui;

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

/**
 * Neither button dismisses the dialog, so the listener must dismiss the fragment it receives. With
 * no listener set, both buttons do nothing.
 */
public class GeneralDialogTwoButtons extends DialogFragment {

	private String text;
	protected TextView btRight;
	protected TextView btLeft;
	private GeneralDialogTwoButtonsListener generalDialogTwoButtonsListener;


	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Same key as DefaultDialog. args must not be null.
		text = args.getString("DefaultDialogText");
	}
	
	public void setGeneralDialogTwoButtonsListener(
			GeneralDialogTwoButtonsListener generalDialogTwoButtonsListener) {
		this.generalDialogTwoButtonsListener = generalDialogTwoButtonsListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater i, ViewGroup container,
			Bundle savedInstanceState) {
		View v = i.inflate(R.layout.rbt_general_dialog_two_buttons, container);
		((TextView)v.findViewById(R.id.rbt_generalDialogTwoButtons_tv)).setText(text);
		
		btRight = v.findViewById(R.id.rbt_generalDialogTwoButtons_btRight);
		btLeft = v.findViewById(R.id.rbt_generalDialogTwoButtons_btLeft);
		
		btRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(generalDialogTwoButtonsListener != null){
					generalDialogTwoButtonsListener.onClickRight(GeneralDialogTwoButtons.this, view);
				}
			}
		});
		
		btLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(generalDialogTwoButtonsListener != null){
					generalDialogTwoButtonsListener.onClickLeft(GeneralDialogTwoButtons.this, view);
				}
			}
		});
		
		return v;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return d;
	}
	
	public static void showDefaultDialog(FragmentManager fm, String text,GeneralDialogTwoButtonsListener generalDialogTwoButtonsListener){
		GeneralDialogTwoButtons d = new GeneralDialogTwoButtons();
		d.setGeneralDialogTwoButtonsListener(generalDialogTwoButtonsListener);
		showDialog(fm, d, text);
	}
	
	/**
	 * This always replaces df's arguments with a new bundle. It uses the same "DefaultDialog" tag
	 * as DefaultDialog.
	 */
	public static void showDialog(FragmentManager fm, DialogFragment df, String text){
		Bundle b = new Bundle();
		b.putString("DefaultDialogText", text);
		df.setArguments(b);
		df.show(fm,"DefaultDialog");
	}
	
	public interface GeneralDialogTwoButtonsListener{
		void onClickRight(DialogFragment f,View v);
		void onClickLeft(DialogFragment f,View v);
	}
	
}
