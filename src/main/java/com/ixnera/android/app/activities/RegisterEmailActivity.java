/*
 * Asks the signed-in Parse user for an email address, saves it on the user in the background, and
 * finishes with RESULT_OK once the save succeeds. The Finish button, the hardware back key and
 * onBackPressed all run doFinishClick, so leaving by back first needs a valid address and a
 * successful save. The header back button's abort dialog finishes without saving, and onDestroy
 * then sets RESULT_CANCELED. _mVisible gates the loading dialog, and a hide asked for while paused
 * is kept in _mHideLoadingPending until onResumeFragments.
 */
package com.ixnera.android.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.localytics.android.LocalyticsSession;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.ixnera.android.app.R;
import com.ixnera.android.app.fragments.LoadingDialogFragment;

public class RegisterEmailActivity extends FragmentActivity {

	private ImageButton header_menu_btn,header_cart_btn;
	private TextView header_title;

	private Button button_finish;
	private EditText edit_email;
	private TextView text_hello, text_status;

	/**
	 * _mVisible is true only between onResume and onPause.
	 */
	private boolean _mVisible, _isEmailSaved;
	/** A hide of the loading dialog asked for while paused, done when the fragments resume. */
	private boolean _mHideLoadingPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(getResources().getBoolean(R.bool.portrait_only)){
             setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.register_complete_twitter_activity);
        _isEmailSaved = false;
        
        header_title = (TextView)findViewById(R.id.header_center_text);
        header_menu_btn = (ImageButton)findViewById(R.id.header_left_button);
        header_cart_btn = (ImageButton)findViewById(R.id.header_right_button);

