/*
 * Holds the phone number, validation code and chosen plan for a subscribe call.
 */
package br.com.fenrofen.rbt.register.models;

public class SubscribeRequest {
    private String msisdn;
    private String validateCode;
    private Plan plan;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getValidateCode() {
        return validateCode;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }

    public Plan getPlan() {
        return plan;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    /**
     * Creates an empty Plan on first use so a brand can be set before any plan is chosen; a later
     * setPlan replaces it, dropping that brand.
     */
    public void setBrand(int brand) {
        if (plan == null) {
            plan = new Plan();
        }
        plan.setBrand(brand);
    }
}
