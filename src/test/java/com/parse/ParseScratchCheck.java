package com.parse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.ixnera.android.app.domain.Idea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URI;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ParseScratchCheck {
	@Test
	public void all() throws Exception {
		ParseUser anon = ParseUser.getCurrentUser();
		assertTrue(ParseAnonymousUtils.isLinked(anon));
		anon.increment("RunCount");
		anon.save();
		String anonId = anon.getObjectId();
		assertNotNull(anonId);
		ParseUser u = new ParseUser();
		u.setUsername("a@b.c"); u.setEmail("a@b.c"); u.setPassword("pw");
		u.signUp();
		assertSame(u, ParseUser.getCurrentUser());
		assertEquals(anonId, u.getObjectId());
		assertFalse(ParseAnonymousUtils.isLinked(u));
		assertEquals(1, u.getInt("RunCount"));
		ParseUser.logOut();
		ParseUser anon2 = ParseUser.getCurrentUser();
		assertTrue(ParseAnonymousUtils.isLinked(anon2));
		try { ParseUser.logIn("a@b.c", "wrong"); fail(); } catch (ParseException e) { assertEquals(101, e.getCode()); }
		ParseUser back = ParseUser.logIn("a@b.c", "pw");
		assertEquals(anonId, back.getObjectId());
		assertTrue(back.isAuthenticated());
		ParseUser dup = new ParseUser(); dup.setUsername("a@b.c"); dup.setPassword("x");
		try { dup.signUp(); fail(); } catch (ParseException e) { assertEquals(202, e.getCode()); }
		// restart keeps current user
		Parse.initialize(RuntimeEnvironment.getApplication(), "a", "b");
		ParseUser.enableAutomaticUser();
		assertEquals(anonId, ParseUser.getCurrentUser().getObjectId());
		assertEquals("a@b.c", ParseUser.getCurrentUser().getEmail());

		// facebook link
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Object[] res = new Object[2];
		ParseFacebookUtils.link(ParseUser.getCurrentUser(), Arrays.asList("email"), activity, 55, new SaveCallback() {
			public void done(ParseException e) { res[0] = "done"; res[1] = e; }
		});
		ShadowActivity.IntentForResult ir = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(55, ir.requestCode);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, ir.intent).setup().get();
		assertTrue(login.isFinishing());
		ParseFacebookUtils.finishAuthentication(55, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("done", res[0]); assertNull(res[1]);
		assertTrue(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
		assertNotNull(ParseFacebookUtils.getSession().getAccessToken());
		ParseFacebookUtils.getSession().closeAndClearTokenInformation();
		ParseUser.logOut();
		assertNull(ParseFacebookUtils.getSession());
		final ParseUser[] fu = new ParseUser[1];
		ParseFacebookUtils.logIn(activity, 54, new LogInCallback() {
			public void done(ParseUser user, ParseException e) { fu[0] = user; assertNull(e); }
		});
		ir = shadowOf(activity).getNextStartedActivityForResult();
		login = Robolectric.buildActivity(LoginActivity.class, ir.intent).setup().get();
		ParseFacebookUtils.finishAuthentication(54, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(anonId, fu[0].getObjectId());
		assertSame(fu[0], ParseUser.getCurrentUser());
		assertEquals("a@b.c", fu[0].getEmail());
		// cancelled login
		ParseUser.logOut();
		ParseFacebookUtils.logIn(activity, 54, new LogInCallback() {
			public void done(ParseUser user, ParseException e) { fu[0] = user; res[1] = e; }
		});
		ParseFacebookUtils.finishAuthentication(54, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fu[0]); assertNull(res[1]);

		// cloud
		assertEquals("1", ParseCloud.<String>callFunction("minAppVersion", new HashMap<String, Object>()));
		String info = ParseCloud.<String>callFunction("latestProductInfo", new HashMap<String, String>());
		assertEquals(1995, new org.json.JSONObject(info).getJSONObject("iPhone 5/5S Case").getInt("salePrice"));
		try { ParseCloud.callFunction("nope", new HashMap<String, Object>()); fail(); } catch (ParseException e) { assertEquals(141, e.getCode()); }

		// push
		PushService.subscribe(activity, "Galaxy-S3-Case", Activity.class);
		assertEquals(Collections.singleton("Galaxy-S3-Case"), PushService.getSubscriptions(activity));
		assertEquals(Arrays.asList("Galaxy-S3-Case"), ParseInstallation.getCurrentInstallation().getList("channels"));
		ParseInstallation.getCurrentInstallation().put("linkedUser", ParseUser.getCurrentUser());
		ParseInstallation.getCurrentInstallation().saveInBackground();
		Parse.initialize(RuntimeEnvironment.getApplication(), "a", "b");
		assertNotNull(ParseInstallation.getCurrentInstallation().getParseUser("linkedUser").getObjectId());
		assertEquals(Collections.singleton("Galaxy-S3-Case"), PushService.getSubscriptions(activity));

		// ideas
		ParseQuery<Idea> q = new ParseQuery<Idea>(Idea.class);
		q.whereEqualTo("category", "Galaxy S3 Case"); q.orderByDescending("likeCount");
		List<String> ids = new ArrayList<>();
		for (Idea i : q.find()) ids.add(i.getObjectId());
		assertEquals(Arrays.asList("IdeaSeed02", "IdeaSeed01", "IdeaSeed03"), ids);
		q = new ParseQuery<Idea>(Idea.class); q.orderByDescending("createdAt"); q.setLimit(2); q.setSkip(1);
		ids.clear(); for (Idea i : q.find()) ids.add(i.getObjectId());
		assertEquals(Arrays.asList("IdeaSeed05", "IdeaSeed04"), ids);
		q = new ParseQuery<Idea>(Idea.class); q.whereEqualTo("category", "Heart Puzzle");
		q.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK); q.setMaxCacheAge(60000);
		assertFalse(q.hasCachedResult());
		assertEquals(2, q.find().size());
		assertTrue(q.hasCachedResult());
		Idea n = new Idea(); n.setCategory("Heart Puzzle"); n.save();
		assertEquals(2, q.find().size());
		q.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
		assertEquals(3, q.find().size());
		Idea four = new ParseQuery<Idea>(Idea.class).get("IdeaSeed04");
		assertEquals("Red Heart", four.getIdeaName());
		assertTrue(new File(new URI(four.getThumbUrlArray().get(0))).length() > 100);
		assertEquals(Arrays.asList("IdeaSeed05"), four.getRelatedIdeaIdArray());
		try { new ParseQuery<Idea>(Idea.class).get("nope"); fail(); } catch (ParseException e) { assertEquals(101, e.getCode()); }
		// likes relation add/remove
		ParseUser me = ParseUser.getCurrentUser();
		me.getRelation("likedideas").add(four); me.saveInBackground();
		assertEquals(1, me.<Idea>getRelation("likedideas").getQuery().find().size());
		me.getRelation("likedideas").remove(four); me.saveInBackground();
		assertEquals(0, me.<Idea>getRelation("likedideas").getQuery().find().size());
		// put null refused; file
		try { four.put("x", null); fail(); } catch (IllegalArgumentException e) {}
		ParseFile f = new ParseFile("a b.jpg", new byte[] {1, 2, 3});
		f.save();
		assertTrue(f.getUrl().startsWith("file://"));
		assertEquals(3, new File(new URI(f.getUrl())).length());
		System.out.println("URL " + f.getUrl() + " " + four.getThumbUrlArray());
	}
}
