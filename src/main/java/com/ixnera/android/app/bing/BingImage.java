/*
 * Holds one image result as immutable values. toBundle and fromBundle let it pass through a
 * Bundle, for example in intent extras.
 */
package com.ixnera.android.app.bing;

import android.os.Bundle;

/**
 * One Bing image result: the full image, its thumbnail, its size and the page it was found on.
 */
public class BingImage {

	private final String title;
	private final String mediaUrl;
	private final String sourceUrl;
	private final int width;
	private final int height;
	private final String thumbnailMediaUrl;

	public BingImage(String title, String mediaUrl, String sourceUrl, int width, int height, String thumbnailMediaUrl) {
		// A null title becomes "", so getTitle never returns null; the other strings are kept as
		// given.
		this.title = title == null ? "" : title;
		this.mediaUrl = mediaUrl;
		this.sourceUrl = sourceUrl;
		this.width = width;
		this.height = height;
		this.thumbnailMediaUrl = thumbnailMediaUrl;
	}

	/**
	 * Writes each field under its own name; fromBundle reads the same keys back.
	 */
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("mediaUrl", mediaUrl);
		b.putString("sourceUrl", sourceUrl);
		b.putInt("width", width);
		b.putInt("height", height);
		b.putString("thumbnailMediaUrl", thumbnailMediaUrl);
		return b;
	}

	/**
	 * Reverses toBundle; a missing key yields null for strings, 0 for sizes and "" for the title.
	 */
	public static BingImage fromBundle(Bundle b) {
		return new BingImage(b.getString("title"), b.getString("mediaUrl"), b.getString("sourceUrl"),
				b.getInt("width"), b.getInt("height"), b.getString("thumbnailMediaUrl"));
	}

	public String getTitle() {
		return title;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getThumbnailMediaUrl() {
		return thumbnailMediaUrl;
	}
}
