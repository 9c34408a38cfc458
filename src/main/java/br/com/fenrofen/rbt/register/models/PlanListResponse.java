/*
 * Response body that wraps the plan list; getPlans returns the stored list itself, which may be
 * null.
 */
package br.com.fenrofen.rbt.register.models;

import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

public class PlanListResponse extends BaseResponse {
    ArrayList<Plan> plans;

    public ArrayList<Plan> getPlans() {
        return plans;
    }
}
