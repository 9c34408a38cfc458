/*
 * Previews one tone and leads the user on to activating it. When the view is built, it hides all
 * content, reads the tone ID from preferences and searches for that single tone. The response
 * either sends an already-activated tone straight to the edit screen, fills in the screen, or
 * shows a toast and goes home. The play button toggles preview playback through the shared
 * RbtMediaPlayer, and the player callbacks swap the icon, label and loading dots. The activate
 * button routes the user by login and freemium state, either to RegisterActivity or to the edit
 * screen. tryingAuthenticate is set before leaving for registration and checked in onResume, so
 * that after a successful login the user continues to the edit screen.
 */
package br.com.fenrofen.rbt.main;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.navigation.RbtNavigationManager;
import br.com.fenrofen.rbt.player.RbtMediaPlayer;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.search.requests.SearchToneRequest;
import br.com.fenrofen.rbt.search.requests.SearchTonesResponse;
import br.com.fenrofen.rbt.tone.ToneInfoDialog;
import br.com.fenrofen.rbt.ui.views.LinkButton;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.navigation.NavigationManager;
import br.com.fenrofen.rbt.tone.ToneBaseListItem;
import br.com.fenrofen.rbt.ui.views.BaseNavigationActivity;

public class TonePreviewFragment extends MainBaseFragment implements MainActivityFragmentInterface {

    public static final String KEY_TONE_ID = "br.com.fenrofen.rbt.main.KEY_TONE_ID";

    //Variables
    private String toneId = null;
    /**
     * Null until the search response delivers a tone; the play and activate buttons stay hidden
     * until fillScreen, so they only act on a loaded tone.
     */
    private Tone tone;
    /**
     * Taken from the arguments in safeSetArguments and forwarded to registration so that screen
     * can hide its freemium option.
     */
    private boolean hideFremiumOption = false;
    /**
     * Set just before opening RegisterActivity; onResume reads it to continue to the edit screen
     * once the user is logged in.
     */
    private boolean tryingAuthenticate = false;

    //UIComponents
    private TextView toneTitleTv;
    private TextView toneArtistTv;
    private TextView activateToneBt;
    private TextView previewButtonText;
    private LinkButton btShare;
    private ProgressBar progressBar;
    private RelativeLayout playStopControls;
    private ImageView playToneBt;
    private ImageView threeDotsAnimation;
    private ImageView toneInfoBt;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public MainActivity getMainActivity() {
        return mActivity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rbt_tone_preview_fragment, container, false);

        // The tone ID comes from a stored preference rather than from the fragment arguments.
        toneId = RbtPreferences.getPreference(getContext(), "KEY_TONE_ID_PARAM");

        toneTitleTv = rootView.findViewById(R.id.rbt_tone_preview_fragment_tvTone);
        toneArtistTv = rootView.findViewById(R.id.rbt_tone_preview_fragment_tvArtist);
        activateToneBt = rootView.findViewById(R.id.rbt_tone_preview_fragment_bt_activate_tone);
        btShare = rootView.findViewById(R.id.rbt_tone_preview_fragment_bt_share_tone);
        previewButtonText = rootView.findViewById(R.id.rbt_tone_preview_fragment_bt_play_subtitle);
        playStopControls = rootView.findViewById(R.id.rbt_tone_preview_fragment_controls_rl);

        // Content stays hidden and the progress bar shows until the search result decides what to
        // display.
        toneTitleTv.setVisibility(View.GONE);
        toneArtistTv.setVisibility(View.GONE);
        activateToneBt.setVisibility(View.GONE);
        btShare.setVisibility(View.GONE);
        previewButtonText.setVisibility(View.GONE);
        playStopControls.setVisibility(View.GONE);

        progressBar = rootView.findViewById(R.id.rbt_tone_preview_fragment_progressBarGeneral);
        progressBar.setVisibility(View.VISIBLE);

        Tone t = new Tone();
        t.setId(toneId);

        // The tone ID is the only search criterion, and the record range starting at 0 and ending
        // at 1 keeps the result to the first match, which is the only one used.
        SearchToneRequest r = new SearchToneRequest();
        r.setTone(t);
        r.setStartRecordNum(0);
        r.setEndRecordNum(1);

