package com.ixnera.android.app;

import static com.ixnera.android.app.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.ixnera.android.app.activities.MainView;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The steps the tests take through the app's screens. */
public final class Steps {

	private Steps() {
	}

	/** MainView started as the launcher or a share would start it. */
	public static MainView startMain(Intent intent) {
		MainView main = Robolectric.buildActivity(MainView.class, intent).setup().get();
		idle();
		return main;
	}

	/** The screen MainView shows in its content frame. */
	public static Fragment current(FragmentActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.mainview_frame);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Signs up a new user named by the email, who is then the current user. */
	public static ParseUser signUp(String email) throws ParseException {
		ParseUser user = new ParseUser();
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword("secret");
		user.signUp();
		return user;
	}

	/** Presses a button of the alert dialog shown under the tag. */
	public static void press(FragmentActivity activity, String dialogTag, int button) {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		idle();
	}

	/** The intent that from started for a result last, checked to start expected. */
	public static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started for " + expected.getSimpleName(), started);
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	/**
	 * The next service started that matches; a background task left running by an earlier test may
	 * start services of its own meanwhile.
	 */
	public static Intent nextStartedService(Predicate<Intent> wanted) {
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("no such service started", started);
		} while (!wanted.test(started));
		return started;
	}

	public static Intent nextStartedService(Class<? extends Service> service) {
		return nextStartedService(intent -> service.getName().equals(intent.getComponent().getClassName()));
	}

	/** Hands the finished activity's result back to the activity that started it. */
	public static void handBack(Activity to, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}
}
