/*
 * Shows a frameless loading dialog with a message, a spinning image and, in percentage mode, a
 * progress number. newInstance packs the message and mode into the arguments bundle. onCreateView
 * reads them back to set the text and the percentage visibility, and builds an endless one-second
 * rotation. onStart attaches that rotation to the image and onStop removes it. Once the view
 * exists, updateMessage can change the message and the number.
 */
package com.ixnera.android.app.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnera.android.app.R;

public class LoadingDialogFragment extends DialogFragment {
    
    public static final int MODE_INFINITE = 1; // loading without percentage indicator
    public static final int MODE_PERCENTAGE = 2; // loading with percentage indicator

    private TextView messageText;
    private ImageView imageView;
    private TextView progressText;
    private RotateAnimation anim;
    
    /**
     * The message and mode go into the arguments bundle rather than fields, so the framework can
     * hand them back when it recreates the fragment.
     */
    public static LoadingDialogFragment newInstance(String msg, int mode) {
        LoadingDialogFragment frag = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", msg);
        args.putInt("mode", mode);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Mtheme_Loadingialog);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
          View v = inflater.inflate(R.layout.loading_dialog, container, false);
          messageText = (TextView)v.findViewById(R.id.loading_dialog_text);
          imageView = (ImageView)v.findViewById(R.id.loading_dialog_image);
          // The percentage view is looked up in every mode because updateMessage writes to it
          // unconditionally; any mode other than MODE_PERCENTAGE, including a missing key read as
          // 0, makes it INVISIBLE, which keeps its space in the layout.
          progressText = (TextView)v.findViewById(R.id.loading_dialog_percentage);
          
          // modify visibility according to mode 
          if(getArguments().getInt("mode") == MODE_PERCENTAGE)
              progressText.setVisibility(View.VISIBLE);
          else
              progressText.setVisibility(View.INVISIBLE);
          messageText.setText(getArguments().getString("message"));
          
        // Pivots at 0.5 of the image's own width and height, so it spins about its centre; linear
        // interpolation keeps the speed constant at one turn per 1000 ms.
        anim = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000);
       
          return v;
    }
    @Override
    public void onStart() {
        super.onStart();
        // The rotation is attached only while the dialog is started; onStop clears it again.
        imageView.setAnimation(anim);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        imageView.setAnimation(null);
    }
    
    /**
     * Needs onCreateView to have run, since the views are null before then; the percent is shown
     * as a bare number, so 42 becomes "42" with no sign added.
     */
    public void updateMessage(String msg, int percent) {
        messageText.setText(msg);
        progressText.setText("" + percent);
    }
    
}
