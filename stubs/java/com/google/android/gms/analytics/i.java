/*
 * Stand-in for the Google Analytics hit builder that AnalyticsBase reaches as
 * com.google.android.gms.analytics.i; no registry serves it. It builds the hit map from what is
 * set and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class i {
    private final Map<String, String> params = new HashMap<String, String>();

    /**
     * Sets a hit parameter; a null value removes it.
     */
    protected final void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /**
     * Sets the event category.
     */
    public i a(String category) {
        set("&ec", category);
        return this;
    }

    /**
     * Sets the event action.
     */
    public i b(String action) {
        set("&ea", action);
        return this;
    }

    /**
     * Sets the event label.
     */
    public i c(String label) {
        set("&el", label);
        return this;
    }

    /**
     * Builds the hit: a new map of the parameters set so far.
     */
    public Map<String, String> a() {
        return new HashMap<String, String>(params);
    }
}
