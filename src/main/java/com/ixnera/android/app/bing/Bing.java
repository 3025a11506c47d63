package com.ixnera.android.app.bing;

import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.WebApiSetting;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Client of the Bing Image Search API (Windows Azure Marketplace, JSON format): one page of image
 * results for a query, paged by $top and $skip. Blocking; call it off the main thread.
 */
public class Bing {

	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	/** The Azure Marketplace account key the app searches with, sent by basic authentication. */
	private static final String ACCOUNT_KEY = "ixnera-android-bing-key";

	/**
	 * Returns the images of one result page, top of them at most, starting after skip; null on any
	 * failure (network, HTTP error, unexpected JSON).
	 */
	public static BingImageSearchResult search(String query, int top, int skip) {
		try {
			String url = WebApiSetting.getBingUrl() + "Image?Query=" + URLEncoder.encode("'" + query + "'", "UTF-8")
					+ "&$top=" + top + "&$skip=" + skip + "&$format=json";
			String auth = "Basic " + Base64.encodeToString((ACCOUNT_KEY + ":" + ACCOUNT_KEY).getBytes("UTF-8"), Base64.NO_WRAP);
			JSONArray results = new JSONObject(WebApiSetting.get(url, auth)).getJSONObject("d").getJSONArray("results");

			BingImageSearchResult page = new BingImageSearchResult(results.length(), top, skip);
			for (int i = 0; i < results.length(); i++) {
				JSONObject r = results.getJSONObject(i);
				JSONObject thumb = r.optJSONObject("Thumbnail");
				page.add(new BingImage(r.optString("Title"), r.getString("MediaUrl"), r.optString("SourceUrl"),
						r.optInt("Width"), r.optInt("Height"),
						thumb != null ? thumb.optString("MediaUrl", r.getString("MediaUrl")) : r.getString("MediaUrl")));
			}
			if (DEBUGLOG) Log.i("cases", "Bing returned " + page.size() + " images for " + query);
			return page;
		} catch (Exception e) {
			Crashlytics.log(Log.WARN, "case", "Bing search failed: " + e);
			return null;
		}
	}
}
