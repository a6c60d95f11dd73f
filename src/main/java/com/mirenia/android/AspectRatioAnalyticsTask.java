/*
 * Builds an analytics event label from the owner's aspect-ratio setting and filter state, writes
 * it into the owner's shared parameter map and sends that map as a hit.
 */
package com.mirenia.android;

import com.mirenia.android.utils.Analytics;

class AspectRatioAnalyticsTask implements Runnable {
    final CameraActivity owner;

    AspectRatioAnalyticsTask(CameraActivity cameraActivity) {

        owner = cameraActivity;
    }

    @Override
    public void run() {
        String aspectRatio;
        // Values other than 0 and 2 fall back to the 1:1 label.
        switch (owner.settings.getAspectRatio()) {
            case 0:
                aspectRatio = "aspect_ratio:3_4";
                break;
            case 2:
                aspectRatio = "aspect_ratio:9_16";
                break;
            default:
                aspectRatio = "aspect_ratio:1_1";
                break;
        }
        final String filterEnabled = owner.isFilterEnabled() ? "filter:true," : "filter:false,";
        owner.analyticsParams.put("&el", filterEnabled + aspectRatio);
        Analytics.sendHit(owner.analyticsParams);
    }
}
