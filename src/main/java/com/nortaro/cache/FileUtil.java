/*
 * Static helpers for the promo image cache: copying a stream, decoding an image file into a
 * Bitmap, and locating the cache directory.
 */
package com.nortaro.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception silently ends the copy, and
	 * neither stream is closed or flushed here.
	 */
	public static void copyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}
	
	public static Bitmap decodeSampledBitmap(File f) {
		Bitmap retVal = null;
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This first pass only reads the file's dimensions into outWidth and outHeight without
			// allocating pixels.
			o.inJustDecodeBounds = true;
			o.inScaled = false;
			InputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			
			// count how often the size can be halved while staying at least 70px
			final int req_width = 70; final int req_height = 70;
			int w = o.outWidth, h = o.outHeight;
			int scale = 1;
			// For example, a 300x200 image halves once to 150x100 with scale 2. The next halving
			// would give a height of 50, below 70, so the loop stops.
			while (true) {
				if (w / 2 < req_width || h / 2 < req_height)
					break;
				w /= 2; h /= 2; scale++;
			}
			
			// decode the full image
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inScaled = false;
			in = new FileInputStream(f);
			retVal = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			
		} catch (IOException e) {}
		// Null when the file cannot be read, since the IOException is swallowed.
		return retVal;
	}
	
	/**
	 * Returns the mounted external promo cache directory, or the activity's cache directory,
	 * creating it if missing. Null if the lookup throws.
	 */
	public static File getImageDirectory(Activity activity) {
		File dir = null;
		try {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				dir = new File(Environment.getExternalStorageDirectory(), PromoManager.cacheDirName);
			} else {
				dir = activity.getCacheDir();
			}

			if (!dir.exists())
				dir.mkdirs();
		} catch (Exception ex) {

		}
		return dir;
	}
	
}
