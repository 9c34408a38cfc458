/*
 * Shows a ToneBox passed in the argument bundle, starts setting it as the default tone as soon as
 * the view is built, and lists its tones in a read-only RecyclerView. setArguments must run before
 * onCreateView, because that is where toneBox is read, and showDialog keeps that order. Close
 * dismisses the dialog. My account either routes the host toward the account screen or, for a
 * logged-out user, opens a register prompt. Every dismissal ends in a local broadcast that
 * listeners can use to learn the dialog has closed.
 */
package br.com.fenrofen.rbt.musicbox;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.main.MainFragments;
import br.com.fenrofen.rbt.main.MainGoToRegisterDialog;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.search.SearchActivity;
import br.com.fenrofen.rbt.tone.EditableToneAdapter;
import br.com.fenrofen.rbt.ui.ImageDownloader;
import br.com.fenrofen.rbt.ui.views.BaseNavigationActivity;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.navigation.NavigationManager;
import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.ui.views.DefaultFontButton;
import com.fenrofen.lib.ui.views.TopCropImageView;
import br.com.fenrofen.rbt.tone.ToneMusicBoxItem;

public class MusicBoxDialog extends DialogFragment {


    /**
     * Action of the intent that notifyCloseDialog sends through LocalBroadcastManager. Receivers
     * registered for this action are told each time the dialog is dismissed.
     */
    public static final String LOCAL_BROADCAST_MUSICBOX_DIALOG_CLOSE = "br.com.fenrofen.rbt.musicbox.LOCAL_BROADCAST_MUSICBOX_DIALOG_CLOSE";

    DefaultFontButton closeBt;

