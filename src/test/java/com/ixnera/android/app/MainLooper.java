package com.ixnera.android.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Runs the app's main looper in the tests. */
public final class MainLooper {

	private MainLooper() {
	}

	/** Lets 100 ms of the app's time pass on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Runs the main looper in step with real time until done holds, for 20 s at most: background
	 * tasks run on real threads, and their results wait behind the next frame.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Waits until the AsyncTasks started so far have run and handed over their results: they run
	 * one after another on AsyncTask.SERIAL_EXECUTOR, so a marker queued behind them runs last.
	 */
	public static void waitForTasks() throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		idle();
	}
}
