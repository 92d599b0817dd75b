package com.example.pricetag;

import org.json.JSONObject;

/**
 * The "DevicePassword" member of a +SET-DEVICE frame: the tag's new password.
 */
public class DevicePasswordSetting {

    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The JSON member, e.g. "DevicePassword":{"Password":"..."}.
     */
    @Override
    public String toString() {
        // quote() escapes the password and wraps it in quotes, so the member still parses as JSON.
        return "\"DevicePassword\":{\"Password\":" + JSONObject.quote(password) + "}";
    }
}
