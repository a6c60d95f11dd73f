/*
 * Runs the native label routines for images. Every native call takes one static lock shared by all
 * instances, so no two of them run at once. createImageData extracts SP and LAB data, plus a label
 * map shaped for the rotation, and builds an ImageData from them. prepareImage loads the image
 * asynchronously and then starts a native edit from the stored data, or rebuilds that data when
 * any part is missing. releaseImage and recreate rebuild both parts and save them through
 * ImageData.onEditComplete.
 */
package com.obmelio.phidias;

import android.graphics.Bitmap;

public class PhiImageEditor {

	static final Object lock = new Object();

	public ImageData createImageData(Bitmap preview, Bitmap sourceBitmap, String path, int exifRotation, int deviceAngle) {
		
		byte[][] bytes = new byte[2][];
		// Dimensions swap unless the EXIF rotation cancels the device angle or is 180 degrees off
		// from it. Exif 90 with device 0 swaps, while exif 90 with device -90 does not.
		boolean switchDimensions = exifRotation != -deviceAngle && exifRotation != 180-deviceAngle;
		Bitmap map = Bitmap.createBitmap(switchDimensions? sourceBitmap.getHeight() : sourceBitmap.getWidth(),
                switchDimensions? sourceBitmap.getWidth() : sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		synchronized(lock){
			// The native call fills bytes[0] and bytes[1], which go to ImageData as the SP and LAB
			// bytes in that order.
			extractImageDataForGalleryNative(sourceBitmap, map, bytes, exifRotation, deviceAngle);
		}
		// Passing -deviceAngle as baseAngle makes ImageData rotate by exifRotation plus
		// deviceAngle. For example, exif 90 with device -90 gives 0.
		return new ImageData(preview,sourceBitmap, map, bytes[0], bytes[1],path, exifRotation, -deviceAngle);
	}

	public void prepareImage(final ImageData imageData) {
		imageData.requestImage(new BitmapCallback() {
			@Override
			public void onBitmapReady(Bitmap bitmap) {
				synchronized (lock) {
					byte[] spBytes = imageData.getSpBytes();
					Bitmap labBitmap = imageData.getLabBitmap();
					// Rebuilds the data when either the SP bytes or the label bitmap is missing,
					// since the initial native edit needs both.
					if (spBytes == null || labBitmap == null) {
						recreate(imageData, bitmap);
					} else
						PhiImageEditor.this.editImageInitialNative(bitmap, spBytes, labBitmap);
				}
			}
		});
	}

	/**
	 * Rebuilds the SP and LAB data from the image, as prepareImage does when either is missing,
	 * so that the next getLabBitmap has them.
	 */
	public void releaseImage(final ImageData imageData) {
		Bitmap bitmap = ImageCache.loadBitmap(imageData.getImagePath());
		if (bitmap != null) {
			synchronized (lock) {
				recreate(imageData, bitmap);
			}
		}
	}

	/**
	 * Recreates both SP and LAB data from the bitmap and saves them through onEditComplete. The
	 * caller holds lock.
	 */
	private void recreate(ImageData imageData, Bitmap bitmap) {
		byte[][] bytes = new byte[2][];
		Bitmap resultsMap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		editImageRecreateNative(bitmap, resultsMap, bytes);
		// The order matches createImageData: bytes[0] is SP and bytes[1] is LAB.
		imageData.onEditComplete(resultsMap, bytes[0], bytes[1]);
	}

	public void editImage(ImageData imageData, boolean debug) {
		synchronized(lock){
			editImageNative(imageData.getLabBitmap(), debug);
		}
	}
	
	/**
	 * Locks the instance as well as the shared lock. Every other native call here takes only the
	 * shared lock.
	 */
	public synchronized void mattImage(Bitmap image, Bitmap output, Bitmap labels){
		synchronized(lock){
			mattImageNative(image, output, labels, true);
		}
	}
	
	native final void editImageInitialNative(Bitmap bitmap, byte[] spData, Bitmap resultsBitmap);

	private native void editImageNative(Bitmap resultsBitmap, boolean debug);

	native final void editImageRecreateNative(Bitmap bitmap, Bitmap resultsMap, byte[][] outputBytes);

	private native void extractImageDataForGalleryNative(Bitmap bitmap, Bitmap resultsMap, byte[][] outputBytes, int exifRotation, int deviceAngle);

	private native void mattImageNative(Bitmap image, Bitmap output, Bitmap labels, boolean mattOnColor);
}
