package com.ixnera.android.app.fragments;

/*
 * interface to be implemented by fragments which need to tell the activity when the title changes.
 */
public interface FragmentChangeInterface {

	/**
	 * Called with the new title whenever the fragment's title changes.
	 */
	public void changeTitle(String title);
	
}
