package com.example.pricetag;

import org.json.JSONObject;

/**
 * The "Bluetooth" member of a +SET-DEVICE frame: the tag's new Bluetooth name.
 */
public class BluetoothSetting {

    private String newname;

    public void setNewname(String newname) {
        this.newname = newname;
    }

    /**
     * The JSON member, e.g. "Bluetooth":{"Newname":"..."}.
     */
    @Override
    public String toString() {
        // quote() escapes the name and wraps it in quotes, so the member still parses as JSON.
        return "\"Bluetooth\":{\"Newname\":" + JSONObject.quote(newname) + "}";
    }
}
