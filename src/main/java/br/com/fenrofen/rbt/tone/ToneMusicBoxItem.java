package br.com.fenrofen.rbt.tone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;

/**
 * Music box banner row. It reuses the base tone row layout, but shows only the description and the
 * activate button, and that button opens a dialog instead of activating a tone.
 */
public class ToneMusicBoxItem extends ToneBaseListItem{

	public static final String LOCAL_BROADCAST_EXTRA_TONEBOX = "LOCAL_BROADCAST_EXTRA_TONEBOX";
	public static final String LOCAL_BROADCAST_SHOW_DIALOG_MUSICBOX = "br.com.fenrofen.rbt.tone.ToneMusicBoxItem.LOCAL_BROADCAST_SHOW_DIALOG_MUSICBOX";
	protected ToneBox toneBox;

	public ToneMusicBoxItem(Context context) {
		super(context);
	}

	public ToneMusicBoxItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToneMusicBoxItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Only posts a local broadcast. The dialog appears only if a receiver is registered for this
	 * action. toneBox is null until onBindViewHolder has run.
	 */
	private void showDialogMusicBox() {
		Intent intent = new Intent();
		intent.setAction(LOCAL_BROADCAST_SHOW_DIALOG_MUSICBOX);
		intent.putExtra(LOCAL_BROADCAST_EXTRA_TONEBOX,toneBox);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
	
	@Override
	protected boolean isBanner() {
		return true;
	}
	
	@Override
	protected void setButtonsResources(){
		buttonActivate.setStatesData(
				R.color.rbt_transparent, R.drawable.rbt_star_white,
				R.string.rbt_tone_list_item_activate, R.color.rbt_transparent,
				R.drawable.rbt_star_white, R.string.rbt_tone_list_item_edit);
		buttonPlay.setStatesData(
				R.color.rbt_transparent, R.drawable.rbt_icon_play,
				R.string.rbt_tone_play, R.color.rbt_transparent,
				R.drawable.rbt_icon_stop, R.string.rbt_tone_stop);
	}
	
	@Override
	protected void init() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.rbt_tone_base_list_item, this, true);
		btDownload =  (ThreeStatesButton) findViewById(R.id.rbt_toneListItem_btDownload);
		buttonActivate=  (ThreeStatesButton) findViewById(R.id.rbt_toneListItem_btActivate);
		star = findViewById(R.id.rbt_toneListItem_starActiveState);
		btDelete = (ImageButton)findViewById(R.id.rbt_toneListItem_delete);
		imageLoading = (ImageView)findViewById(R.id.rbt_toneListItem_loading);
		buttonPlay = (ThreeStatesButton) findViewById(R.id.rbt_toneListItem_btPlay);
		
		setButtonsResources();
		
		buttonActivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login check comes before the freemium check, so a logged-out user always
				// gets the plain register prompt and never the upgrade variant.
				if(!UserController.getInstance().isLoggedIn()){
					Intent intent = new Intent(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}
				else if(UserController.getInstance().isFreemiumSubscription()){
					// Freemium users are asked to upgrade before editing the music box
					Intent intent = new Intent(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);
					Bundle bundle = new Bundle();
					bundle.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM,true);
					bundle.putSerializable(LOCAL_BROADCAST_EXTRA_TONEBOX,toneBox);

					intent.putExtras(bundle);

					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}
				else{
					showDialogMusicBox();

				}

			}
		});
	}
	
	
	/**
	 * Must run after init(), which looks up buttonActivate and btDelete. It resets state left by
	 * the previously bound item: any running animation, the delete button, and the title and
	 * subtitle.
	 */
	public void onBindViewHolder(ToneBox toneBox){
		this.toneBox = toneBox;
		buttonActivate.stopAnimation();
		btDelete.setVisibility(View.GONE);
		findViewById(R.id.rbt_toneListItem_title).setVisibility(View.GONE);
		findViewById(R.id.rbt_toneListItem_subtitle).setVisibility(View.GONE);
		findViewById(R.id.rbt_toneListItem_description).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.rbt_toneListItem_description)).setText(toneBox.getDescription());
		// Always state 1, whatever the tone box holds. That is the "activate" label pair set in
		// setButtonsResources.
		buttonActivate.setState1();
		
	}
}
