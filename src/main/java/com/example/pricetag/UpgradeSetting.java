package com.example.pricetag;

import org.json.JSONObject;

/**
 * The "Upgrade" member of a +SET-DEVICE frame: the firmware address that the tag upgrades from.
 */
public class UpgradeSetting {

    private String address;

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The JSON member, e.g. "Upgrade":{"Address":"..."}.
     */
    @Override
    public String toString() {
        // quote() escapes the address and wraps it in quotes, so the member still parses as JSON.
        return "\"Upgrade\":{\"Address\":" + JSONObject.quote(address) + "}";
    }
}
