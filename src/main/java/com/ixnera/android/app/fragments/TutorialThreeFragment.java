package com.ixnera.android.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;

/**
 * Third tutorial page. Three images slide off to the left and come back in from the right edge,
 * looping while the page is resumed.
 */
public class TutorialThreeFragment extends Fragment {

	// images moved by the animation
	private ImageView fbImage;
	private ImageView twImage;
	private ImageView uspsImage;
	/**
	 * The 320 default stays in place when animation is unsupported.
	 */
	int screenWidthDp = 320;
	private AnimatorSet fbAnimatorSet;
	private AnimatorListenerAdapter fbLoopListener;
	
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
		View v = inflater.inflate(R.layout.tutorialswipe_fragment_3, container, false);

		ImageButton startBtn = (ImageButton) v.findViewById(R.id.tutorialswipe_fragment_3_next_btn);
		startBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// broadcast the tutorial start action to the activity
				getActivity().sendBroadcast(new Intent("com.dedeniu.cases.activities.TutorialSwipeView.start"));
			}
		});

		// load animation image
		if (Setting.supportAnimation()) {
			// load animation images
			fbImage = (ImageView) v.findViewById(R.id.tutorialswipe_fragment_3_fb_image);
			twImage = (ImageView) v.findViewById(R.id.tutorialswipe_fragment_3_twitter_image);
			uspsImage = (ImageView) v.findViewById(R.id.tutorialswipe_fragment_3_usps_image);
			
			// obtain the screen width in dp and pixel
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Pixels divided by density gives dp. For example, 1080 px at density 3.0 is 360 dp.
			screenWidthDp = Math.round(displayMetrics.widthPixels / displayMetrics.density);
			int screenWidth = displayMetrics.widthPixels;
			
			// obtain start translation x for images on each position
			int fbStartPosition = Math.round(fbImage.getTranslationX());
			int twStartPosition = Math.round(twImage.getTranslationX());
			int uspsStartPosition = Math.round(uspsImage.getTranslationX());
			// This is 128 dp past the left edge. At density 2.0 it is -256 px.
			int leftGonePosition = -Math.round(displayMetrics.density * 128.0F);
			
			// define the animation sequence
			fbAnimatorSet = new AnimatorSet();
			ObjectAnimator fbToLeft = ObjectAnimator.ofFloat(fbImage, "TranslationX",
					new float[] { fbStartPosition,  leftGonePosition });
			ObjectAnimator fbFromRight = ObjectAnimator.ofFloat(fbImage, "TranslationX",
					new float[] { screenWidth, fbStartPosition });
			fbToLeft.setDuration(1500);
			fbFromRight.setDuration(3000);
			ObjectAnimator twitterToLeft = ObjectAnimator.ofFloat(twImage, "TranslationX",
					new float[] { twStartPosition, leftGonePosition });
			ObjectAnimator twitterFromRight = ObjectAnimator.ofFloat(twImage, "TranslationX",
					new float[] { screenWidth, twStartPosition });
			twitterToLeft.setDuration(2250);
			twitterFromRight.setDuration(2250);
			ObjectAnimator uspsToLeft = ObjectAnimator.ofFloat(uspsImage, "TranslationX",
					new float[] { uspsStartPosition, leftGonePosition });
			ObjectAnimator uspsFromRight = ObjectAnimator.ofFloat(uspsImage, "TranslationX",
					new float[] { screenWidth, uspsStartPosition });
			uspsToLeft.setDuration(3000);
			uspsFromRight.setDuration(1500);
			
			// Every image's pair of animations totals 4500 ms: 1500+3000, 2250+2250 and 3000+1500.
			// The three leave together at different speeds and all arrive back at the same moment,
			// so the set ends cleanly.
			fbAnimatorSet.play(fbToLeft).with(twitterToLeft);
			fbAnimatorSet.play(twitterToLeft).with(uspsToLeft);
			fbAnimatorSet.play(fbFromRight).after(fbToLeft);
			fbAnimatorSet.play(twitterFromRight).after(twitterToLeft);
			fbAnimatorSet.play(uspsFromRight).after(uspsToLeft);
			
			// restart the sequence when it ends
			fbLoopListener = new AnimatorListenerAdapter() {

				@Override
	            public void onAnimationEnd(Animator animation) {
					// Restarting on end makes the sequence loop.
					animation.start();
	            }
			};
			fbAnimatorSet.addListener(fbLoopListener);

			// load the animation image
			v.post(new Runnable() {
				public void run() {
					// Posting defers the start until the view has been attached.
					fbAnimatorSet.start();
				}
			});
		}

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPause took the loop listener off and cancelled the set; a return puts both back. The
		// first resume finds the listener still on and leaves the start to onCreateView's post.
		if (fbAnimatorSet != null && fbAnimatorSet.getListeners() == null) {
			fbAnimatorSet.addListener(fbLoopListener);
			fbAnimatorSet.start();
		}
	}

	@Override
	public void onPause() {
		// stop the animation
		if (fbAnimatorSet != null) {
			// Listeners are removed before cancel. Cancelling fires onAnimationEnd, and the
			// listener would otherwise restart the loop.
			fbAnimatorSet.removeAllListeners();
			fbAnimatorSet.cancel();
		}
		
		super.onPause();
	}
}
