package com.ixnera.android.app.facebook;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.parse.ParseFacebookUtils;
import com.ixnera.android.app.Setting;
import com.ixnera.android.app.WebApiSetting;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Reads the user's albums and an album's photos from the Facebook Graph API, with the token of the
 * Facebook session linked through Parse. Each call takes a Graph path ("me/albums",
 * "<album id>/photos") or a paging "next" URL the Graph API returned. Blocking; returns null on
 * any failure.
 */
public class FbAlbumStore {

	private static final boolean DEBUGLOG = Setting.ALL_LOG;

	public static FbAlbumResult getAlbums(String urlOrPath) {
		try {
			String token = getToken();
			JSONObject json = getGraph(urlOrPath, "id,name,count", token);
			JSONArray data = json.getJSONArray("data");
			FbAlbumResult result = new FbAlbumResult(data.length());
			for (int i = 0; i < data.length(); i++) {
				JSONObject a = data.getJSONObject(i);
				String id = a.getString("id");
				result.add(new FbAlbum(id, a.optString("name"), a.optInt("count"),
						WebApiSetting.getGraphUrl() + id + "/picture?type=album&access_token=" + URLEncoder.encode(token, "UTF-8")));
			}
			result.setNextAlbumsUrl(getNextUrl(json));
			return result;
		} catch (Exception e) {
			Crashlytics.log(Log.WARN, "case", "FbAlbumStore getAlbums failed: " + e);
			return null;
		}
	}

	public static FbPhotoResult getPhotos(String urlOrPath) {
		try {
			JSONObject json = getGraph(urlOrPath, "id,picture,source,width,height", getToken());
			JSONArray data = json.getJSONArray("data");
			FbPhotoResult result = new FbPhotoResult(data.length());
			for (int i = 0; i < data.length(); i++) {
				JSONObject p = data.getJSONObject(i);
				result.add(new FbPhoto(p.getString("picture"), p.getString("source"),
						p.optInt("width"), p.optInt("height")));
			}
			result.setNextPhotosUrl(getNextUrl(json));
			return result;
		} catch (Exception e) {
			Crashlytics.log(Log.WARN, "case", "FbAlbumStore getPhotos failed: " + e);
			return null;
		}
	}

	private static String getToken() throws Exception {
		Session session = ParseFacebookUtils.getSession();
		if (session == null || session.getAccessToken() == null) {
			throw new Exception("no Facebook session");
		}
		return session.getAccessToken();
	}

	/** A next URL already carries the token and fields; a path gets both added. */
	private static JSONObject getGraph(String urlOrPath, String fields, String token) throws Exception {
		String url = urlOrPath.startsWith("http") ? urlOrPath
				: WebApiSetting.getGraphUrl() + urlOrPath + "?fields=" + fields + "&access_token=" + URLEncoder.encode(token, "UTF-8");
		if (DEBUGLOG) Log.i("cases", "Graph GET " + url);
		JSONObject json = new JSONObject(WebApiSetting.get(url, null));
		if (json.has("error")) {
			throw new Exception("Graph error " + json.getJSONObject("error").optString("message"));
		}
		return json;
	}

	private static String getNextUrl(JSONObject json) {
		JSONObject paging = json.optJSONObject("paging");
		return (paging != null && paging.has("next")) ? paging.optString("next") : null;
	}
}
