/*
 * A list row for one tone with activate, preview and download buttons, built from
 * ThreeStatesButton views whose looks subclasses supply through setButtonsResources and whose
 * layout they inflate in init before calling super.init. The constructors run init, which wires
 * the click handlers; onBindViewHolder then stores the tone and sets the activate and download
 * looks from the activation and download records. Clicks send analytics events and reach the rest
 * of the app through local broadcasts (edit screen, register dialog, download dialog, preview
 * finished) or by opening the downloaded file. All three click handlers read the tone field, so a
 * bind is expected before any click.
 */
package br.com.fenrofen.rbt.tone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.download.DownloadDbController;
import br.com.fenrofen.rbt.download.RbtDownloadData;
import br.com.fenrofen.rbt.download.RbtDownloadManagerService;
import br.com.fenrofen.rbt.player.RbtMediaPlayer;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.RegisterActivity;

import com.fenrofen.lib.http.network.NetworkUtils;
import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.utils.MLog;

import java.io.File;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;

public abstract class ToneBaseListItem extends RelativeLayout implements ToneStateListener
{

    public static final int ANIMATION_TIME = 250;

    /**
     * Local broadcast actions and extra keys; receivers must match these exact strings.
     */
    public static final String LOCAL_BROADCAST_GO_TO_FRAGMENT_EDIT = "br.com.fenrofen.rbt.tone.ToneBaseListItem.LOCAL_BROADCAST_GO_TO_SINGER_DETAIL_FRAGMENT";

    public static final String LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES = "br.com.fenrofen.rbt.tone.ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES";

    public static final String LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_DATA = "br.com.fenrofen.rbt.tone.ToneBaseListItem.LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_DATA";

    public static final String LOCAL_BROADCAST_NOTIFY_TONE_PREVIEW_FINISHED = "br.com.fenrofen.rbt.tone.ToneBaseListItem.LOCAL_BROADCAST_NOTIFY_TONE_PREVIEW_FINISHED";

    public static final String LOCAL_BROADCAST_EXTRA_TONE_TAG = "br.com.fenrofen.rbt.tone.ToneBaseListItem.LOCAL_BROADCAST_EXTRA_TONE_TAG";

    public static final String LOCAL_BROADCAST_EXTRA_TONE = "br.com.fenrofen.rbt.tone.ToneBaseListItem.LOCAL_BROADCAST_EXTRA_TONE";

    /**
     * Set by onBindViewHolder and onToneStateChanged, and null until then.
     */
    protected Tone tone;

    /**
     * Optional; it is told when a preview is about to start.
     */
    protected ToneItemListener toneItemListener;

    protected ThreeStatesButton buttonActivate, btDownload, buttonPlay;

    protected ImageButton btDelete;

    protected ImageView imageLoading;

    protected View star;

    protected boolean opened = false;

    /**
     * When true, onBindViewHolder leaves the activate look as it is.
     */
    protected boolean animatingBlueLabel = false;


    public ToneBaseListItem(Context context)
    {
        super(context);
        // Calling the overridable init here lets subclasses inflate their layout before the view
        // lookups in this class's init run.
        init();
    }

