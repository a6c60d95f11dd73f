/*
 * Stand-in for the YouTube player API's player (com.google.android.youtube.player.YouTubePlayer),
 * which no registry serves. Members are named as PlayerViewActivity calls them.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /**
     * What initializes players; YouTubePlayerView is one.
     */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    enum ErrorReason {
        /** The video could not be found or played. */
        NOT_PLAYABLE
    }

    /**
     * State changes of the player, posted on the main looper in this order: a() loading,
     * onLoaded(videoId), c() started, d() ended. b() is never posted by the stand-in.
     */
    interface PlayerStateChangeListener {
        void a();

        void onLoaded(String videoId);

        void b();

        void c();

        void d();

        void onError(ErrorReason errorReason);
    }

    /**
     * Shows (true) or hides the player's own controls; the stand-in draws none and keeps the flag.
     */
    void a(boolean show);

    /**
     * Loads the video and plays it from the start.
     */
    void a(String videoId);

    /**
     * Resumes a paused video.
     */
    void a();

    /**
     * Pauses the playing video.
     */
    void b();

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
