/*
 * Robolectric tests that start the app's main activity through AppRun and drive it the way a user
 * would: the settings page, the credit video player, the onboarding screen, the on-screen
 * tutorials, the rate prompt and the low-battery warning. Most tests follow the same chain. They
 * click a view, let the main looper's clock move with idle, take the resulting intent from the
 * started-activity queue with started, open the target activity from that intent with open, and
 * then check its views, its result or the values kept in AppSettings. screenshot draws a shown
 * activity into a PNG under target/screens, and the camera tutorial test reads its pixels.
 */
package com.mirenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;
import com.mirenia.android.render.RenderThread;
import com.mirenia.android.tutorial.OnBoardingTutorial;
import com.mirenia.android.tutorial.OnScreenTutorialCamera;
import com.mirenia.android.tutorial.OnScreenTutorialCheckout;
import com.mirenia.android.tutorial.OnScreenTutorialEditView;
import com.mirenia.android.tutorial.TutorialActivity;
import com.mirenia.android.utils.AccountHelper;
import com.mirenia.android.utils.RateActivity;
import com.mirenia.android.utils.RateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndTutorialsTest {

    /** Lets ms pass in steps of 50 ms, so what one step posts runs on time. */
    static void idle(long ms) {
        // Runs whatever is already due before the clock moves, so a zero or negative ms still runs
        // pending work.
        ShadowLooper.idleMainLooper();
        // Moving in steps lets work posted during one step, with a short delay, run in a later
        // step instead of being skipped. For example, ms = 120 moves the clock by 50, 50 and then
        // 20.
        for (long passed = 0; passed < ms; passed += 50) {
            ShadowLooper.idleMainLooper(Math.min(50, ms - passed), TimeUnit.MILLISECONDS);
        }
    }

    /** The next started activity of the given class or action; those started before it are dropped. */
    static Intent started(Activity activity, Object what) {
        // what must be a Class or a String. A class is matched by its name against the intent's
        // explicit component, and a string is matched against the intent's action.
        String name = what instanceof Class ? ((Class<?>) what).getName() : (String) what;
        Intent intent;
        // Every intent read here is taken out of the queue, so a non-matching intent is lost to
        // later calls. This is why each click is followed by its own started call.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (name.equals(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction())) {
                return intent;
            }
        }
        // Null once the queue is empty, which lets tests assert that nothing of that kind was
        // started.
        return null;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // The activity is created, resumed and made visible so that its views are laid out with
        // real sizes, which screenshot and the position checks depend on.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    static Bitmap screenshot(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // createBitmap fails on a zero width or height, so the activity must already be shown and
        // laid out.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the test's working directory, and mkdirs creates the folder on
        // the first use.
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // The bitmap is returned so callers can check single pixels without reading the file back.
        return shot;
    }

    @Test
    public void settingsPageFromCameraButton() throws Exception {
        FragmentsActivity activity = AppRun.start(new Intent());
        activity.findViewById(R.id.open_settings_menu).performClick();
        idle(1000);
        // Item 3 of the view pager is the settings page, and the top-bar button must lead there.
        assertEquals(3, activity.getViewPager().getCurrentItem());
        screenshot(activity, "settings");
        View page = activity.settingsController.getView();
        assertEquals("Version 1.0", ((TextView) page.findViewById(R.id.about_version)).getText().toString());

        // The row cycles the stored 4:3 to 9:16, the radio button picks 1:1; the camera follows.
        page.findViewById(R.id.aspect_ratio).performClick();
        assertEquals(2, AppSettings.getInstance(activity).getAspectRatio());
        // The camera page lives in the same activity, so its top bar responds to the setting
        // without being reopened.
        assertEquals(View.GONE, activity.findViewById(R.id.camera_view_top_bar).getVisibility());
        page.findViewById(R.id.aspect_ratio_1_1).performClick();
        assertEquals(1, AppSettings.getInstance(activity).getAspectRatio());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_view_top_bar).getVisibility());

        page.findViewById(R.id.license).performClick();
        // The license row opens a dialog rather than an activity, so it is found through
        // ShadowDialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        page.findViewById(R.id.report_bug).performClick();
        // The bug report is wrapped in a chooser intent, with the mail intent in EXTRA_INTENT.
        // started picks the chooser by its action.
        Intent mail = started(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The report's text sits percent-encoded in the intent's data URI, so it is decoded before
        // the facts are searched.
        String body = Uri.decode(mail.getData().toString());
        // Each fact is also the assertion message, so a failure names the missing line of the
        // report.
        for (String fact : new String[] {"App version: 1.0", "Android version: " + Build.VERSION.SDK_INT,
                "Device model: " + Build.MODEL, "id: " + AccountHelper.getDeviceId(activity)}) {
            assertTrue(fact, body.contains(fact));
        }
        page.findViewById(R.id.share).performClick();
        // The chooser from the bug report was already taken from the queue, so this finds the one
        // started by the share row.
        Intent send = started(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_app_link), send.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.settings_view_forward).performClick();
        // The forward button leaves settings for item 1 of the view pager.
        assertEquals(1, activity.getViewPager().getCurrentItem());
        TextView tutorial = page.findViewById(R.id.tutorial);
        assertTrue(tutorial.getText().toString().endsWith(activity.getString(R.string.get_10_picture_credits)));
        tutorial.performClick();
        Intent player = started(activity, PlayerViewActivity.class);
        // This extra is what makes the player count the video as watched for credit.
        assertTrue(player.getBooleanExtra("video_for_credit", false));
    }

    /** The player as the settings page opens it, for credit. */
    static PlayerViewActivity openPlayer() {
        // Each call starts a fresh app. The tutorial row is clicked without switching to the
        // settings page, because its view already exists.
        FragmentsActivity activity = AppRun.start(new Intent());
        activity.settingsController.getView().findViewById(R.id.tutorial).performClick();
        return open(PlayerViewActivity.class, started(activity, PlayerViewActivity.class));
    }

    @Test
    public void creditVideoPlaysToItsEndAndBackAsksFirst() {
        PlayerViewActivity player = openPlayer();
        idle(1000);
        player.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the question is shown, ten seconds of idle time do not end the player.
        idle(10000);
        assertFalse(player.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive answer the player closes between 3900 and 4100 ms later. These two
        // idles bracket that moment.
        idle(3900);
        assertFalse(player.isFinishing());
        idle(200);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("param_result", false));
        AppSettings settings = AppSettings.getInstance(player);
        // A full viewing for credit leaves neither credits nor a pending tutorial in the settings.
        assertFalse(settings.hasCredits());
        assertFalse(settings.isTutorialPending());

        // The negative answer closes the player at once, with a cancelled result and no waiting.
        PlayerViewActivity stopped = openPlayer();
        idle(1000);
        stopped.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(stopped.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stopped).getResultCode());

        PlayerViewActivity failed = openPlayer();
        // The failure callback is called directly. The toast is expected to show the result's enum
        // name in parentheses.
        failed.onInitializationFailure((YouTubePlayerView) failed.findViewById(R.id.youtube_view),
                YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
        assertEquals("Error preparing the player (INVALID_DEVELOPER_KEY)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onBoardingOnFirstRunOnly() {
        FragmentsActivity activity = AppRun.start(new Intent());
        // Only the first start of the app opens the onboarding. Its intent is reused to open it
        // three times, once for each way of leaving.
        Intent intent = started(activity, OnBoardingTutorial.class);
        AppSettings settings = AppSettings.getInstance(activity);
        // 0 stands for no button: that round leaves with a second back press instead.
        int[] buttons = {R.id.on_boarding_tutorial_start_button, R.id.on_boarding_tutorial_learn_more_button, 0};
        for (int button : buttons) {
            // The flag is set again each round so every opening behaves like a first showing.
            settings.setShowTutorial(true);
            OnBoardingTutorial tutorial = open(OnBoardingTutorial.class, intent);
            tutorial.onBackPressed();
            // The first back press, made right after opening, is ignored.
            assertFalse(tutorial.isFinishing());
            idle(9000);
            if (button == 0) {
                tutorial.onBackPressed();
            } else {
                // After nine seconds the button must be fully opaque before it is clicked.
                assertEquals(1f, tutorial.findViewById(button).getAlpha(), 0f);
                tutorial.findViewById(button).performClick();
            }
            assertTrue(tutorial.isFinishing());
            assertFalse(settings.isFirstRun());
            // Only the learn-more button goes on to the player.
            assertEquals(button == R.id.on_boarding_tutorial_learn_more_button,
                    started(tutorial, PlayerViewActivity.class) != null);
        }
        Robolectric.buildActivity(FragmentsActivity.class).create();
        // Once first run is over, creating the main activity again must start no onboarding.
        assertNull(started(activity, OnBoardingTutorial.class));
    }

    @Test
    public void cameraTutorialRevealsThePreviewCentreAndCheckoutTutorialShowsOnce() throws Exception {
        FragmentsActivity activity = AppRun.start(new Intent());
        // The camera's frames reach the renderer, whose filter then initializes.
        RenderThread renderer = ReflectionHelpers.getField(activity.captureController, "renderThread");
        // Up to 100 rounds. Each round hands the renderer a frame, gives its thread 20 ms of real
        // time, and runs the main-thread posts, until the camera tutorial is started.
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            renderer.onFrameAvailable(null);
            Thread.sleep(20);
            idle(50);
            intent = started(activity, OnScreenTutorialCamera.class);
        }
        // The preview's centre in pixels comes through the extras. -1 is returned if an extra is
        // missing.
        int x = intent.getIntExtra("center_x", -1), y = intent.getIntExtra("center_y", -1);
        OnScreenTutorialCamera tutorial = open(OnScreenTutorialCamera.class, intent);
        idle(1000);
        Bitmap shot = screenshot(tutorial, "camera_tutorial");
        // The hole is 36 dp in radius. At a density of 2 that is 72 px, so the two probes below
        // read rows y + 70 and y + 74.
        int radius = Math.round(36 * tutorial.getResources().getDisplayMetrics().density);
        // Two pixels inside the circle the overlay is fully clear, and two pixels outside it has
        // alpha 0xCC.
        assertEquals(0, Color.alpha(shot.getPixel(x, y + radius - 2)));
        assertEquals(0xCC, Color.alpha(shot.getPixel(x, y + radius + 2)));
        View image = tutorial.findViewById(R.id.on_screen_tutorial_image);
        // The tutorial image ends at the top edge of the hole, within half a pixel.
        assertEquals(y - radius, image.getY() + image.getHeight(), 0.5f);
        tutorial.onBackPressed();
        idle(1000);
        assertTrue(tutorial.isFinishing());
        assertFalse(AppSettings.getInstance(activity).isTutorialPending());

        activity.findViewById(R.id.gallery).performClick();
        // The first gallery click opens the checkout tutorial.
        TutorialActivity checkout = open(OnScreenTutorialCheckout.class, started(activity, OnScreenTutorialCheckout.class));
        idle(1000);
        checkout.findViewById(R.id.on_screen_tutorial_got_it_button).performClick();
        idle(1000);
        assertTrue(checkout.isFinishing());
        // After returning to the camera page, a second gallery click must not open the checkout
        // tutorial again.
        activity.getViewPager().setCurrentItem(0);
        activity.findViewById(R.id.gallery).performClick();
        assertNull(started(activity, OnScreenTutorialCheckout.class));
    }

    /** The clip reaches its end: Robolectric's VideoView neither stops nor reports it by itself. */
    static void endVideo(VideoView video) throws Exception {
        // Pausing stops the playing state, and the short real-time sleep lets other threads see
        // that before the completion callback runs.
        video.pause();
        Thread.sleep(250);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The idle lets the views react to the end, such as the replay image appearing.
        idle(600);
    }

    @Test
    public void bugReportTellsWhetherTheExternalStorageIsMounted() {
        FragmentsActivity activity = AppRun.start(new Intent());
        activity.findViewById(R.id.open_settings_menu).performClick();
        View report = activity.settingsController.getView().findViewById(R.id.report_bug);
        // One click per storage state. started drops each chooser once it is read, so each round
        // reads its own report.
        for (String state : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_REMOVED}) {
            ShadowEnvironment.setExternalStorageState(state);
            report.performClick();
            Intent mail = started(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
            String fact = "SD card: " + (state.equals(Environment.MEDIA_MOUNTED) ? "yes" : "no");
            assertTrue(Uri.decode(mail.getData().toString()).contains(fact));
        }
    }

    @Test
    public void editTutorialOnFirstPaintingModePlaysItsVideo() throws Exception {
        FragmentsActivity activity = AppRun.start(new Intent());
        // A picture is taken first so the edit page has something to edit.
        AppRun.takePicture(activity, 0, true);
        activity.getViewPager().setCurrentItem(2);
        idle(500);
        // The background button's first use opens the edit tutorial.
        activity.findViewById(R.id.edit_view_bg_button).performClick();
        Intent intent = started(activity, OnScreenTutorialEditView.class);

        OnScreenTutorialEditView tutorial = open(OnScreenTutorialEditView.class, intent);
        VideoView video = tutorial.findViewById(R.id.videoView);
        // Robolectric's VideoView knows no clip length.
        shadowOf(video).setDuration(24000);
        // Back is ignored while the video plays, even four seconds later.
        tutorial.onBackPressed();
        idle(4000);
        assertFalse(tutorial.isFinishing());
        Uri clip = Uri.parse(shadowOf(video).getVideoURIString());
        // The URI's last segment is the raw resource id. Its full name has the form
        // package:raw/name, and splitting on the colon leaves type/name.
        assertEquals("raw/tutorial_video", tutorial.getResources().getResourceName(
                Integer.parseInt(clip.getLastPathSegment())).split(":")[1]);
        assertTrue(video.isPlaying());
        // 6000 of 24000 ms is 25 percent. The loop gives the progress updater up to 100 rounds of
        // 20 ms to show it.
        video.seekTo(6000);
        ProgressBar progress = tutorial.findViewById(R.id.progressBar);
        for (int i = 0; i < 100 && progress.getProgress() != 25; i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(25, progress.getProgress());
        // The text shows the time left: 24000 - 6000 = 18000 ms, which reads as 0:18.
        assertEquals("0:18", ((TextView) tutorial.findViewById(R.id.progress_text)).getText().toString());

        endVideo(video);
        View replay = tutorial.findViewById(R.id.tutorial_work_through_replay_image);
        // After the end, the replay image is shown at alpha 0.7.
        assertEquals(0.7f, replay.getAlpha(), 0.01f);
        // Both buttons whole on the screen, under the video.
        screenshot(tutorial, "edit_tutorial");
        View gotIt = tutorial.findViewById(R.id.on_screen_tutorial_got_it_button);
        // The laid-out heights are saved and then compared with an unconstrained measure, so a
        // button squeezed by the layout would fail.
        int[] heights = {replay.getHeight(), gotIt.getHeight()};
        View row = (View) gotIt.getParent();
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's bottom must lie inside the window.
        assertTrue(at[1] + row.getHeight() <= tutorial.getWindow().getDecorView().getHeight());
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(replay.getMeasuredHeight(), heights[0]);
        assertEquals(gotIt.getMeasuredHeight(), heights[1]);
        // Replay hides its image and starts the video again.
        replay.performClick();
        idle(600);
        assertEquals(View.GONE, replay.getVisibility());
        assertTrue(video.isPlaying());
        endVideo(video);
        // After the second end, the got-it button closes the tutorial.
        tutorial.findViewById(R.id.on_screen_tutorial_got_it_button).performClick();
        idle(300);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void rateAnswersAndCrashesKeepThePromptAway() {
        FragmentsActivity activity = AppRun.start(new Intent());
        // The rater keeps its state in its own preferences file, which the test clears to start
        // over.
        SharedPreferences rater = activity.getSharedPreferences("com.mirenia.android.rater", 0);
        AppSettings.getInstance(activity).setSavedPictureCount(4);
        // Four saved pictures are not enough for the prompt, and five are.
        assertFalse(RateHelper.shouldShowRateDialog(activity));
        AppSettings.getInstance(activity).setSavedPictureCount(5);
        int[] answers = {R.id.rate_now_button, R.id.rate_later_button, R.id.rate_never_button};
        for (int answer : answers) {
            // Cleared each round so that every answer starts from a fresh rater state.
            rater.edit().clear().apply();
            assertTrue(RateHelper.shouldShowRateDialog(activity));
            RateActivity rate = open(RateActivity.class, started(activity, RateActivity.class));
            rate.findViewById(answer).performClick();
            assertTrue(rate.isFinishing());
            // Only rate-now starts a view intent.
            assertEquals(answer == R.id.rate_now_button, started(rate, Intent.ACTION_VIEW) != null);
            assertFalse(RateHelper.shouldShowRateDialog(activity));
        }
        // Camera failures closed by the user count as crashes: the fourth keeps the prompt away.
        rater.edit().clear().apply();
        // A throwaway dialog, only so the listener has one to close.
        AlertDialog dialog = new AlertDialog.Builder(activity).show();
        for (int crash = 0; crash < 4; crash++) {
            assertTrue(RateHelper.shouldShowRateDialog(activity));
            new CloseDialogListener(activity.captureController.cameraView).onClick(dialog, AlertDialog.BUTTON_POSITIVE);
        }
        // Closing the camera-failure dialog also finishes the activity.
        assertTrue(activity.isFinishing());
        assertFalse(RateHelper.shouldShowRateDialog(activity));
        // An update starts the count again.
        rater.edit().putInt("versioncode", 0).apply();
        // With a stored version code of 0, the crash count no longer keeps the prompt away.
        assertTrue(RateHelper.shouldShowRateDialog(activity));
    }

    static void battery(Activity activity, int level) {
        // With a scale of 100 the level reads as a percentage. The idle delivers the broadcast to
        // receivers on the main thread.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
        idle(100);
    }

    @Test
    public void lowBatteryWarnsOnceAndCloseEndsTheApp() {
        FragmentsActivity activity = AppRun.start(new Intent());
        battery(activity, 2);
        // Two percent is not yet low enough for the warning, and one percent is.
        assertNull(activity.dialog);
        battery(activity, 1);
        AlertDialog warning = activity.dialog;
        assertTrue(warning.isShowing());
        battery(activity, 1);
        // A repeated low reading reuses the dialog already shown instead of opening another.
        assertSame(warning, activity.dialog);
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        // The negative button of the warning ends the app.
        assertTrue(activity.isFinishing());
    }
}
