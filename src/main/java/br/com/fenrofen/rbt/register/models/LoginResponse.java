/*
 * Response body holding the signed-in user's data and a user token, plus the BaseResponse fields.
 */
package br.com.fenrofen.rbt.register.models;

import br.com.fenrofen.rbt.requests.models.BaseResponse;

public class LoginResponse extends BaseResponse {
    private UserDataResponse user;
    private String userToken;

    public String getUserToken() {
        return userToken;
    }

    public UserDataResponse getUser() {
        return user;
    }
}
