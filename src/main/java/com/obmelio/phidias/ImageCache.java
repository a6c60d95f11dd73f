/*
 * Keeps one in-memory bitmap cache for the whole process, keyed by file path. Its helpers show a
 * bitmap at once on a hit, or hand decoding to an ImageLoadTask. initCache must run before any
 * other method, because cache starts out null. loadBitmap checks the cache and then decodes the
 * file on the caller's thread, so the background task runs only when that decode also fails.
 */
package com.obmelio.phidias;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

public class ImageCache {
	private static LruCache cache;
	
	static public void initCache() {
		// The budget is one eighth of the maximum heap in kilobytes: a 256 MB heap gives 262144 KB
		// and a 32768 KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		cache = new LruCache<String, Bitmap>(cacheSize) {
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return sizeInKilobytes(key, bitmap);
			}
			
			protected int sizeInKilobytes(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}
	
	static public void clearCache() {
		cache.evictAll();
	}

	static public void removeBitmap(String key) {
		cache.remove(key);
	}
	
	/**
	 * Returns the earlier entry, or a freshly decoded file through loadBitmap, not the bitmap
	 * passed in; the passed bitmap replaces the entry unless the two are equal. A null key or
	 * bitmap stores nothing and returns null.
	 */
	static public Bitmap cacheBitmap(String key, Bitmap bitmap, boolean asCopy) {
		Bitmap cached = null;
		if (bitmap != null && key != null) {
			cached = ImageCache.loadBitmap(key);
			if (!bitmap.equals(cached)) {
				cache.put(key, bitmap);
			}
		}
		return cached; 
	}
	
	/**
	 * inMutable applies only to the file decode; a cache hit returns the cached object itself, and
	 * a successful decode is cached under its path.
	 */
	static public Bitmap loadBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true; 
		Bitmap bitmap = (Bitmap) cache.get(filePath);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(filePath, options);
			if (bitmap != null) {
				cache.put(filePath, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * On a miss, the task decodes imageData rather than the file, always with asCopy set to true.
	 */
	static public void loadFromBytes(String filePath, ImageView imageView, byte[] imageData, View progressView) {
		Bitmap bitmap = ImageCache.loadBitmap(filePath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (progressView != null)
				progressView.setVisibility(View.GONE);
		} else {
			ImageLoadTask task = new ImageLoadTask(filePath, imageView, progressView, true);
			task.execute(imageData);
		}		
	}

	static public void loadFromFile(final String filePath, final ImageView imageView, final View progressView, boolean asCopy) {
		final Bitmap bitmap = ImageCache.loadBitmap(filePath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (progressView != null)
				progressView.setVisibility(View.GONE);
		} else {
			ImageLoadTask task = new ImageLoadTask(filePath, imageView, progressView, asCopy);
			task.execute((byte[])null);
		}
	}
	
	/**
	 * On a hit, the callback runs at once on the caller's thread; on a miss, it runs later from
	 * onPostExecute.
	 */
	static public void loadWithCallback(String filePath, BitmapCallback callback, boolean asCopy) {
		Bitmap bitmap = ImageCache.loadBitmap(filePath);
		if (bitmap != null) {
			callback.onBitmapReady(bitmap);
		} else {
			ImageLoadTask task = new ImageLoadTask(filePath, callback, asCopy);
			task.execute((byte[])null);
		}		
	}
}
