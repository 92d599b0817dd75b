package com.example.pricetag;

import org.json.JSONObject;

/**
 * The "RemoteServer" member of a +SET-DEVICE frame: the task address that the tag fetches its work from.
 */
public class RemoteServerSetting {

    private String hosts;

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    /**
     * The JSON member, e.g. "RemoteServer":{"Hosts":"..."}.
     */
    @Override
    public String toString() {
        // quote() escapes the address and wraps it in quotes, so the member still parses as JSON.
        return "\"RemoteServer\":{\"Hosts\":" + JSONObject.quote(hosts) + "}";
    }
}
