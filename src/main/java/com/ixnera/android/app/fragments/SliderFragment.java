package com.ixnera.android.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the home slider: shows the static slide layout it was created with.
 */
public class SliderFragment extends Fragment {

	private static final String ARG_LAYOUT_ID = "layoutId";

	public static SliderFragment newInstance(int layoutId) {
		SliderFragment f = new SliderFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_LAYOUT_ID, layoutId);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getArguments().getInt(ARG_LAYOUT_ID), container, false);
	}
}
