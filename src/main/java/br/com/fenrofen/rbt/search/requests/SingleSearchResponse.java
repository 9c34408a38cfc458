/*
 * Search reply carrying tones and singers in two separate lists; both getters return the stored
 * lists themselves, so changing them changes the response.
 */
package br.com.fenrofen.rbt.search.requests;

import br.com.fenrofen.rbt.dataprovider.model.Singer;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

public class SingleSearchResponse extends BaseResponse {

    ArrayList<Tone> tones;

    ArrayList<Singer> singers;

    public ArrayList<Tone> getTones() {
        return tones;
    }

    public ArrayList<Singer> getSingers() {
        return singers;
    }
}
