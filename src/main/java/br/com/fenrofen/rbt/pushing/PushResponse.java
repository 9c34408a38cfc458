/*
 * Response body type for the push registration request, adding nothing to BaseResponse.
 */
package br.com.fenrofen.rbt.pushing;

import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.io.Serializable;

public class PushResponse extends BaseResponse implements Serializable {

}
