/*
 * Builds a matted bitmap for one image off the UI thread and hands it to a callback on the UI
 * thread. The background step takes the source from the cache or decodes it and makes sure a lab
 * bitmap exists. When their sizes match, it combines the two through the editor, caches the result
 * under the source path plus MATT, and stores a small thumbnail on the image data.
 */
package com.mirenia.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.mirenia.android.utils.Analytics;
import com.obmelio.phidias.BitmapCallback;
import com.obmelio.phidias.ImageCache;
import com.obmelio.phidias.ImageData;
import com.obmelio.phidias.PhiImageEditor;

class ThumbnailLoadTask extends AsyncTask {
	private BitmapCallback callback;
	private String sourcePath;
	private String destPath;
	private final PhiImageEditor editor;
	private ImageData data;

	public ThumbnailLoadTask(String sourcePath, String destPath,
			BitmapCallback callback, PhiImageEditor editor, ImageData data) {
		this.sourcePath = sourcePath;
		this.destPath = destPath;
		this.callback = callback;
		this.editor = editor;
		this.data = data;
	}

	protected Bitmap decodeAndEdit(byte[]... input) {
		// The thumbnail's longer side is 200 pixels and the other keeps the aspect ratio; 400x300
		// gives 200x150, 300x400 gives 150x200, and a square gives 200x200.
		final int THUMB_RESOLUTION = 200;
		Bitmap sourceRef = ImageCache.loadBitmap(sourcePath);
		Bitmap labRef = data.getLabBitmap();
		Bitmap resized = null;
		if (sourceRef == null) {
			// Only the first input array, the image bytes, is decoded; with no bytes the source
			// file is read instead.
			if (input[0] != null) {
				sourceRef = BitmapFactory.decodeByteArray(input[0], 0,
						input[0].length);
			} else {
				sourceRef = BitmapFactory.decodeFile(sourcePath);
			}

			ImageCache.cacheBitmap(sourcePath, sourceRef, true);
		}
		if (labRef == null || data.isInvalid()) {
			this.editor.releaseImage(data);
			Analytics.sendEvent("image recreated");
			labRef = data.getLabBitmap();
			ImageCache.cacheBitmap(destPath, labRef, true);
		}
		if (sourceRef != null && labRef != null) {
			// Mismatched sizes are only logged; then no matted bitmap or thumbnail is produced.
			if (sourceRef.getWidth() != labRef.getWidth()
					|| sourceRef.getHeight() != labRef.getHeight()) {
				Log.e("ERROR",
						String.format("images sizes dont match %dx%d, %dx%d",
								sourceRef.getWidth(), sourceRef.getHeight(),
								labRef.getWidth(), labRef.getHeight()));
			} else {
				resized = Bitmap.createBitmap(labRef.getWidth(),
						labRef.getHeight(), labRef.getConfig());
				this.editor.mattImage(sourceRef, resized, labRef);
				ImageCache.cacheBitmap(sourcePath.concat("MATT"), resized, true);
				Bitmap thumbnail = ThumbnailUtils.extractThumbnail(resized,
						(resized.getWidth() > resized.getHeight()) ? THUMB_RESOLUTION
								: (int) (((float) resized.getWidth() / resized
										.getHeight()) * THUMB_RESOLUTION),
						(resized.getWidth() > resized.getHeight()) ? (int) (((float) resized
								.getHeight() / resized.getWidth()) * THUMB_RESOLUTION)
								: THUMB_RESOLUTION);
				if (thumbnail != null) {
					data.updateBitmap(thumbnail);
				}
			}
		}
		return resized == null ? sourceRef : resized; // falls back to the unmatted
														// source, which may be null
	}

	/**
	 * Called from onPostExecute on the UI thread; without a callback the result is dropped.
	 */
	protected void deliverResult(Bitmap result) {
		if (this.callback != null) {
			this.callback.onBitmapReady(result);
		}
	}

	@Override
	protected Object doInBackground(Object[] input) {
		return decodeAndEdit((byte[][]) input);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((Bitmap) result);
	}
}
