/*
 * Stand-in for the YouTube player API's view (com.google.android.youtube.player.YouTubePlayerView),
 * which no registry serves.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain view; initialize hands a player to the listener from the main looper.
 */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {
    private YouTubePlayerImpl player;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Releases the player handed out before, then reports a new player, or a failure when no
     * developer key is given.
     */
    public void initialize(final String developerKey,
                           final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.release();
                    player = null;
                }
                if (developerKey == null || developerKey.length() == 0) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
                    return;
                }
                player = new YouTubePlayerImpl();
                if (getContext() instanceof YouTubeBaseActivity) {
                    ((YouTubeBaseActivity) getContext()).addPlayer(player);
                }
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }
}
