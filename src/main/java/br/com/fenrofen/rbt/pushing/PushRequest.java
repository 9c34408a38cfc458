package br.com.fenrofen.rbt.pushing;

import java.util.HashMap;

/**
 * Body of the push registration. ct stays null, and is left out of the JSON, unless it is set.
 */
public class PushRequest {

    private String deviceId;
    private HashMap<String, String> deviceInfo = new HashMap<String, String>();
    private String ct;

    public PushRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    public void addDeviceInfo(String key, String value) {
        deviceInfo.put(key, value);
    }

    public void setCt(String ct) {
        this.ct = ct;
    }
}
