/*
 * Callbacks from expandable items: opening, and playing a header or music-box item.
 */
package br.com.fenrofen.rbt.tone;

public interface HeaderListener {
    void onOpen();

    void onPlay(ListHeaderItem li);

    void onPlay(ListMusicBoxItem mli);
}
