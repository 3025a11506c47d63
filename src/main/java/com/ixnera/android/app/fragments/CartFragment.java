/*
 * Shows the active cart as a list under a clickable header row, keeps product, shipping, coupon
 * and total amounts in cents, and starts card or PayPal checkout. Each row button goes through
 * onViewInListViewClick, which writes the changed item to the database, reloads orderItemList from
 * it and calls refreshTotal. refreshTotal runs on a shared background thread because the coupon
 * lookup is a blocking network query, then posts the amounts to the UI thread. checkout later
 * builds the Order from those same amount fields. The host activity must implement
 * CartFragInterface, since onResume, refreshTotal and the row buttons call mListener.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.CheckoutPaypalHolderView;
import com.ixnera.android.app.activities.CheckoutView;
import com.ixnera.android.app.activities.LoginView;
import com.ixnera.android.app.activities.TransparentWebInfoActivity;
import com.ixnera.android.app.domain.Address;
import com.ixnera.android.app.domain.Coupon;
import com.ixnera.android.app.domain.Design;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.domain.Order;
import com.ixnera.android.app.domain.OrderItem;
import com.ixnera.android.app.imageloader.ImageLoader;
import com.ixnera.android.app.util.FileUtils;
import com.ixnera.android.app.util.StringUtils;
import com.ixnera.android.app.util.TrackingUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the order items of the active cart and totals them. Quantity changes are
 * written to the database at once, and the list is then reloaded from it.
 */
public class CartFragment extends ListFragment {

	/**
	 * Callbacks from the host activity: a loading indicator around each total computation, a
	 * refresh of the cart count shown outside this fragment, and the analytics session used on
	 * resume and after a purchase.
	 */
	public interface CartFragInterface {
		void showLoadingDialog(boolean isShow);

		void refreshCartCount();
		
		LocalyticsSession getLocalyticsSession();
	}

	/**
	 * Request codes offset from the base, so onActivityResult can tell the three results apart:
	 * login is 31, card checkout 32, PayPal checkout 33.
	 */
	private static final int REQUEST_CODE_BASE = 30;
	private static final int REQUEST_LOGIN_VIEW = REQUEST_CODE_BASE + 1;
	private static final int REQUEST_CODE_CHECKOUT_CARD = REQUEST_CODE_BASE + 2;
	private static final int REQUEST_CODE_CHECKOUT_PAYPAL = REQUEST_CODE_BASE + 3;
	
