/*
 * Stand-in for the YouTube player API's base activity
 * (com.google.android.youtube.player.YouTubeBaseActivity), which no registry serves.
 */
package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts YouTubePlayerViews; the players it handed out stop when it is destroyed.
 */
public class YouTubeBaseActivity extends Activity {
    private final List<YouTubePlayerImpl> players = new ArrayList<YouTubePlayerImpl>();

    void addPlayer(YouTubePlayerImpl player) {
        players.add(player);
    }

    @Override
    protected void onDestroy() {
        for (YouTubePlayerImpl player : players) {
            player.release();
        }
        players.clear();
        super.onDestroy();
    }
}
