package com.mirenia.android.tutorial;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirenia.android.R;

public class OnScreenTutorialEditView extends TutorialActivity {
	
	/**
	 * The got-it button found in showContent; dismissal goes through its listener.
	 */
	TextView gotItTextView;
    ImageView replayButton;
    
    ProgressBar progressBar;
    
    VideoView tutorialVideo;
    
    TextView progressText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	// Back is ignored while the tutorial is shown
	@Override
	public void onBackPressed() {
	}
	 
	@Override
	protected void showContent() {
		
		// Views are looked up here rather than in onCreate, then the text fades in over 800 ms and
		// the video stage follows.
		text = (TextView) findViewById(R.id.on_screen_tutorial_text);
		tutorialVideo = (VideoView) findViewById(R.id.videoView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView) findViewById(R.id.progress_text);
		replayButton = (ImageView) findViewById(R.id.tutorial_work_through_replay_image);
		gotItTextView = (TextView) findViewById(R.id.on_screen_tutorial_got_it_button);
		
		gotItTextView.setOnClickListener(new EditTutorialGotItListener(this));
		
		replayButton.setOnClickListener(new EditTutorialReplayListener(this));
		
		text.animate().alpha(1.0f).setDuration(800).withEndAction(new EditTutorialVideoStage(this)).start();
	 }
	
	// Updates the progress bar and remaining time while the video plays
	final void slideIn() {
		
		// The polling loop ends once the video stops playing, so it must start after playback has
		// begun.
		Thread t = new Thread(new EditTutorialProgressPoller(this));
		t.start();
		
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.on_screen_tutorial_edit_view;
	}

	@Override
	protected float getRevealRadius() {
		return 0;
	}

	@Override
	protected int getCenterY() {
		// Centre is the bottom middle of the screen: 1080 x 1920 gives (540, 1920).
		return screenHeight;
	}

	@Override
	protected int getCenterX() {
		return screenWidth / 2;
	}

	/**
	 * This listener does nothing on click; dismissal runs through gotItTextView.
	 */
	@Override
	protected View.OnClickListener createGotItListener() {
		return new EditTutorialIgnoredClickListener(this);
	}

	final void hideTutorial() {
		// Null end actions and listeners keep earlier callbacks from rerunning, so only the
		// background's end action fires. The animators of the progress views, the video and the
		// background still hold the 1500 ms start delay of their fade-in, so it is set back to 0.
		progressBar.animate().setDuration(200).setStartDelay(0).alpha(0).withEndAction(null).start();
		progressText.animate().setDuration(200).setStartDelay(0).alpha(0).withEndAction(null).start();
		gotItTextView.animate().setDuration(200).alpha(0).withEndAction(null).start();
		replayButton.animate().setDuration(200).alpha(0).withEndAction(null).start();
		tutorialVideo.animate().setDuration(200).setStartDelay(0).alpha(0).withEndAction(null).start();
		// The background settles at 0.8 alpha, and the activity finishes once that 200 ms fade
		// ends.
		findViewById(R.id.on_screen_tutorial_background).animate().alpha(0.8f).setDuration(200).setStartDelay(0).setListener(null).withEndAction(new EditTutorialFinishAction(this)).start();
    }
}
