package com.example.pricetag;

/**
 * The "Hardware" member of a +SET-DEVICE frame: the tag's volume and screen brightness.
 */
public class HardwareSetting {

    private int volume;
    private int brightness;

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * The member with the volume alone, e.g. "Hardware":{"Volume":60}.
     */
    public String toVolume() {
        // Numbers go in bare, with no quotes or escaping; brightness is left out, so this frame
        // changes the volume alone.
        return "\"Hardware\":{\"Volume\":" + volume + "}";
    }

    /**
     * The member with the brightness alone, e.g. "Hardware":{"Brightness":60}.
     */
    public String toBrightness() {
        // Volume is left out, so this frame changes the brightness alone.
        return "\"Hardware\":{\"Brightness\":" + brightness + "}";
    }

    /**
     * The member with both, e.g. "Hardware":{"Volume":60,"Brightness":40}.
     */
    @Override
    public String toString() {
        return "\"Hardware\":{\"Volume\":" + volume + ",\"Brightness\":" + brightness + "}";
    }
}
