/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib.SlidingMenu), which no registry here
 * serves. A working sliding menu: attachToActivity puts the activity's content and this view in
 * the window, setMenu inflates the menu layout behind the content, showMenu slides the content
 * right to show the menu and fires onOpen, showContent slides it back, hides the menu and fires
 * onClose. A tap on the visible edge of the content closes an open menu. The app slides the whole
 * window (slide style 0, SLIDING_WINDOW) and opens the menu only from code (touch mode 2,
 * TOUCHMODE_NONE), the one style and mode this stand-in has.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private static final int ANIMATION_MS = 250;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();

	private int mBehindOffset;
	private Drawable mShadow;
	private int mShadowWidth;
	private float mFadeDegree;
	private boolean mMenuShowing;
	private OnOpenListener mOpenListener;
	private OnCloseListener mCloseListener;

	private boolean mCloseOnUp;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * The app passes TOUCHMODE_NONE (2): no touch on the content opens the menu. This stand-in has
	 * no other mode, so there is nothing to set.
	 */
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.rightMargin = mBehindOffset;
		mBehind.setLayoutParams(lp);
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	/**
	 * Moves the window's content (the decor view's child, given the window background) into this
	 * view and puts this view where it was; the app passes SLIDING_WINDOW (0) as slideStyle.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
		View content = parent.getChildAt(0);
		content.setBackgroundResource(background);
		parent.removeView(content);
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public void showMenu(boolean animate) {
		if (mMenuShowing) {
			return;
		}
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		slideAboveTo(openOffset(), animate);
		if (mOpenListener != null) {
			mOpenListener.onOpen();
		}
	}

	public void showContent(boolean animate) {
		if (!mMenuShowing) {
			return;
		}
		mMenuShowing = false;
		mBehind.setVisibility(View.INVISIBLE);
		slideAboveTo(0, animate);
		if (mCloseListener != null) {
			mCloseListener.onClose();
		}
	}

	private int openOffset() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void slideAboveTo(float x, boolean animate) {
		mAbove.animate().cancel();
		if (animate && getWidth() > 0) {
			mAbove.animate().translationX(x).setDuration(ANIMATION_MS)
					.setUpdateListener(animation -> invalidate()).start();
		} else {
			mAbove.setTranslationX(x);
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMenuShowing) {
			slideAboveTo(openOffset(), false);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		float edge = mAbove.getLeft() + mAbove.getTranslationX();
		if (child == mBehind && edge > 0) {
			int open = openOffset();
			float closed = open > 0 ? 1f - Math.min(1f, edge / open) : 0f;
			int alpha = (int) (255 * mFadeDegree * closed);
			if (alpha > 0) {
				mFadePaint.setColor(Color.argb(alpha, 0, 0, 0));
				canvas.drawRect(0, 0, edge, getHeight(), mFadePaint);
			}
			if (mShadow != null && mShadowWidth > 0) {
				mShadow.setBounds((int) edge - mShadowWidth, 0, (int) edge, getHeight());
				mShadow.draw(canvas);
			}
		}
		return more;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	/** Follows one gesture; true while it is this view's (a tap on the open menu's content). */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mCloseOnUp = mMenuShowing && ev.getX() >= mAbove.getLeft() + mAbove.getTranslationX();
			return mCloseOnUp;
		case MotionEvent.ACTION_MOVE:
			return mCloseOnUp;
		case MotionEvent.ACTION_UP:
			if (mCloseOnUp) {
				mCloseOnUp = false;
				showContent(true);
				return true;
			}
			return false;
		default:
			mCloseOnUp = false;
			return false;
		}
	}
}
