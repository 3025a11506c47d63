package com.ixnera.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixnera.android.app.activities.TutorialSwipeView;
import com.ixnera.android.app.stubs.WebApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start command (README): starts the stand-in servers, launches the manifest's MAIN/LAUNCHER
 * activity as a phone would, lets the main looper run in step with real time (background tasks,
 * timers), follows the activities and services the app starts, taps Next through the tutorial,
 * and once the app settles prints the activities it went through and saves the screen as
 * ${buildDir}/screens/<Activity>.png. Not a test: run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	private static final long STEP_MS = 50;

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		boolean resumed;
	}

	@Test
	public void start() throws Exception {
		startStandInServers();
		// frames run as the clock advances, as on a phone; the splash and tutorial animations never end
		ShadowChoreographer.setPaused(true);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		launch.setClassName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

		Deque<Entry> stack = new ArrayDeque<>();
		List<String> visited = new ArrayList<>();
		List<String> services = new ArrayList<>();
		push(stack, launch, -1, visited);
		long quietMs = 0;
		for (long t = 0; t < 60000 && quietMs < 3000; t += STEP_MS) {
			Thread.sleep(STEP_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			runStartedServices(app, services);
			quietMs += STEP_MS;
			Entry top = stack.peek();
			Activity activity = top.controller.get();
			IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null
					&& app.getPackageName().equals(next.intent.getComponent().getPackageName())) {
				if (activity.isFinishing()) {
					end(stack.pop());
				} else {
					top.controller.pause().stop();
					top.resumed = false;
				}
				push(stack, next.intent, next.requestCode, visited);
				quietMs = 0;
			} else if (activity.isFinishing()) {
				end(stack.pop());
				Entry caller = stack.peek();
				if (caller == null) {
					break;
				}
				if (top.requestCode >= 0) {
					shadowOf(caller.controller.get()).receiveResult(top.intent, shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				}
				if (!caller.controller.get().isFinishing()) {
					caller.controller.restart().resume();
					caller.resumed = true;
				}
				quietMs = 0;
			} else if (activity instanceof TutorialSwipeView && quietMs >= 1000) {
				// the user reads each tutorial page for a second, then taps its Next button
				int[] nextButtons = { R.id.tutorialswipe_fragment_1_next_btn, R.id.tutorialswipe_fragment_2_next_btn,
						R.id.tutorialswipe_fragment_3_next_btn };
				ViewPager pager = (ViewPager) activity.findViewById(R.id.tutorialswipeview_pager);
				activity.findViewById(nextButtons[pager.getCurrentItem()]).performClick();
				quietMs = 0;
			}
		}

		Activity shown = stack.peek().controller.get();
		View decor = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("buildDir", "target"), "screens");
		dir.mkdirs();
		File png = new File(dir, shown.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Activities: " + String.join(" -> ", visited));
		System.out.println("Services: " + String.join(", ", services));
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	/** The stand-in servers of stubs/ the app talks to, with the app's settings pointed at them. */
	private void startStandInServers() throws Exception {
		// web APIs (Bing, Facebook Graph, Instagram): start() also points WebApiSetting at it.
		// Parse and the payment stand-in run in-process; no server to start for them.
		System.out.println("Web API stand-in: " + WebApiServer.start());
	}

	private void push(Deque<Entry> stack, Intent intent, int requestCode, List<String> visited) throws Exception {
		Entry entry = new Entry();
		entry.intent = intent;
		entry.requestCode = requestCode;
		entry.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		entry.resumed = true;
		stack.push(entry);
		visited.add(entry.controller.get().getClass().getSimpleName());
	}

	private void end(Entry entry) {
		if (entry.resumed) {
			entry.controller.pause().stop();
		}
		entry.controller.destroy();
	}

	private void runStartedServices(Application app, List<String> services) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(c, intent).create().startCommand(0, services.size() + 1);
			services.add(c.getSimpleName() + (intent.getExtras() == null ? "" : " " + new TreeSet<>(intent.getExtras().keySet())));
		}
	}
}
