package com.ixnera.android.app.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.PlusClient;
import com.ixnera.android.app.Setting;

/**
 * Headless fragment that holds the Google+ PlusClient of its activity. signIn, signOut and
 * revokeAccessAndDisconnect connect the client when needed and do their work once it is
 * connected; a finished sign-in is handed to the activity, which implements OnSignedInListener.
 */
public class PlusClientFragment extends Fragment implements PlusClient.ConnectionCallbacks,
		PlusClient.OnAccessRevokedListener {

	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	private static final String TAG_PLUS_CLIENT = "PlusClientFragment";

	private static final int ACTION_NONE = 0;
	private static final int ACTION_SIGN_IN = 1;
	private static final int ACTION_SIGN_OUT = 2;
	private static final int ACTION_REVOKE = 3;

	public interface OnSignedInListener {
		void onSignedIn(PlusClient plusClient);
	}

	private PlusClient mPlusClient;
	// what to do once the client is connected
	private int mPendingAction = ACTION_NONE;

	/**
	 * Returns the fragment already attached to the activity, or attaches a new one. The stand-in
	 * client writes no app activities, so visibleActivities is not passed on.
	 */
	public static PlusClientFragment getPlusClientFragment(FragmentActivity activity, String[] visibleActivities) {
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(TAG_PLUS_CLIENT);
		if (fragment instanceof PlusClientFragment) {
			return (PlusClientFragment) fragment;
		}
		PlusClientFragment plusClientFragment = new PlusClientFragment();
		fm.beginTransaction().add(plusClientFragment, TAG_PLUS_CLIENT).commit();
		return plusClientFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPlusClient = new PlusClient(getActivity(), this);
	}

	@Override
	public void onDestroy() {
		mPlusClient.disconnect();
		super.onDestroy();
	}

	public void signIn() {
		runWhenConnected(ACTION_SIGN_IN);
	}

	public void signOut() {
		runWhenConnected(ACTION_SIGN_OUT);
	}

	public void revokeAccessAndDisconnect() {
		runWhenConnected(ACTION_REVOKE);
	}

	private void runWhenConnected(int action) {
		mPendingAction = action;
		if (mPlusClient.isConnected()) {
			onConnected(null);
		} else {
			mPlusClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		int action = mPendingAction;
		mPendingAction = ACTION_NONE;
		if (action == ACTION_SIGN_IN) {
			if (DEBUGLOG) Log.i("case", "PlusClientFragment signed in as " + mPlusClient.getAccountName());
			((OnSignedInListener) getActivity()).onSignedIn(mPlusClient);
		} else if (action == ACTION_SIGN_OUT) {
			mPlusClient.clearDefaultAccount();
			mPlusClient.disconnect();
		} else if (action == ACTION_REVOKE) {
			mPlusClient.revokeAccessAndDisconnect(this);
		}
	}

	@Override
	public void onAccessRevoked(ConnectionResult status) {
		if (DEBUGLOG) Log.i("case", "PlusClientFragment access revoked " + status.isSuccess());
	}
}
