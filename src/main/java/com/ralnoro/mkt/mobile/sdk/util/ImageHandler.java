package com.ralnoro.mkt.mobile.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Sizes and images for the in-app messages.
 */
public final class ImageHandler {

	private ImageHandler() {
	}

	/**
	 * @return the number of pixels for a size in density independent pixels.
	 */
	public static int dipsToPixels(Context context, int dips) {
		return Math.round(dips * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Loads an image saved by DownloadRemoteImageTask, scaled to fit within width x height dips.
	 * @param imagePath the path of the downloaded file
	 * @return the image, or null when there is none
	 */
	public static Bitmap loadAndScaleImage(Context context, String imagePath, int width, int height) {
		if (imagePath == null || !new File(imagePath).isFile()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return null;
		}
		float scale = Math.min(dipsToPixels(context, width) / (float) bitmap.getWidth(),
				dipsToPixels(context, height) / (float) bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
