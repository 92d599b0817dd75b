package com.example.pricetag;

/**
 * The "QueryCycle" member of a +SET-DEVICE frame: how often the tag asks the server for work.
 */
public class QueryCycleSetting {

    private int cycle;

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    /**
     * The JSON member, e.g. "QueryCycle":{"Cycle":60}.
     */
    @Override
    public String toString() {
        // The cycle goes in as a bare number; the settings screen sends 10 when its field is
        // empty.
        return "\"QueryCycle\":{\"Cycle\":" + cycle + "}";
    }
}
