/*
 * Immutable value that FbAlbumStore.getAlbums builds from each Graph album entry; toBundle and
 * fromBundle copy it through a Bundle under fixed string keys.
 */
package com.ixnera.android.app.facebook;

import android.os.Bundle;

/**
 * One Facebook album: its Graph id, name, photo count and a URL of its cover picture.
 */
public class FbAlbum {

	private final String id;
	private final String title;
	private final int count;
	private final String coverThumbnailUrl;

	public FbAlbum(String id, String title, int count, String coverThumbnailUrl) {
		this.id = id;
		this.title = title;
		this.count = count;
		this.coverThumbnailUrl = coverThumbnailUrl;
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putString("title", title);
		b.putInt("count", count);
		b.putString("coverThumbnailUrl", coverThumbnailUrl);
		return b;
	}

	/**
	 * The keys here must match those in toBundle; a missing key gives a null string, or a count of
	 * 0 from getInt.
	 */
	public static FbAlbum fromBundle(Bundle b) {
		return new FbAlbum(b.getString("id"), b.getString("title"), b.getInt("count"), b.getString("coverThumbnailUrl"));
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getCount() {
		return count;
	}

	public String getCoverThumbnailUrl() {
		return coverThumbnailUrl;
	}
}
