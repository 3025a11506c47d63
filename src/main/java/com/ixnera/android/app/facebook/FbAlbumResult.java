package com.ixnera.android.app.facebook;

import java.util.ArrayList;

/**
 * Facebook albums loaded so far and the Graph URL of the next page (null after the last page).
 */
public class FbAlbumResult extends ArrayList<FbAlbum> {

	private String nextAlbumsUrl;

	public FbAlbumResult(int capacity) {
		super(capacity);
	}

	public String getNextAlbumsUrl() {
		return nextAlbumsUrl;
	}

	void setNextAlbumsUrl(String url) {
		nextAlbumsUrl = url;
	}

	/** Appends a page and takes over its next URL, null included. */
	public void appendMoreFbAlbums(FbAlbumResult more) {
		addAll(more);
		nextAlbumsUrl = more.getNextAlbumsUrl();
	}
}
