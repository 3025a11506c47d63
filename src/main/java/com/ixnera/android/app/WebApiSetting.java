package com.ixnera.android.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base URLs of the web services the image sources call (Bing image search, the Facebook Graph API,
 * Instagram). Each defaults to the public service. When the system property BASE_URL_PROPERTY is
 * set (to e.g. http://127.0.0.1:port), all of them go to that one server instead, under /bing/,
 * /graph/ and /instagram/.
 */
public class WebApiSetting {

	public static final String BASE_URL_PROPERTY = "com.ixnera.android.app.webapi.baseurl";

	public static String getBingUrl() {
		return getUrl("https://api.datamarket.azure.com/Bing/Search/v1/", "/bing/");
	}

	public static String getGraphUrl() {
		return getUrl("https://graph.facebook.com/", "/graph/");
	}

	public static String getInstagramUrl() {
		return getUrl("https://api.instagram.com/", "/instagram/");
	}

	private static String getUrl(String publicUrl, String localPath) {
		String base = System.getProperty(BASE_URL_PROPERTY);
		return (base == null || base.length() == 0) ? publicUrl : base + localPath;
	}

	/**
	 * GETs a URL and returns the body as text, the error body too when the status is 400 or
	 * more (the services describe their errors in it). Blocking; throws on a network failure.
	 */
	public static String get(String url, String authorization) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (authorization != null) {
			conn.setRequestProperty("Authorization", authorization);
		}
		try {
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			try {
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
