/*
 * Stand-in for the Google Analytics hit builders (com.google.android.gms.analytics.HitBuilders),
 * which no registry serves. They build the hit map from what is set and send nothing.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Builds an event hit from its category, action and label.
     */
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            set("&t", "event");
        }

        /**
         * Sets a hit parameter; a null value removes it.
         */
        private void set(String key, String value) {
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }

        public EventBuilder setCategory(String category) {
            set("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set("&el", label);
            return this;
        }

        /**
         * Builds the hit: a new map of the parameters set so far.
         */
        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
