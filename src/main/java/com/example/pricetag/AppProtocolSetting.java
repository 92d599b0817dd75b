package com.example.pricetag;

import org.json.JSONObject;

/**
 * The "AppProtocol" member of a +SET-DEVICE frame: the protocol that the tag talks to the server with.
 */
public class AppProtocolSetting {

    private String protocol;

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * The JSON member, e.g. "AppProtocol":{"Protocol":"..."}.
     */
    @Override
    public String toString() {
        // quote() adds the surrounding quotes and escapes quotes and backslashes, so any protocol
        // text keeps the frame valid JSON.
        return "\"AppProtocol\":{\"Protocol\":" + JSONObject.quote(protocol) + "}";
    }
}
