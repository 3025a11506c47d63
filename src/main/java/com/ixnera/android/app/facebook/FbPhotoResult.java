package com.ixnera.android.app.facebook;

import java.util.ArrayList;

/**
 * Photos of an album loaded so far and the Graph URL of the next page (null after the last page).
 */
public class FbPhotoResult extends ArrayList<FbPhoto> {

	private String nextPhotosUrl;

	public FbPhotoResult(int capacity) {
		super(capacity);
	}

	public String getNextPhotosUrl() {
		return nextPhotosUrl;
	}

	void setNextPhotosUrl(String url) {
		nextPhotosUrl = url;
	}

	/** Appends a page and takes over its next URL, null included. */
	public void appendMoreFbPhotos(FbPhotoResult more) {
		addAll(more);
		nextPhotosUrl = more.getNextPhotosUrl();
	}
}
