/*
 * Hosts the app's single content frame and a sliding left menu, swapping screen fragments in and
 * out as the user picks menu entries or as child fragments call back through the listener
 * interfaces it implements. Most navigation runs through onLeftMenuClick and named back-stack
 * entries. getCurrentFragmentName reads the fragment in the content frame, which keeps a repeat
 * choice from stacking a second copy of the same screen. Startup ties the Parse user to crash
 * reporting, the installation record, push channels and GCM registration, and checks a minimum app
 * version. The _mVisible flag, kept by onResume and onPause, gates the loading dialog's fragment
 * transactions.
 */
package com.ixnera.android.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.PushService;
import com.parse.SaveCallback;
import com.ixnera.android.app.MATShared;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.components.PlusClientFragment;
import com.ixnera.android.app.domain.Category;
import com.ixnera.android.app.domain.Design;
import com.ixnera.android.app.domain.Device;
import com.ixnera.android.app.domain.Idea;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.fragments.AboutFragment;
import com.ixnera.android.app.fragments.CartFragment;
import com.ixnera.android.app.fragments.CouponFragment;
import com.ixnera.android.app.fragments.DesignChooseImageFragment;
import com.ixnera.android.app.fragments.DesignChooseProductFragment;
import com.ixnera.android.app.fragments.DesignEditFragment;
import com.ixnera.android.app.fragments.DesignPreviewFragment;
import com.ixnera.android.app.fragments.FragmentChangeInterface;
import com.ixnera.android.app.fragments.HomeFragment;
import com.ixnera.android.app.fragments.IdeaDetailFragment;
import com.ixnera.android.app.fragments.IdeasCategoryFragment;
import com.ixnera.android.app.fragments.IdeasGridFragment;
import com.ixnera.android.app.fragments.LeftMenuFragment;
import com.ixnera.android.app.fragments.LoadingDialogFragment;
import com.ixnera.android.app.fragments.LogoutDialogFragment;
import com.ixnera.android.app.fragments.OrderCompleteDialogFragment;
import com.ixnera.android.app.fragments.OrderHistoryFragment;
import com.ixnera.android.app.fragments.PrefFragment;
import com.ixnera.android.app.service.AppUpdateService;
import com.ixnera.android.app.service.GcmRegisterIntentService;
import com.ixnera.android.app.util.StringUtils;
import com.ixnera.android.app.util.TrackingUtil;
import com.slidingmenu.lib.SlidingMenu;

import java.util.List;
import java.util.Set;

/**
 * Most implemented listeners are callbacks from child fragments, and the activity answers them by
 * swapping the fragment in R.id.mainview_frame, changing the header, or showing a dialog.
 */
