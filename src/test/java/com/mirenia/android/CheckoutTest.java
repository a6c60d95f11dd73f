/*
 * Drives the checkout page inside FragmentsActivity from start to finish under Robolectric. Each
 * test takes pictures through AppRun's capture path, then opens the page by clicking the camera
 * page's gallery button. It then checks the grid cells, the selection count text, the exported
 * JPEGs, the toasts and the activities started. The helpers share the activity and page fields
 * that start assigns before each test. Results posted to the main looper only reach the views once
 * idle or await advances the shadow looper, so every check follows one of them.
 */
package com.mirenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirenia.android.tutorial.OnScreenTutorialCheckout;
import com.mirenia.android.utils.AccountHelper;
import com.mirenia.android.utils.RateActivity;
import com.obmelio.phidias.ImageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The checkout page as FragmentsActivity hosts it, on pictures taken through the app's own path.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * Replaced before every test. The damaged-labels test also reassigns it, together with page,
     * when it starts the app again.
     */
    private FragmentsActivity activity;
    private GalleryFragment page;

    @Before
    public void start() {
        activity = AppRun.start(new Intent());
        page = activity.galleryController;
    }

    /** Takes a picture as a capture does, with or without labels. */
    private ImageData take(boolean removeBackground) {
        // The idle lets main-looper work posted by the capture run before the caller reads the
        // store or the grid.
        ImageData data = AppRun.takePicture(activity, 0, removeBackground);
        idle(20);
        return data;
    }

    /** The camera page's gallery button, as the user opens the checkout. */
    private void openCheckout() {
        // Returning to the camera page without animation makes every call start from the same
        // place. Repeated calls therefore reopen the checkout and run its opening work again, and
        // the tests rely on this to see newly taken or deleted pictures.
        activity.getViewPager().setCurrentItem(0, false);
        activity.findViewById(R.id.gallery).performClick();
        idle(1000);
        // Page 1 of the pager is the checkout page, so this fails the test early if the click did
        // not switch pages.
        assertEquals(1, activity.getViewPager().getCurrentItem());
    }

    private GalleryViewHolder cell(int position) {
        // Each grid child carries its GalleryViewHolder as its tag. The tests treat child 0 as the
        // newest picture.
        return (GalleryViewHolder) page.gridView.getChildAt(position).getTag();
    }

    private String shown() {
        return ((TextView) page.getView().findViewById(R.id.gallery_selection_count)).getText().toString();
    }

    private static int pixel(GalleryViewHolder cell, int x, int y) {
        // This cast throws unless the thumbnail drawable is already a BitmapDrawable. That is why
        // the damaged-labels test waits for instanceof before it reads a pixel.
        return ((BitmapDrawable) cell.thumbImage.getDrawable()).getBitmap().getPixel(x, y);
    }

    private static boolean near(int colour, int expected) {
        // Each channel may differ by at most 23. For example, a compressed or scaled pixel of
        // (250, 250, 250) still matches white, since 255 - 250 = 5.
        return Math.abs(Color.red(colour) - Color.red(expected)) < 24
                && Math.abs(Color.green(colour) - Color.green(expected)) < 24
                && Math.abs(Color.blue(colour) - Color.blue(expected)) < 24;
    }

    private static void idle(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Allows at most 500 rounds, each a 10 ms real sleep plus 20 ms of looper time, which is
        // about 10 s of looper time. The final assertion makes a timeout fail the test instead of
        // passing unnoticed.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            // Down and up share one downTime, with the up 50 ms later, so the view sees a short
            // tap. The idles between events let any timed touch handling run, and the trailing 500
            // ms settles it before the caller asserts.
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            idle(50);
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            idle(100);
        }
        idle(500);
    }

    private boolean started(Class<?> type) {
        // Drains Robolectric's queue of started intents, so every call consumes what it reads. A
        // second call therefore only sees activities started after the first one, which the
        // tutorial and export tests depend on.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gridShowsPicturesNewestFirstAndFollowsTheStore() throws Exception {
        // Because the grid is newest first, this labelled picture ends up in cell 1 once the
        // second picture is taken.
        ImageData matted = take(true);
        openCheckout();
        assertEquals(1, page.gridView.getChildCount());
        ImageData free = take(false);
        openCheckout();

        assertEquals(2, page.gridView.getChildCount());
        View first = page.gridView.getChildAt(0);
        assertTrue(first.getWidth() > 0);
        assertEquals(first.getWidth(), first.getHeight());
        // Cell 0 is the newest, unlabelled picture: its free label shows, and its thumbnail corner
        // keeps the grey backdrop.
        assertEquals(View.VISIBLE, cell(0).freeLabel.getVisibility());
        assertEquals(View.GONE, cell(1).freeLabel.getVisibility());
        assertTrue(near(pixel(cell(0), 2, 2), Color.GRAY));
        // The matted thumbnail: the object on white.
        assertTrue(near(pixel(cell(1), 2, 2), Color.WHITE));

        // Edited to all foreground, as the editor saves it: the new thumbnail reaches the cell.
        Bitmap labels = matted.getLabBitmap().copy(Bitmap.Config.ARGB_8888, true);
        // A transparent label bitmap is what the editor saves for all foreground. It is saved to
        // the image and the store, and then loadBitmap rebuilds the thumbnail, which the await
        // watches turn from white to grey.
        labels.eraseColor(Color.TRANSPARENT);
        matted.saveLabBitmap(labels);
        activity.getImageStore().saveImage(matted);
        activity.getImageStore().loadBitmap(matted, null, true, false);
        await(() -> near(pixel(cell(1), 2, 2), Color.GRAY));

        // Deleting through the store and reopening leaves one cell, and the count text reads "1 of
        // 1".
        activity.getImageStore().deleteImage(free);
        openCheckout();
        assertEquals(1, page.gridView.getChildCount());
        assertEquals("1 of 1 selected", shown());
    }

    @Test
    public void recentPicturesStartSelectedTapTogglesDoubleTapOpensEditor() throws Exception {
        ImageData old = take(false);
        ImageData recent = take(false);
        // 7,200,000 ms is two hours, so the older file falls outside the recent window and starts
        // deselected.
        new File(old.getImagePath()).setLastModified(System.currentTimeMillis() - 7200000);
        openCheckout();
        assertTrue(page.selected.contains(recent));
        assertFalse(page.selected.contains(old));
        // Cell 1 holds the older picture, so its unchecked box matches the selection set.
        assertFalse(cell(1).checkBox.isChecked());
        assertEquals("1 of 2 selected", shown());

        // A single tap on the thumbnail toggles that picture's selection, and the checkbox toggles
        // it too.
        tap(cell(1).thumbImage, 1);
        assertTrue(cell(1).checkBox.isChecked());
        assertEquals("2 of 2 selected", shown());
        cell(0).checkBox.performClick();
        assertFalse(cell(0).checkBox.isChecked());
        assertEquals("1 of 2 selected", shown());
        // A deselected picture stays out when the page opens again within the hour.
        openCheckout();
        assertFalse(page.selected.contains(recent));
        assertTrue(page.selected.contains(old));

        // A double tap moves the pager to page 2, the editor, with the tapped picture as its
        // current image.
        tap(cell(1).thumbImage, 2);
        assertEquals(2, activity.getViewPager().getCurrentItem());
        assertSame(old, activity.getEditController().currentImage);
    }

    @Test
    public void exportWritesMattedAndMovedJpegsThenTakesThePicturesOut() throws Exception {
        // Starting at 3, two saved pictures should raise the count to 5.
        AppSettings.getInstance(activity).setSavedPictureCount(3);
        ImageData matted = take(true);
        ImageData free = take(false);
        openCheckout();
        assertEquals("2 of 2 selected", shown());
        page.getView().findViewById(R.id.gallery_export_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        // Exports land in an "edited" folder under the external storage directory. Each file name
        // is the stored name with "IMG.pcp" replaced by ".jpg".
        File edited = new File(AccountHelper.getExternalStorageDir(), "edited");
        for (ImageData picture : new ImageData[] {matted, free}) {
            File jpeg = new File(edited, new File(picture.getImagePath()).getName().replace("IMG.pcp", ".jpg"));
            Bitmap out = BitmapFactory.decodeFile(jpeg.getPath());
            assertEquals(600, out.getWidth());
            assertEquals(800, out.getHeight());
            // The object is red at the centre of the 600x800 output. The two other sample points
            // lie off the object, where the backdrop shows.
            assertTrue(near(out.getPixel(300, 400), Color.RED));
            // Matted on white around the object; the free picture keeps its grey.
            int background = picture == matted ? Color.WHITE : Color.GRAY;
            assertTrue(near(out.getPixel(10, 10), background));
            assertTrue(near(out.getPixel(150, 400), background));
            // After a successful export, both stored files of each picture are removed.
            assertFalse(new File(picture.getImagePath()).exists());
            assertFalse(new File(picture.getFullPath()).exists());
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 pictures saved"));
        assertTrue(activity.getImageStore().getImages().isEmpty());
        assertEquals("0 of 0 selected", shown());
        assertEquals(5, AppSettings.getInstance(activity).getSavedPictureCount());
        // A successful export starts RateActivity, while the failed-export test expects none.
        assertTrue(started(RateActivity.class));
    }

    @Test
    public void damagedLabelsAreRebuiltForTheThumbnailAndTheExport() throws Exception {
        ImageData matted = take(true);
        // Overwrites the label file with 16 bytes of 7. After the restart the thumbnail must still
        // come out matted on white, and the export must still succeed.
        byte[] damaged = new byte[16];
        Arrays.fill(damaged, (byte) 7);
        Files.write(new File(matted.getLabPath()).toPath(), damaged);
        // The app starts anew on the stored pictures.
        activity = AppRun.start(new Intent());
        page = activity.galleryController;
        openCheckout();
        await(() -> cell(0).thumbImage.getDrawable() instanceof BitmapDrawable && near(pixel(cell(0), 2, 2), Color.WHITE));
        page.getView().findViewById(R.id.gallery_export_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 pictures saved"));
    }

    @Test
    public void failedExportKeepsThePictureAndCountsNothing() throws Exception {
        AppSettings.getInstance(activity).setSavedPictureCount(10);
        ImageData free = take(false);
        // Deleting the full-size file makes the export of this picture fail.
        assertTrue(new File(free.getFullPath()).delete());
        openCheckout();
        page.getView().findViewById(R.id.gallery_export_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        // On failure the picture stays selected and on disk, the saved count is unchanged, and no
        // rating screen opens.
        assertEquals("1 of 1 pictures could not be saved", ShadowToast.getTextOfLatestToast());
        assertEquals("1 of 1 selected", shown());
        assertTrue(new File(free.getImagePath()).exists());
        assertEquals(10, AppSettings.getInstance(activity).getSavedPictureCount());
        assertFalse(started(RateActivity.class));
    }

    @Test
    public void checkoutTutorialShowsTheFirstTimeOnly() throws Exception {
        // The tutorial starts on the first opening only. Because started drains the intent queue,
        // the second check sees only what the second opening started.
        openCheckout();
        assertTrue(started(OnScreenTutorialCheckout.class));
        openCheckout();
        assertFalse(started(OnScreenTutorialCheckout.class));

        // Its panel slides in and fades in; "got it" takes it away.
        OnScreenTutorialCheckout tutorial = Robolectric.buildActivity(OnScreenTutorialCheckout.class).setup().get();
        View gotIt = tutorial.findViewById(R.id.on_screen_tutorial_got_it_button);
        await(() -> gotIt.getAlpha() == 1f);
        gotIt.performClick();
        await(tutorial::isFinishing);
    }
}
