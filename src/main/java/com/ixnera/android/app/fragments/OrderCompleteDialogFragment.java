/*
 * Shows a frameless confirmation dialog after an order, with the order id and email in its message
 * and a continue button. The host activity is expected to implement OrderCompleteDialogListener;
 * onAttach casts it into mListener. The button reports onKeepShoppingClick and then dismisses the
 * dialog. Each resume logs a screen view to Google Analytics and tags the screen through the
 * listener's Localytics session.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;

public class OrderCompleteDialogFragment extends DialogFragment {

    // set in onAttach.
    private OrderCompleteDialogListener mListener;
    
    private Button continueButton;

    /**
     * The order id and email are kept in the arguments bundle and read back in onCreateView.
     */
    public static OrderCompleteDialogFragment newInstance(String orderId, String email) {
        OrderCompleteDialogFragment frag = new OrderCompleteDialogFragment();
        Bundle args = new Bundle();
        args.putString("orderId", orderId);
        args.putString("email", email);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the listener, the cast failure is only logged and
            // mListener stays null, while the click handler and onResume both call it.
            mListener = (OrderCompleteDialogListener) activity;
        } catch (Exception e) {
            Log.e("case", "OrderCompleteDialogFragment onAttach", e);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the same frameless style as the loading dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Mtheme_Loadingialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.order_complete_dialog, container, false);
        
        TextView messageText = (TextView) v.findViewById(R.id.order_complete_dialog_msg);
        // The text is parsed by Html.fromHtml, so any markup in the id or email is rendered. An id
        // of 1042 reads "Your order # is 1042. We will send...", and a missing argument is
        // concatenated as "null".
        String msgTxt = "Your order # is " + getArguments().getString("orderId") + ". We will send an order confirmation email to "
                + getArguments().getString("email") + " with details of your order and tracking information."; 
        messageText.setText(Html.fromHtml(msgTxt));
        
        continueButton = (Button) v.findViewById(R.id.order_complete_dialog_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mListener.onKeepShoppingClick();
                // The listener is told first, then the dialog closes; dismissAllowingStateLoss
                // lets the dismissal go through even after the activity has saved its state, where
                // a plain dismiss could throw.
                OrderCompleteDialogFragment.this.dismissAllowingStateLoss();
            }
        });
        return v;
    }
    @Override
    public void onStart() {
        // Adds nothing beyond the superclass.
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Google Analytics
        GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker()
                .send(MapBuilder.createAppView().set("&cd", "OrderCompleteDialog").build());
        // Relies on mListener having been set in onAttach.
        LocalyticsSession session = mListener.getLocalyticsSession();
        session.tagScreen("OrderCompleteDialog");

    }

    /**
     * Implemented by the host activity to react to the continue button and to share its Localytics
     * session.
     */
    public interface OrderCompleteDialogListener {
        void onKeepShoppingClick();
        LocalyticsSession getLocalyticsSession();
    }

}
