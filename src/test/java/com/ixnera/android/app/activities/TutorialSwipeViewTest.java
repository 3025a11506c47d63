/*
 * Checks the tutorial activity: the next buttons turn its pager pages, Back turns a page back, and
 * only a leftward swipe past the last page ends it with RESULT_OK. Taps and drags go to the
 * SwipeOutViewPager, and the main looper is idled after each one so page changes settle before the
 * test asserts.
 */
package com.ixnera.android.app.activities;

import static com.ixnera.android.app.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ixnera.android.app.R;
import com.ixnera.android.app.components.SwipeOutViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class TutorialSwipeViewTest {

	@Before
	public void framesOnlyAsTheClockAdvances() {
		// the tutorial's and the splash text's animations never end; this keeps idle() finite
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Builds a down, move and up gesture 20 ms apart at y = 100, moving through the midpoint, then
	 * idles so the pager can settle. With fromX < toX the finger moves right, toward the previous
	 * page; with fromX > toX it moves left, past the current page.
	 */
	private static void drag(SwipeOutViewPager pager, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
		idle();
	}

	@Test
	public void nextButtonsTurnThePagesAndASwipePastTheLastEndsIt() {
		TutorialSwipeView tutorial = Robolectric.buildActivity(TutorialSwipeView.class).setup().get();
		// Idling lets the first page's fragment inflate, so its frame image and next button can be
		// found.
		idle();
		SwipeOutViewPager pager = (SwipeOutViewPager) tutorial.findViewById(R.id.tutorialswipeview_pager);
		assertTrue(((ImageView) tutorial.findViewById(R.id.tutorialswipe_fragment_1_frame)).getDrawable() instanceof AnimationDrawable);

		tutorial.findViewById(R.id.tutorialswipe_fragment_1_next_btn).performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		tutorial.findViewById(R.id.tutorialswipe_fragment_2_next_btn).performClick();
		idle();
		assertEquals(2, pager.getCurrentItem());

		// back turns back a page; a drag to the right on the last page does not end it
		tutorial.onBackPressed();
		assertEquals(1, pager.getCurrentItem());
		// Jumps back to the last page without animation, so each drag starts from page 2.
		pager.setCurrentItem(2, false);
		drag(pager, 20, pager.getWidth() - 20);
		assertFalse(tutorial.isFinishing());

		pager.setCurrentItem(2, false);
		// A leftward drag on the last page swipes out of the pager, which ends the tutorial.
		drag(pager, pager.getWidth() - 20, 20);
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
	}
}
