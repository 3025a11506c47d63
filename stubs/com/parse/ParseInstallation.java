/*
 * Stand-in for com.parse.ParseInstallation (Parse Android SDK 1.x): this device's "_Installation"
 * object in the local store, made once with an installationId and kept across restarts.
 */
package com.parse;

import org.json.JSONObject;

import java.util.UUID;

@ParseClassName("_Installation")
public class ParseInstallation extends ParseObject {
	private static ParseInstallation current;

	ParseInstallation() {
		super();
	}

	static void reset() {
		current = null;
	}

	public static ParseInstallation getCurrentInstallation() {
		synchronized (Parse.LOCK) {
			if (current == null) {
				String id = Parse.device().optString("installation", null);
				JSONObject record = id == null ? null : Parse.table("_Installation").optJSONObject(id);
				if (record != null) {
					current = (ParseInstallation) fromRecord("_Installation", record);
				} else {
					current = new ParseInstallation();
					current.put("installationId", UUID.randomUUID().toString());
					current.put("deviceType", "android");
				}
			}
			return current;
		}
	}

	@Override
	void afterSave() {
		if (this == current) Parse.put(Parse.device(), "installation", getObjectId());
	}
}
