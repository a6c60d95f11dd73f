/*
 * Decodes either a byte array or, when given null, the file at filePath into a Bitmap in the
 * background. It stores the result in ImageCache under that path, then shows it in an ImageView or
 * hands it to a BitmapCallback.
 */
package com.obmelio.phidias;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

class ImageLoadTask extends AsyncTask<byte[],Void,Bitmap> {
	private String filePath;
	private final ImageView imageView;
	private final View placeholderView;
	private BitmapCallback callback;
	private boolean asCopy;
	
	/**
	 * View mode: callback stays null, so showBitmap sets imageView and hides the progress view.
	 */
	ImageLoadTask(String path, ImageView view, View progress, boolean asCopy) {
		filePath = path;
		imageView = view;
		placeholderView = progress;
		this.asCopy = asCopy;
	}
	
	public ImageLoadTask(String path, BitmapCallback callback, boolean asCopy) {
		this.filePath = path;
		this.callback = callback;
		this.asCopy = asCopy;
		this.imageView = null;
		this.placeholderView = null;
	}

	@Override
	protected Bitmap doInBackground(byte[]... data) {
		Bitmap bitmap;
		// execute must pass exactly one element, which may be null; null selects decoding from
		// filePath.
		if (data[0] != null) {
			bitmap =  BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
		} else {
			bitmap =  BitmapFactory.decodeFile(filePath);
		}
		// Runs on the worker thread; cacheBitmap stores nothing when decoding returned null.
		ImageCache.cacheBitmap(filePath, bitmap, asCopy);
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		showBitmap(bitmap);
	}

	protected void showBitmap(Bitmap bitmap) {
		
		// A callback takes precedence over the views, and it is called even with a null bitmap.
		if (callback != null) {
			callback.onBitmapReady(bitmap);
		} else {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			if (placeholderView != null) 
				placeholderView.setVisibility(View.GONE);
		}
		
	}
}
