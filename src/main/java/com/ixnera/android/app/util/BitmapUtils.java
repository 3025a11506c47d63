package com.ixnera.android.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers for content:// and file:// images.
 */
public class BitmapUtils {

	/**
	 * Decodes the image down-sampled by a power of two, keeping both sides at least requiredSize
	 * where the image allows it. null when it can't be read.
	 */
	public static Bitmap decodeUri(Uri uri, ContentResolver cr, int requiredSize) {
		Rect size = getImageNativeSizeFromUri(uri, cr);
		if (size == null) {
			return null;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = getSampleSize(size.width(), size.height(), requiredSize);
		InputStream in = null;
		try {
			in = cr.openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, o);
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "case", "BitmapUtils decodeUri " + uri + " " + e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * The largest power of two that keeps both sides at least requiredSize (1 at least).
	 */
	private static int getSampleSize(int width, int height, int requiredSize) {
		int sample = 1;
		while (requiredSize > 0 && width / (sample * 2) >= requiredSize && height / (sample * 2) >= requiredSize) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Rect(0,0,width,height) of the stored image, read without decoding it; null on failure.
	 */
	public static Rect getImageNativeSizeFromUri(Uri uri, ContentResolver cr) {
		InputStream in = null;
		try {
			in = cr.openInputStream(uri);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, o);
			if (o.outWidth <= 0 || o.outHeight <= 0) {
				return null;
			}
			return new Rect(0, 0, o.outWidth, o.outHeight);
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "case", "BitmapUtils getImageNativeSizeFromUri " + uri + " " + e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Copies the original bytes behind uri to destPath.
	 */
	public static boolean saveUriInFile(Uri uri, ContentResolver cr, String destPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = cr.openInputStream(uri);
			out = new FileOutputStream(destPath);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "case", "BitmapUtils saveUriInFile " + uri + " " + e);
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * A new array of src[i] * scale; src is left as it is.
	 */
	public static float[] getScalarArray(float[] src, float scale) {
		float[] result = new float[src.length];
		for (int i = 0; i < src.length; i++) {
			result[i] = src[i] * scale;
		}
		return result;
	}

	public static float getScreenDensity(Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
