/*
 * Keeps the in-memory list of images for a photo directory and handles creating, deleting,
 * displaying and exporting them. load fills the list from matching files, oldest first;
 * createImage and deleteImage change the list and notify listeners. Thumbnails come from the image
 * cache or from a background ThumbnailLoadTask that combines an image with its lab bitmap through
 * the shared editor. finishEdit writes the result as a JPEG into the edit directory and reports
 * the outcome through a FileSaveCallback.
 */
package com.mirenia.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.mirenia.android.utils.Analytics;
import com.obmelio.phidias.BitmapCallback;
import com.obmelio.phidias.ImageCache;
import com.obmelio.phidias.ImageData;
import com.obmelio.phidias.PhiImageEditor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class ImageStore {
	private static final FileFilter imageFileFilter = new ImageFileFilter();
	private ArrayList images;
	private String imageDir;
	private String editDir;
	/**
	 * A set holds the listeners, so registering the same one twice keeps one entry, and
	 * notification order is unspecified.
	 */
	private HashSet listeners = new HashSet();
	private PhiImageEditor editor = new PhiImageEditor();

	public ImageStore() {
		this.images = new ArrayList();
		ImageCache.initCache();
	}

	/**
	 * Appends to the existing list without clearing it, so calling load twice lists the same files
	 * twice.
	 */
	public void load(String photoDir, String editedDir) {
		this.imageDir = photoDir;
		this.editDir = editedDir;
		File photoDirFile = new File(photoDir);
		if (!photoDirFile.exists() || !photoDirFile.isDirectory()) {
			// mkdirs can fail without throwing; the next check then skips listing when the
			// directory is still missing or not writable.
			photoDirFile.mkdirs();
		}
		if (photoDirFile.exists() && photoDirFile.isDirectory()
				&& photoDirFile.canWrite()) {
			File[] files = photoDirFile.listFiles(imageFileFilter);
			// Sorting by ascending modification time leaves the newest file last, which the
			// gallery shows first.
			Arrays.sort(files, new ModifiedTimeComparator(this));
			for (int i = 0; i < files.length; i++) {
				this.images.add(ImageData.fromPath(files[i].getPath()));
			}
		}
		File editDirFile = new File(editedDir);
		if (!editDirFile.exists() || !editDirFile.isDirectory()) {
			editDirFile.mkdirs();
		}
	}

	public void addListener(ImageDataListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(ImageDataListener listener) {
		this.listeners.remove(listener);
	}

	public ImageData createImage(Bitmap bitmap, Bitmap preview, String exif,
			int orientOld, int orientNew, boolean useEditor) {
		ImageData data;
		// With the editor, PhiImageEditor builds the image data; otherwise it is constructed
		// directly, with the new orientation passed negated.
		if (useEditor) {
			data = editor.createImageData(bitmap, preview, exif, orientOld,
					orientNew);
		} else {
			data = new ImageData(bitmap, preview, null, null, null, exif,
					orientOld, -orientNew);
		}
		this.images.add(data);
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			((ImageDataListener) iter.next()).onImageAdded(data);
		}
		return data;
	}

	/**
	 * A null item is ignored. Listeners run after the image leaves the list but before its files
	 * are deleted.
	 */
	public void deleteImage(ImageData item) {
		if (item != null) {
			boolean isEdited = item.isEdited();
			boolean isFiltered = !item.isLabMissing();
			Analytics.trackButtonClickWithLabel("image saved to device",
					"edited:" + (isEdited ? "true," : "false,") + "filtered:"
							+ (isFiltered ? "true" : "false"));
			this.images.remove(item);
			for (Iterator iter = this.listeners.iterator(); iter.hasNext();) {
				((ImageDataListener) iter.next()).onImageRemoved(item);
			}
			item.deleteFiles();
		}
	}

	public void saveImage(ImageData item) {
		item.save();
	}

	public ArrayList getImages() {
		return this.images;
	}

	public void applyEdit(ImageData item) {
		editor.prepareImage(item);
	}

	public void setFiltered(ImageData item, boolean filtered) {
		editor.editImage(item, filtered);
	}

	/**
	 * With no item, only the load indicator is hidden and the target view is left unchanged.
	 */
	public void loadThumbnail(ImageData item, ImageView targetView,
			View loadIndicator, boolean recreate, boolean fullsize) {
		if (item == null) {
			if (loadIndicator != null) {
				loadIndicator.setVisibility(View.GONE);
			}
			return;
		}

		ThumbnailLoadCallback callback = new ThumbnailLoadCallback(this,
				targetView, loadIndicator);
		loadBitmap(item, callback, recreate, fullsize);
	}

	/**
	 * A null item calls back with null at once. An image without lab data loads its own file, full
	 * size or not, through the cache. Otherwise a cached matted bitmap, keyed by the image path
	 * plus MATT, is reused unless recreate is set. Failing that, a ThumbnailLoadTask builds the
	 * bitmap in the background.
	 */
	public void loadBitmap(ImageData item, BitmapCallback callback,
			boolean recreate, boolean fullsize) {
		if (item == null) {
			callback.onBitmapReady(null);
			return;
		}

		if (item.isLabMissing()) {
			ImageCache.loadWithCallback(
					fullsize ? item.getFullPath() : item.getImagePath(),
					callback, true);
			return;
		}

		Bitmap resized = ImageCache.loadBitmap(item.getImagePath().concat("MATT"));
		if (resized == null || recreate) {
			AsyncTask loadTask = new ThumbnailLoadTask(item.getImagePath(),
					item.getLabPath(), callback, this.editor, item);
			loadTask.execute(new byte[][] { item.getImageBytes(),
					item.getLabBytes() });
		} else {
			callback.onBitmapReady(resized);
		}

	}

	/**
	 * The destination replaces FULL.pcp with .jpg and the photo directory with the edit directory;
	 * for example imageDir/aFULL.pcp becomes editDir/a.jpg.
	 */
	public void finishEdit(ImageData item, FileSaveCallback callback) {
		String pcpPath = item.getFullPath();
		String destPath = pcpPath.replace("FULL.pcp", ".jpg").replace(
				imageDir, editDir);

		// Without lab data the full-size file is moved, not re-encoded, so after a successful move
		// it no longer exists at pcpPath.
		if (item.isLabMissing()) {
			File input = new File(pcpPath);
			File output = new File(destPath);
			boolean result = input.renameTo(output);
			if (!result) {
				Log.e("Product Camera", "file could not be moved: " + input);
			}
			// The non-short-circuit & still runs the destination check and its logging even when
			// the move failed.
			result = result & isValidFile(destPath);
			callback.onFileSaved(result, output);
		} else {
			Bitmap inputBitmap = ImageCache.loadBitmap(pcpPath);
			Bitmap labBitmap = item.getLabBitmap();

			boolean matted = true;
			boolean result = false;
			Bitmap output;
			if (inputBitmap == null) {
				inputBitmap = BitmapFactory.decodeFile(pcpPath);
			}

			// A missing or invalid lab bitmap is read again after the editor releases the image,
			// and the new one is cached under the lab path.
			if (labBitmap == null || item.isInvalid()) {
				this.editor.releaseImage(item);
				Analytics.sendEvent("image recreated");
				labBitmap = item.getLabBitmap();
				ImageCache.cacheBitmap(item.getLabPath(), labBitmap, true);
			}

			if (inputBitmap == null || labBitmap == null) {
				// the unmatted input is still written, but reported as failed
				matted = false;
				output = inputBitmap;
			} else {
				// The output takes the input's size and the lab bitmap's pixel config, and
				// mattImage fills it from both.
				output = Bitmap.createBitmap(inputBitmap.getWidth(),
						inputBitmap.getHeight(), labBitmap.getConfig());
				this.editor.mattImage(inputBitmap, output, labBitmap);
			}

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(destPath);
				// A null output still creates an empty destination file, which isValidFile rejects
				// for its zero length.
				if (output != null) {
					output.compress(Bitmap.CompressFormat.JPEG,
							95, out);
				}
				result = matted;
			} catch (Exception e) {
				result = false;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					result = false;
				}
			}
			result = result & isValidFile(destPath);
			File dest = new File(destPath);
			callback.onFileSaved(result, dest);
			// Bitmaps are recycled only after a successful save, and only after the callback has
			// run; on failure they stay alive. Recycled ones leave the cache first.
			if (result) {
				ImageCache.removeBitmap(pcpPath);
				ImageCache.removeBitmap(item.getLabPath());
				if (inputBitmap != null) {
					inputBitmap.recycle();
				}
				if (labBitmap != null) {
					labBitmap.recycle();
				}
				if (output != null && !output.isRecycled()) {
					output.recycle();
				}
			}
		}
	}

	/**
	 * Each failed condition is logged separately; the result also requires a regular file, which
	 * is checked without logging.
	 */
	private static boolean isValidFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			Log.e("Product Camera", "destination file not found: " + path);
		}

		if (!file.canRead()) {
			Log.e("Product Camera", "destination file not not readable: "
					+ path);
		}

		if (file.length() == 0) {
			Log.e("Product Camera", "destination file empty: " + path);
		}
		return file.exists() && file.canRead() && file.isFile()
				&& file.length() > 0;
	}

	/**
	 * Only the shared image cache is cleared; the image list and listeners stay as they are.
	 */
	public void release() {
		ImageCache.clearCache();
	}
}
