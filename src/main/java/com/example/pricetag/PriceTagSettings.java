package com.example.pricetag;

/**
 * The settings that a price tag reports, as the settings screen shows them.
 */
public class PriceTagSettings {

    /**
     * Only getters: until these fields are set, the numbers read 0 and the strings read null.
     */
    private int volume;
    private int brightness;
    private String ssid;
    private String passwd;
    private String host;

    public int getVolume() {
        return volume;
    }

    public int getBrightness() {
        return brightness;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPasswd() {
        return passwd;
    }

    public String getHost() {
        return host;
    }
}
