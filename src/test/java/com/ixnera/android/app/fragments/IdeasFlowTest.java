/*
 * Drives MainView under Robolectric through the ideas screens: the home slider and grid, the
 * category browser and its breadcrumbs, and the category ideas grid with its paging and sorting.
 * It also covers the idea detail screen's price, share, related ideas, buy and like actions. Each
 * test starts MainView with startMain, acts on views in the fragment that current returns, and
 * calls idle or waitFor before asserting, so that main-looper work and background loads have
 * finished. The private helpers turn adapters and breadcrumb rows into plain lists or strings.
 * Ideas come from the seeded records that seeded reads, plus any ideas a test saves before
 * MainView starts.
 */
package com.ixnera.android.app.fragments;

import static com.ixnera.android.app.MainLooper.idle;
import static com.ixnera.android.app.MainLooper.waitFor;
import static com.ixnera.android.app.Steps.current;
import static com.ixnera.android.app.Steps.signUp;
import static com.ixnera.android.app.Steps.startMain;
import static com.ixnera.android.app.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnera.android.app.R;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.activities.LoginView;
import com.ixnera.android.app.activities.MainView;
import com.ixnera.android.app.domain.Idea;
import com.ixnera.android.app.domain.MDatabaseHelper;
import com.ixnera.android.app.domain.OrderItem;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Home and the ideas screens inside MainView, on the ideas the Parse stand-in's seed holds (three
 * of them for the Galaxy S3 case, two heart puzzles, one canvas).
 */
@RunWith(RobolectricTestRunner.class)
public class IdeasFlowTest {

	/**
	 * The leaf category name, used as the screen argument, as the product key in the price JSON
	 * and as an idea's category.
	 */
	private static final String GALAXY = "Galaxy S3 Case";
	/**
	 * The full argument key that designCategory reads from DesignChooseImageFragment, so it must
	 * match the key that fragment is given.
	 */
	private static final String DESIGN_CATEGORY_KEY = "com.ixnera.android.app.fragments.DesignChooseImageFragment.category";

	/**
	 * Set by each test before the instance helpers (categoryList, crumbs, crumb, designCategory,
	 * back) read it.
	 */
	private MainView main;

	@Test
	public void homeSlidesShowsTopIdeasByLikesAndOpensWhatIsTapped() throws Exception {
		main = startMain(new Intent());
		assertTrue(current(main) instanceof HomeFragment);
		ViewPager slider = (ViewPager) current(main).getView().findViewById(R.id.home_frag_slider_pager);
		// The slider holds three slides, the top ideas by likes.
		assertEquals(3, slider.getAdapter().getCount());
		// Moving the main looper's clock on by 4000 ms lets the slider advance by itself, and the
		// next assertion checks that it moved exactly one step, from 0 to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(1, slider.getCurrentItem());
		// a tap without a swipe on the second slide opens the design flow for cases
		tap(slider);
		// Slide 1 maps to the "Case" design category.
		assertEquals("Case", designCategory());
		// Pops the design screen so that HomeFragment is current again before its grid is looked
		// up.
		back();

		final GridView grid = (GridView) current(main).getView().findViewById(R.id.home_frag_ideas_gridview);
		// The grid first shows a placeholder idea named "loading", and this polls until fetched
		// ideas replace it.
		waitFor(() -> !"loading".equals(((Idea) grid.getAdapter().getItem(0)).getIdeaName()));
		// These six names, in this order, are what the loaded home grid must show, so changing the
		// seed data or the sort changes this list.
		assertEquals(Arrays.asList("Sunset Stripes", "Red Heart", "Grey Skyline", "Blue Waves", "Yellow Flowers",
				"Green Leaves"), names(grid));

		// the tapped idea opens its category's grid, shown first
		grid.performItemClick(null, 3, 3);
		// Position 3 is "Blue Waves", and the grid it opens is expected to start with that idea.
		idle();
		assertTrue(current(main) instanceof IdeasGridFragment);
		assertEquals(GALAXY, current(main).getArguments().getString("category"));
		final GridView ideas = (GridView) current(main).getView().findViewById(R.id.ideas_grid_frag_gridview);
		// Four cells: the tapped idea at the head plus the category's three ideas, so the tapped
		// idea appears twice.
		waitFor(() -> names(ideas).size() == 4);
		assertEquals("Blue Waves", names(ideas).get(0));
		back();

		// Block 1 opens the design flow on the "Fun" category.
		current(main).getView().findViewById(R.id.home_frag_block_1).performClick();
		idle();
		assertEquals("Fun", designCategory());
		back();
		// The ideas title block opens the category browser at its root, whose argument is "All".
		current(main).getView().findViewById(R.id.home_frag_ideas_title_block).performClick();
		idle();
		assertTrue(current(main) instanceof IdeasCategoryFragment);
		assertEquals("All", current(main).getArguments().getString("category"));
	}

