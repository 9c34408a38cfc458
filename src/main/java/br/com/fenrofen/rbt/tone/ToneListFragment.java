/*
 * Abstract base for tone lists that keeps the rows of a GenericListFragment in step with tone
 * events and runs a multi-select mode for activating several tones at once. A local receiver maps
 * ToneController list, tone and stop events to calls on the externally set ToneListListener, then
 * to adapter notifications, while a DownloadStatusReceiver refreshes single rows. With the
 * enable_tone_musicbox_auto flag on, a toggle bar switches selection mode and broadcasts enter and
 * exit actions. Its OK button packs the selected, not yet activated tones into a ToneBox broadcast
 * for the music box dialog.
 */
package br.com.fenrofen.rbt.tone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.player.RbtMediaPlayer;
import br.com.fenrofen.rbt.register.controllers.UserController;

import com.fenrofen.lib.http.download.DownloadData;
import com.fenrofen.lib.http.download.services.DownloadStatusReceiver;
import com.fenrofen.lib.ui.list.EndlessListAdapter;
import com.fenrofen.lib.ui.list.GenericListFragment;

import java.util.ArrayList;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;
import br.com.fenrofen.rbt.musicbox.MusicBoxDialog;

public abstract class ToneListFragment extends GenericListFragment {
    /**
     * Action strings sent through LocalBroadcastManager by enterSelectionMode and
     * exitSelectionMode.
     */
    public static final String LOCAL_BROADCAST_ENTER_SELECTION_MODE = "com.fenrofen.lib.ui.list.ToneListFragment.LOCAL_BROADCAST_ENTER_SELECTION_MODE";
    public static final String LOCAL_BROADCAST_EXIT_SELECTION_MODE = "com.fenrofen.lib.ui.list.ToneListFragment.LOCAL_BROADCAST_EXIT_SELECTION_MODE";
    /**
     * True between enterSelectionMode and exitSelectionMode. togleSelectionMode reads it to pick
     * the direction, and the music box close event reads it to decide whether to leave the mode.
     */
    protected boolean selectionModeActivated = false;
    /**
     * Selection bar views. They are looked up only in onCreateView, when enable_tone_musicbox_auto
     * is on and the layout has the toggle, and stay null otherwise.
     */
    private View activateManyTogleView;
    private TextView activateManyText;
    private ImageView activateManyIcon;
    private TextView activateManyOkBt;
    private TextView activateManyOrientations;
    /**
     * Supplied through setToneListListener. Most callers skip their work while it is null, but
     * removeItem expects it to be set.
     */
    protected ToneListListener toneListListener;
    private DownloadStatusReceiver downloadStatusReceiver;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void doRequest(boolean fromPullOrRotation) {
        // Only a pull or rotation reload stops playback. This fragment's own receiver also gets
        // STOP_ALL and closes every open row through closeAll.
        if (fromPullOrRotation) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ToneController.TONE_BROADCAST_STOP_ALL));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected View inflateRoot(LayoutInflater inflater) {
        // Inflated without a parent, so the root gets no layout params derived from a container.
        return inflater.inflate(R.layout.rbt_selectable_list_fragment, null);
    }

    public void setToneListListener(ToneListListener toneListListener) {
        this.toneListListener = toneListListener;
    }

    @Override
    protected boolean setContentSuccess(RecyclerView.Adapter adapter, int itemsCount, boolean fromPullOrRotation) {
        return super.setContentSuccess(adapter, itemsCount, fromPullOrRotation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the shared player and closes open rows, so nothing keeps
        // playing or stays expanded in the background.
        RbtMediaPlayer.getInstance(getContext()).stop();
        if (toneListListener != null)
            toneListListener.closeAll();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ToneController.TONE_BROADCAST_TONE_LIST_UPDATED);
        filter.addAction(ToneController.TONE_BROADCAST_TONE_UPDATED);
        filter.addAction(ToneController.TONE_BROADCAST_STOP_ALL);
        filter.addAction(MusicBoxDialog.LOCAL_BROADCAST_MUSICBOX_DIALOG_CLOSE);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // compareTo equal to zero is plain string equality, so each action goes to exactly
                // one branch.
                if (intent.getAction().compareTo(ToneController.TONE_BROADCAST_TONE_LIST_UPDATED) == 0) {
                    if (toneListListener != null) {
                        // The listener reloads its data first, then the whole adapter is redrawn.
                        // Without a listener nothing happens.
                        toneListListener.updateList();
                        if (getAdapter() != null)
                            getAdapter().notifyDataSetChanged();
                    }
                } else if (intent.getAction().compareTo(ToneController.TONE_BROADCAST_TONE_UPDATED) == 0) {
                    if (toneListListener != null) {
                        int viewPosition = -1;
                        // The changed tone and its state arrive as extras. When the tone is
                        // absent, the whole list is redrawn instead.
                        Tone tone = (Tone) intent.getExtras().getSerializable(ToneController.BROADCAST_EXTRA_TONE);
                        int toneState = intent.getExtras().getInt(ToneController.BROADCAST_EXTRA_STATE);
                        if (tone != null && toneListListener != null) {
                            // ADDED inserts through the listener and animates one row at the
                            // returned position. A result of -1 means the listener placed no row,
                            // so no notify is sent. Other states that come with a tone do nothing
                            // here.
                            if (toneState == ToneController.TONE_STATE_ADDED) {
                                viewPosition = toneListListener.addItem(tone);
                                if (viewPosition != -1) {
                                    getAdapter().notifyItemRangeInserted(viewPosition, 1);
                                }
                            } else if (toneState == ToneController.TONE_STATE_REMOVED) {
                                // REMOVED goes through removeItem, which subclasses can override
                                // since it is protected.
                                ToneListFragment.this.removeItem(tone);
                            }
                        } else {
                            getAdapter().notifyDataSetChanged();
                        }
                    }
                } else if (intent.getAction().compareTo(ToneController.TONE_BROADCAST_STOP_ALL) == 0) {
                    if (toneListListener != null)
                        toneListListener.closeAll();
                } else if (intent.getAction().compareTo(MusicBoxDialog.LOCAL_BROADCAST_MUSICBOX_DIALOG_CLOSE) == 0) {
                    // Closing the music box dialog leaves selection mode, restoring the bar, only
                    // if the mode was on. Otherwise togleSelectionMode would enter it instead.
                    if (selectionModeActivated)
                        togleSelectionMode();
                }
            }
        };

        // Every download event only refreshes the row whose id equals the download id, once the
        // list has its toneListListener.
        downloadStatusReceiver = new DownloadStatusReceiver() {

            @Override
            public void onDownloadCompleted(DownloadData data, int downloadWeight) {
                if (toneListListener != null)
                    toneListListener.updateItem(data.getDownloadId());
            }

            @Override
            public void onDownloadCanceled(DownloadData data, int downloadStatus, int downloadWeight) {
                if (toneListListener != null)
                    toneListListener.updateItem(data.getDownloadId());
            }

            @Override
            public void onDownloadStarted(DownloadData data, int downloadWeight) {
                if (toneListListener != null)
                    toneListListener.updateItem(data.getDownloadId());
            }

            @Override
            public void onDownloadFailed(DownloadData data, int downloadStatus, int downloadWeight) {
                if (toneListListener != null)
                    toneListListener.updateItem(data.getDownloadId());
            }

            @Override
            public void onDownloadProgress(DownloadData data, int downloadStatus, int downloadWeight) {
                if (toneListListener != null)
                    toneListListener.updateItem(data.getDownloadId());
            }
        };

        // Registered in onCreate and unregistered in onDestroy, so both receivers stay active
        // while the view is destroyed and recreated.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
        downloadStatusReceiver.register(getContext());
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        activateManyTogleView = view.findViewById(R.id.activate_multiple_tones_togle);

        // With the flag on, the toggle starts INVISIBLE and setContentSuccess reveals it once
        // content has loaded. With the flag off, the toggle is removed and disabled.
        if(getResources().getBoolean(R.bool.enable_tone_musicbox_auto)) {
            if(activateManyTogleView != null) {
                activateManyTogleView.setVisibility(View.INVISIBLE);

                // These lookups happen only here, so togleSelectionMode works only when this
                // branch ran, which is also the only place the toggle's click handler is
                // installed.
                activateManyText = view.findViewById(R.id.activate_many_text);
                activateManyIcon = view.findViewById(R.id.activate_many_icon);
                activateManyOrientations = view.findViewById(R.id.activate_many_orientations);
                activateManyOkBt = view.findViewById(R.id.activate_many_ok_bt);
                activateManyOkBt.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            activateSelectedTones(v.getContext());
                                                        }
                                                    }

                );

                activateManyTogleView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Selection mode needs a logged-in user. Anyone else gets the
                                // go-to-register dialog by broadcast, and the bar is left
                                // unchanged.
                                if (UserController.getInstance().isLoggedIn())
                                    togleSelectionMode();
                                else {
                                    Intent intent = new Intent(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);
                                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                                }
                            }

                        }

                );
            }
        }else {
            disableToneSelectionTogle();
        }

        return view;
    }

    protected void removeItem(Tone tone) {
        // Needs toneListListener set. The listener returns the removed row's position, and -1
        // means no row matched the id, so the adapter is not told.
        int viewPosition = toneListListener.removeItem(tone.getId());
        if(viewPosition != -1)
            getAdapter().notifyItemRangeRemoved(viewPosition,1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        downloadStatusReceiver.unregister(getContext());
    }

    /**
     * Swaps the bar between idle (icon and text) and selecting (orientations and OK button), then
     * broadcasts the new mode. It needs the views found in onCreateView, so it must only be
     * reached with enable_tone_musicbox_auto on.
     */
    protected void togleSelectionMode() {
        if (this.selectionModeActivated) {
            activateManyOrientations.setVisibility(View.GONE);
            activateManyOkBt.setVisibility(View.GONE);
            activateManyIcon.setVisibility(View.VISIBLE);
            activateManyText.setVisibility(View.VISIBLE);
            exitSelectionMode();
        } else {
            activateManyOrientations.setVisibility(View.VISIBLE);
            activateManyOkBt.setVisibility(View.VISIBLE);
            activateManyIcon.setVisibility(View.GONE);
            activateManyText.setVisibility(View.GONE);
            enterSelectionMode();
        }
    }


    private void enterSelectionMode() {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_ENTER_SELECTION_MODE);
        selectionModeActivated = true;
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    private void exitSelectionMode() {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_EXIT_SELECTION_MODE);
        selectionModeActivated = false;
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    protected void activateSelectedTones(Context context) {
        // Users who are not logged in and freemium users both get the go-to-register broadcast
        // instead of activation. Otherwise the adapter must be an EndlessListAdapter, or the call
        // does nothing, and its inner adapter must be a SelectableToneAdapter for the cast.
        if (UserController.getInstance().isLoggedIn()) {
            if (UserController.getInstance().isFreemiumSubscription()) {
                Intent intent = new Intent(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if(getAdapter() instanceof EndlessListAdapter) {
                ArrayList<Tone> selectedTones = ((SelectableToneAdapter) ((EndlessListAdapter) getAdapter()).getAdapter()).getSelectedTones();
                // Nothing happens when no tone is selected.
                if (selectedTones != null && selectedTones.size() > 0) {
                    ToneBox box = new ToneBox();
                    box.setToneBoxType(ToneBox.UserToneBoxType.DEFAULT);
                    ArrayList<Tone> tones = new ArrayList<>();
                    DataProvider dataProvider = DataProvider.getInstance();
                    for (Tone tone : selectedTones) {
                        // Tones that DataProvider already reports as activated are dropped. With
                        // three selected, one of them active, the box holds two. If all are
                        // active, an empty box is still sent.
                        if (!dataProvider.isActivated(tone)) {
                            tones.add(tone);
                        }
                    }
                    box.setTones(tones);
                    showDialogMusicBox(box);
                }
            }
        } else {
            Intent intent = new Intent(MainGoToRegisterDialog.LOCAL_BROADCAST_SHOW_GO_TO_REGISTER_DIALOG);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

   /**
    * Does nothing when the layout has no toggle view. Otherwise it makes the toggle clickable and
    * visible.
    */
   protected void enableToneSelectionTogle() {
        if (activateManyTogleView != null) {
            activateManyTogleView.setEnabled(true);
            activateManyTogleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the toggle takes no space. Does nothing without a toggle
     * view.
     */
    protected void disableToneSelectionTogle() {
        if (activateManyTogleView != null) {
            activateManyTogleView.setEnabled(false);
            activateManyTogleView.setVisibility(View.GONE);
        }
    }

    /**
     * Does not open the dialog itself. It broadcasts the box as an extra to whatever receiver
     * handles the music box action.
     */
    private void showDialogMusicBox(ToneBox tonebox) {
        Intent intent = new Intent();
        intent.setAction(ToneMusicBoxItem.LOCAL_BROADCAST_SHOW_DIALOG_MUSICBOX);
        intent.putExtra(ToneMusicBoxItem.LOCAL_BROADCAST_EXTRA_TONEBOX, tonebox);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    @Override
    protected boolean setContentSuccess(int size, boolean fromPullOrRotation) {
       // Runs after each successful load and reveals the toggle that onCreateView left INVISIBLE,
       // or keeps it removed when the flag is off.
       if(getResources().getBoolean(R.bool.enable_tone_musicbox_auto)) {
           if(activateManyTogleView != null)
               activateManyTogleView.setVisibility(View.VISIBLE);
       } else {
            disableToneSelectionTogle();
       }
        return super.setContentSuccess(size,fromPullOrRotation);
    }
}
