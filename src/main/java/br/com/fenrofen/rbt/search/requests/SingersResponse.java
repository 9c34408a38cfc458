/*
 * Search reply holding a list of singers beside BaseResponse's fields; the getter returns the
 * stored list itself.
 */
package br.com.fenrofen.rbt.search.requests;

import br.com.fenrofen.rbt.dataprovider.model.Singer;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

public class SingersResponse extends BaseResponse {

    ArrayList<Singer> singers;

    public ArrayList<Singer> getSingers() {
        return singers;
    }
}
