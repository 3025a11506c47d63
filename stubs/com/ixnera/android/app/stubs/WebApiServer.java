/*
 * Stand-in for the web services behind the app's three web image sources, which can't be reached
 * here: Bing Image Search (Azure Marketplace JSON, Image?Query=&$top=&$skip=), the Facebook Graph
 * API (me/albums, <album>/photos, <album>/picture, cursor paging with paging.next) and Instagram
 * (OAuth implicit-flow authorize redirecting with #access_token=, v1/users/self/media/recent with
 * pagination.next_url; unknown tokens get OAuthAccessTokenException), each answer with the fields
 * the app's clients read. One JDK HTTP server on 127.0.0.1, any free port, answering from a small
 * generated data set with real search and paging, and serving plain solid-colour PNG images made
 * here. start() points the app's WebApiSetting at it.
 */
package com.ixnera.android.app.stubs;

import com.ixnera.android.app.WebApiSetting;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class WebApiServer {

	private static final String[] TOPICS = {"cat", "dog", "flower", "sunset", "beach", "mountain", "city", "car"};
	private static final String[] COLOUR_NAMES = {"red", "orange", "yellow", "green", "teal", "blue",
			"purple", "pink", "brown", "grey", "black", "white"};
	private static final String[] COLOURS = {"d32f2f", "f57c00", "fbc02d", "388e3c", "00897b", "1976d2",
			"7b1fa2", "e91e63", "6d4c41", "9e9e9e", "212121", "fafafa"};
	private static final int IMAGES_PER_TOPIC = 40;
	private static final String[] ALBUMS = {"Profile Pictures", "Holidays", "My Cats"};
	private static final int[] ALBUM_SIZES = {4, 30, 12};
	private static final int GRAPH_PAGE = 25;
	private static final int INSTAGRAM_MEDIA = 26;
	private static final int INSTAGRAM_PAGE = 20;

	private static String baseUrl;
	private static final Set<String> instagramTokens = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Starts the server once (later calls reuse it), sets the system property that points the
	 * app's web clients at it, and returns its base URL.
	 */
	public static synchronized String start() throws IOException {
		if (baseUrl == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", WebApiServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "WebApiServer");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		System.setProperty(WebApiSetting.BASE_URL_PROPERTY, baseUrl);
		return baseUrl;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex);
			if (path.startsWith("/img/")) {
				image(ex, path);
			} else if (path.equals("/bing/Image")) {
				bing(ex, q);
			} else if (path.startsWith("/graph/")) {
				graph(ex, path.substring("/graph/".length()), q);
			} else if (path.startsWith("/instagram/oauth/authorize")) {
				instagramAuthorize(ex, q);
			} else if (path.startsWith("/instagram/v1/users/self/media/recent")) {
				instagramMedia(ex, q);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	// ---- Bing ----

	private static void bing(HttpExchange ex, Map<String, String> q) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Any Basic header passes whatever its credentials, unlike Bing, which rejects an unknown
		// account key.
		if (auth == null || !auth.startsWith("Basic ")) {
			send(ex, 401, "text/plain", "The authorization type you provided is not supported.".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String query = q.getOrDefault("Query", "").replaceAll("^'|'$", "").toLowerCase(Locale.US).trim();
		int top = Integer.parseInt(q.getOrDefault("$top", "50"));
		int skip = Integer.parseInt(q.getOrDefault("$skip", "0"));
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (int t = 0; t < TOPICS.length; t++) {
			for (int n = 0; n < IMAGES_PER_TOPIC; n++) {
				int c = (t * 5 + n) % COLOURS.length;
				String title = COLOUR_NAMES[c] + " " + TOPICS[t] + " " + (n + 1);
				// Matching is by whole words: every query word must equal a word of the title, so
				// "red cat" finds "red cat 1" but "ca" finds nothing, and an empty query finds
				// nothing. Bing ranks results by relevance instead.
				if (query.length() > 0 && containsAllWords(title, query)) {
					int w = 120 + (n * 137) % 900, h = 100 + (n * 53) % 700;
					hits.add(new JSONObject()
							.put("Title", Character.toUpperCase(title.charAt(0)) + title.substring(1))
							.put("MediaUrl", imageUrl(w, h, COLOURS[c]))
							.put("SourceUrl", "http://www.example.com/" + TOPICS[t] + "/" + (n + 1) + ".html")
							.put("Width", String.valueOf(w)).put("Height", String.valueOf(h))
							.put("Thumbnail", new JSONObject().put("MediaUrl", imageUrl(w / 2, h / 2, COLOURS[c]))));
				}
			}
		}
		JSONObject d = new JSONObject().put("results", new JSONArray(hits.subList(Math.min(skip, hits.size()), Math.min(skip + top, hits.size()))));
		sendJson(ex, 200, new JSONObject().put("d", d));
	}

	private static boolean containsAllWords(String title, String query) {
		List<String> words = List.of(title.split(" "));
		for (String word : query.split("\\s+")) {
			if (!words.contains(word)) {
				return false;
			}
		}
		return true;
	}

	// ---- Facebook Graph ----

	private static void graph(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String token = q.get("access_token");
		// Any non-empty token is accepted, unlike Graph, which rejects invalid or expired tokens.
		if (token == null || token.length() == 0) {
			sendJson(ex, 400, graphError("An active access token must be used to query information about the current user.", "OAuthException", 2500));
			return;
		}
		String[] parts = path.split("/");
		List<JSONObject> items = new ArrayList<JSONObject>();
		if (path.equals("me/albums")) {
			for (int a = 0; a < ALBUMS.length; a++) {
				items.add(new JSONObject().put("id", albumId(a)).put("name", ALBUMS[a]).put("count", ALBUM_SIZES[a]));
			}
		} else if (parts.length == 2 && album(parts[0]) >= 0 && (parts[1].equals("photos") || parts[1].equals("picture"))) {
			int a = album(parts[0]);
			for (int n = 1; n <= ALBUM_SIZES[a]; n++) {
				String colour = COLOURS[(a * 7 + n) % COLOURS.length];
				int w = 480 + 40 * (n % 5), h = 360 + 40 * (n % 3);
				items.add(new JSONObject().put("id", albumId(a) + "_" + n).put("width", w).put("height", h)
						.put("picture", imageUrl(w / 4, h / 4, colour)).put("source", imageUrl(w, h, colour)));
			}
			if (parts[1].equals("picture")) {
				// the album's cover: a redirect to its first photo, as Graph answers
				redirect(ex, items.get(0).getString("picture"));
				return;
			}
		} else {
			sendJson(ex, 400, graphError("Unsupported get request.", "GraphMethodException", 100));
			return;
		}
		// cursor paging: "after" is the id of the last item of the previous page
		int from = 0;
		// Unlike Graph, whose cursors are opaque and are also given under paging.cursors, the
		// answer has only paging.next; an unknown after value walks past the end and gives an
		// empty page.
		if (q.containsKey("after")) {
			while (from < items.size() && !items.get(from).getString("id").equals(q.get("after"))) {
				from++;
			}
			from++;
		}
		List<JSONObject> page = items.subList(Math.min(from, items.size()), Math.min(from + GRAPH_PAGE, items.size()));
		JSONObject paging = new JSONObject();
		if (from + GRAPH_PAGE < items.size()) {
			String after = page.get(page.size() - 1).getString("id");
			paging.put("next", baseUrl + "/graph/" + path + "?access_token=" + enc(token) + "&after=" + enc(after));
		}
		sendJson(ex, 200, new JSONObject().put("data", new JSONArray(page)).put("paging", paging));
	}

	private static String albumId(int a) {
		return String.valueOf(10001 + a);
	}

	private static int album(String id) {
		for (int a = 0; a < ALBUMS.length; a++) {
			if (albumId(a).equals(id)) {
				return a;
			}
		}
		return -1;
	}

	private static JSONObject graphError(String message, String type, int code) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
	}

	// ---- Instagram ----

	/** Signs in the local account at once and redirects with a new token in the fragment. */
	private static void instagramAuthorize(HttpExchange ex, Map<String, String> q) throws Exception {
		String clientId = q.get("client_id"), redirectUri = q.get("redirect_uri");
		// Only the presence of client_id and redirect_uri and response_type=token is checked, and
		// no sign-in or consent page is shown, unlike Instagram.
		if (clientId == null || clientId.length() == 0 || redirectUri == null || !"token".equals(q.get("response_type"))) {
			sendJson(ex, 400, new JSONObject().put("code", 400).put("error_type", "OAuthException")
					.put("error_message", "You must include a valid client_id, redirect_uri and response_type"));
			return;
		}
		String token = "1001." + Long.toHexString(System.nanoTime()) + "." + Integer.toHexString(instagramTokens.size());
		// Tokens are held only in this process's memory, so none survives a restart.
		instagramTokens.add(token);
		redirect(ex, redirectUri + "#access_token=" + token);
	}

	private static void instagramMedia(HttpExchange ex, Map<String, String> q) throws Exception {
		String token = q.get("access_token");
		if (token == null || !instagramTokens.contains(token)) {
			sendJson(ex, 400, new JSONObject().put("meta", new JSONObject().put("error_type", "OAuthAccessTokenException")
					.put("code", 400).put("error_message", "The access_token provided is invalid.")));
			return;
		}
		// newest first; max_id returns the media older than that id
		int from = q.containsKey("max_id") ? INSTAGRAM_MEDIA - Integer.parseInt(q.get("max_id")) + 1 : 0;
		JSONArray data = new JSONArray();
		int n = INSTAGRAM_MEDIA - from;
		for (; n > 0 && data.length() < INSTAGRAM_PAGE; n--) {
			String colour = COLOURS[n % COLOURS.length];
			data.put(new JSONObject().put("images", new JSONObject()
					.put("thumbnail", new JSONObject().put("url", imageUrl(150, 150, colour)))
					.put("standard_resolution", new JSONObject().put("url", imageUrl(640, 640, colour)))));
		}
		JSONObject pagination = new JSONObject();
		if (n > 0) {
			pagination.put("next_url", baseUrl + "/instagram/v1/users/self/media/recent?access_token="
					+ enc(token) + "&max_id=" + (n + 1));
		}
		sendJson(ex, 200, new JSONObject().put("pagination", pagination).put("meta", new JSONObject().put("code", 200)).put("data", data));
	}

	// ---- images ----

	private static String imageUrl(int w, int h, String colour) {
		return baseUrl + "/img/" + w + "x" + h + "/" + colour + ".png";
	}

	/** /img/WxH/RRGGBB.png: a solid image of that size and colour */
	private static void image(HttpExchange ex, String path) throws IOException {
		String[] parts = path.substring("/img/".length()).replace(".png", "").split("[x/]");
		send(ex, 200, "image/png", png(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2], 16)));
	}

	private static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < h; y++) {
				z.write(row);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, w);
		writeInt(ihdr, h);
		ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	// ---- HTTP ----

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int i = part.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