        ServiceRequests.getSearchTones(getContext(), new HttpListener<SearchTonesResponse>() {
            @Override
            public boolean onSuccess(HttpResponse http, SearchTonesResponse data) {
                if (data != null) {
                    if (data.getTones() != null && data.getTones().size() > 0) {
                        tone = data.getTones().get(0);
                        // Tones the user already has skip the preview and go directly to the edit
                        // screen.
                        if (DataProvider.getInstance().isActivated(tone)) {
                            goToEditFragment();
                        }else{
                            fillScreen(tone);
                        }
                        return true;
                    } else {
                        // A response that arrives but holds no tones (null or empty list) is
                        // reported as "not found" and returns the user home.
                        Toast.makeText(getContext(), R.string.rbt_tone_preview_toast_tone_not_found, Toast.LENGTH_LONG).show();
                        goHome();
                        return false;
                    }
                } else {
                    // A null response body gets a separate load-error toast before going home.
                    Toast.makeText(getContext(), R.string.rbt_tone_preview_toast_tone_load_error, Toast.LENGTH_LONG).show();
                    goHome();
                    return false;
                }
            }

            @Override
            public void onGenericError(HttpResponse http, SearchTonesResponse data) {
                Toast.makeText(getContext(), R.string.rbt_tone_preview_toast_tone_load_generic_error, Toast.LENGTH_LONG).show();
                goHome();
            }
        }, r);

        threeDotsAnimation = rootView.findViewById(R.id.rbt_tone_preview_fragment_tree_dots_anim);

        toneInfoBt = rootView.findViewById(R.id.rbt_tone_preview_fragment_tone_info);
        toneInfoBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putSerializable("EXTRA_TONE", tone);

