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
     * State changes of the player, posted on the main looper in this order: onLoading(),
     * onLoaded(videoId), onVideoStarted(), onVideoEnded(). onAdStarted() is never posted by the
     * stand-in.
     */
    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason errorReason);
    }

    /**
     * Shows (true) or hides the player's fullscreen button; the stand-in draws none and keeps the
     * flag.
     */
    void setShowFullscreenButton(boolean show);

    /**
     * Loads the video and plays it from the start.
     */
    void loadVideo(String videoId);

    /**
     * Resumes a paused video.
     */
    void play();

    /**
     * Pauses the playing video.
     */
    void pause();

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
