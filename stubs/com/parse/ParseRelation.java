/*
 * Stand-in for com.parse.ParseRelation (Parse Android SDK 1.x): a many-to-many relation kept in
 * the owner's stored record as the ids of its members. add/remove are applied, in order, when the
 * owner is saved; getQuery reads the members as stored on the server.
 */
package com.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ParseRelation<T extends ParseObject> {
	private final ParseObject parent;
	private final String key;
	/** Pending changes in call order; true adds, false removes. */
	private final List<ParseObject> pending = new ArrayList<ParseObject>();
	private final List<Boolean> pendingAdd = new ArrayList<Boolean>();

	ParseRelation(ParseObject parent, String key) {
		this.parent = parent;
		this.key = key;
	}

	public void add(T object) {
		pending.add(object);
		pendingAdd.add(true);
	}

	public void remove(T object) {
		pending.add(object);
		pendingAdd.add(false);
	}

	public ParseQuery<T> getQuery() {
		return new ParseQuery<T>(this);
	}

	List<ParseObject> pendingObjects() {
		return pending;
	}

	/** The stored relation with the pending changes applied, or null if nothing is to be stored. */
	JSONObject apply(JSONObject stored) {
		if (pending.isEmpty()) return null;
		Set<String> ids = new LinkedHashSet<String>();
		String targetClass = pending.get(0).className;
		if (stored != null) {
			targetClass = stored.optString("className");
			JSONArray objects = stored.optJSONArray("objects");
			for (int i = 0; objects != null && i < objects.length(); i++) ids.add(objects.optString(i));
		}
		for (int i = 0; i < pending.size(); i++) {
			if (pendingAdd.get(i)) ids.add(pending.get(i).getObjectId());
			else ids.remove(pending.get(i).getObjectId());
		}
		JSONObject relation = new JSONObject();
		Parse.put(relation, "__type", "Relation");
		Parse.put(relation, "className", targetClass);
		Parse.put(relation, "objects", new JSONArray(ids));
		return relation;
	}

	void clear() {
		pending.clear();
		pendingAdd.clear();
	}

	String cacheKey() {
		return parent.className + ":" + parent.getObjectId() + ":" + key;
	}

	/** The member ids and class as stored for the parent, or null when nothing is stored. */
	JSONObject stored() {
		if (parent.getObjectId() == null) return null;
		JSONObject record = Parse.table(parent.className).optJSONObject(parent.getObjectId());
		return record == null ? null : record.optJSONObject(key);
	}
}