                ToneInfoDialog.showDialog(getMainActivity().getSupportFragmentManager(), b);
            }
        });

        // onPrepared replaces the loading dots with a stop icon; onCompletion resets to the play
        // icon; onError also makes the play button visible again, because it was hidden while
        // loading.
        final RbtMediaPlayer.PlayerListener listener = new RbtMediaPlayer.PlayerListener() {
            @Override
            public void onPrepared() {
                previewButtonText.setText(R.string.rbt_tone_preview_stop_lbl);

                threeDotsAnimation.setVisibility(View.INVISIBLE);
                playToneBt.setVisibility(View.VISIBLE);
                playToneBt.setImageResource(R.drawable.rbt_stop_square);
            }

            @Override
            public void onCompletion() {
                previewButtonText.setText(R.string.rbt_tone_preview_play_lbl);
                playToneBt.setImageResource(R.drawable.rbt_play_triangle);
            }

            @Override
            public void onError() {
                previewButtonText.setText(R.string.rbt_tone_preview_play_lbl);
                threeDotsAnimation.setVisibility(View.INVISIBLE);
                playToneBt.setVisibility(View.VISIBLE);
                playToneBt.setImageResource(R.drawable.rbt_play_triangle);
            }
        };

        // The same AnimationDrawable instance is reused and restarted on every play tap.
        final AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.rbt_three_dots_animation);

        playToneBt = rootView.findViewById(R.id.rbt_tone_preview_fragment_play_bt);
        // Hidden until fillScreen shows it, so playback cannot start before the tone is loaded.
        playToneBt.setVisibility(View.GONE);
        playToneBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops only if this tone's preview URL is the one playing, and resets the UI at
                // once without waiting for a player callback; otherwise it shows the dots and
                // starts loading.
                if(RbtMediaPlayer.getInstance(getContext()).isPlaying(tone.getPreviewUrl())){
                    RbtMediaPlayer.getInstance(getContext()).stop();

                    threeDotsAnimation.setVisibility(View.INVISIBLE);
                    playToneBt.setImageResource(R.drawable.rbt_play_triangle);
                    previewButtonText.setText(R.string.rbt_tone_preview_play_lbl);
                }else{
                    // Hidden while loading; onPrepared or onError makes it visible again.
                    playToneBt.setVisibility(View.INVISIBLE);
                    threeDotsAnimation.setVisibility(View.VISIBLE);
                    threeDotsAnimation.setImageDrawable(anim);
                    anim.start();

                    RbtMediaPlayer.getInstance(getContext()).playMusicFromUrl(getContext(), tone.getPreviewUrl(), listener);
                }
            }
        });

        activateToneBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user goes to registration. For example, tapping a freemium tone
                // while hideFremiumOption is true sends a bundle with both EXTRA_KEY_IS_FREEMIUM
                // and EXTRA_KEY_HIDE_FREEMIUM_OPTION set to true.
                if (!UserController.getInstance().isLoggedIn()) {
                    tryingAuthenticate = true;

                    Bundle bundle = new Bundle();

                    if (ToneController.isFreemiumTone(tone)) {
                        bundle.putBoolean(RegisterActivity.EXTRA_KEY_IS_FREEMIUM, true);
                    }

                    if (hideFremiumOption) {
                        bundle.putBoolean(RegisterActivity.EXTRA_KEY_HIDE_FREEMIUM_OPTION, true);
                    }

                    RegisterActivity.startRegisterActivity(mActivity, bundle);
                }else{
                    // A logged-in freemium subscriber can activate freemium tones directly, but a
                    // non-freemium tone sends them to registration with the upgrade flag. Because
                    // they are already logged in, onResume opens the edit screen when they come
                    // back.
                    if (UserController.getInstance().isFreemiumSubscription()){
                        if(ToneController.isFreemiumTone(tone)){
                            goToEditFragment();
                        }else{
                            tryingAuthenticate = true;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(RegisterActivity.EXTRA_KEY_UPGRADE_FREEMIUM, true);
                            RegisterActivity.startRegisterActivity(mActivity, bundle);
                        }
                    }else{
                        goToEditFragment();
                    }
                }
            }
        });

        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTone();
            }
        });

        // Toolbar setup for this screen: titled, with back navigation, and without the drawer
        // indicator, search or logo.
        getMainActivity().disableDrawerIndicator();
        getMainActivity().lockBar();
        getMainActivity().hideSearch();
        getMainActivity().enableTitle();
        getMainActivity().setToolbarTitle(R.string.rbt_screen_title_activate_tone);
        getMainActivity().hideLogo();
        getMainActivity().enableBackButton();

        return rootView;
    }

    /**
     * Reveals the tone details and controls, and removes the progress bar.
     */
    private void fillScreen(Tone t){
        toneTitleTv.setText(t.getName());
        toneArtistTv.setText(t.getArtistName());

        toneTitleTv.setVisibility(View.VISIBLE);
        toneArtistTv.setVisibility(View.VISIBLE);
        playToneBt.setVisibility(View.VISIBLE);
        activateToneBt.setVisibility(View.VISIBLE);
        btShare.setVisibility(View.VISIBLE);
        previewButtonText.setVisibility(View.VISIBLE);
        playStopControls.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void goHome(){
        RbtNavigationManager.getInstance().goHome(getContext(), getFragmentManager());
    }

    /**
     * Navigation is requested through a local broadcast carrying the tone and the
     * add-to-back-stack transaction flag, instead of a fragment transaction here.
     */
    private void goToEditFragment(){
        Intent intent = new Intent();
        intent.setAction(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EDIT);
        intent.putExtra("EXTRA_TONE", tone);
        intent.putExtra(ToneBaseListItem.LOCAL_BROADCAST_GO_TO_FRAGMENT_EXTRA_PROPERTIES, NavigationManager.FRAG_TRANS_ADD_BACK_STACK);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Sharing is likewise requested through a local broadcast that carries the loaded tone.
     */
    private void shareTone(){
        Intent intent = new Intent();
        intent.setAction(BaseNavigationActivity.LOCAL_BROADCAST_SHARE_TONE);
        intent.putExtra("EXTRA_TONE", tone);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before navigating, so later resumes do not open the edit screen
        // again; if login did not happen, the flag stays set for the next resume.
        if(tryingAuthenticate && UserController.getInstance().isLoggedIn()){
            tryingAuthenticate = false;
            goToEditFragment();
        }
    }

    @Override
    protected void safeSetArguments(Bundle bundle) {
        super.safeSetArguments(bundle);

        // getBoolean defaults to false when the arguments lack the key.
        hideFremiumOption = bundle.getBoolean(RegisterActivity.EXTRA_KEY_HIDE_FREEMIUM_OPTION);
    }
}
