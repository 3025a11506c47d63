/*
 * Stand-in for com.parse.Parse (Parse Android SDK 1.x) and for the Parse server behind it: an
 * in-process backend that keeps every class, the device's own state (current user, installation,
 * push subscriptions) and the server config in one JSON store under the app's files folder
 * (files/parse/store.json; saved files in files/parse/files). An empty store is filled from the
 * seed (com/parse/seed.json on the class path), as a fresh server would be.
 *
 * Threading: every operation runs at once on the calling thread, under one lock; the *InBackground
 * forms run the same way and post their callback to the main looper.
 */
package com.parse;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Random;

public class Parse {
	static final Object LOCK = new Object();
	private static final String TAG = "Parse";
	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new Random();

	private static File storeFile;
	private static File filesDir;
	private static JSONObject root;
	private static Handler mainHandler;

	public static void initialize(Context context, String applicationId, String clientKey) {
		synchronized (LOCK) {
			File dir = new File(context.getFilesDir(), "parse");
			filesDir = new File(dir, "files");
			filesDir.mkdirs();
			storeFile = new File(dir, "store.json");
			try {
				root = storeFile.exists() ? new JSONObject(new String(readAll(new FileInputStream(storeFile)), "UTF-8")) : seed();
			} catch (Exception e) {
				throw new IllegalStateException("Parse store unreadable: " + storeFile, e);
			}
			mainHandler = new Handler(Looper.getMainLooper());
			ParseUser.reset();
			ParseInstallation.reset();
			ParseQuery.clearCache();
			ParseFacebookUtils.reset();
			Log.i(TAG, "initialized " + applicationId + " with store " + storeFile);
		}
	}

	/** A fresh server: the seed's config, and its objects each with an id and a creation time. */
	private static JSONObject seed() throws IOException, JSONException {
		JSONObject seed = new JSONObject(new String(readAll(Parse.class.getResourceAsStream("seed.json")), "UTF-8"));
		JSONObject store = new JSONObject();
		store.put("config", seed.getJSONObject("config"));
		store.put("device", new JSONObject());
		JSONObject classes = new JSONObject();
		store.put("classes", classes);
		root = store;
		JSONObject seedClasses = seed.getJSONObject("classes");
		long time = System.currentTimeMillis() - 24L * 3600 * 1000;
		for (Iterator<String> it = seedClasses.keys(); it.hasNext();) {
			String className = it.next();
			JSONArray objects = seedClasses.getJSONArray(className);
			JSONObject table = new JSONObject();
			classes.put(className, table);
			for (int i = 0; i < objects.length(); i++) {
				JSONObject record = (JSONObject) seedValue(objects.getJSONObject(i));
				String id = record.has("objectId") ? record.getString("objectId") : newId();
				time += 60 * 1000; // later entries are newer
				record.put("objectId", id);
				record.put("createdAt", time);
				record.put("updatedAt", time);
				table.put(id, record);
			}
		}
		write();
		return store;
	}

	/** "seed:name" stands for a file of the seed (com/parse/seed/name), saved as a ParseFile is. */
	private static Object seedValue(Object value) throws IOException, JSONException {
		if (value instanceof String && ((String) value).startsWith("seed:")) {
			String name = ((String) value).substring(5);
			File file = new File(filesDir, name);
			writeFile(file, readAll(Parse.class.getResourceAsStream("seed/" + name)));
			return Uri.fromFile(file).toString();
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) array.put(i, seedValue(array.get(i)));
		} else if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			for (Iterator<String> it = object.keys(); it.hasNext();) {
				String key = it.next();
				object.put(key, seedValue(object.get(key)));
			}
		}
		return value;
	}

	static JSONObject root() {
		if (root == null) throw new IllegalStateException("You must call Parse.initialize() before using the Parse library.");
		return root;
	}

	/** The records of one class, by objectId, in creation order. */
	static JSONObject table(String className) {
		JSONObject classes = root().optJSONObject("classes");
		JSONObject table = classes.optJSONObject(className);
		if (table == null) {
			table = new JSONObject();
			put(classes, className, table);
		}
		return table;
	}

	/** This device's own state: current user, installation, push subscriptions. */
	static JSONObject device() {
		return root().optJSONObject("device");
	}

	static File filesDir() {
		root();
		return filesDir;
	}

	static void write() {
		synchronized (LOCK) {
			try {
				File tmp = new File(storeFile.getPath() + ".tmp");
				writeFile(tmp, root.toString().getBytes("UTF-8"));
				if (!tmp.renameTo(storeFile)) throw new IOException("rename failed");
			} catch (IOException e) {
				throw new IllegalStateException("Parse store not written: " + storeFile, e);
			}
		}
	}

	static void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/** Hands the outcome of a background save to its callback on the main thread. */
	static void postSaved(final SaveCallback callback, final ParseException e) {
		if (callback == null) return;
		post(new Runnable() {
			public void run() {
				callback.done(e);
			}
		});
	}

	static String newId() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++) sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		return sb.toString();
	}

	static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static void writeFile(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null) throw new IOException("missing seed resource");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
