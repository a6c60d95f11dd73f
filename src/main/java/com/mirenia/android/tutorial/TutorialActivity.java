/*
 * Runs a full-screen tutorial overlay whose layout, circle center and reveal radius come from
 * subclasses. On creation the background is parked one screen height above the display and slid
 * down. When that slide ends, the content fades in and a circular clip on the background grows
 * from zero to the radius. Tapping the got-it button, or pressing back, reverses this: the content
 * fades out, the circle shrinks, then the background slides up and the activity finishes. Intent
 * extras center_x and center_y, when present, override the subclass center.
 */
package com.mirenia.android.tutorial;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirenia.android.R;
import com.mirenia.android.utils.ClippedLinearLayout;

public abstract class TutorialActivity extends Activity {

    protected ClippedLinearLayout backgroundLayout;
    protected ImageView image;
    protected TextView text;
    protected View gotItButton;
    /**
     * Display size in pixels, read once in onCreate; the slide distances use the height.
     */
    protected int screenHeight;
    protected int screenWidth;

    /**
     * Fallback circle center, used only when the intent lacks the center_x or center_y extra.
     */
    protected abstract int getCenterX();
    protected abstract int getCenterY();
    protected abstract float getRevealRadius();
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        screenWidth = size.x;
        backgroundLayout = (ClippedLinearLayout) findViewById(R.id.on_screen_tutorial_background);
        image = (ImageView) findViewById(R.id.on_screen_tutorial_image);
        text = (TextView) findViewById(R.id.on_screen_tutorial_text);
        gotItButton = findViewById(R.id.on_screen_tutorial_got_it_button);
        // The got-it button may be absent from a subclass layout, so its listener is only wired
        // when the view is found.
        if (gotItButton != null) {
            gotItButton.setOnClickListener(createGotItListener());
        }
        // Start one full screen height above the display, e.g. -1920 on a 1920-pixel-tall screen,
        // so slideIn's yBy(1920) brings it back to 0.
        backgroundLayout.setTranslationY(-screenHeight);
        slideIn();
    }

    /**
     * Content appears only after the 300 ms slide ends; a cancelled slide never calls showContent.
     */
    private void slideIn() {
        backgroundLayout.animate()
                .yBy(screenHeight)
                .setDuration(300)
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationEnd(Animator animation) { showContent(); }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                }).start();
    }

    /**
     * The views fade in over 500 ms while the clip circle grows over the same 500 ms, and both
     * start together.
     */
    protected void showContent() {
        if (image != null) {
            image.animate().alpha(1).setDuration(500).start();
        }
        text.animate().alpha(1).setDuration(500).start();
        gotItButton.animate().alpha(1).setDuration(500).start();
        // The extras are read on each call, so showContent and hideTutorial use the same center as
        // long as the intent is unchanged.
        animateReveal(500, getIntent().getIntExtra("center_x", getCenterX()), getIntent().getIntExtra("center_y", getCenterY()), getRevealRadius());
    }

    /**
     * The fades and the shrinking circle all start together. Only the button's fade drives the
     * next step, and it calls slideOut on end or on cancel, so the activity still closes if that
     * fade is interrupted.
     */
    private void hideTutorial() {
        if (image != null) {
            image.animate().alpha(0).setDuration(500).start();
        }
        text.animate().alpha(0).setDuration(500).start();
        animateConceal(500, getIntent().getIntExtra("center_x", getCenterX()), getIntent().getIntExtra("center_y", getCenterY()), getRevealRadius());
        gotItButton.animate().alpha(0).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) { slideOut(); }
            @Override public void onAnimationCancel(Animator animation) { slideOut(); }
            @Override public void onAnimationRepeat(Animator animation) {}
        }).start();
    }

    /**
     * setListener replaces the showContent listener that slideIn left on the background's shared
     * animator, so reaching the top calls finish instead. yBy(-screenHeight) undoes the slide
     * down.
     */
    protected void slideOut() {
        backgroundLayout.animate()
                .yBy(-screenHeight)
                .setDuration(300)
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationEnd(Animator animation) { finish(); }
                    @Override public void onAnimationCancel(Animator animation) { finish(); }
                    @Override public void onAnimationRepeat(Animator animation) {}
                }).start();
    }

    /**
     * Subclasses may override this to change what the got-it button does; the default runs the
     * hide sequence.
     */
    protected View.OnClickListener createGotItListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorial();
            }
        };
    }

    /**
     * Grows the clip radius from 0 to radius. BounceInterpolator makes the circle reach full size
     * and dip back a few times before it settles.
     */
    protected void animateReveal(int duration, final float centerX, final float centerY, float radius) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0, radius);
        animator.setDuration(duration);
        animator.setInterpolator(new BounceInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the new radius and then invalidates, so the next draw uses it.
                backgroundLayout.setClipCircle(centerX, centerY, (Float) animation.getAnimatedValue());
                backgroundLayout.invalidate();
            }
        });
        animator.start();
    }

    /**
     * Mirror of animateReveal, from radius down to 0. AccelerateInterpolator makes it start slowly
     * and close fastest at the end.
     */
    protected void animateConceal(int duration, final float centerX, final float centerY, float radius) {
        final ValueAnimator animator = ValueAnimator.ofFloat(radius, 0);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                backgroundLayout.setClipCircle(centerX, centerY, (Float) animation.getAnimatedValue());
                backgroundLayout.invalidate();
            }
        });
        animator.start();
    }

    @Override
    public void onBackPressed() {
        // Back doesn't finish directly. It runs the same click path as the got-it button, so the
        // overlay animates away and slideOut calls finish.
        gotItButton.callOnClick();
    }
}
