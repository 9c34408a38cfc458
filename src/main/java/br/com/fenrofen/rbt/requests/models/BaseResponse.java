/*
 * Serializable base for response models, carrying a provider error code and an error message that
 * subclasses fill in.
 */
package br.com.fenrofen.rbt.requests.models;

import java.io.Serializable;

public class BaseResponse implements Serializable {

    protected String providerErrorCode;
    protected String error;

    public String getProviderErrorCode(){
        return providerErrorCode;
    }

    public String getError(){
        return error;
    }
}