    TextView musicboxDescriptionTv;
    private TopCropImageView musicboxIv;
    private RecyclerView musicBoxRv;
    DefaultFontButton myAccountBt;
    ProgressBar progressBarGeneral;
    private EditableToneAdapter editableToneAdapter;
    private ToneBox toneBox;
    /**
     * Host activity, cast in onAttach. A host that does not extend BaseNavigationActivity throws
     * ClassCastException at attach time.
     */
    private BaseNavigationActivity mActivity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (BaseNavigationActivity) context;

    }


    /**
     * Arguments are set before show, so the setArguments override fills toneBox before the view is
     * created. The bundle must hold a ToneBox under
     * ToneMusicBoxItem.LOCAL_BROADCAST_EXTRA_TONEBOX.
     */
    public static void showDialog(FragmentManager fragmentManager, Bundle args) {

        // Create an instance of the dialog fragment and show it

        MusicBoxDialog musicBoxDialog = new MusicBoxDialog();

        musicBoxDialog.setArguments(args);

        musicBoxDialog.show(fragmentManager, "MusicBoxDialog");
    }

    /**
     * Shows the progress bar while ToneController.addToneDefault runs with the current toneBox. On
     * success it logs the activation event with the label "Song" and hides the bar, and the dialog
     * stays open. On a generic error it hides the bar and dismisses the dialog.
     */
    private void activateMusicBox()
    {
        progressBarGeneral.setVisibility(View.VISIBLE);
        ToneController.addToneDefault(getContext(), toneBox, new HttpListener<ToneBox>(){
            @Override
            public boolean onSuccess(HttpResponse response, ToneBox data) {
                RbtAnalytics.sendEvent(getContext(),  RbtAnalytics.Events.ACTIVATION_ACTIVATE_MUSICBOX,
                        "Song");
                progressBarGeneral.setVisibility(View.GONE);
                return true;
            }

            @Override
            public void onGenericError(HttpResponse response, ToneBox data) {
                progressBarGeneral.setVisibility(View.GONE);
                MusicBoxDialog.this.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.rbt_musicbox_dialog, container);

        musicboxIv = view.findViewById(R.id.rbt_musicbox_iv);
        // Runs after musicboxIv is bound, because the download targets that view. It reads the
        // album URL from toneBox.
        loadAlbumImage();

        musicboxDescriptionTv = view.findViewById(R.id.rbt_musicbox_description_tv);

        // The activation text is set only when a box is present. Without one, the text from the
        // layout stays.
        if(toneBox != null) {
            musicboxDescriptionTv.setText(getString(R.string.rbt_musicbox_activation_description));
        }

        progressBarGeneral = view.findViewById(R.id.rbt_musicbox_progressBarGeneral);


        closeBt = view.findViewById(R.id.rbt_musicbox_close_bt);

        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MusicBoxDialog.this.dismiss();
            }
        });

        myAccountBt = view.findViewById(R.id.rbt_musicbox_my_account_bt);

        myAccountBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen event is sent on every click, whether or not the user is logged in.
                RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.MENU_MISTONOS);

                {
                    if(UserController.getInstance().isLoggedIn()){


                        // Inside SearchActivity, the target is stored under
                        // KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO and the activity finishes, so whichever
                        // screen reads that key can open My account.
                        if(mActivity instanceof SearchActivity)
                        {
                            RbtPreferences.savePreference(mActivity.getApplicationContext(), "KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO",
                                    MainFragments.MY_ACCOUNT.name());

                            mActivity.finish();

                        }else {
                            // In any other host, the My account fragment is added to the back
                            // stack of the default flow.
                            Fragment fragToGo = MainFragments.MY_ACCOUNT.getInstance();

                            // This branch assumes the host holds rbt_mainActivity_contentFrag.
                            RbtNavigationManager.getInstance().goToFragment(mActivity, mActivity.getSupportFragmentManager(), fragToGo, null, R.id.rbt_mainActivity_contentFrag,
                                    NavigationManager.FRAG_TRANS_ADD_BACK_STACK, RbtNavigationManager.DEFAULT_FLOW_ID);
                        }


                        // Only the logged-in path dismisses. For a logged-out user the dialog
                        // stays open under the register prompt.
                        MusicBoxDialog.this.dismiss();

                    }
                    else {

                        MainGoToRegisterDialog.showGoToRegisterDialog(getActivity(), getActivity().getSupportFragmentManager(), new MainGoToRegisterDialog.GoToRegisterDialogListener() {
                            @Override
                            public void onDismiss(boolean goToRegister) {



                            }
                        });


                    }
                }

            }
        });

        musicBoxRv = view.findViewById(R.id.rbt_musicbox_rv);

        // Activation starts right away, before the list is built. progressBarGeneral is already
        // bound above, and the callbacks depend on it.
        activateMusicBox();

        // The download, play and activate options are switched off, and the star and divider are
        // hidden, so the rows only show the box's tones.
        editableToneAdapter = new EditableToneAdapter();
        editableToneAdapter.setShowDownloadOption(false);
        editableToneAdapter.setShowPlayOption(false);
        editableToneAdapter.setShowActivateOption(false);
        editableToneAdapter.setHideStar(true);
        editableToneAdapter.setHideDivider(true);

        // Tones are passed on only when both the box and its tone list exist. Otherwise the
        // adapter is given no tones.
        if (editableToneAdapter != null && toneBox != null && toneBox.getTones() != null)
        {
            editableToneAdapter.setTones(toneBox.getTones());
        }

        // Set the recyclerview layout manager
        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        musicBoxRv.setLayoutManager(llm);

        // Set the recyclerview adapter
        musicBoxRv.setAdapter(editableToneAdapter);
        editableToneAdapter.notifyDataSetChanged();

        return view;
    }


    /**
     * Covers every way the dialog closes, whether the close button, the error callback, the
     * account path or cancelling the dialog, so the broadcast goes out once for each dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        notifyCloseDialog();
    }

    /**
     * On large screens, or on exactly API 16, the image is requested at the screen width with a
     * height scaled by the placeholder's aspect ratio. Every other device requests it with the
     * placeholder only and no target size.
     */
    private void loadAlbumImage() {


        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN ) {

            int targetW = Util.getScreenW(getContext());

            BitmapFactory.Options options = Util.getImageDimensions(getContext(),
                    R.drawable.rbt_rect_place_holder);

            int imageW = options.outWidth;
            int imageH = options.outHeight;

            // Multiplying before dividing keeps the ratio in integer math. Example: placeholder
            // 600x300 on a 1080-wide screen gives 300*1080/600 = 540, whereas 300/600 alone would
            // truncate to 0.
            int targetH = imageH * targetW / imageW;

            ImageDownloader.getInstance().download(toneBox.getAlbumImageUrl(),
                    musicboxIv,R.drawable.rbt_rect_place_holder, targetW, targetH);
        }
        else {

            ImageDownloader.getInstance().download(toneBox.getAlbumImageUrl(),
                    musicboxIv,R.drawable.rbt_rect_place_holder);
        }
    }

    /**
     * Reads toneBox from the bundle as soon as arguments arrive. A null bundle throws here, and a
     * value under the key that is not a ToneBox fails the cast.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        toneBox = (ToneBox) args.getSerializable(ToneMusicBoxItem.LOCAL_BROADCAST_EXTRA_TONEBOX);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // FEATURE_NO_TITLE has to be requested before the window's content is set. onCreateDialog
        // runs before the view is attached, so the request is made in time.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide dialog default title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * The intent carries only the action, with no extras, so receivers learn that the dialog
     * closed but not how.
     */
    private void notifyCloseDialog() {

        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_MUSICBOX_DIALOG_CLOSE);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
