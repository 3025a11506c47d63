/*
 * Lists the logged-in user's orders as cards fetched through the current Parse user's "Order"
 * relation. onCreate makes the empty backing list. onActivityCreated wires the adapter and the
 * refresh text and button, and builds the spin animation. Each resume retitles the host, logs
 * analytics and starts a refresh. refreshOrderList sets isLoading, spins the button and runs a
 * background query; on success the callback refills orderList in place, and on either outcome it
 * clears the loading state. The adapter renders each Order as a card with a preview link for each
 * item and a Track button for each tracking number.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.TransparentWebInfoActivity;
import com.ixnera.android.app.domain.Order;
import com.ixnera.android.app.domain.OrderItem;
import com.ixnera.android.app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderHistoryFragment extends ListFragment {
    /**
     * Cast from the host in onAttach; it supplies the Localytics session used in onResume.
     */
    private OrderHistoryFragInterface mListener;
    private TextView refreshText;
    private Button refreshButton;
    private ListView list;
    /**
     * Shared by the adapter and the query callback; it is cleared and refilled rather than
     * replaced, so the adapter keeps reading the same list object.
     */
    private ArrayList<Order> orderList;
    private OrderListAdapter adapter;
    private Animation refreshAnimation;
    private boolean isLoading; // only allow one refresh at a time

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface only gets a log entry, and mListener
            // stays null.
            mListener = (OrderHistoryFragInterface) activity;
        } catch (Exception e) {
            Log.e("case", "OrderHistory Fragment onAttach", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The title changes only if the host implements FragmentChangeInterface; otherwise the
            // cast failure is logged and skipped.
            FragmentChangeInterface hostActivity = (FragmentChangeInterface) getActivity();
            hostActivity.changeTitle("Orders");
            
        } catch (Exception e) {
            Log.e("case", "OrderHistory Fragment onAttach", e);
        }
        // Google Analytics
        GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker()
                .send(MapBuilder.createAppView().set("&cd", "OrderHistoryDialog").build());
        LocalyticsSession session = mListener.getLocalyticsSession();
        session.tagScreen("OrderHistoryDialog");
        
        // Runs on every resume, so coming back to the screen reloads the orders from the network.
        refreshOrderList();
    }

    @Override
    public void onStart() {
        // Adds nothing beyond the superclass.
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so the adapter reports 0 rows until the first query
        // succeeds.
        orderList = new ArrayList<Order>();
        isLoading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getListView later needs this layout to hold a ListView with the standard list id, plus
        // the refresh text and button ids looked up below.
        return inflater.inflate(R.layout.order_frag, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because getView is only available after onCreateView has
        // returned.
        refreshText = (TextView) getView().findViewById(R.id.order_frag_text_refresh);
        refreshButton = (Button) getView().findViewById(R.id.order_frag_btn_refresh);
        list = getListView();
        // Built here rather than in onCreate because its constructor calls getActivity.
        adapter = new OrderListAdapter();
        list.setAdapter(adapter);
        list.setItemsCanFocus(true); // lets the text views inside the cards
                                     // receive focus so their text can be selected

        // add the refresh handler
        refreshText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isLoading) { // only if all other refreshes are not running
                    refreshOrderList();
                }
            }
        });

        // The button runs the same guarded refresh as the text above it.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLoading) { // only if all other refreshes are not running
                    refreshOrderList();
                }
            }
        });

        // create animation
        refreshAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // The spin built above turns the refresh button about its centre, one turn per 1000 ms at
        // constant speed, repeating until the callback cancels it.
        refreshAnimation.setInterpolator(new LinearInterpolator());
        refreshAnimation.setRepeatCount(Animation.INFINITE);
        refreshAnimation.setDuration(1000);

    }

    /**
     * Positions index straight into orderList, and getItemId returns the position itself, so ids
     * are not stable across refreshes.
     */
    private class OrderListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public OrderListAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return orderList.size();
        }

        @Override
        public Object getItem(int position) {
            return orderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cards are reused; they still hold the previous order's dynamic children,
            // which is why both layouts are cleared below before being filled.
            View view = null;
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(R.layout.order_frag_card, parent, false);
            }
            TextView orderDateText = (TextView) view.findViewById(R.id.order_frag_card_date);
            TextView shipStatusText = (TextView) view.findViewById(R.id.order_frag_card_status);
            TextView orderNumberText = (TextView) view.findViewById(R.id.order_frag_card_ordernumber_value);
            TextView shippingText = (TextView) view.findViewById(R.id.order_frag_card_shipping_value);
            TextView orderTotalText = (TextView) view.findViewById(R.id.order_frag_card_ordertotal_value);
            LinearLayout itemsLayout = (LinearLayout) view.findViewById(R.id.order_frag_card_items_value);
            LinearLayout tracknumberLayout = (LinearLayout) view
                    .findViewById(R.id.order_frag_card_tracknumber_value);

            // populate the text views
            Order o = orderList.get(position);
            // Formats the creation time as a four-digit year, two-digit month and two-digit day
            // joined by hyphens, in the device's default time zone.
            orderDateText.setText(new SimpleDateFormat("yyyy-MM-dd").format(o.getCreatedAt()));
            shipStatusText.setText(o.getmShipStatus());
            // fall back to the Parse object id when there is no order number
            String orderNumber = (o.getmOrderNumber() > 0) ? ("" + o.getmOrderNumber()) : o.getObjectId();
            orderNumberText.setText(orderNumber);
            // The ship date and address summary are joined with no separator between them.
            shippingText.setText(o.getmShipDate() + o.getmShippingAddress().getSummary());
            // The total is held as an integer amount and handed to StringUtils to build the
            // display text.
            orderTotalText.setText(StringUtils.centIntegerToDollorString(o.getmTotalCharge(), false));

            // add the items text view
            itemsLayout.removeAllViews();
            // Each item adds two views: a one-line "count x name" text, where a count of 2 and the
            // name Widget give "2 x Widget", and an underlined link opening the item's first
            // thumbnail URL. An empty item list leaves the layout empty.
            for (OrderItem oi : o.getmOrderItemList()) {
                final OrderItem orderItemFinal = oi; // onclick need final item
                TextView tx = new TextView(getActivity());
                tx.setText(oi.getmCount() + " x " + oi.getmDeviceName());
                tx.setMaxLines(1);
                tx.setTextColor(getActivity().getResources().getColor(R.color.lightgray));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                itemsLayout.addView(tx, lp);
                
                // add the 'show product preview' link
                TextView imageLinkText = new TextView(getActivity());
                imageLinkText.setText("show product preview");
                imageLinkText.setTextColor(getActivity().getResources().getColor(R.color.lightgray));
                imageLinkText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

                imageLinkText.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // The listener captures orderItemFinal, so each link opens its own item's
                        // thumbnail.
                        TransparentWebInfoActivity.showWithUrl(getActivity(), orderItemFinal.getmThumbFileOneServerUrl());
                    }
                });
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                itemsLayout.addView(imageLinkText, imageLayoutParams);
            }
            // add the tracknumber text views and button to go to track website
            tracknumberLayout.removeAllViews();
            // Each tracking number adds a text and a "Track it." button; an empty array leaves
            // only the cleared layout.
            for (String trackNumber : o.getmTrackingNumberArray()) {
                final String trackNumberFinal = new String(trackNumber); //text view onclick need final item
                TextView tx = new TextView(getActivity());
                tx.setText(trackNumber);
                // setTextIsSelectable only exists from Honeycomb on, so older devices skip the
                // call and show plain text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) tx.setTextIsSelectable(true);
                tx.setMaxLines(2);
                tx.setTextColor(getActivity().getResources().getColor(R.color.lightgray));
                tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                tracknumberLayout.addView(tx, lp);
                
                Button btn = new Button(getActivity());
                btn.setText("Track it.");
                btn.setTextColor(getActivity().getResources().getColor(R.color.gray));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                btn.setBackgroundResource(R.drawable.white_btn_background_selector);
                btn.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        // Uses the number captured for this button, not the loop variable of a
                        // later pass.
                        TransparentWebInfoActivity.showWithUrl(getActivity(), getTrackingNumberUrl(trackNumberFinal));
                    }
                });
                
                LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                tracknumberLayout.addView(btn, btnlp);
            }

            return view;
        }
    }

    /**
     * Appends the tracking number as-is to a fixed postal tracking query, so "9400" yields a URL
     * ending in "=9400".
     */
    private String getTrackingNumberUrl(String tn) {
        return "https://tools.usps.com/go/TrackConfirmAction?qtc_tLabels1=" + tn;
    }

    /**
     * The host activity implements this to share its Localytics session.
     */
    public interface OrderHistoryFragInterface {
        // interactions between activity and getLocalyticsSession
        LocalyticsSession getLocalyticsSession();
    }

    /**
     * only refresh from web when the user is logged in. otherwise, ask the
     * user to login.
     */
    private void refreshOrderList() {
        // Returning here happens before isLoading is set, so a logged-out user leaves the loading
        // state and the animation untouched.
        if (!Setting.isUserLogin(getActivity())) {
            Toast.makeText(getActivity(), "Please login first.", Toast.LENGTH_LONG).show();
            return;
        }
        // Stays true until the query callback runs; both click handlers check it, so taps during a
        // refresh are ignored.
        isLoading = true;
        refreshText.setText("refreshing...");
        // setAnimation attaches the spin and startNow starts it at once, without waiting for a
        // separate start call.
        refreshButton.setAnimation(refreshAnimation);
        refreshAnimation.startNow();

        Log.w("cases", "OrderHistoryFragment: refreshOrderList to start");

        // Async query the user's order relation
        ParseRelation<Order> orderRelation = ParseUser.getCurrentUser().getRelation("Order");
        // Builds the query from the current user's "Order" relation, so only orders linked to that
        // user come back.
        ParseQuery<Order> query = orderRelation.getQuery();
        // NETWORK_ONLY skips cached results, so a failed request reports an error instead of
        // showing cached orders.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.findInBackground(new FindCallback<Order>() {

            public void done(List<Order> newOrderlist, ParseException e) {

                if (e == null) {
                    // only overwrite list on success. otherwise the old one
                    // will show
                    orderList.clear();
                    orderList.addAll(newOrderlist);
                    // Tells the list to redraw after its rows have been replaced.
                    adapter.notifyDataSetChanged();

                } else {
                    // A failure is logged to Crashlytics and logcat and keeps the old list; the
                    // toast is shown only if the fragment is still attached to an activity.
                    Crashlytics.log(Log.ERROR, "case", "OrderHistoryFragment retrieve orders error." + e.getMessage());
                    Log.w("case", e);
                    Crashlytics.logException(e);
                    if (getActivity() != null) Toast.makeText(getActivity(), "Error refreshing orders...", Toast.LENGTH_LONG).show();
                }
                Log.w("cases", "OrderHistoryFragment: refreshOrderList ended");
                // Reset in both outcomes, so a failed refresh can be retried.
                isLoading = false;
                refreshText.setText("Refresh");
                // cancel stops the spin and reset returns the animation to its start, so the next
                // startNow begins a fresh turn.
                refreshAnimation.cancel();
                refreshAnimation.reset();
            }
        });
    }
}
