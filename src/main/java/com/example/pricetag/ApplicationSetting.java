package com.example.pricetag;

import org.json.JSONObject;

/**
 * The "Application" member of a +SET-DEVICE frame: the application id and secret that the tag uses on the server.
 */
public class ApplicationSetting {

    private String appID;
    private String appSecret;

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * The JSON member, e.g. "Application":{"AppID":"...","AppSecret":"..."}.
     */
    @Override
    public String toString() {
        // Both values go through quote(), so a quote or backslash in either is escaped; AppID is
        // always written before AppSecret.
        return "\"Application\":{\"AppID\":" + JSONObject.quote(appID) + ",\"AppSecret\":" + JSONObject.quote(appSecret) + "}";
    }
}
