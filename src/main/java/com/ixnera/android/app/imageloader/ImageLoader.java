package com.ixnera.android.app.imageloader;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.util.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images off the UI thread and hands them to ImageViews on the UI thread. Decoded bitmaps
 * stay in a memory cache; the original download of each URL stays in the app's cache folder.
 * Only the latest request for a view is delivered to it. A source that is not an http(s), file
 * or content URL, or a failed load, leaves the view as it is (with the placeholder, if any).
 */
public class ImageLoader {
	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	private static ImageLoader instance;

	private final Context context;
	private final LruCache<String, Bitmap> memoryCache;
	private final Map<ImageView, String> viewRequests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ConcurrentHashMap<String, Object> fileLocks = new ConcurrentHashMap<String, Object>();
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			t.setPriority(Thread.NORM_PRIORITY - 1);
			return t;
		}
	});

	/** one loader per Application */
	public static synchronized ImageLoader get(Context ctx) {
		if (instance == null || instance.context != ctx.getApplicationContext()) {
			instance = new ImageLoader(ctx.getApplicationContext());
		}
		return instance;
	}

	private ImageLoader(Context ctx) {
		context = ctx;
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap bm) {
				return bm.getRowBytes() * bm.getHeight() / 1024 + 1;
			}
		};
	}

	public void displayImageFromUrlLater(String url, Activity activity, ImageView view, int requiredSize) {
		display(url, view, 0, requiredSize, null);
	}

	public void displayImageFromUrlLater(String url, Activity activity, ImageView view, int requiredSize, int placeholderResId) {
		display(url, view, placeholderResId, requiredSize, null);
	}

	/**
	 * Shows the picture at url inside a product frame: outWidth x outHeight over the background
	 * colour, the picture covering it (then mapped by transformPointPairs when given), then the
	 * mask (DST_OUT holes), the shadow (MULTIPLY) and the frame, all in frame space.
	 */
	public void displayImageFromUrlLaterWithTemplate(String url, Activity activity, ImageView view, int requiredSize,
			int placeholderResId, int frameResNoBg, int shadowRes, int frameMaskMaskRes, int bgR, int bgG, int bgB,
			String templateName, int outWidth, int outHeight, float[][] transformPointPairs) {
		display(url, view, placeholderResId, requiredSize, new Template(frameResNoBg, shadowRes, frameMaskMaskRes,
				Color.rgb(bgR, bgG, bgB), templateName, outWidth, outHeight, transformPointPairs));
	}

	/** as displayImageFromUrlLaterWithTemplate, for a content:// or file:// URI */
	public void displayImageFromUriLaterWithTemplate(String uriString, Activity activity, ImageView view, int requiredSize,
			int placeholderResId, int frameResNoBg, int shadowRes, int frameMaskMaskRes, int bgR, int bgG, int bgB,
			String templateName, int outWidth, int outHeight, float[][] transformPointPairs) {
		displayImageFromUrlLaterWithTemplate(uriString, activity, view, requiredSize, placeholderResId, frameResNoBg,
				shadowRes, frameMaskMaskRes, bgR, bgG, bgB, templateName, outWidth, outHeight, transformPointPairs);
	}

	/**
	 * The MediaStore mini thumbnail of image _ID imageId (or the image itself, down-sampled).
	 */
	public void displayImageThumbFromMediaStoreLater(final int imageId, Activity activity, final ImageView view) {
		final String key = "M\n" + imageId;
		viewRequests.put(view, key);
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = null;
				try {
					bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId,
							MediaStore.Images.Thumbnails.MINI_KIND, null);
				} catch (Exception e) {
					if (DEBUGLOG) Log.i("case", "ImageLoader no MediaStore thumbnail for " + imageId + " " + e);
				}
				if (bm == null) {
					bm = BitmapUtils.decodeUri(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId),
							context.getContentResolver(), 256);
				}
				deliver(key, view, bm);
			}
		});
	}

	/** a bitmap already in memory for url (any size), or null */
	public Bitmap getCachedBitmap(String url) {
		String prefix = url + "\n";
		for (Map.Entry<String, Bitmap> e : memoryCache.snapshot().entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				return e.getValue();
			}
		}
		return null;
	}

	/** the original download of url in the disk cache, or null */
	public File getFileFromCacheIfExisting(String url) {
		File f = getCacheFile(url);
		return f.exists() ? f : null;
	}

	/**
	 * Rect(0,0,width,height) of the original image of url; downloads it first when needed, so call
	 * it off the UI thread. null when it can't be had.
	 */
	public Rect getImageNativeSizeFromFile(String url) {
		Uri uri = getLocalUri(url);
		return uri == null ? null : BitmapUtils.getImageNativeSizeFromUri(uri, context.getContentResolver());
	}

	private void display(final String source, final ImageView view, int placeholderResId, final int requiredSize,
			final Template template) {
		final String key = (template == null) ? source + "\n" + requiredSize
				: "T\n" + template.name + "\n" + template.outWidth + "x" + template.outHeight + "\n" + source;
		viewRequests.put(view, key);
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (placeholderResId != 0) {
			view.setImageResource(placeholderResId);
		}
		if (!isLoadable(source)) {
			if (DEBUGLOG) Log.i("case", "ImageLoader not a URL: " + source);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = memoryCache.get(key);
				if (bm == null) {
					Uri uri = getLocalUri(source);
					bm = uri == null ? null : BitmapUtils.decodeUri(uri, context.getContentResolver(), requiredSize);
					if (bm != null && template != null) {
						bm = template.render(context, bm);
					}
				}
				deliver(key, view, bm);
			}
		});
	}

	private void deliver(final String key, final ImageView view, Bitmap loaded) {
		if (loaded == null) {
			return;
		}
		synchronized (memoryCache) {
			// a bitmap that another request stored first is handed out again
			Bitmap first = memoryCache.get(key);
			if (first == null) {
				memoryCache.put(key, loaded);
			} else {
				loaded = first;
			}
		}
		final Bitmap bm = loaded;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (key.equals(viewRequests.get(view))) {
					view.setImageBitmap(bm);
				}
			}
		});
	}

	private static boolean isHttp(String source) {
		return source != null && source.toLowerCase(Locale.US).startsWith("http");
	}

	private static boolean isLoadable(String source) {
		if (source == null) {
			return false;
		}
		String s = source.toLowerCase(Locale.US);
		return s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file:") || s.startsWith("content:");
	}

	/**
	 * file:// and content:// sources as they are (local already: no copy in the cache), an http(s)
	 * URL as its cached original download; null when there is none.
	 */
	private Uri getLocalUri(String source) {
		if (!isHttp(source)) {
			return isLoadable(source) ? Uri.parse(source) : null;
		}
		File f = getOriginalFile(source);
		return f == null ? null : Uri.fromFile(f);
	}

	private File getCacheFile(String source) {
		String name;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			name = new BigInteger(1, md.digest(source.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			name = Integer.toHexString(source.hashCode());
		}
		return new File(context.getCacheDir(), "imgcache_" + name);
	}

	/**
	 * The cached original download of an http(s) URL, fetched when it isn't there yet.
	 */
	private File getOriginalFile(String source) {
		if (!isHttp(source)) {
			return null;
		}
		File f = getCacheFile(source);
		Object lock = fileLocks.putIfAbsent(source, new Object());
		if (lock == null) {
			lock = fileLocks.get(source);
		}
		synchronized (lock) {
			if (f.exists()) {
				return f;
			}
			File tmp = new File(f.getPath() + ".part");
			InputStream in = null;
			OutputStream out = null;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(source).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() / 100 != 2) {
					throw new java.io.IOException("HTTP " + conn.getResponseCode());
				}
				in = conn.getInputStream();
				out = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				out.close();
				out = null;
				if (!tmp.renameTo(f)) {
					throw new java.io.IOException("can't store " + f);
				}
				return f;
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, "case", "ImageLoader failed to load " + source + " " + e);
				tmp.delete();
				return null;
			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (Exception e) {
					// nothing to do
				}
				if (conn != null) conn.disconnect();
			}
		}
	}

	/** a product frame the picture is composed into */
	private static class Template {
		final int frameRes, shadowRes, maskRes, bgColor, outWidth, outHeight;
		final String name;
		final float[][] pointPairs;

		Template(int frameRes, int shadowRes, int maskRes, int bgColor, String name, int outWidth, int outHeight,
				float[][] pointPairs) {
			this.frameRes = frameRes;
			this.shadowRes = shadowRes;
			this.maskRes = maskRes;
			this.bgColor = bgColor;
			this.name = name;
			this.outWidth = outWidth;
			this.outHeight = outHeight;
			this.pointPairs = pointPairs;
		}

		Bitmap render(Context ctx, Bitmap src) {
			Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
			out.eraseColor(bgColor);
			Canvas canvas = new Canvas(out);

			// the picture covers the output, centred
			float scale = Math.max((float) outWidth / src.getWidth(), (float) outHeight / src.getHeight());
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			m.postTranslate((outWidth - src.getWidth() * scale) / 2f, (outHeight - src.getHeight() * scale) / 2f);
			if (pointPairs != null) {
				Matrix poly = new Matrix();
				poly.setPolyToPoly(pointPairs[0], 0, pointPairs[1], 0, 4);
				m.postConcat(poly);
			}
			canvas.drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));

			if (frameRes == 0) {
				return out;
			}
			Drawable frame = ctx.getResources().getDrawable(frameRes);
			int fw = frame.getIntrinsicWidth();
			int fh = frame.getIntrinsicHeight();
			if (fw <= 0 || fh <= 0) {
				fw = outWidth;
				fh = outHeight;
			}
			// frame space fitted to the output as TouchImageView does it
			float fs = (fw <= outWidth && fh <= outHeight) ? Math.max((float) outWidth / fw, (float) outHeight / fh)
					: Math.min((float) outWidth / fw, (float) outHeight / fh);
			canvas.translate((int) ((outWidth - fw * fs) * 0.5f + 0.5f), (int) ((outHeight - fh * fs) * 0.5f + 0.5f));
			canvas.scale(fs, fs);

			if (maskRes != 0) {
				Bitmap mask = BitmapFactory.decodeResource(ctx.getResources(), maskRes);
				if (mask != null) {
					Bitmap masked = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
					masked.eraseColor(bgColor);
					Paint p = new Paint();
					p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
					new Canvas(masked).drawBitmap(mask, null, new Rect(0, 0, fw, fh), p);
					canvas.drawBitmap(masked, 0, 0, null);
				}
			}
			if (shadowRes != 0) {
				Bitmap shadow = BitmapFactory.decodeResource(ctx.getResources(), shadowRes);
				if (shadow != null) {
					Paint p = new Paint();
					p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
					p.setShader(new BitmapShader(shadow, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
					canvas.drawRect(0, 0, fw, fh, p);
				}
			}
			frame.setBounds(0, 0, fw, fh);
			frame.draw(canvas);
			return out;
		}
	}
}
