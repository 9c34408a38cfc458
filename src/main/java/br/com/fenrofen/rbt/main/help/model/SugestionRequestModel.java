/*
 * Serializable holder for a support message. Email, message text and comment type are set by
 * callers, while country, package name, OS release, WebView user agent and user id are captured
 * once in the constructor. Those captured values have only getters.
 */
package br.com.fenrofen.rbt.main.help.model;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import br.com.fenrofen.rbt.configurations.ConfigController;

import java.io.Serializable;

public class SugestionRequestModel implements Serializable {

    private static final long serialVersionUID = -3051854878008712921L;
    private String userEmail;
    private String messageStr;
    private String commentType;
    private Context context;
    /**
     * Fixed recipient with no setter.
     */
    private String emailDest = "support@company.example";
    private String countryId;
    private String appId;
    private String soVersion;
    private String userAgent;
    private String userId;

    public SugestionRequestModel(Context context, String userId) {
        this.context = context;
        // The country comes from the shared ConfigController singleton.
        this.countryId = ConfigController.getInstance().getCountryString(context);
        this.appId = context.getPackageName();
        this.soVersion = Build.VERSION.RELEASE;
        // A WebView is created only to read its default user agent string, so this constructor has
        // to run on a thread that can create a WebView.
        this.userAgent = new WebView(context).getSettings().getUserAgentString();
        this.userId = userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getMessageStr() {

        return messageStr;
    }

    public void setMessageStr(String messageStr) {
        this.messageStr = messageStr;
    }

    public String getCommentType() {
        return commentType;
    }

    public void setCommentType(String commentType) {
        this.commentType = commentType;
    }

    public Context getContext() {
        return context;
    }

    public String getCountryId() {
        return countryId;
    }

    public String getAppId() {
        return appId;
    }

    public String getSoVersion() {
        return soVersion;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmailDest() {
        return emailDest;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
