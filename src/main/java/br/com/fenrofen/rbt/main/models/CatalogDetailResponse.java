/*
 * Response model adding a list of tones to the base response, readable through a getter with no
 * setter.
 */
package br.com.fenrofen.rbt.main.models;

import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

public class CatalogDetailResponse extends BaseResponse {

    private ArrayList<Tone> tones;

    public ArrayList<Tone> getTones() {
        return tones;
    }

}
