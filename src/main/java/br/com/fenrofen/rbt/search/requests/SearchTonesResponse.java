/*
 * Tone search response holding the matched tones; getTones returns null when the field was never
 * set.
 */
package br.com.fenrofen.rbt.search.requests;

import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

public class SearchTonesResponse extends BaseResponse {

    ArrayList<Tone> tones;

    public ArrayList<Tone> getTones() {
        return tones;
    }
}
