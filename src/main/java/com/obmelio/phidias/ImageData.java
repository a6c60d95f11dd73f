/*
 * Represents one captured picture and its sibling files, each derived from a path containing
 * "IMG.pcp": the rotated image, the full-resolution copy, SP data, LAB label data, a thumbnail and
 * an edited marker. Bitmaps are shared through ImageCache, keyed by those paths. The byte fields
 * serve both as buffers waiting for save() and as lazily read copies of the files. Pending flags
 * record which files save() must still write. The label bitmap is taken from the cache, or else
 * decoded natively from the LAB bytes once their stored size matches the image. Listeners hear of
 * thumbnail updates, and a one-shot listener hears when an edit completes.
 */
package com.obmelio.phidias;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ImageData implements Comparable {
    /**
     * save() clears each pending flag after its write attempt, whether or not bytes were written.
     */
    private boolean pendingImageWrite = false;
    private boolean pendingFullWrite = false;
    private boolean pendingThumbWrite = false;
    private boolean pendingSpWrite = false;
    private boolean pendingLabWrite = false;
    private String imagePath;
    private String fullPath;
    private String spPath;
    private String labPath;
    private String thumbPath;
    private String editedMarkerPath;
    /**
     * A null buffer means it is not loaded, so the getters read the file again.
     */
    private byte[] imageBytes;
    private byte[] fullBytes;
    private byte[] labBytes;
    private byte[] spBytes;
    private BitmapPairCallback previewListener;
    private BitmapPairCallback resultListener;
    private BitmapPairCallback updateListener;
    private boolean labMissing;
    private Bitmap previewBitmap;
    private Bitmap fullBitmap;
    private Bitmap sourceBitmap;
    /**
     * The rotation applied is angle minus baseAngle. For example, angle 90 with baseAngle 0 turns
     * the bitmaps by 90 degrees.
     */
    private int angle;
    private int baseAngle;
    private BitmapListener editListener;
    private boolean edited;

    @Override
    public int compareTo(Object another) {
        // A non-ImageData argument fails the cast with ClassCastException.
        return compareByModified((ImageData) another);
    }


    /**
     * Used only by fromPath, which sets no pending writes, so save() on such an instance writes
     * only the edited marker.
     */
    private ImageData() {

    }

    public ImageData(Bitmap fullRes, Bitmap rotBitmap, Bitmap labBitmap, byte[] spBytes, byte[] labBytes, String imagePath, int angle, int baseAngle) {

        this.angle = angle;
        this.baseAngle = baseAngle;
        // While labMissing, save() skips the SP and LAB writes.
        labMissing = labBitmap == null;
        // No image bytes are held here. save() compresses the cached source bitmap instead.
        pendingImageWrite = pendingFullWrite = pendingSpWrite = pendingLabWrite = true;
        fullBitmap = fullRes;
        sourceBitmap = rotBitmap;
        this.spBytes = spBytes;
        this.labBytes = labBytes;
        initPaths(imagePath);
        sourceBitmap = rotateBitmap(sourceBitmap, angle - baseAngle, false);
        // Caching under imagePath lets save() encode the image when imageBytes is null.
        ImageCache.cacheBitmap(this.imagePath, sourceBitmap, false);
        if(labBitmap != null)
            ImageCache.cacheBitmap(labPath, labBitmap, false);
        else {
            // Without labels no matted thumbnail follows: the source is the thumbnail save() writes.
            ImageCache.cacheBitmap(thumbPath, sourceBitmap, false);
            pendingThumbWrite = true;
        }
    }

    public static ImageData fromPath(String path) {

        // Returns null for a path without "IMG.pcp" or when the image file is missing.
        if (path.contains("IMG.pcp")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            if (new File(path).exists()) {
                ImageData imageData = new ImageData();
                // Decided from disk, as the constructor decides it from the lab bitmap.
                imageData.labMissing = !(new File(path.replace("IMG.pcp", "LAB.pci")).exists());
                // The edited state persists only as the existence of the marker file.
                imageData.edited = new File(path.replace("IMG.pcp","e")).exists();
                imageData.initPaths(path);
                return imageData;
            }
        }
        return null;
    }

    /**
     * Every sibling path replaces "IMG.pcp" in path; a path without it makes them all equal path.
     */
    public void initPaths(String path) {
        this.imagePath = path;
        // For example, "/d/x_IMG.pcp" gives "/d/x_FULL.pcp", "/d/x_e", "/d/x_SP.pci",
        // "/d/x_LAB.pci" and "/d/x_tmb.pcp".
        fullPath = path.replace("IMG.pcp", "FULL.pcp");
        editedMarkerPath =  path.replace("IMG.pcp","e");
        spPath = imagePath.replace("IMG.pcp", "SP.pci");
        labPath = imagePath.replace("IMG.pcp", "LAB.pci");
        thumbPath = path.replace("IMG.pcp", "tmb.pcp");
    }

    public void save() {

        if(pendingImageWrite) {
            // With no buffered bytes, the cached bitmap is encoded as a JPEG at quality 95. If
            // neither exists, writeBytes writes nothing.
            if(imageBytes == null && ImageCache.loadBitmap(imagePath) != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                ImageCache.loadBitmap(imagePath).compress(Bitmap.CompressFormat.JPEG, 95, stream);
                imageBytes = stream.toByteArray();
            }
            writeBytes(imageBytes, imagePath);
            // Released after writing, so getImageBytes later reads the file back from disk.
            imageBytes = null;
            pendingImageWrite = false;
        }

        if(pendingFullWrite) {
            writeBytes(fullBytes, fullPath);
            fullBytes = null;
            pendingFullWrite = false;
        }

        // While labMissing is set, the LAB and SP flags stay pending, so a later save() after
        // saveLabBitmap or onEditComplete still writes them.
        if (pendingLabWrite && !(labMissing)) {
            writeBytes(labBytes, labPath);
            labBytes = null;
            pendingLabWrite = false;
        }

        if (pendingSpWrite && !(labMissing)) {
            writeBytes(spBytes, spPath);
            spBytes = null;
            pendingSpWrite = false;
        }
        // Asks for a collection after the buffers are released and before the thumbnail is
        // compressed.
        System.gc();

        if (pendingThumbWrite) {
            writeBitmap(ImageCache.loadBitmap(thumbPath), Bitmap.CompressFormat.JPEG, thumbPath);
            pendingThumbWrite = false;
        }
        // Runs on every save while edited. createNewFile leaves an existing marker untouched, and
        // its IOException is ignored.
        if (edited) {
            File file = new File(editedMarkerPath);
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    public void loadThumbnail(ImageView view, View spinner) {
        ImageCache.loadFromFile(thumbPath, view, spinner, false);
    }

    /**
     * A missing file has length 0, so missing and empty files both give null. Read errors are
     * printed, not thrown.
     */
    private static byte[] readFile(String path) {

        byte[] fileBytes = null;
        File file = new File(path);

        int len = (int) file.length();
        if (len > 0) {
            fileBytes = new byte[len];
            try {
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                inputStream.read(fileBytes, 0, fileBytes.length);
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileBytes;
    }

    /**
     * Returns true only when the image file was deleted and each other sibling that exists and is
     * writable was deleted too. If the image file is absent, the result stays false even when all
     * the other deletes succeed.
     */
    public boolean deleteFiles() {
        boolean result = false;
        if(imagePath != null) {
            File file = new File(imagePath);
            if(file.exists() && file.canWrite())
                result = file.delete();
        }
        if(spPath != null) {
            File file = new File(spPath);
            if(file.exists() && file.canWrite())
                result &= file.delete();
        }
        if(labPath != null) {
            File file = new File(labPath);
            if(file.exists() && file.canWrite())
                result &= file.delete();
        }
        if(fullPath != null) {
            File file = new File(fullPath);
            if(file.exists() && file.canWrite())
                result &= file.delete();
        }
        if(thumbPath != null) {
            File file = new File(thumbPath);
            if(file.exists() && file.canWrite())
                result &= file.delete();
        }
        if(editedMarkerPath != null) {
            File file = new File(editedMarkerPath);
            if(file.exists() && file.canWrite())
                result &= file.delete();
        }
        // Pending flags are left as they are.
        spBytes = imageBytes = labBytes = fullBytes = null;
        return result;
    }

    public byte[] getImageBytes() {
        if (imageBytes == null) {
            imageBytes = readFile(imagePath);
        }
        return imageBytes;
    }

    public void showImage(ImageView view, View spinner) {
        ImageCache.loadFromBytes(imagePath, view, getImageBytes(), spinner);
    }

    public void requestImage(BitmapCallback callback) {
        ImageCache.loadWithCallback(imagePath, callback, false);
    }

    public byte[] getSpBytes() {
        if (spBytes == null) {
            spBytes = readFile(spPath);
        }
        return spBytes;
    }

    /**
     * Only when the cache misses does it decode from the LAB bytes, which can still give null.
     */
    public Bitmap getLabBitmap() {
        Bitmap bitmap = ImageCache.loadBitmap(labPath);
        return bitmap == null ? buildLabBitmap() : bitmap;
    }

    public boolean isInvalid() {
        // readFile never returns an empty array, so the length test holds only for an empty SP
        // array passed to the constructor or to onEditComplete.
        return getLabBitmap() == null && getSpBytes() != null && getSpBytes().length == 0;
    }

    /**
     * Returns null unless the image bitmap is cached, LAB bytes exist and their header size fits
     * the image.
     */
    private synchronized Bitmap buildLabBitmap() {

        Bitmap resultsBitmap = null;
        Bitmap imageBitmap = ImageCache.loadBitmap(imagePath);
        byte[] bytes = getLabBytes();

        if (imageBitmap != null && bytes != null && matchesSize(bytes, imageBitmap)) {
            resultsBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            decodeLabelsNative(bytes, resultsBitmap);
            ImageCache.cacheBitmap(labPath, resultsBitmap, true);
        }
        return resultsBitmap;
    }


    /**
     * We determine if the lab BLOB belongs with this image by getting the size out of the blob and then
     * comparing it to size of this image
     *
     * @param bytes
     * @param bitmap
     * @return true if sizes match
     */
    private boolean matchesSize(byte[] bytes, Bitmap bitmap) {

        // Width and height are little-endian 32-bit values in bytes 0 to 3 and 4 to 7. For
        // example, 0x80, 0x02, 0, 0 gives 128 + 2 * 256 = 640.
        int width = unpackByte(bytes[0], 0) + unpackByte(bytes[1], 1) + unpackByte(bytes[2], 2) + unpackByte(bytes[3], 3);
        int height = unpackByte(bytes[4], 0) + unpackByte(bytes[5], 1) + unpackByte(bytes[6], 2) + unpackByte(bytes[7], 3);

        // Swapped dimensions also match, so a 640 by 480 header fits a 480 by 640 bitmap.
        return (bitmap.getWidth() == width && bitmap.getHeight() == height) ||
                bitmap.getHeight() == width && bitmap.getWidth() == height;
    }

    private int unpackByte(byte b, int index) {
        // (b + 256) % 256 turns the signed byte -1 into 255 before scaling by 256^index.
        return (int) (((b + 256) % 256) * Math.pow(256, index));
    }

    public void saveLabBitmap(Bitmap bitmap) {
        // Clearing labMissing lets the next save() write the newly encoded LAB bytes.
        labMissing = false;
        ImageCache.cacheBitmap(labPath, bitmap, true);
        labBytes = encodeLabelsNative(bitmap);
        pendingLabWrite = true;
    }

    /**
     * Caches the matted picture of the saved labels under the image path plus MATT, where
     * ImageStore looks for it.
     */
    public void cacheLabImage(Bitmap bitmap) {
        ImageCache.cacheBitmap(imagePath.concat("MATT"), bitmap, false);
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getLabPath() {
        return labPath;
    }

    /**
     * Null or empty bytes are skipped without touching the file. Otherwise the file is
     * overwritten, and errors are only printed.
     */
    private void writeBytes(byte[] bytes, String path) {
        if (bytes != null && bytes.length > 0) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(path);
                outputStream.write(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Always encodes at quality 95.
     */
    private void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);
            bitmap.compress(format, 95, outputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public byte[] getLabBytes() {
        if (labBytes == null)
            labBytes = readFile(labPath);
        return labBytes;
    }

    /**
     * If called while full, SP or LAB writes are pending, save() finds null buffers and writes
     * nothing for them. The image alone is encoded again from the cache.
     */
    public void clearCache() {
        spBytes = null;
        imageBytes = null;
        labBytes = null;
    }

    /**
     * Caches the thumbnail and gives each listener the bitmap passed in plus the one returned by
     * the cache, in the order preview, update, then result. After that it writes the JPEG on the
     * calling thread.
     */
    public void updateBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
        Bitmap cachedBitmap = ImageCache.cacheBitmap(thumbPath, bitmap, false);
        if (previewListener != null)
            previewListener.onBitmapPair(previewBitmap, cachedBitmap);
        if (updateListener != null)
            updateListener.onBitmapPair(previewBitmap, cachedBitmap);
        if (resultListener != null)
            resultListener.onBitmapPair(previewBitmap, cachedBitmap);
        writeBitmap(bitmap, Bitmap.CompressFormat.JPEG, thumbPath);
    }

    public void setPreviewListener(BitmapPairCallback previewListener) {
        this.previewListener = previewListener;
    }

    public void setUpdateListener(BitmapPairCallback callback) {
        this.updateListener = callback;
    }

    public void setResultListener(BitmapPairCallback resultListener) {
        this.resultListener = resultListener;
    }

    public boolean isLabMissing() {
        return labMissing;
    }

    public String getFullPath() {
        return fullPath;
    }

    /**
     * Needs sourceBitmap and fullBitmap. Only the full constructor sets them and this method
     * clears them, so it can run once per such instance. The source is already rotated, and the
     * full copy is rotated here by the same angle minus baseAngle.
     */
    public void finalizeEdit() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        imageBytes = stream.toByteArray();
        sourceBitmap = null;
        fullBitmap = rotateBitmap(fullBitmap, angle - baseAngle, false);
        ByteArrayOutputStream fullStream = new ByteArrayOutputStream();
        fullBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fullStream);
        fullBytes = fullStream.toByteArray();
        fullBitmap = null;
        save();
    }

    /**
     * An angle of 0 returns the same object. A 90 or 270 degree turn swaps the width and height.
     */
    private Bitmap rotateBitmap(Bitmap source, int angle, boolean recycle) {
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } else
            return source;
    }

    /**
     * Older files sort first. It returns 0 when the other is null or either file is missing; equal
     * times give 0.
     */
    public int compareByModified(ImageData another) {
        if (another != null) {
            File thisFile = new File(imagePath);
            File thatFile = new File(another.imagePath);
            if (thisFile.exists() && thatFile.exists())
                return (thisFile.lastModified() > thatFile.lastModified()) ? 1 : (thisFile.lastModified() < thatFile.lastModified()) ? -1 : 0;
        }
        return 0;
    }

    public void setEditListener(BitmapListener listener) {
        editListener = listener;
    }


    public Date getModifiedDate() {
        // Uses the LAB file's time unless labels are missing. If that file is absent, the current
        // time is returned.
        File f = new File(isLabMissing()? imagePath : labPath);
        return f.exists()? new Date(f.lastModified()) : new Date();
    }

    public void markEdited() {
        edited = true;
    }

    public boolean isEdited() {
        return edited;
    }

    public void onEditComplete(Bitmap labBitmap, byte[] sp, byte[] lab) {
        // Forces SP and LAB to be written now, even after an earlier save() cleared those flags.
        pendingSpWrite = pendingLabWrite = true;
        labMissing = false;
        spBytes = sp;
    	labBytes = lab;
        ImageCache.cacheBitmap(labPath, labBitmap, false);
        save();
        if (editListener != null) {
            editListener.onBitmapLoaded(labBitmap);
            // Cleared after one call, so each edit listener hears about at most one completion.
            editListener = null;
        }
    }

    /**
     * Fills the given bitmap from the encoded LAB bytes. The bitmap must already have the image's
     * size.
     */
    private native void decodeLabelsNative(byte[] data, Bitmap bitmap);

    private native byte[] encodeLabelsNative(Bitmap bitmap);
}
