/*
 * Registers the device with GCM on a worker thread and stores the resulting registration id on the
 * current Parse user under "GCMId". A failed registration is logged and nothing is saved; a failed
 * save is logged as well.
 */
package com.ixnera.android.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.IOException;

public class GcmRegisterIntentService extends IntentService {
	private GoogleCloudMessaging gcm;
	private String regid;
	 
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public GcmRegisterIntentService() {
		super("GcmRegisterIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		gcm = GoogleCloudMessaging.getInstance(this);
		
		try {
			// register blocks on the network, which the IntentService worker thread allows.
			regid = gcm.register(SENDER_ID);
		} catch (IOException e) {
			Crashlytics.log(Log.ERROR, "case", "GCMRegisterIntentService register error. " + e.getMessage());
			Crashlytics.logException(e);
			Log.e("case", "GCMRegisterIntentService register error.", e);
		}
		
		// Only a non-empty id is written to the user and saved.
		if (regid != null && ! regid.isEmpty()) {
			ParseUser.getCurrentUser().put("GCMId", regid);

			try {
				ParseUser.getCurrentUser().save();
				Log.i("case", "GCMRegisterIntentService saved regid " + regid);
			} catch (ParseException e) {
				Crashlytics.log(Log.ERROR, "case", "GCMRegisterIntentService save currentUser error. " + e.getMessage());
				Crashlytics.logException(e);
				Log.e("case", "GCMRegisterIntentService save currentUser error.", e);
			}
		}
	}

}
