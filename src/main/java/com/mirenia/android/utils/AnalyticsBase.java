/*
 * Abstract base that, on construction, fetches the shared AppSettings for the given context and
 * prebuilds an analytics event parameter map with category "switch" and an empty action and label.
 */
package com.mirenia.android.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.mirenia.android.AppSettings;

import java.util.Map;

public abstract class AnalyticsBase {
    private final AppSettings appSettings;
    private Map trackerParams;

    public AnalyticsBase(Context context) {
        appSettings = AppSettings.getInstance(context);
        trackerParams = new HitBuilders.EventBuilder()
                .setCategory("switch")
                .setAction("")
                .setLabel("").build();
    }
}
