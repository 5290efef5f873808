/*
 * Stand-in for Google Analytics (an analytics service): builds the hit parameters of an event.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label);
        if (value != null) {
            builder.set("&ev", value.toString());
        }
        return builder;
    }

    public MapBuilder set(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
