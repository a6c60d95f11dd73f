/*
 * Part of the stand-in for the YouTube player API (com.google.android.youtube.player), which no
 * registry serves: the player that YouTubePlayerView hands out.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Plays no pictures: a loaded video "plays" on a clock of CLIP_LENGTH_MS, and each state change
 * is posted on the main looper. Pausing stops the clock and playing resumes it.
 */
class YouTubePlayerImpl implements YouTubePlayer {
    static final long CLIP_LENGTH_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerStateChangeListener listener;
    private boolean showFullscreenButton = true;
    /** Counts loads and releases, so a load posted before a newer one or a release is dropped. */
    private int loads;
    private boolean playing;
    private long remaining;
    private long startedAt;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            playing = false;
            remaining = 0;
            if (listener != null) {
                listener.onVideoEnded();
            }
        }
    };

    @Override
    public void setShowFullscreenButton(boolean show) {
        showFullscreenButton = show;
    }

    @Override
    public void loadVideo(final String videoId) {
        stop();
        final int load = ++loads;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (load != loads) {
                    return;
                }
                if (videoId == null || videoId.length() == 0) {
                    if (listener != null) {
                        listener.onError(ErrorReason.NOT_PLAYABLE);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onLoading();
                    listener.onLoaded(videoId);
                }
                remaining = CLIP_LENGTH_MS;
                play();
                if (listener != null) {
                    listener.onVideoStarted();
                }
            }
        });
    }

    @Override
    public void play() {
        if (!playing && remaining > 0) {
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(end, remaining);
        }
    }

    @Override
    public void pause() {
        if (playing) {
            handler.removeCallbacks(end);
            remaining = Math.max(0, remaining - (SystemClock.uptimeMillis() - startedAt));
            playing = false;
        }
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the player for good: nothing more is posted to its listener.
     */
    void release() {
        loads++;
        stop();
    }

    private void stop() {
        handler.removeCallbacks(end);
        playing = false;
        remaining = 0;
    }
}