	@Test
	public void categoryBrowserGoesFromTheRootGridThroughListsToALeafsIdeas() throws Exception {
		main = startMain(new Intent());
		// "idea" switches MainView to the category browser.
		main.onLeftMenuClick("idea");
		idle();
		GridView root = (GridView) current(main).getView().findViewById(R.id.ideas_category_frag_grid);
		// At the root level the grid is shown and the list is hidden, and the root has six
		// categories and an empty breadcrumb.
		assertEquals(View.VISIBLE, root.getVisibility());
		assertEquals(View.GONE, current(main).getView().findViewById(R.id.ideas_category_frag_list).getVisibility());
		assertEquals(6, root.getAdapter().getCount());
		assertEquals("", crumbs());

		root.performItemClick(null, 0, 0); // Case
		idle();
		ListView list = categoryList();
		assertEquals(View.VISIBLE, list.getVisibility());
		// "Case" has four subcategories, which are shown as a list rather than as the root grid.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("All Ideas>Case", crumbs());
		list.performItemClick(null, 1, 1); // Samsung Galaxy Case
		idle();
		assertEquals("All Ideas>Case>Samsung Galaxy Case", crumbs());
		categoryList().performItemClick(null, 0, 0); // the leaf Galaxy S3 Case
		idle();
		// A leaf category opens the ideas grid instead of another list level.
		assertTrue(current(main) instanceof IdeasGridFragment);
		assertEquals(GALAXY, current(main).getArguments().getString("category"));
	}

	@Test
	public void backAfterABreadcrumbTapReturnsToTheScreenTheTapLeft() throws Exception {
		main = startMain(new Intent());
		main.onLeftMenuClick("idea");
		idle();
		// The container the fragments are placed in, used to check that back leaves exactly one
		// screen in it.
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.mainview_frame);
		((GridView) current(main).getView().findViewById(R.id.ideas_category_frag_grid)).performItemClick(null, 0, 0);
		idle();
		categoryList().performItemClick(null, 1, 1);
		idle();
		// The breadcrumb "Case" jumps back one level from the Samsung Galaxy list.
		crumb(R.id.ideas_category_frag_category_row, "Case").performClick();
		idle();
		assertEquals("All Ideas>Case", crumbs());
		// Back undoes the breadcrumb jump and returns to the level the tap left, rather than
		// leaving the browser.
		main.onBackPressed();
		idle();
		assertEquals("All Ideas>Case>Samsung Galaxy Case", crumbs());
		// One child means the restored screen replaced the one on show instead of stacking over
		// it.
		assertEquals(1, frame.getChildCount());

