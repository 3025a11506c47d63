package com.ixnera.android.app.fragments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.components.ScaleableImageView;

/**
 * First tutorial page. Its button broadcasts the tutorial start action, and it plays a frame
 * animation when animation is supported.
 */
public class TutorialOneFragment extends Fragment {

	// frame animation shown in the tutorial image
	private AnimationDrawable animationImage;

	// called to do intital creation of a fragment
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
	// called to have the fragment instantiate its UI when it is time
	// to display this fragment's UI for the first time
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.tutorialswipe_fragment_1, container, false);

		ImageButton startBtn = (ImageButton) v.findViewById(R.id.tutorialswipe_fragment_1_next_btn);
		startBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// broadcast the tutorial start action to the activity
				getActivity().sendBroadcast(new Intent("com.dedeniu.cases.activities.TutorialSwipeView.start"));
			}
		});

		// load animation image
		if (Setting.supportAnimation()) {
			ScaleableImageView image = (ScaleableImageView) v.findViewById(R.id.tutorialswipe_fragment_1_frame);
			image.setImageResource(R.drawable.tutorial_frame_1_animation_image);
			// The cast requires that drawable resource to be an AnimationDrawable.
			animationImage = (AnimationDrawable) image.getDrawable();

			// load the animation image after a delay
	        image.postDelayed(new Runnable() {
	        	
	            @Override
	            public void run() {
	            	// The start is posted with a 100 ms delay so it runs after the view has been
	            	// set up, not during onCreateView.
	            	animationImage.start();
	            }
	        }, 100);
		}

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// starts again the animation that onPause stopped, delayed like the first start; on the
		// first resume the two starts meet and the second does nothing
		if (animationImage != null) {
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					animationImage.start();
				}
			}, 100);
		}
	}

	@Override
	public void onPause() {
		// This is null when animation is unsupported, because it is assigned only in that branch.
		if (animationImage != null) {
			animationImage.stop();
		}
		
		super.onPause();
	}
}
