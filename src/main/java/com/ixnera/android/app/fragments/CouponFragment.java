/*
 * Shows a list of public coupons loaded by a background Parse query. It also has a refresh control
 * that spins while loading and a newsletter banner that opens LoginView. onCreate creates the
 * shared couponList, onActivityCreated wires the views, the adapter and the listeners, and
 * onResume logs the screen, updates the banner and calls refreshCoupons. The query callback
 * replaces the contents of couponList and notifies the adapter, which reads rows by position. Each
 * card's share button builds a text intent from the same list, and the host activity must
 * implement CouponFragInterface because onResume uses it.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.LoginView;
import com.ixnera.android.app.domain.Coupon;
import com.ixnera.android.app.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Also expects the host activity to implement FragmentChangeInterface, which onResume uses to set
 * the title.
 */
public class CouponFragment extends ListFragment {

	private ImageLoader imageLoader;
	/**
	 * Created once in onCreate and shared by the adapter, the query callback and the share
	 * handler; only its contents are replaced, so the adapter keeps reading the same object.
	 */
	private ArrayList<Coupon> couponList;
	private CouponListAdapter adapter;
	private ListView list;
	/**
	 * Set true when a query starts and false in both callback branches; only the two click
	 * listeners check it.
	 */
	private boolean isLoading;
	private Animation refreshAnimation;
	private Button refreshButton;
	private TextView refreshText;