        header_title.setText("Confirm Email");
        header_menu_btn.setImageResource(R.drawable.ic_header_back);
        header_menu_btn.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		RegisterEmailActivity.this.onHeaderBackClick();
        	}
        });

        header_cart_btn.setEnabled(false);
        header_cart_btn.setVisibility(View.INVISIBLE);

        text_hello = (TextView)this.findViewById(R.id.register_complete_email_hello);
        edit_email = (EditText)this.findViewById(R.id.register_complete_email_edit_email);
        text_status = (TextView)this.findViewById(R.id.register_complete_email_status);
        button_finish = (Button)this.findViewById(R.id.register_complete_email_button_finish);

        button_finish.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		RegisterEmailActivity.this.doFinishClick();
        	}
        });

        localyticsSession = new LocalyticsSession(getApplicationContext());
        localyticsSession.open();
        localyticsSession.tagScreen("RegisterEmailActivity");
        localyticsSession.upload();
    }

    @Override
	public void onResumeFragments(){
		super.onResumeFragments();
		// In FragmentActivity this runs after onResume, so _mVisible is already true and the
		// pending hide is carried out instead of being kept again.
		if(_mHideLoadingPending){
			showLoadingDialog(false);
		}
		
		// This runs on every resume, so the field is refilled from the user's current email each
		// time. Whenever an email exists, this replaces text typed before a pause.
		ParseUser currentUser = ParseUser.getCurrentUser();
		if(currentUser.getEmail() != null && !currentUser.getEmail().isEmpty()){
			edit_email.setText(currentUser.getEmail().trim());
			text_hello.setText("Please confirm your email for receiving order confirmations. We promise not to spam you.");
		}else{
			text_hello.setText("Please enter an email for receiving order confirmations. We promise not to spam you.");
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        Tracker tracker = GoogleAnalytics.getInstance(this.getApplicationContext()).getDefaultTracker();
        tracker.send(MapBuilder.createAppView().set("&cd", "RegisterEmailActivity").build());
    }

    @Override
    public void onResume(){

       super.onResume();
       localyticsSession.open();

       _mVisible = true;
    }

    @Override
    public void onPause(){

       _mVisible = false;

       localyticsSession.close();
       localyticsSession.upload();
       super.onPause();
    }

    @Override
    public void onDestroy(){

    	// Covers every exit that did not come through a successful save, such as the abort dialog.
    	if(!_isEmailSaved){
    		this.setResult(RESULT_CANCELED);
    	}

       super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		// Back is sent to the save path and not passed on, so the activity does not close unless
		// the email is valid and saved.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinishClick();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		doFinishClick();
	}

    /**
     * The dialog's Abort finishes the activity without saving.
     */
    private void onHeaderBackClick(){

    	DialogFragment d = new cancelRegistrationConfirmDialog();
    	d.show(this.getSupportFragmentManager(), "cancelRegistrationDialog");
    }
    
    /**
     * Kept public and static with a no-argument constructor so the fragment manager can recreate
     * it after a configuration change. It reaches the activity only through getActivity().
     */
    public static class cancelRegistrationConfirmDialog extends DialogFragment{

    	public cancelRegistrationConfirmDialog(){
    	}

    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState){

    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle("Abort Registration");

    		builder.setMessage(Html.fromHtml("Press <b>Abort</b> to cancel registration with IxneRa. <br><br> Press <b>Stay</b> to continue registration."));

    		builder.setNegativeButton("Stay", new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(final DialogInterface dialog, final int which){
    				dialog.dismiss();
    			}
    		});

    		builder.setPositiveButton("Abort", new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(final DialogInterface dialog, final int which){
    				dialog.dismiss();
    				getActivity().finish();
    			}
    		});

    		return builder.create();
    	}
    }

    private void doFinishClick(){

    	text_status.setText("");
    	text_status.setVisibility(View.INVISIBLE);

    	String email = edit_email.getText().toString().trim();

    	if(email.isEmpty() || !email.contains("@") || !email.contains(".")){
    		text_status.setText("invalid Email address");
    		text_status.setVisibility(View.VISIBLE);
    		return;
    	}

		showLoadingDialog(true);

		ParseUser currentUser = ParseUser.getCurrentUser();
		// The save runs off the main thread, and both branches of the callback remove the loading
		// dialog opened above.
		currentUser.setEmail(email);

		// The callback may come back after the activity is paused; then showLoadingDialog keeps a
		// hide for onResumeFragments.
		currentUser.saveInBackground(new SaveCallback(){
			@Override
			public void done(ParseException e){
				if(e == null){
					showLoadingDialog(false);
					// Set before finish so that onDestroy, which runs afterwards, sees the save
					// and leaves RESULT_OK in place.
					_isEmailSaved = true;
					RegisterEmailActivity.this.setResult(Activity.RESULT_OK);
					RegisterEmailActivity.this.finish();
				}else{
					showLoadingDialog(false);
					text_status.setText("Error saving account. " + e.getMessage());
					text_status.setVisibility(View.VISIBLE);
					Crashlytics.log(Log.ERROR, "case", "RegisterEmailActivity doFinishClick error saving user."+e.getMessage());
					Crashlytics.logException(e);
				}
			}
		});
    }

    /**
     * Shows or removes the single dialog tagged "loadingdialog". Any earlier instance is removed
     * first, so repeated shows never stack two dialogs. While the activity is not visible it does
     * nothing, except that a hide is kept for onResumeFragments.
     */
    private void showLoadingDialog(boolean show) {

    	// Only a hide while not visible sets the flag; any call while visible, or a show while
    	// paused, clears it. For example, a save callback that arrives while paused leaves it
    	// true. onResumeFragments then calls this with false while visible, which resets it to
    	// false.
    	_mHideLoadingPending = !show && !this._mVisible;
    	if(!this._mVisible) {
    		Crashlytics.log(Log.WARN, "case", "RegisterEmailActivity ignored showLoadingDialog-"+show+" because mVisible is false");
    		return;
    	}

        if (show) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // Removing the earlier dialog in the same transaction as the new show keeps at most
            // one dialog under this tag.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("loadingdialog");
            if (prev != null) {
                ft.remove(prev);
            }

            LoadingDialogFragment newLoading = LoadingDialogFragment.newInstance("loading", LoadingDialogFragment.MODE_INFINITE);
            newLoading.setCancelable(false);
            // DialogFragment.show with a transaction commits it, so unlike the hide branch no
            // separate commit is needed here.
            newLoading.show(ft, "loadingdialog");
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("loadingdialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commit();
        }

	}

    /**
     * Opened in onCreate and onResume, and closed and uploaded in onPause.
     */
    private LocalyticsSession localyticsSession;
}
