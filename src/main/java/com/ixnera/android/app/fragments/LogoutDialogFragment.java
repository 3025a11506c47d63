/*
 * Builds an AlertDialog showing the message that newInstance stored in the fragment arguments, so
 * the text survives recreation, and forwards each button press to the host activity cast to
 * LogoutDialogListener.
 */
package com.ixnera.android.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether to log out. The host activity must implement LogoutDialogListener: "Logout" calls
 * onLogoutClick, "Cancel" calls cancelLogoutDialog.
 */
public class LogoutDialogFragment extends DialogFragment {

	public interface LogoutDialogListener {
		void onLogoutClick();

		void cancelLogoutDialog();
	}

	/**
	 * Create it through this factory: onCreateDialog reads the message from the arguments, which a
	 * bare constructor leaves unset.
	 */
	public static LogoutDialogFragment newInstance(String message) {
		LogoutDialogFragment frag = new LogoutDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString("message"))
				.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
					// getActivity() is cast at click time, so the activity hosting the dialog at
					// that moment receives the callback.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((LogoutDialogListener) getActivity()).onLogoutClick();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((LogoutDialogListener) getActivity()).cancelLogoutDialog();
					}
				}).create();
	}
}
