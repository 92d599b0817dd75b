package com.example.pricetag;

import org.json.JSONObject;

/**
 * The "MqttServer" member of a +SET-DEVICE frame: the MQTT register address.
 */
public class MqttServerSetting {

    private String hosts;

    public void setHosts(String hosts) {
        this.hosts = hosts;
    }

    /**
     * The JSON member, e.g. "MqttServer":{"Hosts":"..."}.
     */
    @Override
    public String toString() {
        // quote() escapes the address and wraps it in quotes, so the member still parses as JSON.
        return "\"MqttServer\":{\"Hosts\":" + JSONObject.quote(hosts) + "}";
    }
}
