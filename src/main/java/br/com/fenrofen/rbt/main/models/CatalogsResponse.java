/*
 * Response model adding a list of catalogs to the base response; the list is only read here, never
 * set.
 */
package br.com.fenrofen.rbt.main.models;

import br.com.fenrofen.rbt.main.catalog.Catalog;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

public class CatalogsResponse extends BaseResponse {

    private ArrayList<Catalog> catalogs;

    public ArrayList<Catalog> getCatalogs() {
        return catalogs;
    }

}
