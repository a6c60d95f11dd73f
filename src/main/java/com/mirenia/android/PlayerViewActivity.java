/*
 * Shows a YouTube player that loads one fixed video. When playback ends, it marks the video as
 * watched, clears the pending tutorial and the video prompt, and finishes with RESULT_OK and a
 * boolean param_result. param_result is true only if the caller set video_for_credit, and in that
 * mode pressing back pauses the video and asks before leaving. If initialization fails, the
 * library's recovery dialog is shown, and its result triggers a retry; otherwise a toast reports
 * the error.
 */
package com.mirenia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.mirenia.android.AppSettings;

public class PlayerViewActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {
    boolean videoForCredit;
    boolean creditEarned = false;
    YouTubePlayer youTubePlayer;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        // Recoverable errors show the library's dialog; onActivityResult retries initialization
        // when that dialog returns.
        if (errorReason.isUserRecoverableError()) {
            // Let the user resolve a recoverable error through the provided dialog
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            // Otherwise report the error in a toast
            String errorMessage = String.format(
                    getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retries whatever the result code is.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if user performed a recovery action
            ((YouTubePlayerView) findViewById(R.id.youtube_view))
                    .initialize(YOUTUBE_API_KEY, this);
        }
    }

    // Youtube Api key
    private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    // Request code of the recovery dialog
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playerview);

        YouTubePlayerView playerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        playerView.initialize(YOUTUBE_API_KEY, this);

        // Read once at creation; both onVideoEnded and onBackPressed depend on it.
        videoForCredit = getIntent().getBooleanExtra("video_for_credit", false);
    }


    // Youtube Player Implementation

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player,
                                        boolean wasRestored) {
        // Kept so onBackPressed can pause and resume playback.
        youTubePlayer = player;
        player.setShowFullscreenButton(false);

        player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onVideoStarted() {

            }

            // Playback completed
            @Override
            public void onVideoEnded() {
                // Credit is earned only when the caller asked for it and the video played to its
                // end.
                if (videoForCredit) {
                    creditEarned = true;

                }
                AppSettings.getInstance(PlayerViewActivity.this).setVideoWatched(true);

                AppSettings.getInstance(PlayerViewActivity.this).setTutorialPending(false);
                AppSettings.getInstance(PlayerViewActivity.this).setVideoPromptEnabled(false);
                finishWithResult();

            }

            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(String s) {

            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {

            }

            @Override
            public void onAdStarted() {

            }


        });
        // A restored player keeps its current video and position instead of reloading.
        if (!wasRestored) {
            player.loadVideo("FQePYttdnJw");
        }

    }


    @Override
    public void onBackPressed() {
        // The confirmation dialog appears only in credit mode once the player exists; otherwise
        // back works as usual.
        if(youTubePlayer != null && videoForCredit) {
            youTubePlayer.pause();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("No picture credits earned yet!\nComplete video to earn picture credits");
            builder.setPositiveButton("RESUME", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(youTubePlayer != null)
                        youTubePlayer.play();
                }
            });
            builder.setNegativeButton("STOP", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Leaving this way skips finishWithResult, so no result is set and the caller
                    // gets the default RESULT_CANCELED.
                    PlayerViewActivity.super.onBackPressed();
                }
            });
            builder.show();

        } else
            super.onBackPressed();
    }

    /**
     * Returns RESULT_OK with param_result set to creditEarned, which is false unless the video
     * ended in credit mode.
     */
    final void finishWithResult() {
        Bundle conData = new Bundle();
        conData.putBoolean("param_result", creditEarned);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
