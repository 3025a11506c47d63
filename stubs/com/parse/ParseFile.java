/*
 * Stand-in for com.parse.ParseFile (Parse Android SDK 1.x): saving writes the bytes into the local
 * store's files folder under a unique name; the URL is that file's file:// URL.
 */
package com.parse;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class ParseFile {
	private String name;
	private byte[] data;
	private String url;

	public ParseFile(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	ParseFile(String name, String url) {
		this.name = name;
		this.url = url;
	}

	String getName() {
		return name;
	}

	/** Null until the file is saved. */
	public String getUrl() {
		return url;
	}

	void save() throws ParseException {
		synchronized (Parse.LOCK) {
			if (url != null) return;
			File file = new File(Parse.filesDir(), Parse.newId() + "-" + name);
			try {
				Parse.writeFile(file, data);
			} catch (IOException e) {
				throw new ParseException("file not saved: " + e.getMessage());
			}
			name = file.getName();
			url = Uri.fromFile(file).toString();
		}
	}

	public void saveInBackground(SaveCallback callback) {
		ParseException error = null;
		try {
			save();
		} catch (ParseException e) {
			error = e;
		}
		Parse.postSaved(callback, error);
	}
}
