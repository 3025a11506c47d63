/*
 * Stand-in for ViewPagerIndicator's LinePageIndicator, which no registry here serves. Draws one
 * short line a page of the bound ViewPager, the current page's line highlighted, and follows the
 * pager's page changes.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class LinePageIndicator extends View {
	private static final int COLOR_SELECTED = 0xFF33B5E5;
	private static final int COLOR_UNSELECTED = 0xFFBBBBBB;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mLineWidth;
	private final float mGapWidth;
	private final float mStrokeWidth;

	private ViewPager mViewPager;
	private int mCurrentPage;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			mCurrentPage = position;
			invalidate();
		}
	};

	/**
	 * The attrs go only to View here, while the library's indicator reads its line width, gap,
	 * stroke width and colours from them; this stub uses fixed sizes and the two colours above.
	 */
	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mLineWidth = 12 * density;
		mGapWidth = 4 * density;
		mStrokeWidth = 3 * density;
		mPaint.setStrokeWidth(mStrokeWidth);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.addOnPageChangeListener(mPageListener);
		mCurrentPage = view.getCurrentItem();
		requestLayout();
		invalidate();
	}

	private int getCount() {
		PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		int width = (int) Math.ceil(count * mLineWidth + Math.max(0, count - 1) * mGapWidth)
				+ getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(mStrokeWidth) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float total = count * mLineWidth + (count - 1) * mGapWidth;
		float inner = getWidth() - getPaddingLeft() - getPaddingRight();
		float left = getPaddingLeft() + (inner - total) / 2f;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float x = left + i * (mLineWidth + mGapWidth);
			mPaint.setColor(i == mCurrentPage ? COLOR_SELECTED : COLOR_UNSELECTED);
			canvas.drawLine(x, y, x + mLineWidth, y, mPaint);
		}
	}
}
