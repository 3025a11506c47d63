/*
 * Shows a help screen until the user taps its OK button. On Jelly Bean and later it plays a
 * bundled video; on older versions it shows a static layout. The isUseVideo flag chosen in
 * onCreate picks the layout and controls whether onResume and onPause start and stop playback.
 * Leaving the screen by any route closes it.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ixnera.android.app.R;

public class GestureHelpActivity extends Activity {
	private boolean isUseVideo = true;
	private Button startBtn;
	private VideoView mVideoView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isUseVideo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
		
        // force portrait if needed
		if (getResources().getBoolean(R.bool.portrait_only))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		// determine which one to show
		if(isUseVideo) {
			
			// video view
	        setContentView(R.layout.design_frag_help_video_view);
			
			mVideoView = (VideoView) findViewById(R.id.design_frag_help_video_view_video);
			// The URI joins the package name with the raw resource id, so it only resolves while
			// that package name matches the app's.
			mVideoView.setVideoURI(Uri.parse("android.resource://com.ixnera.android.app/"+R.raw.help_ios));
			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(mVideoView);     
			mVideoView.setMediaController(mediaController);	
			
	        // setup button labels and click listener
	        startBtn = (Button)findViewById(R.id.design_frag_help_video_view_text_ok);
	        startBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					GestureHelpActivity.this.finish();
				}
			});
			
		} else {
			// image view
			setContentView(R.layout.design_frag_help_view);
			
	        // setup button labels and click listener
	        startBtn = (Button)findViewById(R.id.design_frag_help_view_text_ok);
	        startBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					GestureHelpActivity.this.finish();
				}
			});		
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(isUseVideo) {
			// mVideoView is only assigned in the video branch, so this guard prevents using it
			// when the static layout is shown.
			mVideoView.start();
		}
	}
	
	@Override
	public void onPause() {
		if(isUseVideo) {
			mVideoView.stopPlayback();
		}
		super.onPause();
		
		// Finishing on pause means the help screen is not kept once the user leaves it.
		finish();
	}

}
