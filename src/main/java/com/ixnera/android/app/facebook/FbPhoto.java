/*
 * Immutable value that FbAlbumStore.getPhotos builds from each Graph photo entry; toBundle and
 * fromBundle copy it through a Bundle under fixed string keys.
 */
package com.ixnera.android.app.facebook;

import android.os.Bundle;

/**
 * One Facebook photo: its thumbnail ("picture") and full-size image ("source") URLs and size.
 */
public class FbPhoto {

	private final String thumbnailUrl;
	private final String sourceImageUrl;
	/**
	 * Width and height are read with optInt, so a photo whose Graph entry lacks them holds 0 here.
	 */
	private final int width;
	private final int height;

	public FbPhoto(String thumbnailUrl, String sourceImageUrl, int width, int height) {
		this.thumbnailUrl = thumbnailUrl;
		this.sourceImageUrl = sourceImageUrl;
		this.width = width;
		this.height = height;
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("thumbnailUrl", thumbnailUrl);
		b.putString("sourceImageUrl", sourceImageUrl);
		b.putInt("width", width);
		b.putInt("height", height);
		return b;
	}

	/**
	 * The keys must stay in step with toBundle; a missing key yields null for a URL or 0 for a
	 * size.
	 */
	public static FbPhoto fromBundle(Bundle b) {
		return new FbPhoto(b.getString("thumbnailUrl"), b.getString("sourceImageUrl"),
				b.getInt("width"), b.getInt("height"));
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getSourceImageUrl() {
		return sourceImageUrl;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
