package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseUser;
import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.components.PlusClientFragment;
import com.ixnera.android.app.util.StringUtils;

import java.io.File;

/**
 * Settings screen: shows account info, clears old cache files, opens the terms and privacy pages,
 * and offers Google Plus revocation for Plus-linked users.
 */
public class PrefFragment extends Fragment {
	
	// track if the cleaning cache process is started
	private CleanCacheTask _cleanCacheTask;
	
	// calling activity callback
	private PrefFragInterface mListener;
	
	public interface PrefFragInterface {
		void onAccountAccessReset();
		LocalyticsSession getLocalyticsSession();
	}
	
	// called when a fragment is being connected to a activity and should check
	// if the caller activity implement the required callback interfaces.
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// If the activity does not implement PrefFragInterface, the failure is only logged and
        	// mListener stays null. onResume and the revoke button both call it.
        	mListener = (PrefFragInterface) activity;
        } catch (Exception e) {
        	Log.e("case", "Pref Fragment onAttach", e);
        }
	}
	
	// called when a fragment is visible to the user
	@Override
	public void onResume() {
		super.onResume();
		
		try {
        	((FragmentChangeInterface) getActivity()).changeTitle("Settings");
        } catch (Exception e) {
        	Log.e("case", "Pref Fragment onAttach", e);
        }
		
		Tracker mTracker = GoogleAnalytics.getInstance(getActivity().getApplicationContext()).getDefaultTracker();
		mTracker.send(MapBuilder.createAppView().set("&cd",
				"Pref").build());
		
		// This relies on mListener having been set in onAttach.
		mListener.getLocalyticsSession().tagScreen("Pref");
	}
	
	// called when a fragment is being started
	@Override
	public void onStart() {
		super.onStart();
	}
	
	// called when a fragment is no longer started; cancels a running cache cleaning
	@Override
	public void onStop() {
		super.onStop();
		
		// cancel(false) does not interrupt the worker. The loop sees isCancelled(), stops
		// deleting, and onCancelled closes the dialog.
		if (_cleanCacheTask != null && _cleanCacheTask.getStatus() == AsyncTask.Status.RUNNING) {
			_cleanCacheTask.cancel(false);
			// Clearing the reference lets startCleanCache create a fresh task next time.
			_cleanCacheTask = null;
		}
	}
	
	// called to do intital creation of a fragment
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_frag, container, false);
    }
    
    // called when the Fragment's activity has been created and this
    // fragment's view hierachy instantiated
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

    	TextView accountInfoView = (TextView) getView().findViewById(R.id.pref_frag_accountinfo_summary);
        if (Setting.isUserLogin(getActivity())) {
        	accountInfoView.setText(ParseUser.getCurrentUser().getUsername());
        } else {
        	accountInfoView.setText("Anonymous");
        }
        
        TextView accountEmailView = (TextView) getView().findViewById(R.id.pref_frag_accountemail_summary);
        if (Setting.isUserLogin(getActivity())) {
        	accountEmailView.setText(ParseUser.getCurrentUser().getEmail());
        } else {
        	accountEmailView.setText("Anonymous");
        }
        
        View cleanCacheView = getView().findViewById(R.id.pref_frag_cleancache_block);
        cleanCacheView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCleanCache();
			}
        });
        
        TextView termsText = (TextView) getView().findViewById(R.id.pref_frag_terms_title);
        termsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photoapp.example/terms/"));
				startActivity(i);
			}
        });
        TextView privacyText = (TextView) getView().findViewById(R.id.pref_frag_privacy_title);
        privacyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photoapp.example/privacy-policy/"));
				startActivity(i);
			}
        });
        
        final View revokePlusBlock = getView().findViewById(R.id.pref_frag_revokeplus_block);
        if (Setting.isUserLogin(getActivity())) {
        	ParseUser user = ParseUser.getCurrentUser();
            // The revoke option is shown only when the user record has a non-empty "plusid" value.
            if (user.has("plusid") && !StringUtils.isEmptyString(user.getString("plusid"))) {
            	revokePlusBlock.setVisibility(View.VISIBLE);
            	revokePlusBlock.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PlusClientFragment mSignInFragment = 
								PlusClientFragment.getPlusClientFragment(getActivity(), new String[0]);
						// The Parse session ends before the Plus sign-out and revocation. The
						// activity is told to reset access only after all three steps.
						ParseUser.logOut();
						mSignInFragment.signOut();
		            	mSignInFragment.revokeAccessAndDisconnect();
						Toast.makeText(getActivity(), "Google Plus revoked.", Toast.LENGTH_SHORT).show();
						mListener.onAccountAccessReset();
					}
            	});
            }
        } else {
        	// INVISIBLE rather than GONE, so the block keeps its space in the layout.
        	revokePlusBlock.setVisibility(View.INVISIBLE);
        	revokePlusBlock.setOnClickListener(null);
        }
    }
    
    /**
     * The percentage is not used here. The dialog is tagged "loading" so updateProgress can find
     * it.
     */
    private void startProgress(String message, int percentage) {
    	LoadingDialogFragment load = LoadingDialogFragment.newInstance(message, LoadingDialogFragment.MODE_PERCENTAGE);
    	load.show(getFragmentManager(), "loading");
    }
    
    // update the dialog data value
    private void updateProgress(String message, int percentage) {
    	LoadingDialogFragment load = (LoadingDialogFragment)
    			getFragmentManager().findFragmentByTag("loading");
    	if (load != null) {
    		load.updateMessage(message, percentage);
    		// A value of 100 means finished. The loss-tolerant dismiss lets this run even after
    		// the activity has saved its state.
    		if (percentage == 100) {
    			load.dismissAllowingStateLoss();
    		}
    	} else {
    		Log.e("case", "PrefFragment updateProgress dialog fragment not found");
    	}
    }
    
    // call the cleaning cache process
 	private void startCleanCache() {
 		// Only one cleaning task runs at a time. A click while one is pending or running is
 		// ignored.
 		if (_cleanCacheTask == null || _cleanCacheTask.getStatus() == AsyncTask.Status.FINISHED) {
 			_cleanCacheTask = new CleanCacheTask();
 			_cleanCacheTask.execute();
 		}
    }
    
    // thread to clean the app cache directory, delete files older than a day
 	private class CleanCacheTask extends AsyncTask<Void, Integer, String> {

		// delete the old files in the cache directory and report the progress
		@Override
		protected String doInBackground(Void... params) {
			// get the cache directory files
			File[] files;
			files = getActivity().getCacheDir().listFiles();

			// check every file against the one day limit
			int total = files.length + 1;
			// Progress is count*100/total, with total one more than the file count. With 3 files
			// it reports 50, 75 and 100, and 100 closes the dialog. With no files nothing is
			// published, so onPostExecute closes it.
			int count = 1;
			// This is 86,400,000 ms, which fits in an int. Files modified before this point are
			// deleted.
			long dayago = System.currentTimeMillis() - 24 * 3600 * 1000;
			Log.d("case", "PrefFragment CleanCacheTask is going to check " + total + "-1 files");
			for (File f : files) {
				// After cancellation the loop keeps running but deletes nothing.
				if (!isCancelled() && f.isFile() && f.lastModified() < dayago) {
					f.delete();
					Log.d("case", "PrefFragment CleanCacheTask deleted one file.");
				}
				count ++;
				publishProgress((int) Math.round(count * 100.0 / total));
			}

			Log.d("case", "PrefFragment CleanCacheTask done.");
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// start the progress dialog
			startProgress("removing cache files", 0);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// update the progress dialog
			updateProgress("removing cache files", progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// complete the progress dialog
			updateProgress("done", 100);
			
			// notify the user the cleaning is done
			if (getActivity() != null) {
				// The activity may already be detached when the task ends.
				Toast.makeText(getActivity(), "cache cleaned", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * This runs instead of onPostExecute when the task was cancelled. It closes the dialog the
		 * same way, by sending 100.
		 */
		@Override
		protected void onCancelled() {
			// cancel the progress dialog
			updateProgress("cancelled", 100);
			
			// notify the user the cleaning is cancelled
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "cache cleaning cancelled", Toast.LENGTH_SHORT).show();
			}
		}
 	}
}
