/*
 * Drives LoginView and RegisterEmailActivity through their sign-in paths under Robolectric. Most
 * tests build LoginView as the cart starts it, with the PayPal extra, then type into the fields,
 * click a button and idle the main looper. assertLoggedInAndHandedBack then checks that the
 * activity finished with RESULT_OK, returned the extra and left a user logged in. Failed attempts
 * must leave the activity open with a visible status message. Robolectric records started
 * activities instead of running them, so the Facebook path hands each result back by hand with
 * handBack. The last two tests cover a dialog across recreation and a save that fails while
 * paused.
 */
package com.ixnera.android.app.activities;

import static com.ixnera.android.app.MainLooper.idle;
import static com.ixnera.android.app.Steps.handBack;
import static com.ixnera.android.app.Steps.nextStarted;
import static com.ixnera.android.app.Steps.press;
import static com.ixnera.android.app.Steps.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.domain.Idea;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.fragments.CartFragment;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** LoginView as the cart starts it, with the pay method to hand back. */
	private LoginView startFromCart() {
		// The extra is true so the result intent can show it was copied back; setup() runs create,
		// start and resume so the views exist.
		Intent intent = new Intent(app, LoginView.class).putExtra(CartFragment.EXTRA_LOGIN_PAYMETHOD_IS_PAYPAL, true);
		return Robolectric.buildActivity(LoginView.class, intent).setup().get();
	}

	/**
	 * setText fills the field directly, with no key events or focus; LoginView reads it only when
	 * a button is clicked.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		// The idle that follows lets 100 ms of looper time pass, so work the click posted has run
		// before the checks.
		activity.findViewById(id).performClick();
		idle();
	}

	/** OK with the cart's extra handed back and a real user logged in. */
	private void assertLoggedInAndHandedBack(LoginView login) {
		// The checks hold only together: finishing alone would also pass for a cancel, and
		// RESULT_OK alone proves neither the extra nor the login.
		ShadowActivity shadow = shadowOf(login);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertTrue(shadow.getResultIntent().getBooleanExtra(CartFragment.EXTRA_LOGIN_PAYMETHOD_IS_PAYPAL, false));
		assertTrue(Setting.isUserLogin(app));
	}

	@Test
	public void emailLogInHandsBackTheExtrasAndReloadsTheLikedIdeas() throws Exception {
		Idea idea = new Idea();
		// A liked idea is stored on the user's likedideas relation, then the user logs out, so the
		// local database starts without the like and only the login can bring it back.
		idea.save();
		ParseUser user = signUp("ann@example.com");
		user.getRelation("likedideas").add(idea);
		user.save();
		ParseUser.logOut();
		assertFalse(Setting.isUserLogin(app));
		assertFalse(MDatabaseHelper.get(app).isIdeaLiked(idea.getObjectId()));

		LoginView login = startFromCart();
		// The spaces around the address are not part of the signed-up username, so the login only
		// succeeds if they are dropped.
		type(login, R.id.login_view_edit_email, " ann@example.com ");
		type(login, R.id.login_view_edit_password, "secret");
		click(login, R.id.login_view_button_login);

		assertLoggedInAndHandedBack(login);
		assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
		// The like now in the local database shows that the login reloaded the user's liked ideas.
		assertTrue(MDatabaseHelper.get(app).isIdeaLiked(idea.getObjectId()));
	}

	@Test
	public void anEmptyFieldOrAWrongPasswordShowsAMessageAndStays() throws Exception {
		// A real account exists, so the second attempt below fails only because of the password.
		signUp("bob@example.com");
		ParseUser.logOut();

		LoginView login = startFromCart();
		TextView status = (TextView) login.findViewById(R.id.login_view_status);
		type(login, R.id.login_view_edit_email, "bob@example.com");
		// The password field is still empty here.
		click(login, R.id.login_view_button_login);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertFalse(login.isFinishing());
		assertFalse(Setting.isUserLogin(app));

		type(login, R.id.login_view_edit_password, "wrong");
		click(login, R.id.login_view_button_login);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertTrue(status.getText().toString().startsWith("Log in failed."));
		assertFalse(login.isFinishing());
		assertFalse(Setting.isUserLogin(app));
	}

	@Test
	public void signUpMakesAnAccountNamedByTheEmail() {
		LoginView login = startFromCart();
		type(login, R.id.login_view_edit_email, "new@example.com");
		type(login, R.id.login_view_edit_password, "pw123");
		// Sign-up uses the email as both username and email, with no other field.
		click(login, R.id.login_view_button_signup);

		assertLoggedInAndHandedBack(login);
		assertEquals("new@example.com", ParseUser.getCurrentUser().getUsername());
		assertEquals("new@example.com", ParseUser.getCurrentUser().getEmail());
	}

	@Test
	public void googlePlusSignsUpOnceWithThePlusIdThenLogsIn() {
		LoginView login = startFromCart();
		// Nothing is typed: the Google Plus button alone must give a user with the plus email and
		// a non-empty plusid.
		click(login, R.id.login_view_button_googleplus);

		assertLoggedInAndHandedBack(login);
		ParseUser user = ParseUser.getCurrentUser();
		assertEquals("plus.user@example.com", user.getEmail());
		assertFalse(user.getString("plusid").isEmpty());

		// the second sign-in logs in to the same account
		ParseUser.logOut();
		login = startFromCart();
		click(login, R.id.login_view_button_googleplus);
		assertLoggedInAndHandedBack(login);
		// The same objectId shows that no second account was made for the same plusid.
		assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
	}

	@Test
	public void aNewFacebookUserEntersAnEmailBeforeLoginEnds() {
		LoginView login = startFromCart();
		click(login, R.id.login_view_button_facebook);
		// LoginActivity is only created; handBack asserts it is already finishing, so its onCreate
		// must end it with the result LoginView gets.
		handBack(login, Robolectric.buildActivity(LoginActivity.class, nextStarted(login, LoginActivity.class)).create().get());

		// the new Facebook user has no email yet, so LoginView waits for RegisterEmailActivity
		assertFalse(login.isFinishing());
		// Built from the intent LoginView started; setup gives it a layout so its field and button
		// can be used.
		RegisterEmailActivity register = Robolectric.buildActivity(RegisterEmailActivity.class,
				nextStarted(login, RegisterEmailActivity.class)).setup().get();
		TextView status = (TextView) register.findViewById(R.id.register_complete_email_status);
		type(register, R.id.register_complete_email_edit_email, "not-an-email");
		// An address that fails the format check sets the status text and keeps the activity open.
		click(register, R.id.register_complete_email_button_finish);
		assertEquals("invalid Email address", status.getText().toString());
		assertFalse(register.isFinishing());

		type(register, R.id.register_complete_email_edit_email, "fb.user@example.com");
		click(register, R.id.register_complete_email_button_finish);
		assertTrue(register.isFinishing());
		// The register result reaching LoginView is what lets it finish the Facebook login.
		handBack(login, register);

		assertLoggedInAndHandedBack(login);
		ParseUser user = ParseUser.getCurrentUser();
		// Linked to Facebook and holding an objectId, so the user was saved.
		assertTrue(ParseFacebookUtils.isLinked(user));
		assertEquals("fb.user@example.com", user.getEmail());
		assertNotNull(user.getObjectId());
	}

	@Test
	public void theAbortDialogIsRestoredWithARecreatedActivityAndStillAborts() {
		// Started without an intent; the header's left button opens the cancel dialog.
		ActivityController<RegisterEmailActivity> running = Robolectric.buildActivity(RegisterEmailActivity.class).setup();
		click(running.get(), R.id.header_left_button);
		// recreate() destroys the activity and builds a new one from saved state; press finds the
		// dialog by its tag, so it must come back there, and its positive button must finish the
		// new instance.
		RegisterEmailActivity register = running.recreate().get();
		idle();
		press(register, "cancelRegistrationDialog", DialogInterface.BUTTON_POSITIVE);
		assertTrue(register.isFinishing());
	}

	@Test
	public void aSaveThatFailsWhilePausedLeavesNoLoadingDialogOnReturn() {
		// an account the backend no longer has: saving it fails
		ParseUser.getCurrentUser().setObjectId("gone");
		ActivityController<RegisterEmailActivity> running = Robolectric.buildActivity(RegisterEmailActivity.class).setup();
		RegisterEmailActivity register = running.get();
		type(register, R.id.register_complete_email_edit_email, "ann@example.com");
		// No idle after the click, and executePendingTransactions adds the loading dialog at once,
		// so it is seen before the save's failure is handled.
		register.findViewById(R.id.register_complete_email_button_finish).performClick();
		register.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(register.getSupportFragmentManager().findFragmentByTag("loadingdialog"));
		// The idle while paused lets the failed save report back before resume; afterwards the
		// loading dialog must be gone and the status must show the error.
		running.pause();
		idle();
		running.resume();
		idle();
		assertNull(register.getSupportFragmentManager().findFragmentByTag("loadingdialog"));
		assertTrue(((TextView) register.findViewById(R.id.register_complete_email_status)).getText().toString()
				.startsWith("Error saving account."));
	}
}