public class MainView extends FragmentActivity implements
		LeftMenuFragment.LeftMenuListener, FragmentChangeInterface,
		LogoutDialogFragment.LogoutDialogListener, HomeFragment.HomeFragInterface,
		CartFragment.CartFragInterface, CouponFragment.CouponFragInterface,
		PrefFragment.PrefFragInterface,
		OrderHistoryFragment.OrderHistoryFragInterface,
		IdeasCategoryFragment.IdeasCategoryFragCallback,
		IdeasGridFragment.IdeasGridFragCallback,
		IdeaDetailFragment.IdeaDetailFragCallback,
		AboutFragment.AboutFragInterface,
		DesignChooseImageFragment.DesingChooseImageFragInterface,
		DesignChooseProductFragment.DesingChooseProductFragInterface,
		DesignEditFragment.DesignEditFragInterface,
		DesignPreviewFragment.DesignPreviewFragInterface,
		OrderCompleteDialogFragment.OrderCompleteDialogListener,
		PlusClientFragment.OnSignedInListener {

	/**
	 * When true, a failed background save of the user in onCreate is written to the Crashlytics
	 * log and reported as an exception; when false, the failure is dropped silently.
	 */
	private static final boolean DEBUGLOG = true;

	private static final int REQUEST_CODE_BASE = 10;
	/**
	 * Derived from the base, so it is 10 + 1 = 11.
	 */
	private static final int REQUEST_CODE_IDEA_DETAILS = REQUEST_CODE_BASE + 1;
	
	/**
	 * Sliding drawer attached in onCreate. The header menu button opens it, and navigation calls
	 * showContent on it to close the menu after switching screens.
	 */
	private SlidingMenu leftMenu;
	private TextView header_title;
	/**
	 * Cart badge. Its text must hold the number last written, because refreshCartCount reads the
	 * old count back from it with parseInt.
	 */
	private TextView header_cart_overlay_text;
	private ImageButton header_menu_btn;
	private ImageButton header_cart_btn;
	/**
	 * Local database helper fetched in onCreate, and fetched again in refreshCartCount if it is
	 * still null.
	 */
	private MDatabaseHelper db;
	/**
	 * Analytics session opened in onCreate and onResume, closed and uploaded in onPause, and
	 * handed out through getLocalyticsSession.
	 */
	private LocalyticsSession localyticsSession;

	/**
	 * True between onResume and onPause; showLoadingDialog makes no fragment transaction while it
	 * is false.
	 */
	private boolean _mVisible;
	/** A hide of the loading dialog asked for while paused, done when the fragments resume. */
	private boolean _mHideLoadingPending;

	/**
	 * Google+ sign-in helper created with an empty scope array. In this class it is used only to
	 * sign out a user whose Parse record holds a plusid.
	 */
	private PlusClientFragment mSignInFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is locked only when the resource flag for the current configuration is set.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.mainview);
		
		// Crash reports are tagged with the Parse object id. The email is added only for an
		// authenticated user that has one, and with no user the literal string "null" is used as
		// the identifier.
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null) {
			Crashlytics.setUserIdentifier(currentUser.getObjectId());
			if (currentUser.isAuthenticated()
					&& currentUser.getEmail() != null) {
				Crashlytics.setUserEmail(currentUser.getEmail());
			}
		} else {
			Crashlytics.setUserIdentifier("null");
		}

		// init localytics

		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		localyticsSession.upload();

		leftMenu = new SlidingMenu(this);
		leftMenu.setTouchModeAbove(2);
		leftMenu.setShadowWidthRes(R.dimen.shadow_width);
		leftMenu.setShadowDrawable(R.drawable.shadow);
		leftMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		leftMenu.setFadeDegree(0.45f);
		leftMenu.attachToActivity(this, 0);

		leftMenu.setMenu(R.layout.menu_frame);

		// setMenu has just inflated the layout holding R.id.menu_frame, which the transaction
		// below needs as its container.
		LeftMenuFragment leftMenuFragment = new LeftMenuFragment();

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, leftMenuFragment).commit();

		// The same fragment that fills the menu also receives the menu's open and close events.
		leftMenu.setOnOpenListener(leftMenuFragment);
		leftMenu.setOnCloseListener(leftMenuFragment);

		// These lookups depend on setContentView having run above; otherwise they return null.
		header_title = (TextView) findViewById(R.id.header_center_text);

		header_menu_btn = (ImageButton) findViewById(R.id.header_left_button);
		header_cart_btn = (ImageButton) findViewById(R.id.header_right_button);

		header_cart_overlay_text = (TextView) findViewById(R.id.header_right_button_overlay_text);

		header_menu_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				leftMenu.showMenu(true);
			}
		});

		header_cart_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cart button takes the same route as the menu's cart entry, so a tap while
				// the cart is already showing just closes the menu.
				onLeftMenuClick("cart");
			}
		});

		db = MDatabaseHelper.get(getApplicationContext());
		// The cart badge shows the number of items in the active cart. When that number is
		// zero the badge is hidden rather than showing "0".
		int cartCount = db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE).size();
		header_cart_overlay_text.setText(cartCount + "");
		if (cartCount == 0) {
			header_cart_overlay_text.setVisibility(View.INVISIBLE);
		} else {
			header_cart_overlay_text.setVisibility(View.VISIBLE);
		}

		mSignInFragment = PlusClientFragment.getPlusClientFragment(this,
				new String[] {});

		// A share intent that launched the activity is handled here, and it forwards the image to
		// product selection.
		handleSendIntent(getIntent());

		// check min app version
		if (Setting.getCurrentAppVersion(this) < Setting.getMinAppVersion(this)) {
			Log.w("case", "app version " + Setting.getCurrentAppVersion(this)
					+ " < " + Setting.getMinAppVersion(this));
			showAppUpdateDialog();
		}

		// update CountryCode
		if (currentUser != null && !currentUser.has("CountryCodeValue")) {
			ParseUser.getCurrentUser().put("CountryCodeValue",
					TrackingUtil.getCountryCode(this));
			ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if (e != null) {
						if (DEBUGLOG) {
							Crashlytics.log(Log.ERROR, "case",
									"MainView save user in background error "
											+ e.getMessage());
							Crashlytics.logException(e);
						}
					}
				}
			});
		}
		
		// LINK PARSEINSTALLATION WITH PARSEUSER
		ParseUser parseUser = ParseUser.getCurrentUser();
		// The installation and the user are each saved once in the background after all the
		// changes below, so the link, the GCMId and the channel subscriptions go out together.
		ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
		if (parseUser != null && parseInstallation != null) {
			// LINK
			if (parseInstallation.containsKey("linkedUser") == false) {
				parseInstallation.put("linkedUser", parseUser);
				Log.i("case", "MainView linked ParseInstallation with ParseUser "
						+ parseUser.getObjectId());
			} else {
				Log.i("case", "MainView ParseInstallation already linked with ParseUser "
						+ parseInstallation.getParseUser("linkedUser").getObjectId());
			}
			// ADD PARSEINSTALLATION's DEVICE TOKEN TO PARSEUSER
			if (parseInstallation.getString("deviceToken") != null && "gcm".equalsIgnoreCase(parseInstallation.getString("pushType"))) {
				parseUser.put("GCMId", parseInstallation.getString("deviceToken"));
				Log.i("case", "MainView add ParseInstallation's deviceToken to ParseUser's GCMId " + parseInstallation.getString("deviceToken"));
			}
			// SUBSCRIBE CHANNELS
			if (parseUser != null && parseUser.containsKey("devices") == true) {
				List<String> channelAddList = parseUser.getList("devices");
				// The current subscription set is read only to skip channels that are already
				// subscribed; nothing is unsubscribed here.
				Set<String> channelRemoveSet = PushService.getSubscriptions(this);
				// Every device category stored on the user becomes a push channel. Channels
				// already in the subscription set, under the hyphenated name the subscribe call
				// uses, are skipped.
				if (channelAddList != null && channelAddList.isEmpty() == false) {
					for (String channelAdd : channelAddList) {
						if (channelRemoveSet != null && channelRemoveSet.contains(StringUtils.spaceToHyphen(channelAdd)) == true) {
							// already subscribed
						} else {
							PushService.subscribe(this, StringUtils.spaceToHyphen(channelAdd), PushActivity.class);
						}
					}
				}
			}
			parseInstallation.saveInBackground();
			parseUser.saveInBackground();

			// set MAT
			MATShared.getMAT(getApplicationContext()).setUserId(parseUser.getObjectId());

		}

		// register for GCM, which stores the registration id on the user as "GCMId"
		if (checkPlayServices()) {
			startService(new Intent(getApplicationContext(), GcmRegisterIntentService.class));
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A share that arrives while the activity already exists is handled as in onCreate.
		setIntent(intent);
		handleSendIntent(intent);
	}


	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		// An empty content frame means no screen has been shown yet. A restored activity keeps its
		// fragments and skips this block.
		if (getCurrentFragmentName() == null) {
			// the first created fragment
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.mainview_frame, new HomeFragment()).commit();
			// The first replace fills the frame with no back-stack entry. The second replaces it
			// with another HomeFragment recorded as "home", which is the entry
			// popBackStackImmediate("home", 0) in onLeftMenuClick returns to.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.mainview_frame, new HomeFragment())
					.addToBackStack("home").commit();
		}
		// A hide requested while paused is done now. _mVisible was already set true in onResume,
		// so the call goes through and clears the flag.
		if (_mHideLoadingPending) {
			showLoadingDialog(false);
		}

		// Refreshed on every resume so the badge follows cart changes made while this activity was
		// not in front.
		refreshCartCount();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Reopens the session that onPause closed.
		localyticsSession.open();
		_mVisible = true;

		super.onResume();
	}

	@Override
	public void onPause() {
		// Cleared before super.onPause, so a loading-dialog request made by pausing fragments is
		// deferred rather than committed.
		_mVisible = false;
		localyticsSession.close();
		localyticsSession.upload();

		super.onPause();
	}

	@Override
	public void onStop() {
		// Each stop asks AppUpdateService to run with the update_user extra set; the service's
		// work is not done in this activity.
		Intent intent = new Intent(getApplicationContext(),
				AppUpdateService.class);
		intent.putExtra("update_user", true);
		startService(intent);
		super.onStop();
	}

	// -------- share image --------//

	private void handleSendIntent(Intent intent) {
		// Only ACTION_SEND with an image MIME type such as image/jpeg is taken. A null intent, a
		// null type or any other action is ignored.
		if (intent != null
				&& Intent.ACTION_SEND.equals(intent.getAction())
				&& intent.getType() != null
				&& intent.getType().startsWith("image/")) {
			// Handle single image being sent
			handleSendImage(intent);
			// The event is tagged even when the intent carried no stream URI and nothing was
			// opened.
			localyticsSession.tagEvent("ReceiveShareImage");
		}
	}

	private void handleSendImage(Intent intent) {
		// forward the shared image to product selection
		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri == null) {
			return;
		}
		// A share has no remote URL, so null is passed, and the first entry of
		// Device.CATEGORY_ARRAY becomes the starting category.
		onDesignImageSelected(imageUri, null, Device.CATEGORY_ARRAY[0]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// facebook connect result is forwarded to the image chooser
		if (requestCode == DesignChooseImageFragment.REQUEST_CODE_SELECT_FACEBOOK_CONNECT
				&& DesignChooseImageFragment.class.getName().equals(
						getCurrentFragmentName())) {
			Log.i("case", "MainView onActivityResult facebook_connect");
			Fragment frag = getSupportFragmentManager().findFragmentById(
					R.id.mainview_frame);
			frag.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onLeftMenuClick(String operation) {
		// The returned flag stays true when a screen was shown or the menu closed over the current
		// one. It is set false for the contact page, login, a newly shown logout dialog, a switch
		// back to home, and any unknown operation.
		boolean result = true;

		// Most screen entries follow one pattern: if that screen is already in the content frame
		// the menu just closes, otherwise a new fragment replaces it under a named back-stack
		// entry.
		if (operation.equals("cart")) {
			if (CartFragment.class.getName().equals(getCurrentFragmentName())) {
				leftMenu.showContent(true);
			} else {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.mainview_frame, new CartFragment())
						.addToBackStack("cart").commit();
				leftMenu.showContent(true);
			}
		} else if (operation.equals("contact")) {
			// The contact page opens in an outside app and is kept out of recents, and the menu is
			// left as it is.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.photoprint.example/contact-us/"));
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(browserIntent);
			result = false;
		} else if (operation.equals("coupon")) {
			if (CouponFragment.class.getName().equals(getCurrentFragmentName())) {
				leftMenu.showContent(true);
			} else {

				getSupportFragmentManager().beginTransaction()
						.replace(R.id.mainview_frame, new CouponFragment())
						.addToBackStack("coupon").commit();
				leftMenu.showContent(true);
			}
		} else if (operation.equals("home")) {
			if (HomeFragment.class.getName().equals(getCurrentFragmentName())) {
				leftMenu.showContent(true);
			} else {
				// With flag 0, this pops every entry above the newest "home" entry and leaves that
				// entry on top. A fresh home screen is pushed only when no such entry exists.
				if (!getSupportFragmentManager().popBackStackImmediate("home",
						0)) {
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.mainview_frame, new HomeFragment())
							.addToBackStack("home").commit();
				}
				leftMenu.showContent(true);
				result = false;
			}
		} else if (operation.equals("logout")) {

			// When a logout dialog is already open, it is left alone and only the menu closes, so
			// a repeat tap does not stack a second dialog.
			if (getSupportFragmentManager().findFragmentByTag(
					"logoutdialog") != null) {
				leftMenu.showContent(true);
			} else {
				// alert here
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag(
						"logoutdialog");
				if (prev != null) {
					ft.remove(prev);
				}
				LogoutDialogFragment newFragment = LogoutDialogFragment
						.newInstance("Logout?");
				newFragment.show(ft, "logoutdialog");
				result = false;
			}
		} else if (operation.equals("order")) {
			if (OrderHistoryFragment.class.getName().equals(
					getCurrentFragmentName())) {
				leftMenu.showContent(true);
			} else {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.mainview_frame, new OrderHistoryFragment())
						.addToBackStack("orderhistory")
						.commit();
				leftMenu.showContent(true);
			}
		} else if (operation.equals("setting")) {
			if (PrefFragment.class.getName().equals(getCurrentFragmentName())) {
				leftMenu.showContent(true);
			} else {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.mainview_frame, new PrefFragment())
						.addToBackStack("setting").commit();
				leftMenu.showContent(true);
			}
		} else if (operation.equals("design")) {

			if (DesignChooseImageFragment.class.getName().equals(
					getCurrentFragmentName())) {
				leftMenu.showContent(true);
			} else {
				// Like home, the image chooser is reached by popping back to its "designimage"
				// entry when one exists, which returns to that chooser instead of creating a new
				// one.
				if (!getSupportFragmentManager().popBackStackImmediate(
						"designimage", 0)) {
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.mainview_frame,
									DesignChooseImageFragment.newInstance(""))
							.addToBackStack("designimage").commit();
				}
				leftMenu.showContent(true);
			}
		} else if (operation.equals("idea")) {
			if (IdeasCategoryFragment.class.getName().equals(
					getCurrentFragmentName())) {
				leftMenu.showContent(true);
			} else {
				// The categories screen opens at the root category's name.
				getSupportFragmentManager()
						.beginTransaction()
						.replace(
								R.id.mainview_frame,
								IdeasCategoryFragment
										.newInstance(Category.getRootCategory().name))
						.addToBackStack("ideas")
						.commit();
				leftMenu.showContent(true);
			}
		} else if (operation.equals("login")) {
			Intent intent = new Intent(this, LoginView.class);
			// Login runs as a separate activity started for a result.
			startActivityForResult(intent, 7788);
			result = false;
		} else if (operation.equals("about")) {
			if (AboutFragment.class.getName().equals(getCurrentFragmentName())) {
				leftMenu.showContent(true);
			} else {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.mainview_frame, new AboutFragment())
						.addToBackStack("about").commit();
				leftMenu.showContent(true);
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * This is a static nested fragment, so it can be restored; it builds its dialog on the hosting
	 * MainView and shares the button listener below.
	 */
	public static class AppUpdateDialogFragment extends DialogFragment {
		/**
		 * DialogFragment needs a public no-argument constructor so the framework can rebuild it.
		 */
		public AppUpdateDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("App Update Required");
			builder.setMessage("A new version with lots of improvements is available. Please update through Play Store.");
			// Both buttons use the host activity's listener, so this fragment works only when
			// hosted by MainView; under any other activity the cast fails.
			builder.setPositiveButton("Update", ((MainView) getActivity()).appUpdateDialogListener);
			builder.setNegativeButton("Later", ((MainView) getActivity()).appUpdateDialogListener);
			return builder.create();
		}
	}

	/**
	 * An instance field rather than a static one, because the handler starts activities and reads
	 * the package name through the enclosing activity.
	 */
	private DialogInterface.OnClickListener appUpdateDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// "Update" opens the Play Store page for this package, or its web page where no store
			// app is installed. "Later" only closes the dialog.
			if (which == Dialog.BUTTON_POSITIVE) {
				dialog.dismiss();
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id="
						+ getPackageName()));
				try {
					startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
					// The https store page is the fallback when no app handles market URIs.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
				}
			} else if (which == Dialog.BUTTON_NEGATIVE) {
				dialog.dismiss();
			}
		}
	};

	private void showAppUpdateDialog() {
		// A dialog restored with a recreated activity is already showing.
		if (getSupportFragmentManager().findFragmentByTag("appUpdateDialog") != null) {
			return;
		}
		AppUpdateDialogFragment appUpdateDialog = new AppUpdateDialogFragment();
		appUpdateDialog.show(getSupportFragmentManager(), "appUpdateDialog");
	}

	@Override
	public void showLoadingDialog(boolean show) {
		// Fragment transactions after the activity has paused can fail with a lost state. While
		// the activity is not visible, requests are logged and dropped; a hide request made then is
		// kept and done in onResumeFragments.
		_mHideLoadingPending = !show && _mVisible == false;
		if (_mVisible == false) {
			Crashlytics.log(Log.WARN, "case", "MainView ignored showLoadingDialog-" + show
					+ " because mVisible is false");
			return;
		}

		if (show) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"loadingdialog");
			if (prev != null) {
				ft.remove(prev);
			}
			// An earlier loading dialog is removed in the same transaction, so through this method
			// at most one shows under the tag.
			DialogFragment newFragment = LoadingDialogFragment.newInstance(
					"loading", LoadingDialogFragment.MODE_INFINITE);
			newFragment.show(ft, "loadingdialog");
		} else {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"loadingdialog");
			if (prev != null) {
				ft.remove(prev);
			}
			// A hide with no dialog present commits an empty transaction.
			ft.commit();
		}
	}
	

	@Override
	public void onLogoutClick() {
		// The sign-outs run while the old user is still current, because the plusid check reads
		// that user. After logOut, an automatic anonymous user takes its place, and that user's
		// RunCount is incremented and saved.
		if (Setting.isUserFacebookLinked(this)) {
			ParseFacebookUtils.getSession().closeAndClearTokenInformation();
		}
		if (ParseUser.getCurrentUser().containsKey("plusid")) {
			mSignInFragment.signOut();
		}

		ParseUser.logOut();
		ParseUser.enableAutomaticUser();
		ParseUser.getCurrentUser().increment("RunCount");
		ParseUser.getCurrentUser().saveInBackground();

		Toast.makeText(this, "Logout", Toast.LENGTH_SHORT).show();

		// The local database is reset on logout, which also empties the cart that the badge
		// counts, so the badge is refreshed.
		MDatabaseHelper.get(getApplicationContext()).resetDB();
		refreshCartCount();

		// Closes the menu and returns to the home screen.
		onLeftMenuClick("home");

	}

	@Override
	public void cancelLogoutDialog() {
		// Removes the dialog by its tag; if it is already gone, the transaction commits empty.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"logoutdialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commit();
	}

	@Override
	public void changeTitle(String title) {
		header_title.setText(title);
	}

	@Override
	public void onPreviewDesign(Design design) {
		// A repeat request while the preview is showing only closes the menu, and the design
		// passed in is then not shown.
		if (DesignPreviewFragment.class.getName().equals(
				getCurrentFragmentName())) {
			leftMenu.showContent(true);
		} else {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.mainview_frame,
							DesignPreviewFragment.newInstance(design))
					.addToBackStack("finishdesign").commit();
		}
	}

	@Override
	public void afterAddToCart() {

		// Opens the cart unless it is already the screen in the frame, so no duplicate cart entry
		// is pushed.
		if (!CartFragment.class.getName().equals(getCurrentFragmentName())) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.mainview_frame, new CartFragment())
					.addToBackStack("cart").commit();
		}
	}

	/**
	 * Returns the class name of the fragment in the content frame, or null when the frame is
	 * empty. Callers compare the result with X.class.getName() to detect the current screen.
	 */
	private String getCurrentFragmentName() {
		Fragment frag = getSupportFragmentManager().findFragmentById(
				R.id.mainview_frame);
		return frag == null ? null : frag.getClass().getName();
	}

	@Override
	public void refreshCartCount() {
		int oldCount = Integer.parseInt(header_cart_overlay_text.getText()
				.toString());
		if (db == null) {
			db = MDatabaseHelper.get(getApplicationContext());
		}
		int cartCount = db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE).size();
		// The scale animation plays only when the count changed, for example going from 2 to 3
		// items. An unchanged count leaves the badge as it is.
		if (oldCount != cartCount) {
			header_cart_overlay_text.setText(cartCount + "");
			if (cartCount == 0) {
				header_cart_overlay_text.setVisibility(View.INVISIBLE);
			} else {
				header_cart_overlay_text.setVisibility(View.VISIBLE);
			}
			Animation scale = AnimationUtils.loadAnimation(this,
					R.animator.scale);
			scale.reset();
			header_cart_overlay_text.clearAnimation();
			header_cart_overlay_text.startAnimation(scale);
		}
	}

	@Override
	public void onDesignImageSelected(Uri imageUri, String url,
			String initCategory) {
		// commitAllowingStateLoss lets this run from handleSendIntent via onNewIntent, which can
		// arrive while the activity is stopped. A plain commit made after the state has been saved
		// would throw there.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(
						R.id.mainview_frame,
						DesignChooseProductFragment.newInstance(imageUri, url,
								initCategory)).addToBackStack("designdevice")
				.commitAllowingStateLoss();
	}

	@Override
	public void onHomeCategorySelected(String initCategory) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.mainview_frame,
						DesignChooseImageFragment.newInstance(initCategory))
				.addToBackStack("designimage").commit();
	}

	@Override
	public void onHomeIdeaSelected(Idea idea) {
		// Opens the idea's own category in the grid, with the idea passed as the one to start
		// from.
		showIdeasInCategory(idea.getCategory(), idea);
	}

	@Override
	public void onDesignDeviceSelected(String mGalleryImgPhotoData,
			String mGalleryImgUrl, String deviceId) {
		// Sends a ui_action/edit_design event labelled with the device id before the editor opens.
		GoogleAnalytics.getInstance(getApplicationContext())
				.getDefaultTracker().send(
						MapBuilder
								.createEvent("ui_action", "edit_design",
										deviceId, null).build());

		// The chosen device id is added once to the user's "devices" list and subscribed as a push
		// channel with its spaces turned into hyphens, the same mapping onCreate uses.
		if (deviceId != null && ParseUser.getCurrentUser() != null) {
			ParseUser.getCurrentUser().addUnique("devices", deviceId);
			PushService.subscribe(this, StringUtils.spaceToHyphen(deviceId), PushActivity.class);
		}

		getSupportFragmentManager()
				.beginTransaction()
				.replace(
						R.id.mainview_frame,
						DesignEditFragment.newInstance(mGalleryImgPhotoData,
								mGalleryImgUrl, deviceId))
				.addToBackStack("design").commit();
	}

	@Override
	public String getCurrentViewActionName() {
		String currentFragmentName = getCurrentFragmentName();
		// Maps the current screen back to the operation names onLeftMenuClick takes. Only home,
		// cart, coupon, order and setting are mapped; any other screen or an empty frame gives
		// "none".
		return HomeFragment.class.getName().equals(currentFragmentName) ? "home"
				: CartFragment.class.getName()
						.equals(currentFragmentName) ? "cart"
						: CouponFragment.class.getName().equals(
								currentFragmentName) ? "coupon"
								: OrderHistoryFragment.class.getName().equals(
										currentFragmentName) ? "order"
										: PrefFragment.class.getName().equals(
												currentFragmentName) ? "setting"
												: "none";
	}

	@Override
	public void onHomeIdeasMoreClicked() {
		onLeftMenuClick("idea");
	}

	@Override
	public void showIdeasInCategory(String category, Idea initIdea) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.mainview_frame,
						IdeasGridFragment.newInstance(category, initIdea))
				.addToBackStack("ideas_" + category)
				.commit();
	}

	@Override
	public void showIdeasCategory(String category, boolean showParentName,
			boolean showIcon) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.mainview_frame,
						IdeasCategoryFragment.newInstance(category))
				.addToBackStack("ideas_" + category)
				.commit();
	}

	@Override
	public void showIdeaDetails(Idea idea) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.mainview_frame,
						IdeaDetailFragment.newInstance(idea))
				.addToBackStack("idea_" + idea.getIdeaIdParse()).commit();
	}

	@Override
	public void onKeepShoppingClick() {
		// This callback and onAccountAccessReset both end by returning home through the same menu
		// path.
		onLeftMenuClick("home");
	}

	@Override
	public void onAccountAccessReset() {
		onLeftMenuClick("home");
	}

	@Override
	public void onSignedIn(PlusClient plusClient) {
		// Sign-in completion is only logged.
		Log.d("case", "MainView onSignId");

	}

	@Override
	public void onBannerNewsletterClick() {
		onLeftMenuClick("coupon");
	}
	

	/*******************************************************************
	 * localytics session *
	 *******************************************************************/
	@Override
	public LocalyticsSession getLocalyticsSession() {
		// Returns the session opened in onCreate; between onPause and onResume it is closed.
		return localyticsSession;
	}
	
	
	/*******************************************************************
	 * tools *
	 *******************************************************************/
	private boolean checkPlayServices() {
		// Any result other than SUCCESS returns false, including one the user could resolve, and
		// no error dialog is shown.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		return (resultCode == ConnectionResult.SUCCESS);
	}

}
