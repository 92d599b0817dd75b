package com.example.pricetag;

import org.json.JSONObject;

/**
 * The "WiFi" member of a +SET-DEVICE frame: the Wi-Fi network that the tag joins.
 */
public class WiFiSetting {

    private String ssid;
    private String passwd;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    /**
     * The JSON member, e.g. "WiFi":{"Ssid":"...","Passwd":"..."}.
     */
    @Override
    public String toString() {
        // Both values go through quote(), so an SSID such as Shop "A" or a password with a
        // backslash stays valid JSON.
        return "\"WiFi\":{\"Ssid\":" + JSONObject.quote(ssid) + ",\"Passwd\":" + JSONObject.quote(passwd) + "}";
    }
}
