/*
 * Model of the settings reply. settings starts as an empty list, so an unfilled reply gives no
 * entries rather than null. Entry's k and v have only getters.
 */
package net.zalneza.commonlib.api.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings server's answer: a list of key/value pairs.
 */
public final class RemoteConfigData {
    private List<Entry> settings = new ArrayList<>();

    public List<Entry> getSettings() {
        return settings;
    }

    public static final class Entry {
        private String k;
        private String v;

        public String getK() {
            return k;
        }

        public String getV() {
            return v;
        }
    }
}
