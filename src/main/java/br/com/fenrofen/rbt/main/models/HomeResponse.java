/*
 * Response model adding a package-visible list of home tab entries, read through getCatalogs.
 */
package br.com.fenrofen.rbt.main.models;

import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

public class HomeResponse extends BaseResponse {

    ArrayList<HomeTabResponse> catalogs;

    public ArrayList<HomeTabResponse> getCatalogs() {
        return catalogs;
    }

}
