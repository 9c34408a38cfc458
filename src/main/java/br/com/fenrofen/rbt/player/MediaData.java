/*
 * Pairs a track URL with the listener that gets its prepare, error and completion events; neither
 * value changes after construction.
 */
package br.com.fenrofen.rbt.player;

public class MediaData {
    private String url;
    private RbtMediaPlayer.PlayerListener playerListener;

    public MediaData(String url, RbtMediaPlayer.PlayerListener playerListener) {
        this.url = url;
        this.playerListener = playerListener;
    }

    public RbtMediaPlayer.PlayerListener getPlayerListener() {
        return playerListener;
    }

    public String getUrl() {
        return url;
    }
}
