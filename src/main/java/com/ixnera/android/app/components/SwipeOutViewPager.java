package com.ixnera.android.app.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that tells its OnSwipeOutListener when the user drags on to the left beyond the last
 * page. The touch events are watched here rather than through a page change listener, because a
 * page indicator takes the pager's page change listener for itself.
 */
public class SwipeOutViewPager extends ViewPager {

	public interface OnSwipeOutListener {
		void onSwipeOutAtEnd();
	}

	private OnSwipeOutListener mOnSwipeOutListener;
	// x of the ACTION_DOWN of a drag that began on the last page, or -1
	private float mLastPageDownX = -1;

	public SwipeOutViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSwipeOutListener(OnSwipeOutListener listener) {
		mOnSwipeOutListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastPageDownX = (getAdapter() != null && getCurrentItem() == getAdapter().getCount() - 1) ? ev.getX() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// a drag of a quarter of the width to the left counts as swiping out
			if (mLastPageDownX >= 0 && mLastPageDownX - ev.getX() > getWidth() / 4 && mOnSwipeOutListener != null) {
				mOnSwipeOutListener.onSwipeOutAtEnd();
			}
			mLastPageDownX = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mLastPageDownX = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
