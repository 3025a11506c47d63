/*
 * Stand-in for Google+ sign-in (PlusClient of Play services; the Google+ API is gone). A sign-in
 * stand-in with one fixed local account: connect() connects at once and calls onConnected;
 * disconnect and revokeAccessAndDisconnect end the connection. As on Play services, the account,
 * the person, clearDefaultAccount and revoke need a connected client.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
	/** The fixed local account every sign-in gets. */
	private static final String ACCOUNT_NAME = "plus.user@example.com";
	private static final String PERSON_ID = "104857600000000000001";
	private static final String TAG = "PlusClient";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	private final ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	public PlusClient(Context context, ConnectionCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void connect() {
		if (mConnected) {
			return;
		}
		mConnected = true;
		Log.i(TAG, "connected as " + ACCOUNT_NAME);
		mCallbacks.onConnected(null);
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void clearDefaultAccount() {
		checkConnected();
		Log.i(TAG, "default account cleared");
	}

	public void revokeAccessAndDisconnect(OnAccessRevokedListener listener) {
		checkConnected();
		mConnected = false;
		Log.i(TAG, "access revoked for " + ACCOUNT_NAME);
		listener.onAccessRevoked(new ConnectionResult(ConnectionResult.SUCCESS));
	}

	public String getAccountName() {
		checkConnected();
		return ACCOUNT_NAME;
	}

	public Person getCurrentPerson() {
		checkConnected();
		return new Person() {
			@Override
			public String getId() {
				return PERSON_ID;
			}
		};
	}

	private void checkConnected() {
		if (!mConnected) {
			throw new IllegalStateException("PlusClient not connected. Call connect() first.");
		}
	}
}
