package br.com.fenrofen.rbt.main.models;

import br.com.fenrofen.rbt.requests.models.BaseResponse;

/**
 * tutorial is the URL of the tutorial video.
 */
public class AboutResponse extends BaseResponse {

    private String tutorial;

    public String getTutorial() {
        return tutorial;
    }
}
