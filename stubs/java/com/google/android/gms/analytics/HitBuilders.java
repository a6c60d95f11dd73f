/*
 * Stand-in for the Google Analytics hit builders (com.google.android.gms.analytics.HitBuilders),
 * which no registry serves. They build the hit map from what is set and send nothing.
 */
package com.google.android.gms.analytics;

public class HitBuilders {

    /**
     * Builds an event hit: a(category), b(action), c(label), then a() for the map.
     */
    public static class EventBuilder extends i {
        public EventBuilder() {
            set("&t", "event");
        }
    }
}
