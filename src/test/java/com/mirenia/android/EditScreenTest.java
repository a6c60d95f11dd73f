/*
 * Exercises the edit screen (pager page 2) as a user would, under Robolectric on a 320x640 dp
 * screen with the aspect-ratio setting 1. Pictures come from AppRun's capture path and open from
 * the camera strip. They are edited by clicking the screen's buttons and by dispatching touches to
 * the decor view. The helpers share the activity, its edit controller and an offscreen bitmap.
 * settle pumps the main looper and draws frames until the loading panel hides, and most helpers
 * end with it so that assertions see finished background work. Label checks read the picture's
 * label bitmap directly and compare the pixels against BG and FG.
 */
package com.mirenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.mirenia.android.photoview.PhotoView;
import com.mirenia.android.tutorial.OnScreenTutorialEditView;
import com.mirenia.android.ui.ThumbnailsScrollBar;
import com.mirenia.android.utils.AccountHelper;
import com.obmelio.phidias.ImageData;
import com.obmelio.phidias.PhiImageEditor;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The edit screen's jobs, run as a user runs them: pictures taken through the capture path, opened
 * from the camera strip (square mode on a screen with room for it), edited through the screen's
 * buttons and touches. Pictures are 320x320 in the store: a red square (107..213) on grey.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp")
public class EditScreenTest {
    /**
     * The label pixel values the tests expect after a background stroke (BG) and after a
     * foreground stroke (FG).
     */
    private static final int BG = 0x80000000;
    private static final int FG = 0;
    private FragmentsActivity activity;
    private EditViewFragment edit;
    /**
     * Frames are drawn into this bitmap, sized to the screen qualifier, so that layout and drawing
     * run. Its content is never read.
     */
    private final Bitmap screen = Bitmap.createBitmap(320, 640, Bitmap.Config.ARGB_8888);

    @Before
    public void start() {
        // Set before the activity starts so that it is created in square mode.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setAspectRatio(1);
        activity = AppRun.start(new Intent());
        edit = activity.getEditController();
    }

    /** A picture as the camera takes it, processed into the store. */
    private ImageData take() {
        // With background removal on, every picture enters the store already labelled.
        ImageData data = AppRun.takePicture(activity, 1, true);
        settle();
        return data;
    }

    private ThumbnailsScrollBar cameraStrip() {
        return (ThumbnailsScrollBar) activity.findViewById(R.id.camera_view_thumbnails_layout);
    }

    /** Taps the camera strip's thumbnail (0 is the newest picture). */
    private void open(int index) {
        // Asserting that the strip is shown makes a hidden strip fail here, instead of clicking a
        // view the user could not reach.
        assertTrue(cameraStrip().isShown());
        cameraStrip().getThumbnailAt(index).performClick();
        settle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Lets time pass and frames draw until the editor's background work has finished. */
    private void settle() {
        // Runs at most 400 rounds, each a 10 ms sleep, 50 ms of looper time and one drawn frame.
        // It returns once at least 17 rounds (850 ms of looper time) have passed and the loading
        // panel is missing or not visible. The minimum keeps it from returning before background
        // work has had a chance to show the panel. On timeout it returns without failing, leaving
        // the caller's assertions to catch the problem.
        for (int i = 0; i < 400; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(new Canvas(screen));
            if (i > 15 && (edit.loadingPanel == null || edit.loadingPanel.getVisibility() != View.VISIBLE)) {
                return;
            }
        }
    }

    /** Touches the screen along picture pixels, through the photo's current matrix. */
    private void drag(long step, float... picture) {
        // Copies the points because mapPoints overwrites its argument. Picture coordinates go
        // through the image matrix into view coordinates, and the view's window position then
        // shifts them to decor coordinates.
        float[] points = picture.clone();
        edit.photoView.getImageMatrix().mapPoints(points);
        int[] at = new int[2];
        edit.photoView.getLocationInWindow(at);
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        int n = points.length / 2;
        // For n points it sends n + 1 events, each step ms apart: a down at the first point, moves
        // through the rest, and an up repeated at the last point, because k is clamped to n - 1. A
        // single point therefore gives a down and an up in place, which is a tap.
        for (int i = 0; i <= n; i++) {
            int k = Math.min(i, n - 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + i * step, action,
                    points[2 * k] + at[0], points[2 * k + 1] + at[1], 0));
        }
        // Advances the looper by the gesture's length, for example 20 ms for a single-point tap.
        ShadowLooper.idleMainLooper(step * n, TimeUnit.MILLISECONDS);
    }

