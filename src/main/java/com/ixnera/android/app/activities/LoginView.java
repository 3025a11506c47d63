/*
 * Drives login and sign-up against Parse and returns the outcome to the activity that started it.
 * The email buttons, the Facebook button and the Google+ fragment's onSignedIn callback each end,
 * on success, in onLoggedIn. onLoggedIn reloads the local liked-ideas table from the user's
 * "likedideas" relation. It then either starts RegisterEmailActivity for a result or calls
 * finishWithLogin. onActivityResult routes the two request codes: it hands the Facebook result to
 * ParseFacebookUtils so that login's callback runs, and it handles the registration outcome. Every
 * failure is shown in the shared status text.
 */
package com.ixnera.android.app.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.plus.PlusClient;
import com.localytics.android.LocalyticsSession;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.components.PlusClientFragment;
import com.ixnera.android.app.domain.Idea;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.util.TrackingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logs a user in or signs one up, with email and password, Facebook or Google+. Once a real user
 * is logged in, the liked ideas are reloaded and a user without an email goes through
 * RegisterEmailActivity; then it finishes with RESULT_OK and the extras it was started with.
 * Anything else leaves RESULT_CANCELED.
 */
public class LoginView extends FragmentActivity implements PlusClientFragment.OnSignedInListener {

	/**
	 * Gates only the info log in onLoggedIn; errors reach Crashlytics whatever its value.
	 */
	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	/**
	 * Passed to ParseFacebookUtils.logIn, so the Facebook result comes back through
	 * onActivityResult under this code.
	 */
	private static final int REQUEST_CODE_FACEBOOK_LOGIN = 71;
	/**
	 * Marks the RegisterEmailActivity result, which decides between finishing logged in and
	 * logging out.
	 */
	private static final int REQUEST_CODE_REGISTER_EMAIL = 72;

	/**
	 * Key of the Parse relation on the user whose Idea objects are the user's liked ideas.
	 */
	private static final String USER_RELATION_IDEA = "likedideas";
	/**
	 * Field that a user signed up through Google+ gets, holding the Google+ person id.
	 */
	private static final String USER_PLUS_ID = "plusid";

	/**
	 * Provider labels are only logged and sent as the label of the login-source event.
	 */
	private static final String PROVIDER_EMAIL = "Email";
	private static final String PROVIDER_FACEBOOK = "Facebook";
	private static final String PROVIDER_GOOGLE_PLUS = "GooglePlus";

	private ImageButton header_back_btn, header_cart_btn;
	private TextView header_title, text_status;
	private EditText edit_email, edit_password;

