package com.ixnera.android.app.bing;

import java.util.ArrayList;

/**
 * Bing images loaded so far, with the paging state of the next request: top is the page size and
 * skip the number of results already appended.
 */
public class BingImageSearchResult extends ArrayList<BingImage> {

	private final int top;
	private int skip;

	public BingImageSearchResult(int capacity, int top, int skip) {
		super(capacity);
		this.top = top;
		this.skip = skip;
	}

	public int getTop() {
		return top;
	}

	public int getSkip() {
		return skip;
	}

	/** Empties the list and starts paging again from the first result. */
	@Override
	public void clear() {
		super.clear();
		skip = 0;
	}

	/** Appends a page; the next request skips past it. */
	public void appendMoreSearchResult(BingImageSearchResult more) {
		addAll(more);
		skip += more.size();
	}
}
