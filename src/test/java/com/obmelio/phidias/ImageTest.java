/*
 * Tests how ImageData files are written, reopened, ordered and deleted, and how PhiImageEditor
 * labels and mattes a 64×48 white picture holding a 24×20 box of OBJECT colour. Each test builds
 * its pictures with picture(), writes under its own temporary folder through path(), and checks
 * the files beside IMG.pcp with exists(). setUp runs before every test: it triggers PhiCamera's
 * static block, initialises ImageCache, and makes files without image data decode to null.
 */
package com.obmelio.phidias;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

/** ImageData files and the editor on a red box on white; legacy bitmaps hold real pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageTest {
    /**
     * W and H give the picture size, OBJECT is the box colour, and BG and FG are the label-bitmap
     * pixels the tests expect for background and foreground.
     */
    static final int W = 64, H = 48, OBJECT = 0xFFCC2020, BG = 0x80000000, FG = 0;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so every test gets its own editor.
     */
    final PhiImageEditor editor = new PhiImageEditor();

    @Before public void setUp() {
        // PhiCamera's static block loads the native library.
        PhiCamera.getPreviewWidth();
        ImageCache.initCache();
        // As on a device, files that hold no image (SP.pci, LAB.pci) decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    static Bitmap picture() {
        int[] px = new int[W * H];
        for (int i = 0; i < px.length; i++) {
            int x = i % W, y = i / W;
            // The box spans x 20 to 43 and y 14 to 33, which is 24×20 = 480 pixels. (32,24) lies
            // inside it, while (2,2) and the far corner lie outside.
            px[i] = x >= 20 && x < 44 && y >= 14 && y < 34 ? OBJECT : Color.WHITE;
        }
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, W, 0, 0, W, H);
        return b;
    }

    /**
     * newFolder throws if the folder already exists, so each test passes its own folder names.
     */
    String path(String dir) throws IOException {
        return new File(tmp.newFolder(dir), "IMG.pcp").getPath();
    }

    static boolean exists(String path, String name) {
        // Swaps the file name to test for a sibling file in the same folder as IMG.pcp.
        return new File(path.replace("IMG.pcp", name)).exists();
    }

    @Test public void imageDataFiles() throws IOException {
        String a = path("a"), b = path("b");
        ImageData first = editor.createImageData(picture(), picture(), a, 0, 0);
        first.markEdited();
        first.save();
        editor.createImageData(picture(), picture(), b, 0, 0).save();
        assertTrue(exists(a, "IMG.pcp") && exists(a, "SP.pci") && exists(a, "LAB.pci") && exists(a, "e"));
        // Folder a gets the earlier time, so reopened compares as -1 against other and other as 1
        // against reopened.
        new File(a).setLastModified(1500000000000L);
        new File(b).setLastModified(1600000000000L);

        ImageData reopened = ImageData.fromPath(a), other = ImageData.fromPath(b);
        assertFalse(reopened.isLabMissing());
        assertTrue(reopened.isEdited());
        assertEquals(-1, reopened.compareByModified(other));
        assertEquals(1, other.compareByModified(reopened));
        // A folder that was never created gives null instead of an ImageData.
        assertNull(ImageData.fromPath(tmp.getRoot() + "/none/IMG.pcp"));

        assertTrue(reopened.deleteFiles());
        assertFalse(exists(a, "IMG.pcp") || exists(a, "SP.pci") || exists(a, "LAB.pci") || exists(a, "e"));
        // Once a's files are deleted, the comparison in either order no longer ranks them and
        // reports 0.
        assertEquals(0, other.compareByModified(reopened));
    }

    @Test public void createImageDataLabelsRoundTrip() throws IOException {
        String path = path("c");
        Bitmap picture = picture();
        ImageData data = editor.createImageData(picture, picture, path, 0, 0);
        Bitmap labels = data.getLabBitmap();
        assertEquals(FG, labels.getPixel(32, 24));
        assertEquals(BG, labels.getPixel(2, 2));
        byte[] lab = data.getLabBytes();
        // The LAB data is an 8-byte header followed by one byte per pixel: 8 + 64×48 = 3080 bytes,
        // with width at offset 0 and height at offset 4.
        assertEquals(8 + W * H, lab.length);
        assertEquals(W, lab[0]);
        assertEquals(H, lab[4]);
        int fg = 0;
        for (int i = 8; i < lab.length; i++)
            fg += lab[i];
        // The pixel bytes sum to 480, the area of the box.
        assertEquals(24 * 20, fg);

        // Saved, dropped from the cache and reopened: the LAB file decodes to the same labels.
        data.save();
        ImageCache.clearCache();
        // Only the picture goes back into the cache, so the labels must be decoded from the saved
        // LAB file.
        ImageCache.cacheBitmap(path, picture, false);
        ImageData reopened = ImageData.fromPath(path);
        Bitmap decoded = reopened.getLabBitmap();
        int[] expected = new int[W * H], actual = new int[W * H];
        labels.getPixels(expected, 0, W, 0, 0, W, H);
        decoded.getPixels(actual, 0, W, 0, 0, W, H);
        assertArrayEquals(expected, actual);
        // Encoding the decoded labels again must give the same LAB bytes as before saving.
        reopened.saveLabBitmap(decoded);
        assertArrayEquals(lab, reopened.getLabBytes());
    }

    @Test public void imageWithoutLabelsGetsThem() throws IOException {
        // As ImageStore makes a picture taken without the editor.
        String a = path("e"), b = path("f");
        ImageData data = new ImageData(picture(), picture(), null, null, null, a, 0, 0);
        assertNull(data.getLabBitmap());
        assertFalse(data.isInvalid());
        // Releasing saves the image, and the reopened copy has SP and LAB bytes. The labels made
        // here for data are reused by other.saveLabBitmap below.
        editor.releaseImage(data);
        ImageData reopened = ImageData.fromPath(a);
        assertNotNull(reopened.getSpBytes());
        assertNotNull(reopened.getLabBytes());

        ImageData other = new ImageData(picture(), picture(), null, null, null, b, 0, 0);
        other.saveLabBitmap(data.getLabBitmap());
        other.save();
        assertNotNull(ImageData.fromPath(b).getLabBytes());
    }

    @Test public void prepareEditAndMatt() throws IOException {
        String path = path("d");
        Bitmap picture = picture();
        ImageData data = editor.createImageData(picture, picture, path, 0, 0);
        data.save();
        Bitmap labels = data.getLabBitmap();

        Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Matting with the labels keeps the box pixels and leaves the background white.
        editor.mattImage(picture, out, labels);
        assertEquals(OBJECT, out.getPixel(32, 24));
        assertEquals(Color.WHITE, out.getPixel(2, 2));
        assertEquals(Color.WHITE, out.getPixel(W - 1, H - 1));

        // A background stroke on the object turns the whole box to background.
        editor.prepareImage(data);
        Bitmap canvas = data.getLabBitmap();
        // A red pixel inside the box acts as the stroke that editImage reads.
        canvas.setPixel(30, 20, 0xFFFF0000);
        editor.editImage(data, false);
        assertEquals(BG, canvas.getPixel(30, 20));
        assertEquals(BG, canvas.getPixel(43, 33));
        editor.mattImage(picture, out, canvas);
        assertEquals(Color.WHITE, out.getPixel(32, 24));
    }
}