	/**
	 * Intent extra that carries which pay button was pressed through the login screen, so checkout
	 * can restart with the same method once login succeeds.
	 */
	public static final String EXTRA_LOGIN_PAYMETHOD_IS_PAYPAL = "CartFragment.EXTRA_LOGIN_PAYMETHOD_IS_PAYPAL"; 
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host does not implement the interface the cast throws, the exception is only
			// logged, and mListener stays null.
			mListener = (CartFragInterface) activity;
		} catch (Exception e) {
			Log.e("case", "Cart Fragment onAttach", e);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			FragmentChangeInterface hostActivity = (FragmentChangeInterface) getActivity();
			hostActivity.changeTitle("Cart");
		} catch (Exception e) {
			Log.e("case", "Cart Fragment onAttach", e);
		}
		
		
		
		GoogleAnalytics.getInstance(getActivity().getApplicationContext())
				.getDefaultTracker()
				.send(MapBuilder.createAppView()
						.set(Fields.SCREEN_NAME, "Cart")
						.build());
		mListener.getLocalyticsSession().tagScreen("Cart");
		mListener.getLocalyticsSession().tagEvent("Cart");
		// Reloaded on every resume so database changes made while the fragment was hidden show up;
		// notifyDataSetChanged is needed because the adapter reads this field directly.
		orderItemList = db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE);
		adapter.notifyDataSetChanged();
		refreshTotal();
		mListener.refreshCartCount();
		
		// a saved coupon is only offered if it was saved within the last two hours
		String savedCoupon = Setting.getSavedCouponCodeIfAvailable(getActivity(), System.currentTimeMillis() - 7200000L);
		if(savedCoupon != null) {
			// The code is only put into the field here; it takes effect when refreshCouponValue
			// next reads the field.
			couponEdit.setText(savedCoupon);
			if(DEBUGLOG) Log.i("case", "Cart: savedCoupon entered");
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken in onCreate because onActivityCreated reads the cart from it before any view is
		// bound.
		db = MDatabaseHelper.get(getActivity().getApplicationContext());
		if (savedInstanceState != null) {
			// -1 means no removal is waiting for confirmation.
			pendingDeleteItemIndex = savedInstanceState.getInt("pendingDeleteItemIndex", -1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// kept for the delete dialog, which the fragment manager shows again after a rotation
		outState.putInt("pendingDeleteItemIndex", pendingDeleteItemIndex);
	}

	private MDatabaseHelper db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cart_frag, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaded before the adapter is created, because getCount reads this list.
		orderItemList = db.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE);

		couponEdit = (EditText) getView().findViewById(
				R.id.cart_frag_coupon_edittext);
		couponApplyBtn = (Button) getView().findViewById(
				R.id.cart_frag_coupon_apply_btn);
		// Apply reruns the whole total rather than only the coupon, so the saving is always
		// computed against the current items.
		couponApplyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshTotal();
			}
		});
		shippingText = (TextView) getView().findViewById(
				R.id.cart_frag_bottom_shipping_value);

		couponText = (TextView) getView().findViewById(
				R.id.cart_frag_bottom_coupon_value);
		totalText = (TextView) getView().findViewById(
				R.id.cart_frag_bottom_total_value);
		payButton = (Button) getView().findViewById(
				R.id.cart_frag_bottom_button_pay);
		payButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkout(false);
			}
		});
		
		paypalButton = (Button) getView().findViewById(R.id.cart_frag_bottom_button_paypal);
		paypalButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkout(true);
			}
		});

		list = getListView();

		LayoutInflater inflator = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listHeaderView = inflator.inflate(R.layout.cart_frag_list_header, list,
				false);
		listHeaderView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				TransparentWebInfoActivity
						.showWithUrl(
								getActivity(),
								"http://cdn.example/info_ship_return_policy.html");
			}
		});
		// The header is added before setAdapter, which older ListView versions require; it sits
		// outside the adapter, so the positions getView passes to the row buttons still index
		// orderItemList directly.
		list.addHeaderView(listHeaderView);

		adapter = new CartListAdapter();
		list.setAdapter(adapter);
		// Lets the buttons inside each row take focus and clicks instead of the row itself.
		list.setItemsCanFocus(true);
	}

	private EditText couponEdit;
	private Button couponApplyBtn;
	private TextView shippingText;
	private TextView couponText;
	private TextView totalText;

	private Button payButton;
	private Button paypalButton;

	private ListView list;
	private CartListAdapter adapter;
	private View listHeaderView;

	private CartFragInterface mListener;

	/**
	 * Replaced by a fresh list on every reload, never edited in place; the adapter and the total
	 * task read whichever list is current.
	 */
	private ArrayList<OrderItem> orderItemList;

	/**
	 * Handles the three row buttons by list position. Decrease stops at 1, and increase has no
	 * upper bound. Remove works in two steps: the first call only records the position and opens
	 * the confirm dialog, and a second call with the same position, made by onDeleteDialogReturn,
	 * removes the item. Any quantity change clears a pending removal. Every path that does not
	 * return early writes the item, reloads the list and recomputes the total; for example, count
	 * 3 plus one writes 4.
	 */
	private void onViewInListViewClick(int id, int position) {

		OrderItem oi = orderItemList.get(position);
		if (id == R.id.cart_frag_card_decrease_btn) {
			// Returning before the database write means a count of 1 can only leave the cart
			// through the remove button.
			if(oi.getmCount() <= 1) return;
			oi.setmCount(oi.getmCount() - 1);
			pendingDeleteItemIndex = -1;
		} else if (id == R.id.cart_frag_card_increase_btn) {
			oi.setmCount(oi.getmCount() + 1);
			pendingDeleteItemIndex = -1;
		} else if (id == R.id.cart_frag_card_remove_btn) {
			if (pendingDeleteItemIndex != position) {
				pendingDeleteItemIndex = position;
				DeleteConfirmDialogFragment cDialog = new DeleteConfirmDialogFragment();
				cDialog.setArguments(oi.toBundle());
				cDialog.setTargetFragment(this, 0);
				cDialog.show(getFragmentManager(), "deleteConfirmDialog");
				return;

			} else {
				pendingDeleteItemIndex = -1;
				// Removal reaches the database as a count of 0 through the same updateOrderItem
				// call used for quantity changes.
				oi.setmCount(0);
				if(oi.getmCustomized()) {
					// A customized item owns local design files, so its source and both thumbnails
					// are deleted before the item is written.
					Design oi_s_design = db.getDesignFromDatabase(oi.getmDesignIdLocal());
					FileUtils.removeFile(oi_s_design.getmSourceFileLocal());
					FileUtils.removeFile(oi_s_design.getmThumbFileOneLocal());
					FileUtils.removeFile(oi_s_design.getmThumbFileTwoLocal());
				}
			}

		}

		db.updateOrderItem(oi, false, -1);
		orderItemList = db
				.getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE);
		adapter.notifyDataSetChanged();
		refreshTotal();
		mListener.refreshCartCount();
	}

	/**
	 * Position of the item waiting for delete confirmation, or -1. A remove call whose position
	 * equals this value deletes instead of asking again.
	 */
	private int pendingDeleteItemIndex = -1;

	/**
	 * The item to delete is passed through the arguments bundle, so the dialog shows its device
	 * name without touching the list. The cart is its target fragment.
	 */
	public static class DeleteConfirmDialogFragment extends DialogFragment {
		public DeleteConfirmDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			OrderItem oi = new OrderItem();
			// Reading the item from the arguments instead of the cart list keeps the dialog
			// working when the fragment manager re-creates it after a rotation.
			oi.loadFromBundle(getArguments());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Delete Confirmation");
			builder.setMessage(Html.fromHtml("Do you want to remove "
					+ oi.getmDeviceName()));
			// Both buttons share the cart's listener, which tells them apart by the which value:
			// the positive button, labelled Cancel, keeps the item, and the negative button,
			// labelled Remove, deletes it.
			builder.setPositiveButton("Cancel", ((CartFragment) getTargetFragment()).deleteConfirmDialogListener);
			builder.setNegativeButton("Remove", ((CartFragment) getTargetFragment()).deleteConfirmDialogListener);
			// Create the AlertDialog object and return it
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Back or a tap outside keeps the item as "Cancel" does, so the next remove asks again.
			((CartFragment) getTargetFragment()).onDeleteDialogReturn(false);
		}
	}

	/**
	 * Translates a dialog button into onDeleteDialogReturn; any which value other than the two
	 * buttons is ignored.
	 */
	private DialogInterface.OnClickListener deleteConfirmDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				onDeleteDialogReturn(false);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				onDeleteDialogReturn(true);
			}

		}
	};

	/**
	 * On true, calls onViewInListViewClick again with the stored index, which now matches
	 * pendingDeleteItemIndex and takes the delete branch. On false, it clears the index so the
	 * next remove asks again.
	 */
	private void onDeleteDialogReturn(boolean toDelete) {
		if (toDelete) {
			onViewInListViewClick(R.id.cart_frag_card_remove_btn,
					pendingDeleteItemIndex);
		} else {
			pendingDeleteItemIndex = -1;
		}

	}

	/**
	 * coupon saving, looked up on the network.
	 */
	private int couponInCent;

	/**
	 * looks up the entered coupon code on the network and sets couponInCent;
	 * runs on a background thread and shows the result as a toast.
	 */
	private void refreshCouponValue() {

		// Reset first, so an empty field or a failed lookup leaves a saving of 0 in the total.
		couponInCent = 0;
		if (!StringUtils.isEmptyString(couponEdit.getText().toString())) {
			if(DEBUGLOG) Log.i("case",
					"CartFragment refreshCouponValue coupon is "
							+ couponEdit.getText().toString());
			ParseQuery<Coupon> couponQuery = new ParseQuery<Coupon>(
					Coupon.class);

			// The code is trimmed and upper-cased with a fixed English locale, so " abc " matches
			// "ABC" on every device whatever its language.
			couponQuery.whereEqualTo(
					"Code",
					couponEdit.getText().toString().trim()
							.toUpperCase(Locale.ENGLISH));
			Coupon c = null;
			try {
				// A blocking network call that is fine here only because this runs on the total
				// executor. If it throws, c stays null and the not-found toast follows.
				c = couponQuery.getFirst();
			} catch (ParseException e) {
				Crashlytics.log(
						Log.WARN,
						"case",
						"CartFragment refreshCouponValue for "
								+ couponEdit.getText().toString().trim()
										.toUpperCase(Locale.ENGLISH) + ". "
								+ e.getMessage());
				
				if(DEBUGLOG) Log.w("case", "CartFragment refreshCouponValue", e);
				Crashlytics.logException(e);
			}
			if (c != null) {
				// The saving is computed from the current item list, so the coupon object decides
				// how it applies to the cart.
				couponInCent = c.calculateSaveValue(orderItemList);
				if(DEBUGLOG) Log.i("case", "CartFragment refreshCouponValue saves "
						+ couponInCent);

				// The fragment may have been detached while the query ran or before the toast
				// runs; in that case the toast is skipped.
				if (getActivity() != null) {

					// This method runs on the executor thread, and toasts must be shown on the UI
					// thread.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (getActivity() != null) Toast.makeText(
									getActivity(),
									"coupon saves "
											+ StringUtils
													.centIntegerToDollorString(
															couponInCent, false),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				if(DEBUGLOG) Log.i("case",
						"CartFragment refreshCouponValue coupon is not found");

				if (getActivity() != null) {

					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (getActivity() != null) Toast.makeText(
									getActivity(),
									"Coupon Not Found. Please double check your coupon code.",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}

		}
	}

	/**
	 * Cent amounts written by the total task and read by its UI update and by checkout.
	 */
	private int productInCent;
	private int standardShippingInCent;
	private int expressShippingInCent;

	private int totalInCent;

	/**
	 * One background thread for all carts runs the totals one after another, so two of them never
	 * reset and add up the shared fields below at the same time.
	 */
	private static final ExecutorService TOTAL_EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * calculates product, shipping, coupon and total on the background thread above,
	 * since the coupon lookup is a network call, then updates the UI.
	 */
	private void refreshTotal() {
		Runnable t = new Runnable() {

			@Override
			public void run() {
				// Reset on each run because the loop below adds to these fields with +=.
				productInCent = 0;
				standardShippingInCent = 0;
				expressShippingInCent = 0;
				totalInCent = 0;

				for (OrderItem oi : orderItemList) {
					// For example, 2 items at 1999 cents add 3998. Each shipping fee is scaled by
					// the item count through Setting.getMultipleShippingFee.
					productInCent += oi.getmCount() * oi.getmPrice();
					standardShippingInCent += Setting.getMultipleShippingFee(
							oi.getmStandardShipPrice(), oi.getmCount());
					expressShippingInCent += Setting.getMultipleShippingFee(
							oi.getmExpressShipPrice(), oi.getmCount());
				}
				refreshCouponValue();

				// Only standard shipping enters the total; express shipping is just passed on in
				// the order. For example, 3998 + 500 - 1000 gives 3498.
				totalInCent = productInCent + standardShippingInCent
						- couponInCent;

				// If the fragment was detached during the lookup, the UI update is skipped, but
				// the amount fields keep the new values.
				if (getActivity() != null) {

					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Hides the indicator that refreshTotal turned on before queuing this
							// task.
							mListener.showLoadingDialog(false);

							couponText.setText("-"
									+ StringUtils.centIntegerToDollorString(
											couponInCent, false));

							shippingText.setText(StringUtils
									.centIntegerToDollorString(
											standardShippingInCent, false));

							totalText.setText(StringUtils
									.centIntegerToDollorString(totalInCent,
											false));
							// An empty cart disables the card pay button.
							if (orderItemList.isEmpty()) {
								payButton.setEnabled(false);
							} else {
								payButton.setEnabled(true);
							}

						}
					});
				}
			}
		};
		// Shown before the task is queued, so the task's hide call always comes after this show.
		mListener.showLoadingDialog(true);
		TOTAL_EXECUTOR.execute(t);
	}

	/**
	 * Rows are recycled, so getView rebinds the button listeners every time; a reused row then
	 * acts on its new position. Item ids are the positions.
	 */
	private class CartListAdapter extends BaseAdapter {

		private LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public CartListAdapter() {

		}

		@Override
		public int getCount() {
			return orderItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return orderItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else

			{
				view = inflater.inflate(R.layout.cart_frag_card, parent, false);
			}
			// Copied into a final local for the click listeners below.
			final int positionCopy = position;
			Button increaseButton = (Button) view
					.findViewById(R.id.cart_frag_card_increase_btn);
			increaseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onViewInListViewClick(R.id.cart_frag_card_increase_btn,
							positionCopy);
				}
			});

			Button decreaseButton = (Button) view
					.findViewById(R.id.cart_frag_card_decrease_btn);
			decreaseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onViewInListViewClick(R.id.cart_frag_card_decrease_btn,
							positionCopy);
				}
			});

			Button removeButton = (Button) view
					.findViewById(R.id.cart_frag_card_remove_btn);
			removeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onViewInListViewClick(R.id.cart_frag_card_remove_btn,
							positionCopy);
				}
			});

			TextView titleText = (TextView) view
					.findViewById(R.id.cart_frag_card_title);
			TextView desText = (TextView) view
					.findViewById(R.id.cart_frag_card_details);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.cart_frag_card_image);
			TextView priceText = (TextView) view
					.findViewById(R.id.cart_frag_card_price);

			TextView countEdit = (TextView) view
					.findViewById(R.id.cart_frag_card_count);
			titleText.setText(orderItemList.get(position).getmDeviceName());
			desText.setText(orderItemList.get(position).getmOption());
			priceText.setText(StringUtils.centIntegerToDollorString(
					orderItemList.get(position).getmPrice(), false));
			countEdit.setText(orderItemList.get(position).getmCount() + "");
			
			// Customized items show their locally stored thumbnail file; other items have their
			// thumbnail fetched from the server URL through ImageLoader.
			if (orderItemList.get(position).getmCustomized()) {
				imageView.setImageDrawable(Drawable.createFromPath(orderItemList.get(position)
						.getmThumbFileOneLocal()));
			} else {
				// not customized: load the thumbnail from the server
				ImageLoader.get(
						getActivity().getApplicationContext())
						.displayImageFromUrlLater(
								orderItemList.get(position)
										.getmThumbFileOneServerUrl(),
								getActivity(), imageView,
								300);
			}

			return view;
		}
	}

	/**
	 * When the user is logged in, builds an Order from the amount fields written by the last total
	 * run, with empty addresses and zero tax, and opens the card or PayPal checkout screen with
	 * the order as JSON. Otherwise it opens login, passing the pay method along so
	 * onActivityResult can call this again.
	 */
	private void checkout(boolean isPayPal) {
		if (Setting.isUserLogin(getActivity())) {
			// Kept in a field because sendEcommerceTracking reads it once the checkout screen
			// returns.
			order = Order.emptyOrder();

			order.setmBillingAddress(new Address());
			order.setmShippingAddress(new Address());

			order.setmCouponCode(couponEdit.getText().toString());
			order.setmCouponSave(couponInCent);

			order.setmProductCharge(productInCent);
			order.setmShippingCharge(standardShippingInCent);
			order.setmStandardShippingFee(standardShippingInCent);
			order.setmExpressShippingFee(expressShippingInCent);
			order.setmTax(0);
			order.setmTotalCharge(totalInCent);
			order.setmOrderItemList(orderItemList);

			if(!isPayPal) {
				Intent checkoutIntent = new Intent(getActivity(),
						CheckoutView.class);
				checkoutIntent.putExtra(
						"com.dedeniu.cases.CheckoutView.extra_order_bundle",
						order.toJsonString());
				startActivityForResult(
						checkoutIntent,
						REQUEST_CODE_CHECKOUT_CARD);
			} else {
				Intent checkoutIntent = new Intent(getActivity(),
						CheckoutPaypalHolderView.class);
				checkoutIntent.putExtra(
						"com.dedeniu.cases.CheckoutView.extra_order_bundle",
						order.toJsonString());
				startActivityForResult(
						checkoutIntent,
						REQUEST_CODE_CHECKOUT_PAYPAL);
			}
			
			
		} else {
			Toast.makeText(getActivity(), "Please login to checkout.",
					Toast.LENGTH_SHORT).show();

			Intent loginIntent = new Intent(getActivity(), LoginView.class);
			loginIntent.putExtra(EXTRA_LOGIN_PAYMETHOD_IS_PAYPAL, isPayPal);
			startActivityForResult(loginIntent, REQUEST_LOGIN_VIEW);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN_VIEW) {
			// The pay method is read back from the login result and defaults to card when the
			// extra is absent.
			if (resultCode == android.app.Activity.RESULT_OK && data != null) {
				// checkout again
				checkout(data.getBooleanExtra(EXTRA_LOGIN_PAYMETHOD_IS_PAYPAL, false));
			} else {
				Toast.makeText(getActivity(), "Please login to checkout.",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_CODE_CHECKOUT_CARD || requestCode == REQUEST_CODE_CHECKOUT_PAYPAL) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				// order is confirmed success
				String orderId = data
						.getStringExtra("orderId");
				sendEcommerceTracking(orderId);
				showOrderCompleteDialog(
						data.getIntExtra("orderNumber",
								0) + "",
						data.getStringExtra("email"));
			} else {
				// order is canceled
				Toast.makeText(getActivity(), "payment canceled",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showOrderCompleteDialog(String orderId, String email) {
		OrderCompleteDialogFragment orderCompleteDialog = OrderCompleteDialogFragment
				.newInstance(orderId, email);
		orderCompleteDialog
				.show(getFragmentManager(), "ordercompletedialog");
	}

	private Order order;

	/**
	 * Sends one analytics transaction for the order, then one item hit for each order item, with
	 * cent amounts cast to double. Each analytics service has its own try block, so a failure in
	 * one still lets the other report.
	 */
	private void sendEcommerceTracking(String orderId) {
		try {
			GoogleAnalytics
					.getInstance(getActivity().getApplicationContext())
					.getDefaultTracker()
					.send(MapBuilder
							.createTransaction(
									orderId,
									"Cart",
									(double) order.getmTotalCharge(),
									(double) order.getmTax(),
									(double) order.getmShippingCharge(),
									"USD").build());

			for (OrderItem oi : order.getmOrderItemList()) {
				GoogleAnalytics
						.getInstance(getActivity().getApplicationContext())
						.getDefaultTracker()
						.send(MapBuilder
								.createItem(orderId,
										oi.getmDeviceName(),
										oi.getmDeviceName(),
										oi.getmCustomized() ? "Design"
												: "Idea",
										(double) oi.getmPrice(),
										(long) oi.getmCount(),
										"USD").build());
			}
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "case",
					"CartFragment sendEcommerceTracking googleAnalytics error "
							+ e.getMessage());

			Crashlytics.logException(e);
		}

		try {
			mListener
					.getLocalyticsSession()
					.tagEvent(
							"Bought",
							TrackingUtil.buildHashMapWithBucket(
									"Amount", order.getmTotalCharge()),
							null, order.getmTotalCharge());
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, "case",
					"CartFragment sendEcommerceTracking localytics error "
							+ e.getMessage());

			Crashlytics.logException(e);
		}
	}
	
	/**
	 * Gates the debug logging in this class with the app-wide Setting.ALL_LOG switch.
	 */
	private static final boolean DEBUGLOG = Setting.ALL_LOG;
}
