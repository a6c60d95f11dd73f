/*
 * Drives the launch path under Robolectric. The splash screen is set up, the intent it starts is
 * passed to AppRun.start, and the main screen's state and pager navigation are checked. The first
 * test also draws the decor view into a bitmap and writes it out as a PNG, so the camera page can
 * be looked at after the run.
 */
package com.mirenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mirenia.android.tutorial.OnBoardingTutorial;
import com.mirenia.android.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start job: the launcher opens the main screen on its camera page; the first run also opens
 * the on-boarding tutorial. Saves what the camera page shows as target/screens/camera.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensCameraPageAndOnBoardingOnFirstRun() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Moves the main looper clock 300 ms, so that work the splash posts within that time runs,
        // including starting the next screen.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        // getNextStartedActivity removes the intent it returns from the shadow's record, so each
        // started intent can be read once.
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(FragmentsActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent the splash sent is reused, so the main screen starts exactly as it would
        // after the splash.
        FragmentsActivity activity = AppRun.start(main);
        // A fresh Robolectric app counts as a first run, so the tutorial is the next activity the
        // main screen starts.
        Intent onBoarding = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnBoardingTutorial.class.getName(), onBoarding.getComponent().getClassName());
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertNotNull(activity.captureController.cameraView.cameraDevice);

        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's size after AppRun's layout; a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File out = new File("target/screens/camera.png");
        // The path is relative to the working directory, so the folder is made first or the stream
        // could not open.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    @Test
    public void pagerReachesEachPageTheWayTheScreensAskForIt() {
        FragmentsActivity activity = AppRun.start(new Intent());
        // Page indices as these assertions fix them: settings is 3, its forward button leads to 1,
        // animateTo(false) steps back to 0, the gallery button leads to 1 again, and page 2 makes
        // the editor controller visible.
        activity.findViewById(R.id.open_settings_menu).performClick();
        assertEquals(3, activity.getViewPager().getCurrentItem());
        activity.findViewById(R.id.settings_view_forward).performClick();
        assertEquals(1, activity.getViewPager().getCurrentItem());
        activity.getViewPager().animateTo(false);
        assertEquals(0, activity.getViewPager().getCurrentItem());
        activity.findViewById(R.id.gallery).performClick();
        assertEquals(1, activity.getViewPager().getCurrentItem());
        activity.getViewPager().setCurrentItem(2);
        assertTrue(activity.getEditController().isVisible());
    }
}
