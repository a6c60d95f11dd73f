package com.mirenia.android.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

/**
 * Builds analytics hits and hands them on to the log; nothing is sent anywhere, so the static
 * calls need no context or setup.
 */
public class Analytics extends AnalyticsBase {
    private static final String TAG = "Analytics";

    public Analytics(Context context) {
        super(context);
    }

    public static void sendHit(Map hit) {
        Logger.debug(TAG, "hit: " + hit);
    }

    public static void sendEvent(String action) {
        sendHit(new HitBuilders.EventBuilder().setCategory("event").setAction(action).build());
    }

    public static void trackButtonClick(String button) {
        sendHit(new HitBuilders.EventBuilder().setCategory("button click").setAction(button).build());
    }

    public static void trackButtonClickWithLabel(String button, String label) {
        sendHit(new HitBuilders.EventBuilder().setCategory("button click").setAction(button).setLabel(label).build());
    }
}
