/*
 * Decodes a bitmap resource scaled down toward a requested size: a bounds-only pass reads the
 * dimensions, calculateInSampleSize turns them into a subsampling factor, and a second pass
 * decodes the pixels in the preferred config.
 */
package pellatro.endjl.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapResLoader {
	public static Bitmap decodeBitmapFromResource(Bitmap.Config inPreferredConfig, Resources res, int resId,
			int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig=inPreferredConfig;
		return BitmapFactory.decodeResource(res, resId, options);
	}
	/**
	 * Takes the smaller of the rounded height and width ratios, so neither side drops far below
	 * the request; e.g. 2000x1000 to 500x500 gives ratios 2 and 4, so 2, and an image already
	 * within bounds keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}	
}
