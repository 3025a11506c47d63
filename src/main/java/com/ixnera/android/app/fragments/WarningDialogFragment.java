package com.ixnera.android.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A warning with one OK button. The message is kept in the arguments, so the dialog shows it again
 * after it is recreated.
 */
public class WarningDialogFragment extends DialogFragment {

	public static WarningDialogFragment newInstance(String message) {
		WarningDialogFragment frag = new WarningDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Warning");
		builder.setMessage(getArguments().getString("message"));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
