/*
 * Plays the tutorial video full screen and closes when the video ends or the user skips. onCreate
 * picks the source from a stored preference. The online path asks the about service for a tutorial
 * URL, the other path builds a URI to the video bundled as a raw resource, and both hand the
 * result to startVideo. startVideo shows the progress bar until the player is prepared, records
 * that the tutorial was seen and starts playback. Load and playback failures show an error view
 * whose retry button repeats the failed step, and skipping or pressing Back reports how far
 * playback got.
 */
package br.com.fenrofen.rbt.main.help;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.genericlist.RbtErrorStatus;
import br.com.fenrofen.rbt.main.models.AboutResponse;
import br.com.fenrofen.rbt.requests.ServiceRequests;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.http.network.NetworkUtils;
import com.fenrofen.lib.ui.list.ErrorStatusView;

public class TutorialActivity extends Activity {

    private VideoView videoView;
    private TextView btSkip;
    private ProgressBar progressBar;
    private ErrorStatusView errorStatusView;
    private RelativeLayout relativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rbt_tutorial_activity);

        relativeLayout = findViewById(R.id.rbt_tutorialActivity_mainRl);
        progressBar = findViewById(R.id.rbt_tutorialActivity_progressBar);
        errorStatusView = findViewById(R.id.rbt_tutorialActivity_errorStatus);
        btSkip = findViewById(R.id.rbt_tutorialActivity_btSkip);

        btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read before finish, so the event carries how far playback got.
                doSkip();
                finish();
            }
        });

        videoView = findViewById(R.id.rbt_tutorialActivity_vvVideo);
        // Kept invisible until a source is chosen; startVideo shows it.
        videoView.setVisibility(View.INVISIBLE);


        //get tutorial video url
        if(RbtPreferences.getPreferenceBoolean(getApplicationContext(), "KEY_TUTORIAL_ONLINE", false)){
            getVideoFromServer();
        }else{
            getVideoUrl();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        RbtAnalytics.sendScreen(this, RbtAnalytics.PagesNames.TUTORIAL);
    }

    private void doSkip() {
        // getCurrentPosition is in milliseconds and is sent as text, so 12.5 seconds into the
        // video becomes "12500".
        RbtAnalytics.sendEvent(getApplicationContext(), RbtAnalytics.Events.TUTORIAL_TIME_COUNT, ""+videoView.getCurrentPosition());
    }

    private void showComponents(){
        // Puts the views back in their loading state before a retry.
        progressBar.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        errorStatusView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back reports the playback position the same way the skip button does.
        super.onBackPressed();
        doSkip();
    }

    private void getVideoFromServer(){

        ServiceRequests.getAbout(getApplicationContext(), new HttpListener<AboutResponse>() {
            @Override
            public boolean onSuccess(HttpResponse response, AboutResponse element) {

                // A 200 reply with no body or no tutorial URL is handled like a failed request.
                if(response.getResponseCode() == 200 && element != null && element.getTutorial() != null){ //show video
                    progressBar.setVisibility(View.INVISIBLE);
                    startVideo(element.getTutorial());
                }else{ // show error
                    // The error callback is called directly, so both failure paths show the same
                    // error view.
                    onGenericError(response, element);
                    return false;
                }

                return true;
            }

            @Override
            public void onGenericError(HttpResponse response, AboutResponse element) {
                videoView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                // The retry listener restores the loading views and repeats the whole request.
                RbtErrorStatus.showDefaultError(errorStatusView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showComponents();
                        getVideoFromServer();
                    }
                }, NetworkUtils.isNetworkAvailable(getApplicationContext()), 500);
            }
        });

    }

    private void getVideoUrl(){

        progressBar.setVisibility(View.VISIBLE);
        errorStatusView.setVisibility(View.INVISIBLE);

        String videoUrl = "android.resource://" + getPackageName() + "/" + R.raw.tutorial;
        startVideo(videoUrl);
    }

    private void startVideo(final String videoUrl){
        progressBar.setVisibility(View.VISIBLE);
        errorStatusView.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.VISIBLE);


        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.INVISIBLE);
                errorStatusView.setVisibility(View.INVISIBLE);
                // Once prepared, the background switches to the tutorial color behind the video.
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.rbt_tutorial_color));
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playing to the end sends a completion event and closes the screen without
                // sending the skip event.
                RbtAnalytics.sendEvent(getApplicationContext(), RbtAnalytics.Events.TUTORIAL_PLAY, "complete");
                finish();
            }
        });


        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                videoView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                RbtErrorStatus.showDefaultError(errorStatusView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showComponents();
                        // Retry sets the URI again, which reopens the player left in its error
                        // state; start alone would not.
                        videoView.setVideoURI(Uri.parse(videoUrl));
                        videoView.start();
                    }
                }, NetworkUtils.isNetworkAvailable(getApplicationContext()), 500);

                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls the completion listener.
                return true;
            }
        });


        // mark the tutorial video as seen
        RbtPreferences.savePreference(getApplicationContext(), "KEY_SEEN_TUTORIAL", true);
        // The preference is saved before playback begins, so the tutorial counts as seen even when
        // playback later fails.
        videoView.start();
    }
}
