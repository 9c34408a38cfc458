package br.com.fenrofen.rbt.register.models;

import br.com.fenrofen.rbt.requests.models.BaseResponse;

/**
 * Answer of the network probe: the msisdn the carrier identified (null when it could not), its
 * country code and the code that validates the login.
 */
public class TryNetworkResponse extends BaseResponse {
    private String msisdn;
    private String countryCode;
    private String validateCode;

    public String getMsisdn() {
        return msisdn;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getValidateCode() {
        return validateCode;
    }
}
