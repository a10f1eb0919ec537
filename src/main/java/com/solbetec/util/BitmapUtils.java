package com.solbetec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Decoding and converting bitmaps. The decode methods return null when the file is missing or
 * cannot be decoded.
 */
public class BitmapUtils {

	public static Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decodes with the largest power-of-two sample size that still leaves both sides at least
	 * reqWidth by reqHeight, e.g. a 4000x3000 photo asked for 200x200 is decoded at 1/8 (500x375).
	 */
	public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		while (halfWidth / sampleSize >= reqWidth && halfHeight / sampleSize >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static byte[] toPngBytes(Bitmap bitmap) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		return output.toByteArray();
	}

	/**
	 * Scales the bitmap down, keeping its aspect ratio, until it fits in maxWidth by maxHeight. A
	 * bitmap that already fits is returned as it is.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= maxWidth && height <= maxHeight) {
			return bitmap;
		}
		float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