		// the same from an ideas grid's breadcrumb
		categoryList().performItemClick(null, 0, 0);
		idle();
		// From a leaf grid, "All Ideas" opens the browser at its root.
		crumb(R.id.ideas_grid_frag_category_row, "All Ideas").performClick();
		idle();
		assertTrue(current(main) instanceof IdeasCategoryFragment);
		assertEquals("All", current(main).getArguments().getString("category"));
		main.onBackPressed();
		idle();
		assertTrue(current(main) instanceof IdeasGridFragment);
		assertEquals(GALAXY, current(main).getArguments().getString("category"));
		assertEquals(1, frame.getChildCount());
	}

	@Test
	public void ideasGridFiltersByCategoryPagesTwelveToTheEndAndSorts() throws Exception {
		// Its thumbnail and source arrays are reused by the extra ideas below.
		Idea given = seeded("IdeaSeed01");
		// eleven newer Galaxy S3 ideas, liked 13 to 23 times: fourteen in the category in all
		for (int i = 1; i <= 11; i++) {
			Idea idea = new Idea();
			idea.setIdeaName("Extra " + i);
			idea.setIdeaDes("More waves.");
			idea.setAuthorName("Mia");
			idea.setAuthorIdParse("UserSeed01");
			idea.setShareLink("http://cdn.example/ideas/extra" + i);
			idea.setPriceMarkup(0);
			idea.setCategory(GALAXY);
			// Like counts run from 13 for Extra 1 to 23 for Extra 11, which fixes the popular
			// order checked below.
			idea.setLikeCount(12 + i);
			idea.setThumbUrlArray(given.getThumbUrlArray());
			idea.setSourceUrlArray(given.getSourceUrlArray());
			idea.setRelatedIdeaIdArray(new ArrayList<String>());
			// Saved before MainView starts, so that the first fetch includes them.
			idea.save();
		}
		main = startMain(new Intent());
		// The given idea is placed at the head of the grid, ahead of the fetched page.
		main.showIdeasInCategory(GALAXY, given);
		idle();
		final GridView grid = (GridView) current(main).getView().findViewById(R.id.ideas_grid_frag_gridview);
		// 13 cells: the given idea plus a first page of twelve.
		waitFor(() -> names(grid).size() == 13);
		List<String> page = names(grid);
		assertEquals("Blue Waves", page.get(0)); // the given idea, then the newest twelve
		// The eleven newer extras fill slots 1 to 11, which leaves slot 12 for the newest seeded
		// idea.
		assertEquals("Green Leaves", page.get(12)); // the newest seeded one, after the eleven extras
		// "Red Heart" belongs to another category, so the category filter leaves it out.
		assertFalse(page.contains("Red Heart"));

		// the load-more cell skips what was fetched, not counting the given idea
		grid.performItemClick(null, 13, 13);
		waitFor(() -> names(grid).size() == 15);
		assertEquals(Arrays.asList("Sunset Stripes", "Blue Waves"), names(grid).subList(13, 15));
		// Position 15 is the load-more cell again, and a fetch that returns nothing adds no cells
		// (the size stays 15) and shows the end toast.
		grid.performItemClick(null, 15, 15);
		waitFor(() -> "You have reached the end.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(15, names(grid).size());

		// "Popular" reloads the grid by likes with a page of 12 and without the given idea at its
		// head.
		crumb(R.id.ideas_grid_frag_category_row, "Popular").performClick();
		waitFor(() -> names(grid).size() == 12);
		page = names(grid);
		// "Sunset Stripes" outranks every extra, followed by Extra 11 (23 likes) and Extra 10
		// (22).
		assertEquals(Arrays.asList("Sunset Stripes", "Extra 11", "Extra 10"), page.subList(0, 3));
		// Sunset Stripes plus Extra 11 down to Extra 1 make exactly twelve, so Extra 1 is the last
		// cell.
		assertEquals("Extra 1", page.get(11));

		// Position 1 is Extra 11, which opens its detail screen.
		grid.performItemClick(null, 1, 1);
		idle();
		assertTrue(current(main) instanceof IdeaDetailFragment);
		assertEquals("Extra 11", text(current(main).getView(), R.id.idea_detail_view_name_text));
	}

	@Test
	public void aSortChangeWhileTheFirstPageLoadsShowsTheNewOrderOnly() throws Exception {
		main = startMain(new Intent());
		main.showIdeasInCategory(GALAXY, null);
		// Runs the transaction without idling, so the grid is shown while its first, date-ordered
		// page is still being fetched.
		main.getSupportFragmentManager().executePendingTransactions(); // shown; its first page is not back yet
		crumb(R.id.ideas_grid_frag_category_row, "Popular").performClick();
		final GridView grid = (GridView) current(main).getView().findViewById(R.id.ideas_grid_frag_gridview);
		// After the sorted page arrives, idle drains any late callbacks. The list must then hold
		// only the popular order, with no results from the first fetch mixed in.
		waitFor(() -> names(grid).size() >= 3);
		idle();
		assertEquals(Arrays.asList("Sunset Stripes", "Blue Waves", "Green Leaves"), names(grid));
	}

	@Test
	public void ideaDetailShowsPriceWithMarkupRelatedIdeasShareAndBuys() throws Exception {
		// Prices are in cents: a sale price of 2500 and standard shipping of 350 for the Galaxy
		// product.
		Setting.saveProductPriceJsonString(RuntimeEnvironment.getApplication(),
				"{\"" + GALAXY + "\":{\"salePrice\":2500,\"saleStandardShip\":350}}");
		main = startMain(new Intent());
		main.showIdeaDetails(seeded("IdeaSeed01"));
		idle();
		View v = current(main).getView();
		assertEquals("Blue Waves", text(v, R.id.idea_detail_view_name_text));
		// 2500 cents plus 500 cents of markup gives 3000 cents, shown as "$30.00" and stored in
		// the cart row below.
		assertEquals("$30.00", text(v, R.id.idea_detail_view_price_text)); // 2500 + 5 dollars markup
		assertEquals("Created By: Mia\nCalm blue waves for your phone.", text(v, R.id.idea_detail_view_description_text));
		assertEquals(GALAXY, text(v, R.id.idea_detail_view_product_title_text));

		v.findViewById(R.id.idea_detail_view_share_btn_group).performClick();
		// Sharing goes through a chooser, so the share intent itself is nested under EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The text is the category, "-", the idea name, "\n\r" and the idea's share link.
		assertEquals(GALAXY + "-Blue Waves\n\rhttp://cdn.example/ideas/IdeaSeed01", share.getStringExtra(Intent.EXTRA_TEXT));

		final LinearLayout related = (LinearLayout) v.findViewById(R.id.idea_detail_view_related_linearview);
		waitFor(() -> related.getChildCount() == 2);
		assertEquals("Sunset Stripes", text(related.getChildAt(0), R.id.idea_detail_frag_related_item_text));
		// The second related idea opens its own detail screen, and back then returns to "Blue
		// Waves" before the buy.
		related.getChildAt(1).performClick();
		idle();
		assertEquals("Green Leaves", text(current(main).getView(), R.id.idea_detail_view_name_text));
		back();

		current(main).getView().findViewById(R.id.idea_detail_buy_btn).performClick();
		idle();
		assertTrue(current(main) instanceof CartFragment);
		OrderItem row = cartRow("IdeaSeed01");
		// The cart keeps the marked-up price in cents and the product's standard shipping
		// unchanged.
		assertEquals(3000, row.getmPrice());
		assertEquals(350, row.getmStandardShipPrice());
	}

	@Test
	public void anIdeaWithoutALinkedProductCostsItsMarkupAndShipsFree() throws Exception {
		main = startMain(new Intent());
		Idea idea = seeded("IdeaSeed06");
		idea.setCategory("Photo Tiles"); // a leaf that links no product
		main.showIdeaDetails(idea);
		idle();
		// With no linked product the price is the markup alone: 1000 cents, shown as "$10.00",
		// with no shipping charge.
		assertEquals("$10.00", text(current(main).getView(), R.id.idea_detail_view_price_text));
		current(main).getView().findViewById(R.id.idea_detail_buy_btn).performClick();
		idle();
		OrderItem row = cartRow("IdeaSeed06");
		assertEquals(1000, row.getmPrice());
		assertEquals(0, row.getmStandardShipPrice());
		assertEquals(0, row.getmExpressShipPrice());
	}

	@Test
	public void anIdeaOfAnUnknownCategoryShowsAndBuysAtItsMarkup() throws Exception {
		main = startMain(new Intent());
		Idea idea = seeded("IdeaSeed06");
		idea.setCategory("Mug"); // no such category
		main.showIdeaDetails(idea);
		idle();
		// An unknown category is still shown as the product title, and the price falls back to the
		// markup alone.
		assertEquals("$10.00", text(current(main).getView(), R.id.idea_detail_view_price_text));
		assertEquals("Mug", text(current(main).getView(), R.id.idea_detail_view_product_title_text));
		current(main).getView().findViewById(R.id.idea_detail_buy_btn).performClick();
		idle();
		assertEquals(1000, cartRow("IdeaSeed06").getmPrice());
	}

	@Test
	public void anIdeaSavedWithoutDescriptionShareLinkOrRelatedIdeasOpensItsDetails() throws Exception {
		Idea given = seeded("IdeaSeed01");
		// Saved with no description, share link, related list, markup or like count.
		Idea idea = new Idea();
		idea.setIdeaName("Plain Waves");
		idea.setAuthorName("Mia");
		idea.setCategory(GALAXY);
		idea.setThumbUrlArray(given.getThumbUrlArray());
		idea.setSourceUrlArray(given.getSourceUrlArray());
		idea.save();
		main = startMain(new Intent());
		// Read back through seeded so that the idea comes through the same query path as the
		// stored seed ideas.
		main.showIdeaDetails(seeded(idea.getObjectId()));
		idle();
		assertTrue(current(main) instanceof IdeaDetailFragment);
		assertEquals("Plain Waves", text(current(main).getView(), R.id.idea_detail_view_name_text));
	}

	@Test
	public void likeAsksForLoginThenTogglesTheUsersRelationAndTheLocalTable() throws Exception {
		main = startMain(new Intent());
		main.showIdeaDetails(seeded("IdeaSeed03"));
		idle();
		View like = current(main).getView().findViewById(R.id.idea_detail_view_like_btn_group);
		// an unliked idea shows the empty heart before the first toggle
		ImageView heart = (ImageView) like.findViewById(R.id.like_btn_group_like_image);
		// Checks the drawable's resource id, because the drawables themselves are not compared.
		assertEquals(R.drawable.ic_like, shadowOf(heart.getDrawable()).getCreatedFromResId());
		like.performClick();
		// With no signed-in user, the like opens LoginView for a result instead of liking.
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginView.class.getName(), login.intent.getComponent().getClassName());

		// the user signs up in LoginView, which answers OK
		signUp("mia@example.com");
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		idle();
		MDatabaseHelper db = MDatabaseHelper.get(RuntimeEnvironment.getApplication());
		assertEquals("Liked", text(like, R.id.like_btn_group_like_text));
		// A like updates both the user's relation on the server side and the local database.
		assertEquals(Arrays.asList("IdeaSeed03"), likedIds());
		assertTrue(db.isIdeaLiked("IdeaSeed03"));

		// The user is signed in now, so this click toggles straight back without another login.
		like.performClick();
		idle();
		assertEquals("Like", text(like, R.id.like_btn_group_like_text));
		assertEquals(new ArrayList<String>(), likedIds());
		assertFalse(db.isIdeaLiked("IdeaSeed03"));
	}

	private static Idea seeded(String id) throws Exception {
		// Blocking fetch by object id from the Idea class.
		return new ParseQuery<Idea>(Idea.class).get(id);
	}

	private static List<String> likedIds() throws Exception {
		List<String> ids = new ArrayList<String>();
		// Reads the current user's relation named by IdeaDetailFragment's constant, so a user must
		// be signed in.
		for (Idea idea : ParseUser.getCurrentUser().<Idea>getRelation(IdeaDetailFragment.USER_RELATION_IDEA).getQuery().find()) {
			ids.add(idea.getObjectId());
		}
		return ids;
	}

	/** The cart row of an idea. */
	private static OrderItem cartRow(String ideaId) {
		OrderItem row = null;
		// Scans the active cart rows, and if several match, the last one is kept.
		for (OrderItem oi : MDatabaseHelper.get(RuntimeEnvironment.getApplication()).getOrderItemList(MDatabaseHelper.TABLE_CART_STATUS_ACTIVE)) {
			if (ideaId.equals(oi.getmDesignIdLocal())) row = oi;
		}
		// Fails the test when the idea has no active cart row.
		assertTrue(row != null);
		return row;
	}

	/** The names of the ideas in a grid, without a trailing load-more cell. */
	private static List<String> names(AdapterView<?> grid) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			// The load-more cell's adapter item is null, so it is skipped and the list holds idea
			// names only.
			if (item != null) names.add(((Idea) item).getIdeaName());
		}
		return names;
	}

	private ListView categoryList() {
		return (ListView) current(main).getView().findViewById(R.id.ideas_category_frag_list);
	}

	/** The breadcrumb of the category browser, its names joined by ">". */
	private String crumbs() {
		ViewGroup row = (ViewGroup) current(main).getView().findViewById(R.id.ideas_category_frag_category_row);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			// Only TextView children are joined, so any other views in the row are skipped, and a
			// row without any TextView gives "".
			if (row.getChildAt(i) instanceof TextView) sb.append(sb.length() > 0 ? ">" : "").append(((TextView) row.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	private TextView crumb(int rowId, String label) {
		ViewGroup row = (ViewGroup) current(main).getView().findViewById(rowId);
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			// Returns the first TextView whose text equals the label exactly.
			if (child instanceof TextView && label.equals(((TextView) child).getText().toString())) return (TextView) child;
		}
		throw new AssertionError("no " + label + " in the breadcrumb");
	}

	private String designCategory() {
		// Asserts the screen type first, so a wrong screen fails here rather than as a null
		// argument.
		assertTrue(current(main) instanceof DesignChooseImageFragment);
		return current(main).getArguments().getString(DESIGN_CATEGORY_KEY);
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up at nearly the same point and 50 ms apart, so that the pager treats them as a
		// tap rather than a swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 21, 20, 0));
		idle();
	}

	private void back() {
		// Pops synchronously, then idle runs any posted work, so the previous screen is current on
		// return.
		main.getSupportFragmentManager().popBackStackImmediate();
		idle();
	}
}