	private View newsletterBlock;
	private TextView newsletterText;
	private ImageView newsletterImage;
	/**
	 * Assigned in onAttach and used in onResume without a check.
	 */
	private CouponFragInterface mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity does not implement the interface, the ClassCastException is logged
		// rather than thrown and mListener is not assigned.
		try {
			mListener = (CouponFragInterface) activity;
		} catch (Exception e) {
			Log.e("case", "Coupon Fragment onAttach", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Setting the title is optional: a host without FragmentChangeInterface only produces a
		// log entry.
		try {
			((FragmentChangeInterface) getActivity()).changeTitle("Coupons");
		} catch (Exception e) {
			Log.e("case", "Coupon Fragment onAttach", e);
		}
		// Analytics
		GoogleAnalytics
				.getInstance(getActivity().getApplicationContext())
				.getDefaultTracker()
				.send(MapBuilder.createAppView().set("&cd", "Coupon").build());
		mListener.getLocalyticsSession()
				.tagScreen("Coupon");

		// Runs on every resume so the banner reflects a login made in LoginView. The logged-in
		// branch removes the background and the other branch puts back the layout's colour.
		if (Setting.isUserLogin(getActivity())) {
			newsletterBlock.setClickable(false);
			newsletterBlock.setBackgroundDrawable(null);
			newsletterText.setText("Coupon Alerts Signed Up");
			newsletterText.setTextColor(getResources().getColor(R.color.lightgray));
		} else {
			newsletterBlock.setClickable(true);
			newsletterBlock.setBackgroundColor(0xFFF2F2F2);
			newsletterText.setText("Sign Up and Get Coupon Alerts");
			newsletterText.setTextColor(getResources().getColor(R.color.gray));
		}
		// Called on every resume whether or not a query is running, because isLoading is checked
		// only by the click listeners.
		refreshCoupons();

	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.get(getActivity().getApplicationContext());
		isLoading = false;
		// Starts empty, so the list shows zero rows until the first query returns.
		couponList = new ArrayList<Coupon>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.coupon_frag, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views exist only after onCreateView, so the lookups are done here rather than in
		// onCreate.
		refreshButton = (Button) getView().findViewById(
				R.id.coupon_frag_btn_refresh);
		refreshText = (TextView) getView().findViewById(
				R.id.coupon_frag_text_refresh);

		newsletterBlock = getView().findViewById(
				R.id.coupon_frag_newsletter_block);
		newsletterText = (TextView) getView().findViewById(
				R.id.coupon_frag_newsletter_signup_text);
		newsletterImage = (ImageView) getView().findViewById(
				R.id.coupon_frag_newsletter_email_image);

		newsletterBlock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getActivity(), LoginView.class);
				// The banner reflects the login state again when onResume runs on return.
				startActivityForResult(intent, 0);

			}

		});

		// ListFragment needs the inflated layout to contain a ListView with the id
		// android.R.id.list.
		list = getListView();
		adapter = new CouponListAdapter();

		list.setAdapter(adapter);
		// Allows focusable children such as each card's share button to receive focus and clicks.
		list.setItemsCanFocus(true);

		refreshText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!isLoading) {
					refreshCoupons();
				}
			}

		});
		refreshButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!isLoading) {
					refreshCoupons();
				}
			}

		});
		// Endless spin around the button's centre while loading
		refreshAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// The interpolator gives a constant speed of one full turn per 1000 ms, repeated until the
		// query callback cancels it.
		refreshAnimation.setInterpolator(new LinearInterpolator());
		refreshAnimation.setRepeatCount(Animation.INFINITE);
		refreshAnimation.setDuration(1000);

	}

	private void refreshCoupons() {
		isLoading = true;

		refreshText.setText("refreshing...");
		// Attaching the animation does not start it; startNow begins the spin immediately.
		refreshButton.setAnimation(refreshAnimation);

		refreshAnimation.startNow();

		ParseQuery<Coupon> query = new ParseQuery<Coupon>(Coupon.class);

		// Fetches only coupons whose Public column equals 1.
		query.whereEqualTo("Public", 1);

		query.findInBackground(new FindCallback<Coupon>() {

			@Override
			public void done(List<Coupon> results, ParseException mParseException) {

				// Stays empty on error, so the error branch clears the list and a failed refresh
				// leaves zero cards.
				ArrayList<Coupon> cs = new ArrayList<Coupon>();

				if (mParseException == null) {

					
					cs.addAll(results);

					
					// The list is cleared and refilled in place rather than reassigned, so the
					// adapter's reference stays valid.
					couponList.clear();
					couponList.addAll(cs);
					adapter.notifyDataSetChanged();

					isLoading = false;
					refreshText.setText("Refresh");
					// Cancel stops the spin, and reset rewinds the rotation so the next startNow
					// begins again at 0 degrees.
					refreshAnimation.cancel();
					refreshAnimation.reset();

				} else {
					Crashlytics.log(
							Log.ERROR,
							"cases",
							"CouponFragment retrieve public coupon error."
									+ mParseException.getMessage());
					Crashlytics.logException(mParseException);
					// The fragment may be detached when the callback arrives, so the toast is
					// shown only while an activity exists.
					if (getActivity() != null) {
						Toast.makeText(getActivity(),
								"Error refreshing coupons...",
								Toast.LENGTH_LONG).show();
					}
					couponList.clear();
					couponList.addAll(cs);
					adapter.notifyDataSetChanged();

					isLoading = false;
					refreshText.setText("Refresh");
					refreshAnimation.cancel();
					refreshAnimation.reset();


				}
			}

		});

	}

	private class CouponListAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public CouponListAdapter() {
			// The adapter is built in onActivityCreated, where getActivity is available.
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return couponList.size();
		}

		@Override
		public Object getItem(int index) {
			return couponList.get(index);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, so ids change whenever the list is refilled.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			// Reuses a recycled card when one is given and inflates a new one otherwise.
			if (v == null) {
				v = inflater.inflate(R.layout.coupon_frag_card, parent, false);
			}
			// The listener is replaced on every bind, so a recycled card shares the position it
			// shows now and not an earlier one.
			final int positionCopy = position;

			Button shareButton;

			shareButton = (Button) v.findViewById(R.id.coupon_frag_card_share_btn);

			shareButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					onViewInListViewClick(R.id.coupon_frag_card_share_btn, positionCopy);
				}

			});
			
			TextView codeText = (TextView) v.findViewById(R.id.coupon_frag_card_code_text);

			TextView titleText = (TextView) v.findViewById(R.id.coupon_frag_card_title);
			TextView desText = (TextView) v.findViewById(R.id.coupon_frag_card_message);

			ImageView imageView = (ImageView) v
					.findViewById(R.id.coupon_frag_card_image);

			shareButton.setVisibility(View.VISIBLE);

			titleText.setText(couponList.get(position).getTitle());
			desText.setText(couponList.get(position).getDescription());
			codeText.setText("CODE: " + couponList.get(position).getCode());

			imageLoader.displayImageFromUrlLater(couponList.get(position)
					.getImageUrl(), getActivity(), imageView, 200);

			return v;

		}
	}

	/**
	 * v is a view id; only the share button id is handled, and any other id does nothing.
	 */
	private void onViewInListViewClick(int v, int position) {
		switch (v) {
		case R.id.coupon_frag_card_share_btn:

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					couponList.get(position).getTitle());
			// Joins the fields with "\n\r". For example, title A, description B, code C and URL u
			// give "A\n\rB\n\rC\n\ru".
			shareIntent.putExtra(
					Intent.EXTRA_TEXT,
					couponList.get(position).getTitle()
							+ "\n\r"
							+ couponList.get(position).getDescription()
							+ "\n\r"
							+ couponList.get(position).getCode()
							+ "\n\r"
							+ couponList.get(position).getShareUrl());

			// Asks the user which app should receive the text, using a chooser titled "Share".
			startActivity(Intent.createChooser(shareIntent, "Share"));

			break;
		}
	}

	/**
	 * Gives the fragment the host's Localytics session for screen tagging.
	 */
	public interface CouponFragInterface {
		public LocalyticsSession getLocalyticsSession();
	}

}
