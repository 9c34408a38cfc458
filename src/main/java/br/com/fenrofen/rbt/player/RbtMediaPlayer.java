/*
 * Wraps one MediaPlayer that streams a URL with the app's default request headers and starts it as
 * soon as it is prepared. The flags playStarted, prepared and stopOnPrepared carry state between
 * the asynchronous prepareAsync in playMusic and the MediaPlayer callbacks. A track requested
 * while another has started waits in a single pending slot. Completion, error and a stop at
 * prepare time each reset the player and then call playNext, which starts that pending track.
 */
package br.com.fenrofen.rbt.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import br.com.fenrofen.rbt.requests.RBTRequest;

public class RbtMediaPlayer {

    public interface PlayerListener {
        void onPrepared();

        void onError();

        void onCompletion();
    }

    /**
     * Created on the first getInstance call; the listeners keep that first Context and use it for
     * every later playNext.
     */
    private static RbtMediaPlayer rbtMediaPlayer;

    private MediaPlayer mediaPlayer;
    /**
     * Set when a stop or a new track arrives before preparation ends, and acted on in onPrepared.
     */
    private boolean stopOnPrepared = false;
    private boolean playStarted = false;
    private boolean prepared = false;
    private MediaData currentMediaData;
    /**
     * Only one request is queued; a newer playMusicFromUrl call replaces an older pending one.
     */
    private MediaData nextMediaData;

    private RbtMediaPlayer(Context context) {
        mediaPlayer = new MediaPlayer();
        init(context, mediaPlayer);
    }

    public static RbtMediaPlayer getInstance(Context context) {
        if (rbtMediaPlayer == null) {
            rbtMediaPlayer = new RbtMediaPlayer(context);
        }
        return rbtMediaPlayer;
    }

    private void init(final Context context, final MediaPlayer mediaPlayer) {

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;

                log("RbtMediaPlayer onPrepared() - 1");

                // The track is dropped without calling its listener's onPrepared, and any queued
                // track starts instead.
                if (stopOnPrepared) {
                    log("RbtMediaPlayer onPrepared() - 2");

                    stopPlayer();
                    stopOnPrepared = false;
                    playNext(context);
                } else {
                    if (currentMediaData != null && currentMediaData.getPlayerListener() != null) {
                        log("RbtMediaPlayer onPrepared() - 3");
                        currentMediaData.getPlayerListener().onPrepared();
                    }

                    log("RbtMediaPlayer onPrepared() - 4");
                    mediaPlayer.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                log("RbtMediaPlayer OnCompletionListener() - 1");

                if (currentMediaData != null && currentMediaData.getPlayerListener() != null) {
                    log("RbtMediaPlayer OnCompletionListener() - 2");
                    currentMediaData.getPlayerListener().onCompletion();
                }
                // reset returns the player to the idle state, where setDataSource is accepted
                // again for the next track.
                mediaPlayer.reset();
                currentMediaData = null;
                prepared = false;
                stopOnPrepared = false;
                playStarted = false;
                playNext(context);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log("RbtMediaPlayer OnErrorListener() - 1");

                if (currentMediaData != null && currentMediaData.getPlayerListener() != null) {
                    log("RbtMediaPlayer OnErrorListener() - 2");
                    currentMediaData.getPlayerListener().onError();
                }
                mediaPlayer.reset();
                currentMediaData = null;
                stopOnPrepared = false;
                playStarted = false;
                prepared = false;
                // Unlike stop, an error always moves on to a queued track.
                playNext(context);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    private void playNext(Context context) {
        if (nextMediaData != null && nextMediaData.getUrl() != null) {
            playMusic(context, nextMediaData);
            nextMediaData = null;
        }
    }

    /**
     * Example: A is preparing and B is requested, so B is queued and A is stopped at onPrepared
     * before B starts. If A is already playing, stopOnPrepared has no further effect and B waits
     * until A completes or fails. A third request C before then replaces B.
     */
    public void playMusicFromUrl(Context context, String url, PlayerListener playerListener) {
        MediaData m = new MediaData(url, playerListener);
        if (playStarted) {
            nextMediaData = m;
            stopOnPrepared = true;
        } else {
            playMusic(context, m);
        }
    }

    /**
     * Any exception from setDataSource or prepareAsync resets the player and reports onError to
     * this mediaData's listener only.
     */
    public void playMusic(Context context, MediaData mediaData) {
        currentMediaData = mediaData;
        playStarted = true;
        try {
            mediaPlayer.setDataSource(context, Uri.parse(mediaData.getUrl()), RBTRequest.createDefaultHeaders(context));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            mediaPlayer.reset();
            currentMediaData = null;
            playStarted = false;
            if (mediaData != null && mediaData.getPlayerListener() != null) {
                mediaData.getPlayerListener().onError();
            }
        }
    }

    public boolean isPlaying(String url) {
        if (currentMediaData == null) {
            return false;
        }
        // True even while the track is still preparing; false once it is stopped, has completed or
        // has failed, as currentMediaData is then cleared.
        return currentMediaData.getUrl().compareTo(url) == 0;
    }

    /**
     * Prepared: stops now. Still preparing: stops at onPrepared, which then plays any queued
     * track. Idle: does nothing.
     */
    public void stop() {
        if (prepared) {
            stopPlayer();
        } else if (playStarted) {
            stopOnPrepared = true;
        }
    }

    /**
     * Clears the current track and all three flags; returns true.
     */
    private boolean stopPlayer() {
        log("RbtMediaPlayer stopPlayer() - 1");

        currentMediaData = null;
        mediaPlayer.stop();
        mediaPlayer.reset();
        stopOnPrepared = false;
        playStarted = false;
        prepared = false;
        return true;
    }

    private void log(String message) {
    }
}
