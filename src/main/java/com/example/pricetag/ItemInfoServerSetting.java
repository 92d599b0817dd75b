package com.example.pricetag;

import org.json.JSONObject;

/**
 * The "ItemInfoServer" member of a +SET-DEVICE frame: the address that the tag reports to.
 */
public class ItemInfoServerSetting {

    private String hosts;

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    /**
     * The JSON member, e.g. "ItemInfoServer":{"Hosts":"..."}.
     */
    @Override
    public String toString() {
        // quote() escapes the address and wraps it in quotes, so the member still parses as JSON.
        return "\"ItemInfoServer\":{\"Hosts\":" + JSONObject.quote(hosts) + "}";
    }
}
