package com.ixnera.android.app.components;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger rotation, in the manner of ScaleGestureDetector. The rotation is the
 * change in angle of the line between the first two pointers since the last event the listener
 * consumed; positive is clockwise on screen, as Matrix.postRotate takes it.
 */
public class RotateGestureDetector {

	public interface OnRotateGestureListener {
		/** return true to take the current angle as the new reference */
		boolean onRotate(RotateGestureDetector detector);

		boolean onRotateBegin(RotateGestureDetector detector);

		void onRotateEnd(RotateGestureDetector detector);
	}

	private final OnRotateGestureListener mListener;
	private boolean mInProgress;
	private float mPrevAngle;
	private float mRotationDegree;
	private float mFocusX;
	private float mFocusY;

	public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				if (!mInProgress && ev.getPointerCount() >= 2) {
					begin(ev, -1);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mInProgress && ev.getPointerCount() >= 2) {
					float angle = readPair(ev, -1);
					float delta = angle - mPrevAngle;
					while (delta > 180f) {
						delta -= 360f;
					}
					while (delta <= -180f) {
						delta += 360f;
					}
					mRotationDegree = delta;
					if (mListener.onRotate(this)) {
						mPrevAngle = angle;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (mInProgress) {
					end();
					// three or more fingers: go on with the two that stay
					if (ev.getPointerCount() > 2) {
						begin(ev, ev.getActionIndex());
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mInProgress) {
					end();
				}
				break;
		}
		return true;
	}

	private void begin(MotionEvent ev, int skipIndex) {
		mPrevAngle = readPair(ev, skipIndex);
		mRotationDegree = 0f;
		mInProgress = mListener.onRotateBegin(this);
	}

	private void end() {
		mInProgress = false;
		mListener.onRotateEnd(this);
	}

	/** angle in degrees of the first two pointers other than skipIndex; updates the focus */
	private float readPair(MotionEvent ev, int skipIndex) {
		int first = (skipIndex == 0) ? 1 : 0;
		int second = first + 1;
		if (second == skipIndex) {
			second++;
		}
		float x0 = ev.getX(first), y0 = ev.getY(first);
		float x1 = ev.getX(second), y1 = ev.getY(second);
		mFocusX = (x0 + x1) / 2f;
		mFocusY = (y0 + y1) / 2f;
		return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
	}

	public float getRotationDegree() {
		return mRotationDegree;
	}

	public float getFocusX() {
		return mFocusX;
	}

	public float getFocusY() {
		return mFocusY;
	}
}
