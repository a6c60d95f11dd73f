/*
 * Stand-in for the YouTube player API's initialization result
 * (com.google.android.youtube.player.YouTubeInitializationResult), which no registry serves.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    /** YouTubePlayerView.initialize was given no developer key. */
    INVALID_DEVELOPER_KEY;

    /**
     * None of the stand-in's failures can be resolved by the user.
     */
    public boolean isUserRecoverableError() {
        return false;
    }

    /**
     * A dialog naming the error; requestCode is where a recovery would report back.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(toString()).create();
    }
}