    public ToneBaseListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ToneBaseListItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }




    public void setShowDownloadOption(boolean showDownloadButton){
        // The button is hidden whenever the tone lacks full-track info or either URL, whatever the
        // flag, so call this after binding.
        if(tone == null || tone.getFullTrackInfo() == null || tone.getFullTrackInfo().getToneDownloadUrl() == null
            || tone.getFullTrackInfo().getToneDetailUrl() == null){
            btDownload.setVisibility(View.GONE);
            return;
        }

        if(showDownloadButton){
            btDownload.setVisibility(View.VISIBLE);
        }else{
            btDownload.setVisibility(View.GONE);
        }
    }

    public void setShowPlayOption(boolean showPlayButton){
        // With no bound tone the button is hidden regardless of the flag.
        if(tone == null){
            buttonPlay.setVisibility(View.GONE);
            return;
        }
        if(showPlayButton){
            buttonPlay.setVisibility(View.VISIBLE);
        }else{
            buttonPlay.setVisibility(View.GONE);
        }
    }

    public void setShowActivateOption(boolean showActivateButton){
        if(tone == null){
            buttonActivate.setVisibility(View.GONE);
            return;
        }
        if(showActivateButton){
            buttonActivate.setVisibility(View.VISIBLE);
        }else{
            buttonActivate.setVisibility(View.GONE);
        }
    }

    public void setHideStar(boolean hideStar){
        // This only hides; passing false does not make a hidden star visible again, which matters
        // when a row is reused.
        if(hideStar){
            star.setVisibility(View.GONE);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener){
        super.setOnClickListener(onClickListener);
    }




    public void setToneItemListener(ToneItemListener toneItemListener){
        this.toneItemListener = toneItemListener;
    }

    public void updateDownloadState(){
        // Dereferences tone, so a tone must already be bound. No record, failed or canceled gives
        // state 1 (download), completed gives state 2 (play), and enqueued or downloading gives
        // state 1 with the dots animation.
        RbtDownloadData rbtDownloadData = DownloadDbController.getInstance(getContext()).findDownload(tone.getId());

        if(rbtDownloadData == null){
            btDownload.setState1();
            return;
        }

        DaoDownload.DownloadState state = rbtDownloadData.getDownloadState();
        // A record without a state shows state 1; none of the branches below match null, so
        // nothing else happens.
        if(state == null){
            btDownload.setState1();
        }

        if(state == DaoDownload.DownloadState.FAILED || state == DaoDownload.DownloadState.CANCELED){
            // Stopping before setState lets setState replace the animation with the real icon.
            if(btDownload.isAnimating()){
                btDownload.stopAnimation();
            }
            btDownload.setState1();
        }else if(state == DaoDownload.DownloadState.COMPLETED){
            if(btDownload.isAnimating()){
                btDownload.stopAnimation();
            }
            btDownload.setState2();
        }else if(state == DaoDownload.DownloadState.ENQUEUED || state == DaoDownload.DownloadState.DOWNLOADING){
            btDownload.setState1();
            // Checked so that rebinding a row during a download does not reload the animation.
            if(!btDownload.isAnimating()){
                btDownload.startAnimation();
            }
        }
    }

    public void onBindViewHolder(Tone tone)
    {
        this.tone = tone;
        // Cancels any activation spinner left over from the tone this reused row showed before.
        buttonActivate.stopAnimation();

        // This depends on the tone assigned just above.
        updateDownloadState();

        // The delete button is hidden on every bind, and nothing in this class shows it.
        btDelete.setVisibility(View.GONE);
        TextView title = findViewById(R.id.rbt_toneListItem_title);
        title.setText(tone.getName());
        TextView subTitle = findViewById(R.id.rbt_toneListItem_subtitle);
        subTitle.setText(tone.getArtistName());

        // The activate look is refreshed only when no blue-label or button animation is running.
        // Activated tones show state 2 (edit), others state 1 (activate).
        if (!animatingBlueLabel && !buttonActivate.isAnimating())
        {
            if (DataProvider.getInstance().isActivated(tone))
            {
                buttonActivate.setState2();
            }
            else
                buttonActivate.setState1();
        }
    }

    @Override
    public void onToneStateChanged(Tone tone)
    {
        // Only the spinner is stopped and the tone swapped; the activate look is refreshed on the
        // next bind.
        buttonActivate.stopAnimation();
        this.tone = tone;
    }

    protected abstract boolean isBanner();

    /**
     * Default looks: activate and play use the six-argument overload and keep their text color,
     * while download also sets text colors for both states.
     */
    protected void setButtonsResources(){
        buttonActivate.setStatesData(R.color.rbt_activate_button_color, R.drawable.rbt_star_white, R.string.rbt_tone_list_item_activate, R.color.rbt_activate_button_color,
                R.drawable.rbt_edit, R.string.rbt_tone_list_item_edit);

        buttonPlay.setStatesData(R.color.rbt_play_button_color, R.drawable.rbt_preview_icon, R.string.rbt_tone_preview, R.color.rbt_play_button_color,
                R.drawable.rbt_icon_stop, R.string.rbt_tone_stop);

        btDownload.setStatesData(R.color.rbt_download_button_color, R.drawable.rbt_downloaded_icon_banner,
                R.string.rbt_tone_download, R.color.rbt_downloaded_text_color,
                R.color.rbt_downloaded_button_color, R.drawable.rbt_icon_play, R.string.rbt_tone_play,
                R.color.rbt_downloaded_text_color);
    }

    protected void init()
    {
        btDownload = (ThreeStatesButton) findViewById(R.id.rbt_toneListItem_btDownload);
        // Made visible here; setShowDownloadOption may hide it later.
        btDownload.setVisibility(View.VISIBLE);
        buttonActivate = findViewById(R.id.rbt_toneListItem_btActivate);
        star = findViewById(R.id.rbt_toneListItem_starActiveState);
        btDelete = findViewById(R.id.rbt_toneListItem_delete);
        imageLoading = findViewById(R.id.rbt_toneListItem_loading);
        buttonPlay = (ThreeStatesButton) findViewById(R.id.rbt_toneListItem_btPlay);

        // Looks must be stored before setState1, otherwise setState1 would apply ids of 0.
        setButtonsResources();
        // Only play gets an initial look here; activate and download get theirs on bind.
        buttonPlay.setState1();

        btDownload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // A completed record opens the file, and a missing, failed or canceled one asks
                // for the download dialog. Enqueued or downloading records do nothing, and the
                // button is disabled anyway while its animation runs.
                RbtDownloadData data = DownloadDbController.getInstance(getContext()).findDownload(tone.getId());
                if(data != null && data.getDownloadState() == DaoDownload.DownloadState.COMPLETED){
                    RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.DOWNLOAD_REQUEST, tone.getId());

                    Intent intent = new Intent();
                    String filePath = RbtDownloadManagerService.createFilePath(tone, getContext());
                    File file = new File(filePath);

                    // The authority is the package name plus ".file.provider", which has to match
                    // the FileProvider declared for the app; the content URI lets the viewer read
                    // the file without a raw path.
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".file.provider", file);
                    MLog.temp("Path uri: "+uri);
                    getContext().grantUriPermission(getContext().getApplicationContext().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(uri, "audio/mp3");
                    intent.setAction(Intent.ACTION_VIEW);
                    // The grant flags on the intent pass access to whichever app handles
                    // ACTION_VIEW for audio/mp3.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContext().startActivity(intent);
                } else if (data == null || data.getDownloadState() == DaoDownload.DownloadState.FAILED
                        || data.getDownloadState() == DaoDownload.DownloadState.CANCELED){
                    showDialogDownloadData();
                }
            }
        });

        buttonPlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No network means no preview and no state change.
                if (!NetworkUtils.isNetworkAvailable(getContext()))
                {
                    Util.showToastOnUIThread(getContext(), R.string.rbt_toast_no_internet_connection);
                    return;
                }

                // State 2 is the stop look, shown while playing, so a tap there stops playback and
                // announces that the preview finished.
                if (!buttonPlay.isState1())
                {
                    buttonPlay.setState1();
                    RbtMediaPlayer.getInstance(getContext()).stop();
                    RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.STOP, getItemTag());

                    notifyTonePreviewFinished();
                }
                else
                {
                    if(toneItemListener != null){
                        toneItemListener.onPlay();
                    }

                    RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.PLAY, getItemTag());
                    // The dots animation disables the button until the player reports prepared,
                    // completed or error.
                    buttonPlay.startAnimation();
                    RbtMediaPlayer.PlayerListener playerListener = new RbtMediaPlayer.PlayerListener()
                    {

                        @Override
                        public void onPrepared()
                        {
                            // Player callbacks are posted to the button so the view changes run on
                            // the UI thread whatever thread calls back.
                            buttonPlay.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    buttonPlay.stopAnimation();
                                    buttonPlay.setState2();
                                }
                            });
                        }

                        @Override
                        public void onCompletion()
                        {

                            // Completion resets to state 1 and broadcasts the finish; the error
                            // path below also resets but sends no finish broadcast.
                            buttonPlay.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    buttonPlay.stopAnimation();
                                    buttonPlay.setState1();
                                    notifyTonePreviewFinished();
                                }
                            });

                        }

                        @Override
                        public void onError()
                        {
                            buttonPlay.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    buttonPlay.stopAnimation();
                                    buttonPlay.setState1();
                                    Util.showToast(getContext(), R.string.rbt_toast_error_play_tone);
                                }
                            });
                        }
                    };

                    // From here on, the listener above drives the button.
                    RbtMediaPlayer.getInstance(getContext()).playMusicFromUrl(getContext(), tone.getPreviewUrl(), playerListener);
                }
            }
        });
        buttonActivate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The analytics event reflects the current activation: edit when active, activate
                // otherwise.
                if (DataProvider.getInstance().isActivated(tone))
                    RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.ACTIVATION_EDIT, getItemTag());
                else
                    RbtAnalytics.sendEvent(getContext(), RbtAnalytics.Events.ACTIVATION_ACTIVATE, getItemTag());
                // Logged-out users get the register dialog broadcast carrying the tone. Freemium
                // users may edit only freemium tones and otherwise get the same dialog flagged for
                // an upgrade. Every other user goes straight to the edit screen.
                if (!UserController.getInstance().isLoggedIn())
                {
                    Intent intent = new Intent(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(MainGoToRegisterDialog.KEY_TONE_PARAM, tone);
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
                else
                {
                    if ((UserController.getInstance().isFreemiumSubscription()))
                    {

                        if (ToneController.isFreemiumTone(tone))
                        {
                            goToEditFragment();

                        }
                        else
                        {
                            Intent intent = new Intent(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM, true);
                            bundle.putSerializable(MainGoToRegisterDialog.KEY_TONE_PARAM, tone);
                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        }
                    }
                    else
                    {
                        goToEditFragment();
                    }
                }

            }
        });

    }

    private String getItemTag(){
        // The tag tells banner rows from plain song rows in analytics and in the preview-finished
        // broadcast.
        return isBanner() ? "banner" : "song";
    }

    private void goToEditFragment()
    {
        Intent intent = new Intent();
        intent.setAction(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EDIT);
        // The tone goes under the literal key "EXTRA_TONE", not LOCAL_BROADCAST_EXTRA_TONE, so
        // receivers must read that key; the properties extra is 0.
        intent.putExtra("EXTRA_TONE", tone);
        intent.putExtra(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES, 0);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void showDialogDownloadData(){
        Intent intent = new Intent();
        intent.setAction(ToneBaseListItem.LOCAL_BROADCAST_SHOW_DIALOG_DOWNLOAD_DATA);
        intent.putExtra(ToneBaseListItem.LOCAL_BROADCAST_EXTRA_TONE, tone);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void notifyTonePreviewFinished(){
        Intent intent = new Intent();
        intent.setAction(ToneBaseListItem.LOCAL_BROADCAST_NOTIFY_TONE_PREVIEW_FINISHED);
        intent.putExtra(ToneBaseListItem.LOCAL_BROADCAST_EXTRA_TONE, tone);
        // Carries both the tone and the row tag so listeners can tell which preview ended and from
        // what kind of row.
        intent.putExtra(LOCAL_BROADCAST_EXTRA_TONE_TAG, getItemTag());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void stopItem(){
        // The player is stopped only if it is playing this row's preview, so stopping one row does
        // not cut off another row's audio.
        if(tone != null && RbtMediaPlayer.getInstance(getContext()).isPlaying(tone.getPreviewUrl())){
            //The audio from this itemview is playing, then stop it
            RbtMediaPlayer.getInstance(getContext()).stop();
        }

        // A preview that is still preparing leaves the animation as the icon, so the animation is
        // stopped and state 1 reapplied; otherwise the button is reset only if it shows the stop
        // look.
        if(buttonPlay.isAnimating()){
            buttonPlay.stopAnimation();
            buttonPlay.setState1();
        }else if(!buttonPlay.isState1()){
            buttonPlay.setState1();
        }
    }


    public boolean isOpened()
    {
        return opened;
    }

    /**
     * Called from the play handler just before a preview is requested.
     */
    public interface ToneItemListener{
        void onPlay();
    }
}