	private PlusClientFragment mSignInFragment;
	private LocalyticsSession localyticsSession;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.login_view);

		header_title = (TextView) findViewById(R.id.header_center_text);
		header_back_btn = (ImageButton) findViewById(R.id.header_left_button);
		header_cart_btn = (ImageButton) findViewById(R.id.header_right_button);

		header_title.setText("Log In");
		header_back_btn.setImageResource(R.drawable.ic_header_back);
		header_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing here without setResult leaves the caller with RESULT_CANCELED.
				finish();
			}
		});
		// The shared header's right button has no use on this screen, so it is disabled and
		// hidden.
		header_cart_btn.setEnabled(false);
		header_cart_btn.setVisibility(View.INVISIBLE);

		edit_email = (EditText) findViewById(R.id.login_view_edit_email);
		edit_password = (EditText) findViewById(R.id.login_view_edit_password);
		text_status = (TextView) findViewById(R.id.login_view_status);

		findViewById(R.id.login_view_button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEmailClick(false);
			}
		});
		findViewById(R.id.login_view_button_signup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEmailClick(true);
			}
		});
		findViewById(R.id.login_view_button_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFacebookClick();
			}
		});
		findViewById(R.id.login_view_button_googleplus).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears an earlier message; the fragment connects the client if needed, and the
				// result arrives in onSignedIn.
				showStatus(null);
				mSignInFragment.signIn();
			}
		});

		// Reuses the fragment already held under its tag by the fragment manager, or adds a new
		// one.
		mSignInFragment = PlusClientFragment.getPlusClientFragment(this, new String[0]);

		// The session is opened and tagged here, reopened in onResume and closed and uploaded in
		// onPause.
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		localyticsSession.tagScreen("LoginView");
		localyticsSession.upload();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports a screen view named "LoginView" each time the activity starts.
		GoogleAnalytics.getInstance(getApplicationContext()).getDefaultTracker()
				.send(MapBuilder.createAppView().set("&cd", "LoginView").build());
	}

	@Override
	public void onResume() {
		super.onResume();
		localyticsSession.open();
	}

	@Override
	public void onPause() {
		// Closing before super.onPause lets the session end and upload while the activity is still
		// valid.
		localyticsSession.close();
		localyticsSession.upload();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_FACEBOOK_LOGIN) {
			// Without this call the LogInCallback in doFacebookClick never runs.
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
		} else if (requestCode == REQUEST_CODE_REGISTER_EMAIL) {
			// Only a confirmed registration finishes with RESULT_OK and the original extras.
			if (resultCode == RESULT_OK) {
				finishWithLogin();
			} else {
				// Registration was aborted, so the account without an email is not kept logged in.
				ParseUser.logOut();
				showStatus("Registration canceled.");
			}
		}
	}

	/** "Log In" logs in with the email and password, "Sign Up" makes a new user of them. */
	private void doEmailClick(boolean signUp) {
		String email = edit_email.getText().toString().trim();
		String password = edit_password.getText().toString();
		if (email.isEmpty() || password.isEmpty()) {
			showStatus("Please enter your email and password.");
			return;
		}
		showStatus(null);
		if (!signUp) {
			ParseUser.logInInBackground(email, password, new LogInCallback() {
				@Override
				public void done(ParseUser user, ParseException e) {
					if (user != null) {
						onLoggedIn(PROVIDER_EMAIL, user);
					} else {
						// A null user means the login failed; the exception's message is added to
						// the status text.
						showError("Log in failed. ", e);
					}
				}
			});
			return;
		}
		// The email serves as both the username and the email, so a later "Log In" with that email
		// finds this account.
		ParseUser user = new ParseUser();
		user.setUsername(email);
		user.setPassword(password);
		user.setEmail(email);
		signUp(user, PROVIDER_EMAIL);
	}

	private void doFacebookClick() {
		showStatus(null);
		// The "email" and "user_photos" permissions are requested, and the request code ties the
		// result back to onActivityResult.
		ParseFacebookUtils.logIn(Arrays.asList("email", "user_photos"), this, REQUEST_CODE_FACEBOOK_LOGIN,
				new LogInCallback() {
					@Override
					public void done(ParseUser user, ParseException e) {
						// no user and no error: the Facebook login was canceled
						if (user != null) {
							onLoggedIn(PROVIDER_FACEBOOK, user);
						} else if (e != null) {
							showError("Facebook login failed. ", e);
						}
					}
				});
	}

	/**
	 * The Google+ account logs in to the Parse user of the same name, or signs one up that keeps
	 * the Google+ id as "plusid".
	 */
	@Override
	public void onSignedIn(PlusClient plusClient) {
		// The account name becomes the username and email, and the Google+ person id becomes the
		// password, both for the login and for a sign-up.
		final String email = plusClient.getAccountName();
		final String plusId = plusClient.getCurrentPerson().getId();
		// Any failed login, not only an unknown user, leads to a sign-up attempt; if that fails
		// too, "Sign up failed." is shown.
		ParseUser.logInInBackground(email, plusId, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				if (user != null) {
					onLoggedIn(PROVIDER_GOOGLE_PLUS, user);
				} else {
					ParseUser newUser = new ParseUser();
					newUser.setUsername(email);
					newUser.setPassword(plusId);
					newUser.setEmail(email);
					newUser.put(USER_PLUS_ID, plusId);
					signUp(newUser, PROVIDER_GOOGLE_PLUS);
				}
			}
		});
	}

	/**
	 * Shared by email sign-up and Google+; on success the same user object goes on to onLoggedIn.
	 */
	private void signUp(final ParseUser user, final String provider) {
		user.signUpInBackground(new SignUpCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					onLoggedIn(provider, user);
				} else {
					showError("Sign up failed. ", e);
				}
			}
		});
	}

	/**
	 * Reloads the local liked-ideas table from the user's relation, then sends a user without an
	 * email to RegisterEmailActivity, or finishes.
	 */
	private void onLoggedIn(String provider, final ParseUser user) {
		if (DEBUGLOG) Log.i("case", "LoginView logged in with " + provider);
		// Records which provider was used, as the label of the login-source event.
		localyticsSession.tagEvent(TrackingUtil.Event_LoginSource,
				TrackingUtil.buildHashMap(TrackingUtil.LABEL, provider));

		ParseRelation<Idea> likedIdeasRelation = user.getRelation(USER_RELATION_IDEA);
		// The fetch runs in the background; the email check and the finish wait for its callback,
		// whether it succeeds or fails.
		likedIdeasRelation.getQuery().findInBackground(new FindCallback<Idea>() {
			@Override
			public void done(List<Idea> ideas, ParseException e) {
				if (e == null) {
					// Collects the ids of every related idea and replaces the local liked set with
					// them; an empty relation passes an empty list.
					List<String> ideaIds = new ArrayList<>();
					for (Idea idea : ideas) {
						ideaIds.add(idea.getIdeaIdParse());
					}
					MDatabaseHelper.get(getApplicationContext()).resetIdeaLiked(ideaIds);
				} else {
					// On failure the local table is left as it was, and login still goes on below.
					Crashlytics.log(Log.ERROR, "case", "LoginView error loading liked ideas. " + e.getMessage());
					Crashlytics.logException(e);
				}

				// A null, empty or whitespace-only email sends the user to registration; an email
				// sign-up never lands here, because doEmailClick rejects an empty email.
				if (user.getEmail() == null || user.getEmail().trim().isEmpty()) {
					startActivityForResult(new Intent(LoginView.this, RegisterEmailActivity.class),
							REQUEST_CODE_REGISTER_EMAIL);
				} else {
					finishWithLogin();
				}
			}
		});
	}

	private void finishWithLogin() {
		Intent data = new Intent();
		// Copies the starting intent's extras into the result, so the caller gets back what it
		// passed in.
		data.putExtras(getIntent());
		setResult(RESULT_OK, data);
		finish();
	}

	private void showError(String message, ParseException e) {
		// A null exception shows the message alone and reports nothing to Crashlytics.
		showStatus(message + (e == null ? "" : e.getMessage()));
		if (e != null) {
			Crashlytics.log(Log.ERROR, "case", "LoginView " + message + e.getMessage());
			Crashlytics.logException(e);
		}
	}

	private void showStatus(String message) {
		text_status.setText(message);
		// Null hides the status; INVISIBLE keeps its space, so the layout does not shift.
		text_status.setVisibility(message == null ? View.INVISIBLE : View.VISIBLE);
	}
}
