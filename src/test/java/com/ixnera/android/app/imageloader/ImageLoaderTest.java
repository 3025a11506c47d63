/*
 * Checks ImageLoader against an HttpServer on a free loopback port, which serves two generated
 * PNGs (400x300 and 64x64) and answers 404 to every other path. setUp starts the server and an
 * activity and gets the loader for the application context, and tearDown stops the server and its
 * threads. Each test asks for an image and then polls with waitFor until the background download
 * lands. It then checks the decoded size, the file kept on disk and reuse from memory. It also
 * checks that the latest request for a view wins and that a non-URL or failed download leaves the
 * placeholder. The holdBig latch delays the big image's response so that two requests finish in
 * the reverse order.
 */
package com.ixnera.android.app.imageloader;

import static com.ixnera.android.app.MainLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ixnera.android.app.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	private HttpServer server;
	private String base;
	/**
	 * Encoded once per test instance and compared byte for byte with the loader's disk copy.
	 */
	private final byte[] bigPng = png(400, 300);
	private final byte[] smallPng = png(64, 64);
	/**
	 * Counts requests answered with 404, so a test can wait until a failing download has reached
	 * the server.
	 */
	private final AtomicInteger missingHits = new AtomicInteger();
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	/** when set, the big image is answered only after it is counted down */
	private volatile CountDownLatch holdBig;
	private Activity activity;
	private ImageLoader loader;

	private static byte[] png(int w, int h) {
		// Encodes a blank RGB image of the given size as PNG bytes with ImageIO, and any encoding
		// error becomes unchecked.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is read back for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/big.png") && holdBig != null) {
				try {
					// Waits at most 10 seconds, and then the response is sent anyway.
					holdBig.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag, which shutdownNow in tearDown sets on a held
					// thread.
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = path.equals("/big.png") ? bigPng : path.equals("/small.png") ? smallPng : null;
			if (body == null) {
				missingHits.incrementAndGet();
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().add("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			}
			exchange.close();
		});
		// A cached pool serves each request on its own thread, so a held big.png does not block
		// small.png.
		server.setExecutor(serverThreads);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		loader = ImageLoader.get(activity.getApplicationContext());
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Interrupts any handler still waiting on holdBig.
		serverThreads.shutdownNow();
	}

	private static Bitmap shown(ImageView view) {
		// Returns null unless a downloaded bitmap is on show, so a check on it fails until a
		// bitmap is delivered.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static int placeholderOf(ImageView view) {
		// The resource id the current drawable was created from, which identifies the placeholder.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void deliversDecodedImageAndKeepsOriginalDownload() throws Exception {
		final String url = base + "/big.png";
		final ImageView view = new ImageView(activity);
		// Requests the image with a minimum size of 100 and the launcher icon as placeholder,
		// which the view shows straight away.
		loader.displayImageFromUrlLater(url, activity, view, 100, R.drawable.ic_launcher);
		assertEquals(R.drawable.ic_launcher, placeholderOf(view));

		waitFor(() -> loader.getCachedBitmap(url) != null && shown(view) == loader.getCachedBitmap(url));
		// 400x300 is halved once: both sides stay at least 100
		assertEquals(200, shown(view).getWidth());
		assertEquals(150, shown(view).getHeight());

		// the original download is kept byte for byte, for the design's source file
		assertArrayEquals(bigPng, Files.readAllBytes(loader.getFileFromCacheIfExisting(url).toPath()));
		// The native size is read from the kept file, not from the scaled bitmap.
		assertEquals(new Rect(0, 0, 400, 300), loader.getImageNativeSizeFromFile(url));

		// a second request is answered from memory with the same bitmap
		ImageView again = new ImageView(activity);
		loader.displayImageFromUrlLater(url, activity, again, 100);
		// Checked without waiting, so a cached image is set on the view during the call itself.
		assertSame(shown(view), shown(again));
	}

	@Test
	public void latestRequestWinsAndNonUrlOrFailureLeavesPlaceholder() throws Exception {
		final String big = base + "/big.png";
		final String small = base + "/small.png";
		final ImageView view = new ImageView(activity);
		// a recycled row: its older request arrives last
		holdBig = new CountDownLatch(1);
		// The big image is requested first and held by the latch. The small image is then
		// requested for the same view.
		loader.displayImageFromUrlLater(big, activity, view, 50);
		loader.displayImageFromUrlLater(small, activity, view, 50);
		waitFor(() -> shown(view) != null && shown(view) == loader.getCachedBitmap(small));
		// Releases the held big image only after the small one is on show.
		holdBig.countDown();
		waitFor(() -> loader.getCachedBitmap(big) != null);
		// Runs any delivery the late big image posted, after which the view must still show the
		// small image.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loader.getCachedBitmap(small), shown(view));

		ImageView spaceholder = new ImageView(activity);
		// Not a URL, so no request reaches the server and the placeholder stays.
		loader.displayImageFromUrlLater("idea.spaceholder", activity, spaceholder, 200, R.drawable.ic_launcher);
		ImageView failed = new ImageView(activity);
		loader.displayImageFromUrlLater(base + "/gone.png", activity, failed, 200, R.drawable.ic_launcher);
		// Only gone.png reaches the server, which shows that the non-URL made no request.
		waitFor(() -> missingHits.get() == 1);
		// Gives the loader time to post any delivery before the looper is drained.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_launcher, placeholderOf(spaceholder));
		assertEquals(R.drawable.ic_launcher, placeholderOf(failed));
		// A failed download leaves no file in the cache.
		assertNull(loader.getFileFromCacheIfExisting(base + "/gone.png"));
	}
}
