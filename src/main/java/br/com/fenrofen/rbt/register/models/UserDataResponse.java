/*
 * User account data: phone number, subscription, tone boxes and a version number, all exposed
 * through getters only. The tone box list is returned as stored and may be null.
 */
package br.com.fenrofen.rbt.register.models;

import br.com.fenrofen.rbt.dataprovider.model.Subscription;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

public class UserDataResponse extends BaseResponse {
    private String msisdn;
    private Subscription subscription;
    private ArrayList<ToneBox> toneBoxes;
    private int version;

    public Subscription getSubscription() {
        return subscription;
    }

    public int getVersion() {
        return version;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public ArrayList<ToneBox> getToneBoxes() {
        return toneBoxes;
    }
}
