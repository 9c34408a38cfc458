package br.com.fenrofen.rbt.main.models;

import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

/**
 * One home tab: its descriptor inside HomeResponse (name, alias, behavior) and its content
 * (tones, highlights, musicBoxes) when the tab itself is requested.
 */
public class HomeTabResponse extends BaseResponse {

    private String name;
    private String alias;
    private String behavior;
    private ArrayList<Tone> tones;
    private ArrayList<Tone> highlights;
    private ArrayList<ToneBox> musicBoxes;

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getBehavior() {
        return behavior;
    }

    public ArrayList<Tone> getTones() {
        return tones;
    }

    public ArrayList<Tone> getHighlights() {
        return highlights;
    }

    public ArrayList<ToneBox> getMusicBoxes() {
        return musicBoxes;
    }
}
