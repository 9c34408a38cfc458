/*
 * Subscription response carrying a plan, a status and begin and end dates.
 */
package br.com.fenrofen.rbt.dataprovider.model;

import br.com.fenrofen.rbt.register.models.Plan;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

public class Subscription extends BaseResponse {

    Plan plan;

    String status;
    String dateBegin;
    String dateEnd;

    public Plan getPlan() {
        return plan;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Matches the status case-insensitively, so both "CREATED" and "Created" return true.
     */
    public boolean isCreated()
    {
        return status.toLowerCase().compareTo("created") == 0;
    }

}