    private void stroke(float... picture) {
        drag(20, picture);
        settle();
    }

    /** A finger swipe across the editor's tool row: rightwards turns back to the checkout page. */
    private void swipe(boolean rightwards) {
        int[] at = new int[2];
        edit.moveButton.getLocationInWindow(at);
        // The swipe runs along the middle of the tool row, in 11 events 10 ms apart, each moving
        // 28 px: from 20 to 300 rightwards, or from 300 to 20 leftwards.
        float y = at[1] + edit.moveButton.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, rightwards ? 20 + 28 * i : 300 - 28 * i, y, 0));
        }
        settle();
    }

    /** Exports what the checkout page has selected, as its button does. */
    private void export() {
        // The store shrinking is the sign that the export has finished. The loop gives up after 50
        // settles, so an export that removes nothing still returns.
        int count = activity.getImageStore().getImages().size();
        tap(R.id.gallery_export_button);
        for (int i = 0; i < 50 && activity.getImageStore().getImages().size() == count; i++) {
            settle();
        }
    }

    private int label(ImageData image, int x, int y) {
        // Reads the live label bitmap of the image object, not the saved file.
        return image.getLabBitmap().getPixel(x, y);
    }

    private RectF rect() {
        return ((PhotoView) edit.photoView).getDisplayRect();
    }

    @Test
    public void thumbnailOfTheCameraStripOpensThePictureAndTheStripsFollowTheStore() {
        ImageData first = take();
        ImageData second = take();
        assertEquals(2, cameraStrip().getChildCountInScrollBar());
        assertEquals(2, edit.thumbnailsScrollBar.getChildCountInScrollBar());
        open(1);
        assertEquals(2, activity.getViewPager().getCurrentItem());
        assertSame(first, edit.currentImage);
        // The drawable keeps the store's 320-pixel width, and a display rect exists once the photo
        // is laid out.
        assertEquals(320, edit.photoView.getDrawable().getIntrinsicWidth());
        assertNotNull(rect());
        ImageData third = take();
        assertEquals(3, cameraStrip().getChildCountInScrollBar());
        // Deleting through the store updates both the camera strip and the editor's strip.
        activity.getImageStore().deleteImage(second);
        assertEquals(2, cameraStrip().getChildCountInScrollBar());
        assertEquals(2, edit.thumbnailsScrollBar.getChildCountInScrollBar());
        assertTrue(activity.getImageStore().getImages().contains(third));
    }

    @Test
    public void moveModeZoomsPansAndFlingsWithTheDrawingViewFollowingAndThePagerLeftAlone() {
        ImageData image = take();
        open(0);
        float fitted = rect().width();
        // Two single-point taps 100 ms apart form a double tap, which doubles the displayed width,
        // with a tolerance of 1 px.
        drag(20, 160, 160);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        drag(20, 160, 160);
        settle();
        assertEquals(2 * fitted, rect().width(), 1);
        // Zoomed, a stroke on the square's corner lands there and takes the square to background.
        tap(R.id.edit_view_bg_button);
        // At double zoom, a tap near the square's corner at 107 still has to land on the picture's
        // pixel (110, 110). The whole square, including its centre, then turns to background.
        stroke(110, 110);
        assertEquals(BG, label(image, 160, 160));

        tap(R.id.edit_view_move_button);
        int pagerX = activity.getViewPager().getScrollX();
        float left = rect().left;
        // A three-point drag at 10 ms steps pans the picture right, and settling lets the fling
        // carry it further. The pager's scroll and page must stay unchanged, because move mode
        // keeps the touches for itself.
        drag(10, 100, 160, 110, 160, 120, 160);
        float released = rect().left;
        assertTrue(released > left);
        settle();
        assertTrue(rect().left > released);
        assertEquals(pagerX, activity.getViewPager().getScrollX());
        assertEquals(2, activity.getViewPager().getCurrentItem());
    }

    @Test
    public void backgroundAndForegroundStrokesRelabelThePictureAndReportUndo() {
        ImageData image = take();
        open(0);
        View undo = activity.findViewById(R.id.edit_view_undo_button);
        tap(R.id.edit_view_bg_button);
        assertEquals(View.VISIBLE, edit.drawingView.getVisibility());
        // The drawing view paints straight into the image's own label bitmap, as the same object,
        // so strokes show up in label() without any save.
        assertSame(image.getLabBitmap(), edit.drawingView.getCanvasBitmap());
        assertEquals(FG, label(image, 120, 120));
        assertFalse(undo.isEnabled());
        // A background stroke across the square's middle relabels both the square and the grey
        // corner, and enables undo.
        stroke(150, 160, 170, 160);
        assertTrue(undo.isEnabled());
        assertEquals(BG, label(image, 120, 120));
        assertEquals(BG, label(image, 20, 20));

        tap(R.id.edit_view_fg_button);
        // A foreground stroke in the corner brings the grey area back to foreground while the
        // square stays background.
        stroke(20, 20, 40, 20);
        assertEquals(FG, label(image, 300, 300));
        assertEquals(BG, label(image, 120, 120));
    }

    @Test
    public void undoTakesTheLastStrokeBackAndSaveStoresTheLabelsForReopenAndExport() {
        ImageData image = take();
        ImageData other = take();
        open(1);
        tap(R.id.edit_view_bg_button);
        stroke(150, 160, 170, 160);
        // Undo takes back the only stroke and disables itself, since nothing is left to undo.
        tap(R.id.edit_view_undo_button);
        assertEquals(FG, label(image, 160, 160));
        assertFalse(activity.findViewById(R.id.edit_view_undo_button).isEnabled());
        stroke(150, 160, 170, 160);
        tap(R.id.edit_view_save_button);
        assertEquals(View.GONE, edit.loadingPanel.getVisibility());
        ImageData stored = ImageData.fromPath(image.getImagePath());
        assertTrue(stored.isEdited());
        // The label byte for pixel (160, 160) sits after the first 8 bytes in row-major order over
        // 320 columns: 8 + 160 * 320 + 160 = 51368.
        assertEquals(0, stored.getLabBytes()[8 + 160 * 320 + 160]);

        // Another picture opened does not take the labels along to the checkout.
        open(0);
        // The forward arrow goes to the checkout page. The other picture's stored byte at the same
        // place still reads 1, so its labels were not touched.
        tap(R.id.edit_view_forward);
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals(1, ImageData.fromPath(other.getImagePath()).getLabBytes()[8 + 160 * 320 + 160]);

        // Reopened, the picture shows the matting of the saved labels; the export too.
        activity.getViewPager().setCurrentItem(0);
        open(1);
        Bitmap shown = ((BitmapDrawable) edit.photoView.getDrawable()).getBitmap();
        // Reopened from disk, the saved background labels show the square's centre as white.
        assertEquals(Color.WHITE, shown.getPixel(160, 160));
        tap(R.id.edit_view_forward);
        // Moving the other picture from the selected set to the deselected set leaves only the
        // edited one to export. Its centre comes out near white.
        activity.galleryController.selected.remove(other);
        activity.galleryController.deselected.add(other);
        export();
        File[] exported = new File(AccountHelper.getExternalStorageDir(), "edited").listFiles();
        assertEquals(1, exported.length);
        Bitmap jpeg = BitmapFactory.decodeFile(exported[0].getPath());
        int centre = jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 2);
        assertTrue(Color.red(centre) > 240 && Color.green(centre) > 240);

        // Back in the editor the exported picture has made way for the one left.
        activity.getViewPager().setCurrentItem(2);
        settle();
        assertSame(other, edit.currentImage);
        tap(R.id.edit_view_bg_button);
        assertSame(other.getLabBitmap(), edit.drawingView.getCanvasBitmap());
    }

    @Test
    public void leavingWithUnsavedStrokesAsksAndDiscardRestoresTheSavedLabels() {
        ImageData image = take();
        open(0);
        tap(R.id.edit_view_bg_button);
        stroke(150, 160, 170, 160);
        tap(R.id.edit_view_save_button);
        // Nothing new since the save: leaving does not ask.
        tap(R.id.edit_view_bg_button);
        tap(R.id.edit_view_back);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, activity.getViewPager().getCurrentItem());

        open(0);
        tap(R.id.edit_view_fg_button);
        stroke(20, 20, 40, 20);
        assertEquals(FG, label(image, 300, 300));
        // An unsaved foreground stroke makes back show a dialog and stay on page 2. Its negative
        // button leaves the editor and restores the saved background labels at both points.
        tap(R.id.edit_view_back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(2, activity.getViewPager().getCurrentItem());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertEquals(BG, label(image, 300, 300));
        assertEquals(BG, label(image, 160, 160));
    }

    @Test
    public void deleteAsksOnceThenHidesWithUndoUntilTheNextAction() {
        ImageData oldest = take();
        ImageData middle = take();
        ImageData newest = take();
        open(1);
        tap(R.id.edit_view_delete_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) edit.deleteDialogView.findViewById(R.id.dont_shoe_again_checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The confirmed delete is immediate: the picture leaves the store, its file and its strip
        // cell are gone, and the editor moves to the oldest picture.
        assertFalse(activity.getImageStore().getImages().contains(middle));
        assertFalse(new File(middle.getImagePath()).exists());
        assertEquals(2, cameraStrip().getChildCountInScrollBar());
        assertTrue(AppSettings.getInstance(activity).isFastDeleteEnabled());
        assertSame(oldest, edit.currentImage);

        View thumbnail = edit.currentThumbnail;
        // Resetting makes a null latest dialog prove that no new dialog appeared.
        ShadowAlertDialog.reset();
        tap(R.id.edit_view_delete_button);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A fast delete only hides the thumbnail and shows Undo, and the picture stays in the
        // store. Undo brings the thumbnail back.
        assertEquals(View.GONE, thumbnail.getVisibility());
        assertEquals(View.VISIBLE, edit.undoDeleteButton.getVisibility());
        assertTrue(activity.getImageStore().getImages().contains(oldest));
        tap(R.id.undo_delete_button);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertSame(oldest, edit.currentImage);

        // The pending delete is committed by the next action, here the back arrow, which removes
        // the picture from the store and from disk.
        tap(R.id.edit_view_delete_button);
        assertTrue(activity.getImageStore().getImages().contains(oldest));
        tap(R.id.edit_view_back);
        assertFalse(activity.getImageStore().getImages().contains(oldest));
        assertFalse(new File(oldest.getImagePath()).exists());
        assertEquals(Arrays.asList(newest), activity.getImageStore().getImages());
    }

    @Test
    public void eachFastDeleteOffersItsUndo() {
        // With fast delete on from the start, no delete asks a question.
        AppSettings.getInstance(activity).enableFastDelete();
        take();
        take();
        take();
        open(0);
        // The second while the first one's Undo shows, the third after the back arrow committed.
        for (int i = 0; i < 3; i++) {
            // On the third round, back commits the earlier deletes and the strip's newest picture
            // is opened again. Every delete must still show Undo at full alpha and the deleted
            // message.
            if (i == 2) {
                tap(R.id.edit_view_back);
                open(0);
            }
            tap(R.id.edit_view_delete_button);
            assertEquals(View.VISIBLE, edit.undoDeleteButton.getVisibility());
            assertEquals(1f, edit.undoDeleteButton.getAlpha(), 0);
            assertEquals(View.VISIBLE, edit.deletedMessage.getVisibility());
        }
    }

    @Test
    public void swipingAwayWithUnsavedStrokesAsksAndTheExportKeepsTheSavedLabels() {
        take();
        open(0);
        tap(R.id.edit_view_bg_button);
        stroke(150, 160, 170, 160);
        // A rightwards swipe leaves for the checkout with unsaved strokes and shows the question.
        // Its negative button discards the stroke, so the export keeps the red square from the
        // saved labels.
        swipe(true);
        assertEquals(1, activity.getViewPager().getCurrentItem());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        export();
        File[] exported = new File(AccountHelper.getExternalStorageDir(), "edited").listFiles();
        Bitmap jpeg = BitmapFactory.decodeFile(exported[0].getPath());
        int centre = jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 2);
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60);
    }

    @Test
    public void exportingThePictureOpenInTheEditorThenComingBackOrLeavingKeepsRunning() {
        take();
        ImageData other = take();
        open(1);
        tap(R.id.edit_view_bg_button);
        stroke(150, 160, 170, 160);
        swipe(true);
        // The question is dismissed unanswered; the newest picture stays out of the export.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ((GalleryViewHolder) activity.galleryController.gridView.getChildAt(0).getTag()).checkBox.performClick();
        export();
        assertEquals(Arrays.asList(other), activity.getImageStore().getImages());
        // A leftwards swipe returns to the editor, which now shows the remaining picture.
        // Destroying the activity at the end checks that teardown runs from this state.
        swipe(false);
        assertEquals(2, activity.getViewPager().getCurrentItem());
        assertSame(other, edit.currentImage);
        tap(R.id.edit_view_bg_button);
        assertSame(other.getLabBitmap(), edit.drawingView.getCanvasBitmap());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
    }

    @Test
    public void aStrokeStillFilteringWhenTheActivityIsDestroyedEndsWithoutACrash() throws Exception {
        take();
        open(0);
        tap(R.id.edit_view_bg_button);
        // Any exception thrown on a background thread is recorded here instead of ending the run.
        // The previous handler is restored before the assertion.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        // The editor's lock holds the stroke's filtering back until the activity is gone.
        synchronized (ReflectionHelpers.getStaticField(PhiImageEditor.class, "lock")) {
            drag(20, 150, 160, 170, 160);
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        for (int i = 0; i < 100 && crash[0] == null; i++) {
            Thread.sleep(10);
        }
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertNull(crash[0]);
    }

    @Test
    public void arrowsLeaveAndTheHintArrowShowsUntilAPaintingModeOpensTheTutorial() {
        ImageData image = take();
        open(0);
        // The hint arrow shows on every opening until a painting mode is chosen. The first
        // painting mode starts the tutorial, and the second does not start it again.
        assertEquals(View.VISIBLE, edit.whiteArrow.getVisibility());
        tap(R.id.edit_view_back);
        assertEquals(0, activity.getViewPager().getCurrentItem());
        open(0);
        assertEquals(View.VISIBLE, edit.whiteArrow.getVisibility());
        tap(R.id.edit_view_fg_button);
        assertEquals(View.GONE, edit.whiteArrow.getVisibility());
        assertNotNull(SettingsAndTutorialsTest.started(activity, OnScreenTutorialEditView.class));
        tap(R.id.edit_view_bg_button);
        assertNull(SettingsAndTutorialsTest.started(activity, OnScreenTutorialEditView.class));
        tap(R.id.edit_view_forward);
        assertEquals(1, activity.getViewPager().getCurrentItem());
        // Leaving forward without saving leaves the stored picture unedited.
        assertFalse(ImageData.fromPath(image.getImagePath()).isEdited());
    }
}
