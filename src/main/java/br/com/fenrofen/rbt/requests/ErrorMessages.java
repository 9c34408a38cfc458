/*
 * Error code strings found in a response's error field. RBTRequest.processResponse compares
 * content.getError() with INVALID_TOKEN, APP_UPGRADE_REQUIRED and INVALID_MSISDN, one exact
 * compareTo match each, to trigger local broadcasts and state changes.
 */
package br.com.fenrofen.rbt.requests;

public class ErrorMessages {

    public static final String UNAUTHORIZED_ACCESS = "UNAUTHORIZED_ACCESS";
    public static final String INVALID_MSISDN = "INVALID_MSISDN";
    public static final String INVALID_BANNER = "INVALID_BANNER";
    public static final String BANNER_NOT_FOUND = "BANNER_NOT_FOUND";
    public static final String INVALID_PLAN_TYPE = "INVALID_PLAN_TYPE";
    public static final String MISSING_REGIONALIZATION = "MISSING_REGIONALIZATION";
    public static final String LIST_TYPE_NOT_FOUND = "LIST_TYPE_NOT_FOUND";
    public static final String TONE_NOT_FOUND = "TONE_NOT_FOUND";
    public static final String DATA_PROVIDER_ERROR = "DATA_PROVIDER_ERROR";
    public static final String INVALID_LIST_TYPE = "INVALID_LIST_TYPE";
    public static final String INVALID_TONE = "INVALID_TONE";
    /**
     * Matches only the exact string "INVALID", not the longer INVALID_* codes.
     */
    public static final String INVALID = "INVALID";
    public static final String INVALID_TOKEN = "INVALID_TOKEN";
    public static final String INVALID_AUTHORIZATION_CODE = "INVALID_AUTHORIZATION_CODE";
    /**
     * The value has no underscore after APP, unlike the constant name; matching goes by the value.
     */
    public static final String APP_VERSION_NOT_FOUND = "APPVERSION_NOT_FOUND";
    public static final String APP_UPGRADE_REQUIRED = "APP_UPGRADE_REQUIRED";
    public static final String SUBSCRIPTION_NOT_ACTIVE = "SUBSCRIPTION_NOT_ACTIVE";
    public static final String SUBSCRIPTION_ALREADY_ACTIVE = "SUBSCRIPTION_ALREADY_ACTIVE";
    public static final String INVALID_DATA = "INVALID_DATA";
    /**
     * The value spells out INFORMATION even though the constant name shortens it.
     */
    public static final String DEVICE_INFO_NOT_FOUND = "DEVICE_INFORMATION_NOT_FOUND";
    public static final String INVALID_COUNTRY_CODE = "INVALID_COUNTRY_CODE";
    public static final String INVALID_CATALOG = "INVALID_CATALOG";
    public static final String PLATFORM_NOT_FOUND = "PLATFORM_NOT_FOUND";
    public static final String API_UPGRADE_REQUIRED = "API_UPGRADE_REQUIRED";
}
